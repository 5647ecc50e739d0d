/*
 * Stand-in for the Google Play billing helper's purchase (the store is not here).
 */
package com.talmezo.billing.util;

public class Purchase {
    String mOrderId;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mDeveloperPayload;

    Purchase(String orderId, String sku, long purchaseTime, String developerPayload) {
        mOrderId = orderId;
        mSku = sku;
        mPurchaseTime = purchaseTime;
        mPurchaseState = 0; // purchased
        mDeveloperPayload = developerPayload;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String toString() {
        return "Purchase: " + mOrderId + " " + mSku;
    }
}
