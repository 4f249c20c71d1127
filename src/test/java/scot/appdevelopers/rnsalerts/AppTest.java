/*
 * Robolectric tests that start MainActivity, drive it through its views, menus and tabs, and check
 * what it loads, starts, shows and stores. Each test shares two pieces of state with the app. One
 * is the settings file in prefs, which tests seed before start and read afterwards. The other is
 * the billing stub's static purchase map, which unpaidStore empties before every test. The private
 * helpers wrap the usual steps: start builds a resumed activity, click and pull act and then drain
 * the main looper, nextStarted returns what a menu item launched, and save runs a full ticker save
 * against a local updater server.
 */
package scot.appdevelopers.rnsalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import scot.appdevelopers.rnsalerts.util.IabHelper;
import updater.UpdaterServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Same private file the activities use, so values committed before start are what the app
     * reads.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0);

    @Before
    public void unpaidStore() {
        // The stub's purchases live in a static map that outlives one test, so this clears it and
        // each test starts unpaid unless it calls testPurchase.
        IabHelper.testPurchase("rns_alerts_monthly", null);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first matching view and throws when none matches; it does not drain the
        // looper.
        found.get(0).performClick();
    }

    private Intent nextStarted(Activity activity, int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsFeedTabNavigationAndOptionsMenu() {
        MainActivity activity = start();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof RNSFragment);
        assertEquals("RNS Alerts", activity.getSupportActionBar().getTitle());
        // Idling lets the toolbar menu be built before counting; seven matches the action_ items
        // that menuLinksStartTheirPages clicks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().size());
        assertTrue(activity.findViewById(R.id.navigation_home).isSelected());
        assertTrue(activity.findViewById(R.id.navigation_notifications).isShown());
    }

    /** Pulls the feed down as a user does: the spinner starts and the refresh listener, if any, runs. */
    private static SwipeRefreshLayout pull(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeToRefresh);
        // mListener is private, so reflection reads it; setRefreshing(true) alone only shows the
        // spinner and never calls the listener, which is why the listener is invoked by hand.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        if (listener.get(swipe) != null) {
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return swipe;
    }

    @Test
    public void feedLoadsSavedTickersReloadsOnPullAndStopsSpinner() throws Exception {
        // Slots 1, 2 and 5 are filled and 3 and 4 are absent; the expected URL below joins only
        // the filled tickers with hyphens, giving VOD-BP-LLOY.
        prefs.edit().putString("Ticker1", "VOD").putString("Ticker2", "BP").putString("Ticker5", "LLOY").commit();
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://www.newsfeed.example/apprnslist.aspx?id=VOD-BP-LLOY", shadowOf(webView).getLastLoadedUrl());

        SwipeRefreshLayout swipe = pull(activity);
        // A pull reloads rather than loading a new URL; the shadow WebView never finishes pages
        // itself, so onPageFinished is called by hand and that turns the spinner off.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertFalse(swipe.isRefreshing());

        click(activity, R.id.navigation_notifications);
        // No assertion follows: the test only requires that a page finishing after the tab has
        // changed does not throw.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    @Test
    public void feedOfflineShowsNoConnectionAndLoadsOnPullOnceOnline() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("No connection.  Please check your data/wi-fi connections and try again.",
                ShadowToast.getTextOfLatestToast());

        shadowOf(cm).setActiveNetworkInfo(online);
        pull(activity);
        // Unlike the online pull above, the spinner is already off here without any onPageFinished
        // call.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeToRefresh)).isRefreshing());
        assertEquals("https://www.newsfeed.example/apprnslist.aspx?id=",
                shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void feedKeepsItsOwnLinksAndOpensOthersOutside() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false keeps the feed's own link in the WebView; true means the client opened the link
        // with ACTION_VIEW instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.newsfeed.example/story.aspx?id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/page"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/page", opened.getDataString());
    }

    @Test
    public void freeAlertsTabShowsThreeSlotsEmptiesTheRestAndKeepsItsCid() {
        for (int i = 1; i <= 12; i++) {
            prefs.edit().putString("Ticker" + i, "T" + i).commit();
        }
        MainActivity activity = start();
        click(activity, R.id.navigation_notifications);
        assertEquals("T3", ((EditText) activity.findViewById(R.id.txtTicker3)).getText().toString());
        // Free users get slots 1 to 3: slot 4 reads empty, lit4 and lit12 are gone, and the tab
        // writes the emptied Ticker12 back.
        assertEquals("", ((EditText) activity.findViewById(R.id.txtTicker4)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.lit4).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lit12).getVisibility());
        assertTrue(activity.findViewById(R.id.litFree).isShown());
        assertTrue(activity.findViewById(R.id.btnSubscribe).isShown());
        assertEquals("", prefs.getString("Ticker12", null));
        // abc shows whether a CID was stored; the second visit below must keep it, not make a new
        // one.
        String cid = prefs.getString("CID", "abc");
        assertNotEquals("abc", cid);

        click(activity, R.id.navigation_home);
        click(activity, R.id.navigation_notifications);
        assertEquals(cid, prefs.getString("CID", null));
    }

    @Test
    public void subscribedAlertsTabShowsAllTwelveSlots() {
        prefs.edit().putString("Ticker12", "T12").commit();
        // A held purchase in state 0 makes the start store Upgraded 1, so the tab shows all twelve
        // slots and keeps Ticker12.
        IabHelper.testPurchase("rns_alerts_monthly", 0);
        MainActivity activity = start();
        click(activity, R.id.navigation_notifications);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lit12).getVisibility());
        assertEquals("T12", ((EditText) activity.findViewById(R.id.txtTicker12)).getText().toString());
        assertTrue(activity.findViewById(R.id.litPaid).isShown());
        assertFalse(activity.findViewById(R.id.btnSubscribe).isShown());
        assertEquals("T12", prefs.getString("Ticker12", null));
    }

    @Test
    public void startMapsSubscriptionStateOntoUpgraded() {
        // Every other state is 0, so each non-zero state must turn a stored 1 back to 0: 0 gives
        // 1, null gives 0, 1 gives 0, 2 gives 0 and 7 gives 0. A leftover 0 could not show that.
        Integer[] states = {0, null, 0, 1, 0, 2, 0, 7};
        int[] upgraded = {1, 0, 1, 0, 1, 0, 1, 0};
        for (int i = 0; i < states.length; i++) {
            IabHelper.testPurchase("rns_alerts_monthly", states[i]);
            start();
            assertEquals("state " + states[i], upgraded[i], prefs.getInt("Upgraded", -1));
        }
    }

    @Test
    public void upgradeScreenStoresOnlyABoughtSubscription() {
        MainActivity main = start();
        click(main, R.id.navigation_notifications);
        click(main, R.id.btnSubscribe);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull("registered in the manifest", main.getPackageManager().resolveActivity(intent, 0));

        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        clickText(upgrade, "Subscribe");
        assertEquals("Subscription not completed.  No payment was taken.", ShadowToast.getTextOfLatestToast());
        // 0, not the -1 default, shows that MainActivity's start already stored the unpaid state
        // and the failed purchase left it alone.
        assertEquals(0, prefs.getInt("Upgraded", -1));
        assertFalse(upgrade.isFinishing());

        IabHelper.testPurchase("rns_alerts_monthly", 0);
        clickText(upgrade, "Subscribe");
        assertEquals(1, prefs.getInt("Upgraded", -1));
        assertTrue(upgrade.isFinishing());
    }

    /** Types tickers in slots 1 to 3 of the alerts tab and saves them against the updater server. */
    private UpdaterServer save(String serverSecCode, boolean serverUp) throws Exception {
        // The server binds to a free port, and pointAppHere routes the app's updater requests to
        // that port.
        UpdaterServer server = new UpdaterServer(serverSecCode);
        UpdaterServer.pointAppHere(server.port());
        if (!serverUp) {
            server.stop();
        }
        MainActivity activity = start();
        click(activity, R.id.navigation_notifications);
        ((EditText) activity.findViewById(R.id.txtTicker1)).setText("VOD");
        ((EditText) activity.findViewById(R.id.txtTicker2)).setText("M&S");
        ((EditText) activity.findViewById(R.id.txtTicker3)).setText("BP");
        // M&S has an ampersand that the form body must encode for the server to keep it whole in
        // T2; the reset leaves only toasts from this save.
        ShadowToast.reset();
        clickText(activity, "Save");
        CountDownLatch posted = new CountDownLatch(1);
        // The serial executor runs one task at a time, so once this countdown runs, every
        // AsyncTask queued there before it has finished; the wait stops after 60 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(posted::countDown);
        assertTrue(posted.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("M&S", prefs.getString("Ticker2", null));
        server.stop();
        return server;
    }

    @Test
    public void savePostsTheTickersToTheUpdater() throws Exception {
        // The server's code matches what the app sends, so it answers 200 and keeps the
        // registration under the app's stored CID.
        UpdaterServer server = save("YOUR_SEC_CODE", true);
        assertEquals("Share tickers updated.", ShadowToast.getTextOfLatestToast());
        Map<String, String> kept = server.registrations.get(prefs.getString("CID", null));
        // RID is the push token the app read from FirebaseInstanceId; T4 is empty because slot 4
        // was never typed.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), kept.get("RID"));
        assertEquals("VOD", kept.get("T1"));
        assertEquals("M&S", kept.get("T2"));
        assertEquals("BP", kept.get("T3"));
        assertEquals("", kept.get("T4"));
    }

    @Test
    public void saveSaysItFailedOnAnotherStatusOrNoServer() throws Exception {
        // There are two ways to fail: a server with another code answers 403, and a stopped server
        // cannot be reached. Both give the same toast and keep nothing. Each round uses a new
        // server, so its registrations start empty.
        for (boolean serverUp : new boolean[]{true, false}) {
            UpdaterServer server = save("ANOTHER_CODE", serverUp);
            assertEquals("Update failed.  Please check your connection and try again.", ShadowToast.getTextOfLatestToast());
            assertTrue(server.registrations.isEmpty());
        }
    }

    @Test
    public void menuLinksStartTheirPages() {
        MainActivity activity = start();
        assertEquals("https://www.tickerwatch.example/index.aspx?ID=And",
                nextStarted(activity, R.id.action_website).getDataString());
        assertEquals("market://search?q=pub:Example+Publisher", nextStarted(activity, R.id.action_apps).getDataString());
        assertEquals("market://details?id=scot.appdevelopers.rnsalerts",
                nextStarted(activity, R.id.action_review).getDataString());
        assertEquals("fb://page/000000000000000", nextStarted(activity, R.id.action_facebook).getDataString());

        // From here an intent that no activity resolves fails to start, so the fb: link has no
        // handler and action_facebook falls back to its web page, which the browser entries added
        // below resolve.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String web : new String[]{"https://www.facebook.com/examplepublisher", "https://twitter.com/#!/examplepublisher"}) {
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "browser";
            browser.activityInfo.name = "Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        }
        assertEquals("https://www.facebook.com/examplepublisher", nextStarted(activity, R.id.action_facebook).getDataString());
        assertEquals("https://twitter.com/#!/examplepublisher", nextStarted(activity, R.id.action_twitter).getDataString());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        Intent chooser = nextStarted(activity, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I'm using the RNS Alerts Android app from https://www.tickerwatch.example",
                share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(UpgradeActivity.class.getName(),
                nextStarted(activity, R.id.action_upgrade).getComponent().getClassName());
    }
}
