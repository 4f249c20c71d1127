/*
 * Sells the monthly subscription. onCreate shows the layout and starts billing set-up on the
 * helper held in mHelper. btnSubscribe, a View click handler, launches the subscription flow on
 * that same helper, which reports back through mPurchaseFinishedListener. A completed purchase is
 * saved to the settings file named by MainActivity.PREFS_NAME and closes the screen. Any other
 * outcome shows a toast and leaves the screen open for another try.
 */
package scot.appdevelopers.rnsalerts;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import scot.appdevelopers.rnsalerts.util.IabHelper;
import scot.appdevelopers.rnsalerts.util.IabResult;
import scot.appdevelopers.rnsalerts.util.Purchase;

public class UpgradeActivity extends AppCompatActivity {
    IabHelper mHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        mHelper = new IabHelper(this, MainActivity.base64EncodedPublicKey);

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    //Problem setting up in-app billing
                }
            }
        });
    }

    public void btnSubscribe(View view){
        // The purchase result is not returned here; it arrives later in mPurchaseFinishedListener.
        mHelper.launchSubscriptionPurchaseFlow(this, "rns_alerts_monthly", 10001, mPurchaseFinishedListener);
    }

    /**
     * Only a bought subscription (purchase state 0) stores "Upgraded" = 1, as MainActivity's
     * inventory listener does. Anything else stores nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Because || stops at a failed result, a failure that brings a null purchase never
            // reaches getPurchaseState; a success with state 2 still takes the toast branch.
            if (result.isFailure() || purchase.getPurchaseState() != 0) {
                Toast.makeText(UpgradeActivity.this, "Subscription not completed.  No payment was taken.",
                        Toast.LENGTH_SHORT).show();
            } else {
                SharedPreferences settings = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("Upgraded", 1);
                // Commit the edits!
                editor.apply();
                finish();
            }
        }
    };
}
