/*
 * Builds the ticker-alerts screen from the preference file it shares with MainActivity. It first
 * makes sure a client ID is stored, then fills twelve ticker boxes from saved values, then shows
 * either the free or the paid layout according to the stored "Upgraded" flag. MainActivity writes
 * that flag after its billing query and writes the tickers when the user saves. This fragment
 * writes only the client ID and, on the free tier, blank values for tickers 4 to 12.
 */
package scot.appdevelopers.rnsalerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AlertsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AlertsFragment extends Fragment {
    /**
     * Must match the preference file name used by MainActivity.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    /**
     * Takes no arguments and sets none, so every instance reads all its state from preferences in
     * onCreateView.
     */
    public static AlertsFragment newInstance() {
        AlertsFragment fragment = new AlertsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Re-runs each time the alerts tab is chosen, because MainActivity builds a new fragment per
     * tap; the view therefore reflects whatever the preferences hold at that moment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        String strCID, strTicker1, strTicker2, strTicker3, strTicker4, strTicker5, strTicker6, strTicker7, strTicker8, strTicker9, strTicker10, strTicker11, strTicker12;
        int intUpgraded;
        // The name must equal MainActivity.PREFS_NAME, or this screen would not see the saved
        // tickers or the upgrade flag.
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to 0, so the free layout shows until a billing query has stored a value. This
        // reads whatever the last finished query wrote, not the query still running.
        intUpgraded = settings.getInt("Upgraded", 0);
        // The literal "abc" marks "no client ID yet": a missing key returns it, and a stored value
        // equal to it would also be replaced.
        strCID = settings.getString("CID", "abc");
        if (strCID.equals("abc")) {
            // A random UUID string becomes the client ID that UpdateSettings posts as CID. Once
            // stored it is reused on later launches.
            UUID uuid = UUID.randomUUID();
            strCID = uuid.toString();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("CID", strCID);
            // Commit the edits!
            editor.apply();
            Log.d("TAG", "CID: " + strCID);
        } else {
            Log.d("TAG", "CID: " + strCID);
        }
        // Missing ticker keys read as empty strings, so a fresh install shows twelve blank boxes.
        strTicker1 = settings.getString("Ticker1", "");
        strTicker2 = settings.getString("Ticker2", "");
        strTicker3 = settings.getString("Ticker3", "");
        strTicker4 = settings.getString("Ticker4", "");
        strTicker5 = settings.getString("Ticker5", "");
        strTicker6 = settings.getString("Ticker6", "");
        strTicker7 = settings.getString("Ticker7", "");
        strTicker8 = settings.getString("Ticker8", "");
        strTicker9 = settings.getString("Ticker9", "");
        strTicker10 = settings.getString("Ticker10", "");
        strTicker11 = settings.getString("Ticker11", "");
        strTicker12 = settings.getString("Ticker12", "");
        // Each box is cast to EditText. MainActivity.btnSave later reads these same IDs back
        // through the activity's view tree.
        TextView txtTicker1 = (EditText) view.findViewById(R.id.txtTicker1);
        TextView txtTicker2 = (EditText) view.findViewById(R.id.txtTicker2);
        TextView txtTicker3 = (EditText) view.findViewById(R.id.txtTicker3);
        TextView txtTicker4 = (EditText) view.findViewById(R.id.txtTicker4);
        TextView txtTicker5 = (EditText) view.findViewById(R.id.txtTicker5);
        TextView txtTicker6 = (EditText) view.findViewById(R.id.txtTicker6);
        TextView txtTicker7 = (EditText) view.findViewById(R.id.txtTicker7);
        TextView txtTicker8 = (EditText) view.findViewById(R.id.txtTicker8);
        TextView txtTicker9 = (EditText) view.findViewById(R.id.txtTicker9);
        TextView txtTicker10 = (EditText) view.findViewById(R.id.txtTicker10);
        TextView txtTicker11 = (EditText) view.findViewById(R.id.txtTicker11);
        TextView txtTicker12 = (EditText) view.findViewById(R.id.txtTicker12);
        txtTicker1.setText(strTicker1);
        txtTicker2.setText(strTicker2);
        txtTicker3.setText(strTicker3);
        txtTicker4.setText(strTicker4);
        txtTicker5.setText(strTicker5);
        txtTicker6.setText(strTicker6);
        txtTicker7.setText(strTicker7);
        txtTicker8.setText(strTicker8);
        txtTicker9.setText(strTicker9);
        txtTicker10.setText(strTicker10);
        txtTicker11.setText(strTicker11);
        txtTicker12.setText(strTicker12);
        // Rows 4 to 12 sit in their own layouts so the free tier can hide them. Rows 1 to 3 are
        // not touched and keep their layout visibility.
        LinearLayout lit4 = view.findViewById(R.id.lit4);
        LinearLayout lit5 = view.findViewById(R.id.lit5);
        LinearLayout lit6 = view.findViewById(R.id.lit6);
        LinearLayout lit7 = view.findViewById(R.id.lit7);
        LinearLayout lit8 = view.findViewById(R.id.lit8);
        LinearLayout lit9 = view.findViewById(R.id.lit9);
        LinearLayout lit10 = view.findViewById(R.id.lit10);
        LinearLayout lit11 = view.findViewById(R.id.lit11);
        LinearLayout lit12 = view.findViewById(R.id.lit12);
        LinearLayout litFree = view.findViewById(R.id.litFree);
        LinearLayout litPaid = view.findViewById(R.id.litPaid);

        // Only the value 1 unlocks all twelve rows and hides the subscribe button. Any other
        // value, including the default 0, takes the free branch.
        if (intUpgraded == 1) {
            litFree.setVisibility(View.GONE);
            litPaid.setVisibility(View.VISIBLE);
            lit4.setVisibility(View.VISIBLE);
            lit5.setVisibility(View.VISIBLE);
            lit6.setVisibility(View.VISIBLE);
            lit7.setVisibility(View.VISIBLE);
            lit8.setVisibility(View.VISIBLE);
            lit9.setVisibility(View.VISIBLE);
            lit10.setVisibility(View.VISIBLE);
            lit11.setVisibility(View.VISIBLE);
            lit12.setVisibility(View.VISIBLE);
            Button btnSubscribe = view.findViewById(R.id.btnSubscribe);
            btnSubscribe.setVisibility(View.GONE);
        } else {
            litFree.setVisibility(View.VISIBLE);
            litPaid.setVisibility(View.GONE);
            // Blanking the boxes, not just hiding them, means a later btnSave reads empty strings
            // for rows 4 to 12 rather than old paid-tier tickers.
            txtTicker4.setText("");
            txtTicker5.setText("");
            txtTicker6.setText("");
            txtTicker7.setText("");
            txtTicker8.setText("");
            txtTicker9.setText("");
            txtTicker10.setText("");
            txtTicker11.setText("");
            txtTicker12.setText("");
            lit4.setVisibility(View.GONE);
            lit5.setVisibility(View.GONE);
            lit6.setVisibility(View.GONE);
            lit7.setVisibility(View.GONE);
            lit8.setVisibility(View.GONE);
            lit9.setVisibility(View.GONE);
            lit10.setVisibility(View.GONE);
            lit11.setVisibility(View.GONE);
            lit12.setVisibility(View.GONE);
            // Stored tickers 4 to 12 are erased as well, so UpdateSettings, which reads
            // preferences rather than the boxes, posts them empty. apply() changes the in-memory
            // values at once and writes to disk in the background.
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("Ticker4", "");
            editor.putString("Ticker5", "");
            editor.putString("Ticker6", "");
            editor.putString("Ticker7", "");
            editor.putString("Ticker8", "");
            editor.putString("Ticker9", "");
            editor.putString("Ticker10", "");
            editor.putString("Ticker11", "");
            editor.putString("Ticker12", "");
            // Commit the edits!
            editor.apply();
        }
        return view;
    }


}
