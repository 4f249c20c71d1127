/*
 * Hosts the app's two screens under a bottom navigation bar, checks the in-app subscription at
 * start-up, handles the options menu and sends tickers to the server. Start-up shows RNSFragment,
 * then sets up IabHelper. When setup succeeds, the inventory query stores "Upgraded" as 1 or 0 in
 * the preference file that AlertsFragment reads when its view is built. btnSave, a click handler
 * taking the pressed View, copies the twelve boxes into the same file and then starts
 * UpdateSettings. That task rereads the file off the main thread, posts the client ID, Firebase
 * token and tickers, and reports the outcome with a toast while a progress dialog is shown.
 */
package scot.appdevelopers.rnsalerts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import scot.appdevelopers.rnsalerts.util.IabHelper;
import scot.appdevelopers.rnsalerts.util.IabResult;
import scot.appdevelopers.rnsalerts.util.Inventory;
import scot.appdevelopers.rnsalerts.util.Purchase;

public class MainActivity extends AppCompatActivity {
    /**
     * Must equal AlertsFragment.PREFS_NAME, since both classes read and write the same keys in
     * this file.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Passed to IabHelper in onCreate and used nowhere else in this class.
     */
    static final String base64EncodedPublicKey ="MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnA/Lvpu2+/KHhYf9WFSIB709owE9ElKogMkfUypg/FgZb1kQUJQFPB0KbSDg8wQyDMcxvJqNXJNPl44M2q/f9cmB+8AlegVdhv1vQFYWCZrVWvBJ7J9ZMarwkpkGrqYA6GVC2C+FzcIkmr/jGjfAAiz8ok8Gf9zXRh3cL6XJwAXrfOQ7M0pPYSahDK5LkicLTujsTLF4bRswnHFjBoCjU22KxG4TGSBdXP4EIWIB2E2Tb76dZar3po+5RijiTaouh9FTfQ6SR8qornOOHC8UQUJZ/uQVL1r5c/SREl8IdweFu7/tZDzocWzfzWjccUq5tisZ6o4sjPh99F1RbCdWKwIDAQAB";
    IabHelper mHelper;
    /**
     * Holds the most recent save task, which onDestroy uses to dismiss its dialog. It stays null
     * until the first btnSave.
     */
    UpdateSettings mUpdateSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        BottomNavigationView bottomNavigationView = findViewById(R.id.navigation);

        // Each tap builds a fresh fragment and replaces whatever is in R.id.content, so the chosen
        // screen rebuilds its view from current preferences.
        bottomNavigationView.setOnNavigationItemSelectedListener
                (new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        Fragment selectedFragment = null;
                        switch (item.getItemId()) {
                            case R.id.navigation_home:
                                selectedFragment = RNSFragment.newInstance();
                                break;
                            case R.id.navigation_notifications:
                                selectedFragment = AlertsFragment.newInstance();
                                break;
                        }
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.content, selectedFragment);
                        transaction.commit();
                        return true;
                    }
                });

        // Puts RNSFragment in place at launch, without waiting for a tab tap.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, RNSFragment.newInstance());
        transaction.commit();

        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Setup is asynchronous. The inventory query runs only from this callback and only on
        // success, so a failed setup leaves the stored Upgraded flag unchanged.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    //Problem setting up in-app billing
                } else {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });

    }

    /**
     * Turns the inventory into the Upgraded flag. It stores 0 when "rns_alerts_monthly" is not
     * owned, and 1 only when its purchase state is 0. A failed query writes nothing, and neither
     * does an owned product whose getPurchase returns null, so the previous flag stands.
     * AlertsFragment sees a new value only the next time its view is built.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
            } else {
                boolean isSubscribed = inventory.hasPurchase("rns_alerts_monthly");
                if (!isSubscribed) {
                    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("Upgraded", 0);
                    // Commit the edits!
                    editor.apply();
                } else {
                    Purchase subscriptionPurchase = inventory.getPurchase("rns_alerts_monthly");
                    if (subscriptionPurchase != null) {
                        int purchaseState = subscriptionPurchase.getPurchaseState();
                        // State 0 is the only value that stores 1. States 1, 2 and any other value
                        // all store 0.
                        if (purchaseState == 0) {
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("Upgraded", 1);
                            // Commit the edits!
                            editor.apply();
                        } else if (purchaseState == 1) {
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("Upgraded", 0);
                            // Commit the edits!
                            editor.apply();
                        } else if (purchaseState == 2) {
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("Upgraded", 0);
                            // Commit the edits!
                            editor.apply();
                        } else {
                            SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putInt("Upgraded", 0);
                            // Commit the edits!
                            editor.apply();
                        }
                    }
                }
            }
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // The app name goes into the share text. The app_store string decides which store's links
        // the apps and review items open.
        String strAppName, strAppStore;

        strAppName = this.getString(R.string.app_name);
        strAppStore = this.getString(R.string.app_store);

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_website) {
            Intent webintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://www.tickerwatch.example/index.aspx?ID=And"));
            startActivity(webintent);
            return true;
        }
        if (id == R.id.action_apps) {
            // Any value other than exactly "Google" falls through to the other store's link
            // scheme.
            if (strAppStore.equals("Google")){
                Intent appsintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Publisher"));
                startActivity(appsintent);
            } else {
                Intent appsintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?asin=B000000000&showAll=1"));
                startActivity(appsintent);
            }
            return true;
        }

        if (id == R.id.action_review) {
            if (strAppStore.equals("Google")){
                // Builds the listing link from the package name, so it follows whatever
                // application ID the build uses.
                Intent reviewintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(reviewintent);
            } else {
                Intent reviewintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName()));
                startActivity(reviewintent);
            }
            return true;
        }

        if (id == R.id.action_facebook) {
            // If no installed app handles this link, startActivity throws and the catch opens the
            // web page instead.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000"));
                startActivity(intent);
            }
            catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepublisher")));
            }

            return true;
        }

        if (id == R.id.action_twitter) {
            // Same pattern as the item above: try the app link first, fall back to the web page.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=examplepublisher"));
                startActivity(intent);
            }
            catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/examplepublisher")));
            }
            return true;
        }

        if (id == R.id.action_share) {
            Intent shareintent = new Intent();
            shareintent.setAction(Intent.ACTION_SEND);
            shareintent.setType("text/plain");
            shareintent.putExtra(Intent.EXTRA_TEXT, "I'm using the " + strAppName + " Android app from https://www.tickerwatch.example");
            // The chooser lists every app that accepts plain text.
            startActivity(Intent.createChooser(shareintent, "Share"));
            return true;
        }

        if (id == R.id.action_upgrade) {
            Intent intent = new Intent(this, UpgradeActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads all twelve boxes through the activity's view tree, so the alerts screen must be the
     * one showing. Rows hidden on the free tier still exist and give their blanked text.
     */
    public void btnSave(View view){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        TextView txtTicker1 = (EditText) findViewById(R.id.txtTicker1);
        String strTicker1 = txtTicker1.getText().toString();
        TextView txtTicker2 = (EditText) findViewById(R.id.txtTicker2);
        String strTicker2 = txtTicker2.getText().toString();
        TextView txtTicker3 = (EditText) findViewById(R.id.txtTicker3);
        String strTicker3 = txtTicker3.getText().toString();
        TextView txtTicker4 = (EditText) findViewById(R.id.txtTicker4);
        String strTicker4 = txtTicker4.getText().toString();
        TextView txtTicker5 = (EditText) findViewById(R.id.txtTicker5);
        String strTicker5 = txtTicker5.getText().toString();
        TextView txtTicker6 = (EditText) findViewById(R.id.txtTicker6);
        String strTicker6 = txtTicker6.getText().toString();
        TextView txtTicker7 = (EditText) findViewById(R.id.txtTicker7);
        String strTicker7 = txtTicker7.getText().toString();
        TextView txtTicker8 = (EditText) findViewById(R.id.txtTicker8);
        String strTicker8 = txtTicker8.getText().toString();
        TextView txtTicker9 = (EditText) findViewById(R.id.txtTicker9);
        String strTicker9 = txtTicker9.getText().toString();
        TextView txtTicker10 = (EditText) findViewById(R.id.txtTicker10);
        String strTicker10 = txtTicker10.getText().toString();
        TextView txtTicker11 = (EditText) findViewById(R.id.txtTicker11);
        String strTicker11 = txtTicker11.getText().toString();
        TextView txtTicker12 = (EditText) findViewById(R.id.txtTicker12);
        String strTicker12 = txtTicker12.getText().toString();

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // commit() returns only after the write finishes. The task started next reads these values
        // back from preferences rather than from the boxes.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Ticker1", strTicker1);
        editor.putString("Ticker2", strTicker2);
        editor.putString("Ticker3", strTicker3);
        editor.putString("Ticker4", strTicker4);
        editor.putString("Ticker5", strTicker5);
        editor.putString("Ticker6", strTicker6);
        editor.putString("Ticker7", strTicker7);
        editor.putString("Ticker8", strTicker8);
        editor.putString("Ticker9", strTicker9);
        editor.putString("Ticker10", strTicker10);
        editor.putString("Ticker11", strTicker11);
        editor.putString("Ticker12", strTicker12);
        // Commit the edits!
        editor.commit();
        // Each save starts a new task and overwrites this reference, so onDestroy dismisses only
        // the latest task's dialog.
        mUpdateSettings = new UpdateSettings();
        mUpdateSettings.execute();
    }

    @Override
    protected void onDestroy() {
        // A save's dialog goes with this activity, for instance on rotation, so that the later
        // dismiss in onPostExecute finds it already gone.
        if (mUpdateSettings != null) {
            mUpdateSettings.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Opens the same upgrade screen as the menu's upgrade item.
     */
    public void btnSubscribe(View view){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        Intent intent = new Intent(this, UpgradeActivity.class);
        startActivity(intent);
    }

    /**
     * Runs one save. onPreExecute shows a progress dialog on the main thread, doInBackground posts
     * to the server, and onPostExecute dismisses the dialog. The returned string is used for
     * nothing beyond that.
     */
    private class UpdateSettings extends AsyncTask<String, String, String> {
        private String resp;
        /**
         * Set in onPreExecute, then read by onPostExecute and by MainActivity.onDestroy.
         */
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            try {
                String strCID, strTicker1, strTicker2, strTicker3, strTicker4, strTicker5, strTicker6, strTicker7, strTicker8, strTicker9, strTicker10, strTicker11, strTicker12;
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // Sends the client ID that AlertsFragment stored. If that screen has never been
                // built, this reads the "abc" default.
                strCID = settings.getString("CID", "abc");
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

                // The Firebase registration token, posted as RID alongside the client ID.
                String registrationToken = FirebaseInstanceId.getInstance().getToken();

                URL url = new URL("https://www.tickerwatch.example/appupdater.aspx");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Both timeouts are 20 seconds, so a stalled connection ends in the catch block
                // and its failure toast.
                conn.setReadTimeout(20000 /*milliseconds*/);
                conn.setConnectTimeout(20000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Post parameters to  server
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("CID", strCID)
                        .appendQueryParameter("RID", registrationToken)
                        .appendQueryParameter("T1", strTicker1)
                        .appendQueryParameter("T2", strTicker2)
                        .appendQueryParameter("T3", strTicker3)
                        .appendQueryParameter("T4", strTicker4)
                        .appendQueryParameter("T5", strTicker5)
                        .appendQueryParameter("T6", strTicker6)
                        .appendQueryParameter("T7", strTicker7)
                        .appendQueryParameter("T8", strTicker8)
                        .appendQueryParameter("T9", strTicker9)
                        .appendQueryParameter("T10", strTicker10)
                        .appendQueryParameter("T11", strTicker11)
                        .appendQueryParameter("T12", strTicker12)
                        .appendQueryParameter("SecCode", "YOUR_SEC_CODE")
                        .appendQueryParameter("OS", "1");

                // Produces a form-encoded body such as "CID=...&RID=...&T1=VOD&T2=&..." with each
                // value percent-encoded. Empty tickers still appear as empty parameters.
                String query = builder.build().getEncodedQuery();
                // Logs only the endpoint, not the body with its tickers and IDs.
                Log.d("TAG", "URL: " + url);

                // Getting the output stream already opens the connection, so the later connect()
                // call adds nothing.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                //send data over
                conn.connect();
                // listen for response

                int response_code = conn.getResponseCode();
                Log.d("TAG", "HTTP_OK: " + response_code);
                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data sent from server
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Shown through runOnUiThread because doInBackground runs off the main
                            // thread.
                            Toast.makeText(MainActivity.this, "Share tickers updated.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    // Read Server Response
                    while ((line = in.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                        // Stops after the first line, so the returned text is at most one line; an
                        // empty reply returns an empty string.
                        break;
                    }
                    in.close();

                    return sb.toString();
                }else{
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.this, "Update failed.  Please check your connection and try again.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    // A 500 reply, for example, returns "false : 500". onPostExecute ignores the
                    // text either way.
                    return new String("false : "+response_code);
                }
            }
            catch(Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(MainActivity.this, "Update failed.  Please check your connection and try again.",
                                Toast.LENGTH_SHORT).show();
                    }
                });
                // Any exception, from building the URL to reading the reply, ends here with the
                // same failure toast.
                return new String("Exception: " + e.getMessage());
            }
        }
        @Override
        protected void onPostExecute(String result){
            // Runs on the main thread after doInBackground, whichever path it returned from.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            // The dialog belongs to MainActivity.this, and onDestroy dismisses it if the activity
            // goes away first.
            progressDialog = ProgressDialog.show(MainActivity.this,"Processing",
                    "Updating share tickers.");
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

    }
}
