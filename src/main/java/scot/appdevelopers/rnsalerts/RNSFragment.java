package scot.appdevelopers.rnsalerts;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class RNSFragment extends Fragment {


    WebView mWebView;

    public RNSFragment() {
    }

    public static RNSFragment newInstance() {
        RNSFragment fragment = new RNSFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rns, container, false);

        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        boolean isConnected;
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means none exists. Counting "connecting" as online lets the page
        // load start before the link is fully up.
        isConnected = (activeNetwork != null) &&
                (activeNetwork.isConnectedOrConnecting());

        final SwipeRefreshLayout swipeLayout = rootView.findViewById(R.id.swipeToRefresh);

        // When offline, mWebView stays unassigned and only the toast shows.
        if (isConnected) {
            mWebView = rootView.findViewById(R.id.webview);
            SharedPreferences settings = getContext().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
            // Unset slots read as "", so twelve keys always give twelve parts.
            String strTicker1 = (settings.getString("Ticker1", ""));
            String strTicker2 = (settings.getString("Ticker2", ""));
            String strTicker3 = (settings.getString("Ticker3", ""));
            String strTicker4 = (settings.getString("Ticker4", ""));
            String strTicker5 = (settings.getString("Ticker5", ""));
            String strTicker6 = (settings.getString("Ticker6", ""));
            String strTicker7 = (settings.getString("Ticker7", ""));
            String strTicker8 = (settings.getString("Ticker8", ""));
            String strTicker9 = (settings.getString("Ticker9", ""));
            String strTicker10 = (settings.getString("Ticker10", ""));
            String strTicker11 = (settings.getString("Ticker11", ""));
            String strTicker12 = (settings.getString("Ticker12", ""));

            // Joins all twelve slots with "-" whatever their content, so unset slots add bare
            // separators for the replaces below to strip.
            String strTickers = strTicker1 + "-" + strTicker2 + "-" + strTicker3 + "-" + strTicker4 + "-" + strTicker5 + "-" + strTicker6 + "-" + strTicker7 + "-" + strTicker8 + "-" + strTicker9 + "-" + strTicker10 + "-" + strTicker11 + "-" + strTicker12;

            // Runs of dashes come from empty ticker slots. Each run becomes one separating "-",
            // longest first so each run goes in one pass, and a "-" left at either end is dropped.
            // Example: with only A and C set, the string is "A--C" plus nine dashes, which gives
            // "A-C-" and then "A-C".
            strTickers = strTickers.replace("----------", "-");

            strTickers = strTickers.replace("---------", "-");

            strTickers = strTickers.replace("--------", "-");

            strTickers = strTickers.replace("-------", "-");

            strTickers = strTickers.replace("------", "-");

            strTickers = strTickers.replace("-----", "-");

            strTickers = strTickers.replace("----", "-");

            strTickers = strTickers.replace("---", "-");

            strTickers = strTickers.replace("--", "-");

            strTickers = strTickers.replaceAll("^-|-$", "");

            String strURL = "https://www.newsfeed.example/apprnslist.aspx?id=" + strTickers;

            Log.d("TAG", "URL: " + strURL);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setLoadWithOverviewMode(true);
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.loadUrl(strURL);
            CookieManager.getInstance().setAcceptCookie(true);
            // Keeps links to the feed's own hosts inside this WebView and sends other links to an
            // external app.
            mWebView.setWebViewClient(new MyWebViewClient());

            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mWebView.reload();
                }
            });

        } else {
            // Offline, a pull re-creates this view, which checks the connection again and loads
            // the feed once one is up; else it shows the toast again with the spinner stopped.
            swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getFragmentManager().beginTransaction().detach(RNSFragment.this).attach(RNSFragment.this).commit();
                }
            });

            Toast.makeText(getActivity(), "No connection.  Please check your data/wi-fi connections and try again.", Toast.LENGTH_SHORT).show();
        }
        return rootView;
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            // endsWith also matches subdomains of the feed host.
            if (host != null && host.endsWith("newsfeed.example")) {
                // This is my web site, so do not override; let my WebView load the page
                return false;
            }
            // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app takes this link, so it stays unopened.
            }
            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Looks up the swipe layout again on each load so the refresh spinner stops once a
            // page, including a reload, finishes. A page that finishes after the view is gone has
            // no spinner to stop.
            if (getView() != null) {
                SwipeRefreshLayout swipeLayout = getView().findViewById(R.id.swipeToRefresh);
                swipeLayout.setRefreshing(false);
            }
            super.onPageFinished(view, url);
        }

    }


}
