/*
 * Connects native game code to Google Play billing. The constructor creates the billing adapter
 * and a WeakHandler around it and stores the handler in a static field. The static request methods
 * then post message codes to that handler. Until an instance exists, every request method returns
 * false. A true result only means billing is currently known to be supported; it does not report
 * the result of the purchase. The native methods are implemented in a native library, which must
 * be loaded before any of them is called.
 */
package com.talmezo.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.talmezo.common.billing.KaniGoogleBillingAdapter;

public class KaniBillingListener {

    /**
     * mBillingSupported starts at Unknown, so isBillingSupported is false until something outside
     * this file sets it to Supported.
     */
    public static enum BillingSupportedEnum {Unknown, NotSupported, Supported};

    public enum BillingMode {Amazon, Google};
    /**
     * This is a constant set to Google, so the constructor always builds the Google adapter.
     */
    public static final BillingMode mBillingMode = BillingMode.Google;
    Activity mContext;

    // purchase Handler's messages
    public static final int START_CHECK_BILLING_SUPPORTED = 1;
    /**
     * Codes that the handler dispatches on; this class sends BUY_ITEM, RESTORE_TRANSACTIONS and
     * CONFIRM_PURCHASE.
     */
    public static final int CHECK_BILLING_SUPPORTED_TOAST_IF_NOT = 2;
    public static final int BUY_ITEM = 3;
    public static final int RESTORE_TRANSACTIONS = 4;
    public static final int CONFIRM_PURCHASE = 5;
    public static final int CHECK_PURCHASE_QUEUE = 6;

    public native String[] getBillingIDsNATIVE();
    public native void onPurchaseStateChangeNATIVE(int purchaseState, String productId, int quantity, long purchaseTime, String notificationId, String developerPayload);
    public native boolean isPermanentItemNATIVE(String productId);
    public native void setCurrentOwnedPurchasesNATIVE(Object[] array);
    public native void setPriceAsStringNATIVE(String productId, String price);
    public native void enableSpecialOfferNATIVE(int distributableObjectIndex);

    KaniGoogleBillingAdapter mGoogleBilling;

    /**
     * The field is static, so each new instance replaces the handler that the static methods post
     * to.
     */
    private static WeakHandler mHandler = null;

    public KaniBillingListener(Activity context) {
        mContext = context;

        if (mBillingMode == BillingMode.Google) {
            mGoogleBilling = new KaniGoogleBillingAdapter(context, this);
            mHandler = new WeakHandler(mGoogleBilling);
        }
    }

    private void runPurchaseQueueIfNeeded() {
    }

    public void onDestroy() {
        if (mGoogleBilling != null) {
            mGoogleBilling.onDestroy();
        }
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("KaniBillingListener", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mGoogleBilling != null) {
            // Returns whether the adapter handled the result; without an adapter the result is
            // reported as not handled.
            return mGoogleBilling.onActivityResult(requestCode, resultCode, data);
        }

        return false;
    }

    /**
     * An empty message carries no data, so the product id waits in this static field instead.
     */
    public static String mProductIdToBuy = "";

    public static boolean isBillingSupported() {
        return mBillingSupported == BillingSupportedEnum.Supported;
    }

    public static BillingSupportedEnum mBillingSupported = BillingSupportedEnum.Unknown;

    /// request purchase
    public static boolean requestPurchase(String productId, String itemType, String developerPayload) {
        System.out.println("requestPurchase. Id: " + productId);
        if (mHandler == null) {
            System.out.println("HANDLER NULL. requestPurchase. Id: " + productId);
            return false;
        }

        // The id is stored before the message is posted, so a second call made before the message
        // is handled overwrites it.
        mProductIdToBuy = productId;
        mHandler.sendEmptyMessage(BUY_ITEM);

        return isBillingSupported();
    }

    public static boolean restoreTransactions() {
        System.out.println("restoreTransactions.");
        if (mHandler == null) {
            System.out.println("HANDLER NULL. restoreTransactions");
            return false;
        }
        mHandler.sendEmptyMessage(RESTORE_TRANSACTIONS);
        return isBillingSupported();
    }

    public static boolean confirmPurchaseOk(String notificationId) {
        if (mHandler == null) {
            System.out.println("HANDLER NULL. confirmPurchaseOk");
            return false;
        }
        // The notification id travels as the message's obj field.
        mHandler.sendMessage(Message.obtain(null, CONFIRM_PURCHASE, notificationId));
        return isBillingSupported();
    }

    public void enableSpecialOffer(int distributableObjectIndex) {
        enableSpecialOfferNATIVE(distributableObjectIndex);
    }
}
