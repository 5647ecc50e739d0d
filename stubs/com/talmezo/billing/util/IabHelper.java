/*
 * Stand-in for the Google Play in-app billing helper (the store is not here). One store for the
 * whole process: it answers unpaid, so a purchase ends as cancelled by the user, unless a test's
 * own call has set it to pay. A paid item stays owned until it is consumed. Callbacks come at once.
 */
package com.talmezo.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    static final String PRICE = "0,99 €";

    public static String mSignatureBase64;

    // the store
    private static volatile boolean sPaying = false;
    private static volatile int sServiceResponse = BILLING_RESPONSE_RESULT_OK;
    private static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
    private static int sOrders = 0;

    boolean mSetupDone = false;

    public IabHelper(Context ctx) {
    }

    /** Only a test's own call sets the store to pay. */
    public static void setStorePays(boolean paying) {
        sPaying = paying;
    }

    /** The billing service's answer to setup and inventory queries; OK unless a test sets it. */
    public static void setServiceResponse(int response) {
        sServiceResponse = response;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        int response = sServiceResponse;
        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
        listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing unavailable."));
    }

    /**
     * Always false here, because every call finishes before it returns; the billing sample's
     * helper tracks a running call and throws if a second one starts.
     */
    public boolean isAsyncInProgress() {
        return false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener, List<String> moreSkus) {
        checkSetupDone("queryInventory");
        int response = sServiceResponse;
        Inventory inv = new Inventory();
        if (response == BILLING_RESPONSE_RESULT_OK) {
            for (String sku : moreSkus) {
                // Every sku passed in gets details at the same fixed price, whether or not a real
                // store would list it.
                inv.mSkuDetails.add(new SkuDetails(sku, PRICE));
            }
            synchronized (sOwned) {
                inv.mPurchases.addAll(sOwned.values());
            }
        }
        listener.onQueryInventoryFinished(new IabResult(response, "Inventory refresh"), inv);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        if (!sPaying) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return;
        }
        Purchase purchase;
        synchronized (sOwned) {
            if (sOwned.containsKey(sku)) {
                purchase = null;
            } else {
                // Order ids run order.1, order.2 and so on, counted across all helpers in the
                // process.
                purchase = new Purchase("order." + (++sOrders), sku, System.currentTimeMillis(), extraData);
                sOwned.put(sku, purchase);
            }
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        boolean owned;
        synchronized (sOwned) {
            owned = sOwned.remove(purchase.getSku()) != null;
        }
        listener.onConsumeFinished(purchase, owned
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
    }

    // the flow completes at once, so no result is ever pending
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetupDone = false;
    }

    void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
