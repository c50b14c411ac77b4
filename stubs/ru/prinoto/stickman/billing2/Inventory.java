// Stand-in for Google's in-app billing helper (TrivialDrive's Inventory, copied into billing2): what the user owns.
package ru.prinoto.stickman.billing2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void clear() {
        mPurchaseMap.clear();
    }
}
