// Stand-in for the billing helper's inventory (see IabHelper): the purchases the store holds, by SKU.
package scot.appdevelopers.rnsalerts.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
