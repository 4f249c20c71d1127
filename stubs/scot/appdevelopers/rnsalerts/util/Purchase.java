// Stand-in for the billing helper's purchase (see IabHelper): its purchase state (0 purchased,
// 1 canceled, 2 refunded).
package scot.appdevelopers.rnsalerts.util;

public class Purchase {
    private final int purchaseState;

    Purchase(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
