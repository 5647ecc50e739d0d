/*
 * Connects handler messages to a billing adapter for Google's service and forwards its callbacks
 * to the billing listener. The constructor builds the adapter over the bound service, passing this
 * object, then wraps the adapter in a PurchaseObserver and registers that with ResponseHandler, so
 * responses reach the adapter and then the callbacks here. Support results are written to the
 * static flag on RopeBillingListener, which AmazonBilling also reads. onDestroy undoes the binding
 * and the registration.
 */
package com.talmezo.billing;

import android.app.Activity;
import android.os.Message;
import android.widget.Toast;

import com.talmezo.billing.impl.Helpers;
import com.talmezo.billing.impl.PurchaseObserver;
import com.talmezo.billing.impl.ResponseHandler;
import com.talmezo.billing.impl.wrappers.RequestPurchase;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;
import com.talmezo.common.IMessageHandler;
import com.talmezo.common.L;
import com.talmezo.rope.RopeBillingListener;

public class GoogleBilling implements IMessageHandler, IPurchaseObserver{
	
	
	KaniBillingAdapter mBilling;
	PurchaseObserver mPO;
	RopeBillingListener mBillingListener;
	Activity mContext;
	
	public GoogleBilling (RopeBillingListener billingListener, Activity context){
		mBillingListener = billingListener;
		mContext = context;
		// The flag is always true here, so the adapter is always built over the service from
		// Helpers.InitBillingService.
		final boolean NETWORK_ENABLED = true;
		if (!NETWORK_ENABLED) {
			mBilling = new KaniBillingAdapter(null, null);
		} else {
			mBilling = new KaniBillingAdapter(Helpers.InitBillingService(context), this);			
		}
		mPO = new PurchaseObserver(mContext);
		mPO.mRealObserver = mBilling;
		// Registering makes ResponseHandler deliver responses to this observer; onDestroy
		// unregisters the same instance.
		ResponseHandler.register(mPO);
		mBilling.isBillingEnabled();
	}

	public boolean checkBillingSupportedAndToast() {
		boolean bilSupported = mBilling.checkBillingSupported("inapp");
		if (!bilSupported) {
			Toast.makeText(mContext, L.getText("inappnotsupported"), Toast.LENGTH_LONG).show();
		}
		return bilSupported;
	}
	
	@Override
	public void handleMessageFromHandler(Message msg) {
		
		String failedToConnectText = L.getText("failedtoconnectgoogle");
		switch (msg.what) {
		
		// Code 1 checks support without a toast; codes 3, 4 and 5 act only after support is
		// confirmed, and they toast the connection-failure text when the adapter call returns
		// false.
		case 1:
			mBilling.checkBillingSupported("inapp");
			break;
			

		case 2:
			checkBillingSupportedAndToast();
			break;
		case 4:
			if (checkBillingSupportedAndToast()) {
				if (!mBilling.restoreTransactions()) {
					Toast.makeText(mContext, failedToConnectText, Toast.LENGTH_LONG).show();
				}
			}
			break;
		case 3:
			if (checkBillingSupportedAndToast()) {
				if (!mBilling.requestPurchase(RopeBillingListener.mProductIdToBuy, "inapp", "")) {
					Toast.makeText(mContext, failedToConnectText, Toast.LENGTH_LONG).show();
				}
			}		
			break;
		case 5:
			if (checkBillingSupportedAndToast()) {
				// The message object must carry the notification id as a String; any other object
				// type makes the cast throw.
				if (!mBilling.confirmPurchaseOk((String) msg.obj)){
					Toast.makeText(mContext, failedToConnectText, Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
	}

	public void onDestroy() {
		if (mBilling != null ){
			mBilling.unbind();
		}
		ResponseHandler.unregister(mPO);
	}
	
	
	@Override
	public void onRemoteException() {
		System.out.println("onRemoteException");
	}

	
	
	@Override
	public void onBillingSupported(boolean supported, String type) {
		System.out.println("onBillingSupported: " + supported + ", type: " + type);
		   // The type argument is only printed; one result for any type sets the single shared
		   // flag.
		   if (supported) {
		    	   RopeBillingListener.mBillingSupported = RopeBillingListener.BillingSupportedEnum.Supported;
		       }
		       else {
		    	   RopeBillingListener.mBillingSupported = RopeBillingListener.BillingSupportedEnum.NotSupported; 
		       }
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload, String notificationId) {
		System.out.println("onPurchaseStateChange, calling native. state: " + purchaseState + ", item: " + itemId);

		// Nulls become empty strings before the native call, which receives the state as its
		// ordinal.
		if (developerPayload == null)
		{
			developerPayload = "";
		}
		if (notificationId == null)
		{
			notificationId  = "";
		}
    	
    	mBillingListener.onPurchaseStateChangeNATIVE(purchaseState.ordinal (), itemId, quantity, purchaseTime, developerPayload, notificationId);
		
	}

	
	@Override
	public void onRequestPurchaseResponse(RequestPurchase request,
			Consts.ResponseCode responseCode) {
		System.out.println("onRequestPurchaseResponse. Id: " + request.mProductId + ", responseCode: " + responseCode );
		// Only these five codes warn the user; any other code is only printed.
		if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE ||
				responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR ||
				responseCode == Consts.ResponseCode.RESULT_ERROR ||
				responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE ||
				responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
	    	Toast.makeText(mContext, L.getText("purchasefailedgoogle") + responseCode, Toast.LENGTH_LONG).show();
		}
		
	}


	@Override
	public void onRestoreTransactionsResponse(RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		System.out.println("onRestoreTransactionsResponse, responseCode: " + responseCode );
		if (responseCode == Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE ||
				responseCode == Consts.ResponseCode.RESULT_DEVELOPER_ERROR ||
				responseCode == Consts.ResponseCode.RESULT_ERROR ||
				responseCode == Consts.ResponseCode.RESULT_ITEM_UNAVAILABLE ||
				responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
	    	Toast.makeText(mContext, L.getText("restorefailedgoogle") + responseCode, Toast.LENGTH_LONG).show();
		}
	}

	
}
