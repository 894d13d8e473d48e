/*
 * Maps each purchase's SKU to its Purchase. Adding a second purchase with the same SKU replaces
 * the first, and unknown SKUs give false or null.
 */
package com.privozo.zombies.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items and subscriptions that the user owns, by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
