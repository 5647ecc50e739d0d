/*
 * Stand-in for the Google Play billing helper's inventory (the store is not here).
 */
package com.talmezo.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();
    List<Purchase> mPurchases = new ArrayList<Purchase>();

    public List<SkuDetails> getAllSkuDetails() {
        return mSkuDetails;
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
