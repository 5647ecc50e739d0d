/*
 * Bridges native code and the billing adapter. The static requestPurchase, restoreTransactions and
 * confirmPurchaseOk store their arguments and post message codes to mHandler, then return at once.
 * handleMessageFromHandler interprets those codes: it calls the adapter and shows toasts on
 * failure. The constructor wraps the service in a KaniBillingAdapter with this listener as its
 * observer, and registers a PurchaseObserver that holds the adapter. Purchase state changes are
 * handed to a native method. The static methods do nothing useful until the constructor has
 * assigned mHandler.
 */
package com.talmezo.rope;

import android.app.Activity;
import android.os.Message;
import android.widget.Toast;

import com.talmezo.billing.Consts;
import com.talmezo.billing.IPurchaseObserver;
import com.talmezo.billing.KaniBillingAdapter;
import com.talmezo.billing.impl.Helpers;
import com.talmezo.billing.impl.PurchaseObserver;
import com.talmezo.billing.impl.ResponseHandler;
import com.talmezo.billing.impl.wrappers.RequestPurchase;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;
import com.talmezo.localization.Localization;

public class RopeBillingListener implements IPurchaseObserver, IMessageHandler {
    KaniBillingAdapter mBilling;
    PurchaseObserver mPO; 

    
    /**
     * Message codes read by handleMessageFromHandler, one switch case per code.
     */
    private static final int START_CHECK_BILLING_SUPPORTED = 1;
    private static final int CHECK_BILLING_SUPPORTED_TOAST_IF_NOT = 2;
    private static final int BUY_ITEM = 3;
    private static final int RESTORE_TRANSACTIONS = 4;
    private static final int CONFIRM_PURCHASE = 5;
    
    /**
     * Static because the static requestPurchase writes it and the later BUY_ITEM case reads it. It
     * holds only one id, so a second call made before BUY_ITEM is handled replaces the first id.
     */
    private static String mProductIdToBuy = "";
    
    Activity mContext;
    /**
     * Stays null until a listener is constructed; each static entry point checks for null and
     * returns false.
     */
    private static WeakHandler mHandler = null;
    
    /**
     * Written by onBillingSupported and returned by the static entry points as their result.
     */
    private static boolean mBillingSupported = false;
    
	public RopeBillingListener(Activity context) {
		mContext = context;
		boolean NETWORK_ENABLED = true;
		if (!NETWORK_ENABLED) {
			mBilling = new KaniBillingAdapter(null, null);
		}
		else {
			// The adapter wraps the service from Helpers.InitBillingService and reports back to
			// this listener.
			mBilling = new KaniBillingAdapter(Helpers.InitBillingService(mContext), this);
		}
		mPO = new PurchaseObserver(mContext);
		mPO.mRealObserver = mBilling;
		
		// The PurchaseObserver gets the adapter as mRealObserver before it is registered with
		// ResponseHandler.
		ResponseHandler.register(mPO);
    	
	    // Primes the adapter's cached support state. The first query comes back through
	    // onBillingSupported, which sets mBillingSupported.
	    mBilling.isBillingEnabled();
	    
	    // Assigned after the wiring above, so static callers get false until construction reaches
	    // this point.
	    mHandler = new WeakHandler(this);
	}

	/**
	 * After the adapter's first query this uses the cached answer. A false result shows a long
	 * toast.
	 */
	public boolean checkBillingSupportedAndToast() {
	    boolean bilSupported = mBilling.checkBillingSupported("inapp");
	    
	    if (!bilSupported) {
            Toast.makeText(mContext, "Sorry, your device\nor country does\nnot currently support\nin-app billing.", Toast.LENGTH_LONG).show();
    	}
	    
	    return bilSupported;
	}
	
    @Override
	public void handleMessageFromHandler(Message msg) {
        switch (msg.what) {
			case START_CHECK_BILLING_SUPPORTED:
			    mBilling.checkBillingSupported("inapp");
			    break;
			case CHECK_BILLING_SUPPORTED_TOAST_IF_NOT:
				checkBillingSupportedAndToast();
				break;
			case BUY_ITEM:
	    	{
				// Each request case checks support first, with a toast if it is absent. A false
				// return from the adapter (billing disabled, or no observer or service) shows
				// FAILED_TO_CONNECT.
				if (checkBillingSupportedAndToast()) {
			        if (!mBilling.requestPurchase(mProductIdToBuy, "inapp", "")) {
	                    Toast.makeText(mContext, Localization.FAILED_TO_CONNECT, Toast.LENGTH_LONG).show();
			        }
				}
	    	}
	    	break;
	    	case RESTORE_TRANSACTIONS:
	    	{
				if (checkBillingSupportedAndToast()) {
			        if (!mBilling.restoreTransactions()) {
	                    Toast.makeText(mContext, Localization.FAILED_TO_CONNECT, Toast.LENGTH_LONG).show();
			        }
				}
	    	}
	    	break;
	    	
	    	case CONFIRM_PURCHASE:
	    	{
				if (checkBillingSupportedAndToast()) {
			        // msg.obj carries the notification id that confirmPurchaseOk put into the
			        // message.
			        if (!mBilling.confirmPurchaseOk((String)msg.obj)) {
	                    Toast.makeText(mContext, Localization.FAILED_TO_CONNECT, Toast.LENGTH_LONG).show();
			        }
				}
	    	}
	    	break;
        }
    }
    
	@Override
	public void onRemoteException() {
		System.out.println("onRemoteException");
	}

	@Override
	public void onBillingSupported(boolean supported, String type) {
		System.out.println("onBillingSupported: " + supported + ", type: " + type);
		// Caching this here lets the static methods report support without reaching the adapter.
		mBillingSupported = supported;
	}
	public void onResume()
	{
	}
	
	public native void onPurchaseStateChangeNATIVE(int purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload, String notificationId);

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload, String notificationId) {
		System.out.println("onPurchaseStateChange, calling native. state: " + purchaseState + ", item: " + itemId);
		
		// developerPayload and notificationId can be null; the native side expects non-null strings.
		String developerPayloadOrEmpty = (developerPayload == null) ? "" : developerPayload;
		String notificationIdOrEmpty = (notificationId == null) ? "" : notificationId;
		
		// The native side receives the enum ordinal, so reordering the PurchaseState constants
		// changes the numbers it sees.
		onPurchaseStateChangeNATIVE(purchaseState.ordinal(), itemId, quantity, purchaseTime, developerPayloadOrEmpty, notificationIdOrEmpty);
	}

	@Override
	public void onRequestPurchaseResponse(RequestPurchase request,
			Consts.ResponseCode responseCode) {
		System.out.println("onRequestPurchaseResponse. Id: " + request.mProductId + ", responseCode: " + responseCode);
	    // Only these five codes show a toast; any other code is only logged.
	    if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE
	            || responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR
	            || responseCode == Consts.ResponseCode.RESULT_ERROR
	            || responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE
	            || responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
            Toast.makeText(mContext, "Purchase request failed. Error: " + responseCode, Toast.LENGTH_LONG).show();
	    }
	}
	
	@Override
	public void onRestoreTransactionsResponse(RestoreTransactions request,
			Consts.ResponseCode responseCode) {
	    System.out.println("onRestoreTransactionsResponse, responseCode: " + responseCode);
	    
	    // Uses the same five failure codes as the purchase response.
	    if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE
	            || responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR
	            || responseCode == Consts.ResponseCode.RESULT_ERROR
	            || responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE
	            || responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
            Toast.makeText(mContext, "Restore transactions request failed. Error: " + responseCode, Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Returns before the purchase runs. The result is the support flag at the moment of posting,
	 * not the purchase outcome, which arrives later through the observer callbacks.
	 */
	public static boolean requestPurchase(String productId, String itemType,
			String developerPayload) {
		System.out.println("requestPurchase. Id: " + productId);
		
		boolean result = false;
		
		if (mHandler == null)
	    {
			System.out.println("HANDLER NULL. requestPurchase. Id: " + productId);
	    }
		else
		{
			mProductIdToBuy = productId;
	        mHandler.sendEmptyMessage(BUY_ITEM);
	        
	        result = mBillingSupported;
		}

		return result;
	}

	public static boolean restoreTransactions() {
		System.out.println("restoreTransactions.");
		
		boolean result = false;
		
		if (mHandler == null)
	    {
			System.out.println("HANDLER NULL. restoreTransactions");
	    }
		else
		{
	        // Takes no arguments, so an empty message is enough.
	        mHandler.sendEmptyMessage(RESTORE_TRANSACTIONS);
	        
	        result = mBillingSupported;
		}

		return result;
	}

	public static boolean confirmPurchaseOk(String notificationId) {
		boolean result = false;
		
	    if (mHandler == null)
	    {
			System.out.println("HANDLER NULL. confirmPurchaseOk");
	    }
		else
		{
	        // Passes a null handler to Message.obtain; sending through mHandler makes it the
	        // target, and the id travels in obj.
	        mHandler.sendMessage(Message.obtain(null, CONFIRM_PURCHASE, notificationId));
	        
	        result = mBillingSupported;
		}

		return result;
	}



}
