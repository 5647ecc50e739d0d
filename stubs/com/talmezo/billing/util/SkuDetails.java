/*
 * Stand-in for the Google Play billing helper's item details (the store is not here).
 */
package com.talmezo.billing.util;

public class SkuDetails {
    String mSku;
    String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
