// Stand-in for the in-app billing helper and the store behind it: not the real billing service.
// Set-up succeeds; the store answers unpaid (no purchase, a purchase flow that ends unpaid) unless a
// test's own call gives it a purchase with testPurchase.
package scot.appdevelopers.rnsalerts.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    private static final Map<String, Integer> purchases = new HashMap<>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Arguments are ignored; the real helper keeps the key to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store holds a purchase of sku in purchaseState, or none when it is null. */
    public static void testPurchase(String sku, Integer purchaseState) {
        if (purchaseState == null) purchases.remove(sku);
        else purchases.put(sku, purchaseState);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(true));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (Map.Entry<String, Integer> p : purchases.entrySet()) {
            inventory.purchases.put(p.getKey(), new Purchase(p.getValue()));
        }
        listener.onQueryInventoryFinished(new IabResult(true), inventory);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        Integer state = purchases.get(sku);
        // Answers at once; the real flow opens the store screen and answers via
        // handleActivityResult.
        listener.onIabPurchaseFinished(new IabResult(state != null), state == null ? null : new Purchase(state));
    }
}
