/*
 * Drives purchases through the Amazon PurchasingManager behind the shared billing interface and
 * routes handler messages to them. The constructor registers an AmazonObserver, which reads back
 * the context, listener, current user and request map kept here. Each purchase request records its
 * request id against the product id so that responses can name the SKU.
 */
package com.talmezo.billing;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Message;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.talmezo.common.IMessageHandler;
import com.talmezo.common.L;
import com.talmezo.rope.RopeBillingListener;

import java.util.HashMap;
import java.util.Map;

public class AmazonBilling implements IBillingService, IMessageHandler {

	public Activity mContext;
	/**
	 * Set by the observer from user-id or purchase responses; it also names the preferences file
	 * that holds that user's purchase-updates offset.
	 */
	private String mCurrentUser;
    public RopeBillingListener mBillingListener;
    public Map <String, String> requestIds;
    AmazonObserver mAmazonObserver;
    
	public AmazonBilling(Activity act, RopeBillingListener billingListener) {
		mContext = act;
		mCurrentUser = null;
        mBillingListener = billingListener;
        requestIds = new HashMap<String, String>();
        mAmazonObserver = new AmazonObserver(this);
        PurchasingManager.registerObserver(mAmazonObserver);
	}
	
	
	/**
	 * With one file per user id, an offset stored for one user is not read for another.
	 */
	public SharedPreferences getSharedPreferencesForCurrentUser(){
		final String sharedPrefsFile = mCurrentUser;
		SharedPreferences settings = mContext.getSharedPreferences(sharedPrefsFile,0);
		return settings;
	}
	
    public SharedPreferences.Editor getSharedPreferencesEditor(){
    	return getSharedPreferencesForCurrentUser().edit();
    }
	
    public String getCurrentUser() {
        if (mCurrentUser == null) {
            System.out.println("getCurrentUser == null");
        }
    	return mCurrentUser;
    }
    /**
     * Set the current user.
     */
    public void setCurrentUser ( String newUser) {
    	mCurrentUser = newUser;
    }
    
	@Override
	public boolean checkBillingSupported(String itemType) {
        return true;

	}

	@Override
	public boolean requestPurchase(String productId, String itemType,
			String developerPayload) {
        // The returned request id is the key the observer later matches against a response's
        // request id.
        String requestId = PurchasingManager.initiatePurchaseRequest(productId);
        storeRequestId(requestId, productId);
		return true;
	}
		

	@Override
	public boolean confirmPurchaseOk(String notificationId) {
		return false;
	}

	@Override
	public boolean restoreTransactions() {
	return false;
	}


	@Override
	public void unbind() {
		
	}
	private void storeRequestId (String requestId, String sku){
		requestIds.put(requestId, sku);
	}

	static final int REQUEST_PURCHASE = 3;
	static final int RESTORE_TRANSACTIONS = 4;
	static final int CONFIRM_PURCHASE_OK = 5;
    
	@Override
	public void handleMessageFromHandler(Message msg) {
		String failedToConnectText = L.getText("failedtoconnectgoogle");
		// Codes 3, 4 and 5 match the constants above; code 2 only checks support, and other codes
		// are ignored.
		switch (msg.what) {
		
		case 2:
			checkBillingSupportedAndToast();
			break;
		case RESTORE_TRANSACTIONS:
			if (checkBillingSupportedAndToast()) {
	            // Asks for all purchase updates from the beginning rather than from the stored
	            // offset; results reach the observer's purchase-updates callback.
	            PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
			}
			break;
		case REQUEST_PURCHASE:
			if (checkBillingSupportedAndToast()) {
				if (!requestPurchase(RopeBillingListener.mProductIdToBuy, "inapp", "")) {
					Toast.makeText(mContext, failedToConnectText, Toast.LENGTH_LONG).show();
				}
			}		
			break;
		case CONFIRM_PURCHASE_OK:
			checkBillingSupportedAndToast();
			break;
		}
		
	}
	
	public boolean checkBillingSupportedAndToast() {
		// The flag is static and is set both by the Amazon observer and by GoogleBilling's support
		// callback.
		boolean bilSupported = RopeBillingListener.mBillingSupported == RopeBillingListener.BillingSupportedEnum.Supported;
		if (!bilSupported) {
			Toast.makeText(mContext, L.getText("inappnotsupported"), Toast.LENGTH_LONG).show();
		}
		return bilSupported;
	}

	public String getSKUForId(String requestId) {
		return requestIds.get(requestId);
	}
}
