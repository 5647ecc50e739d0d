/*
 * Sits between a billing service and a purchase observer. Outgoing requests (purchase, restore,
 * confirm, unbind) go to the wrapped service, and observer callbacks are passed on to the wrapped
 * observer. Whether billing is supported is cached in a three-state field. The first
 * isBillingEnabled call asks the service, then routes the answer through onBillingSupported, which
 * stores it and forwards it. After that, answers come from the cache. When the service reference
 * is null, requests return false without doing anything.
 */
package com.talmezo.billing;

import com.talmezo.billing.impl.wrappers.RequestPurchase;
import com.talmezo.billing.impl.wrappers.RestoreTransactions;

public class KaniBillingAdapter implements IPurchaseObserver, IBillingService {
	public enum BillingSupported {
		Undetermined,
		Supported,
		Unsupported
	}
	
	/**
	 * Starts as Undetermined so that the first isBillingEnabled call queries the service. Only
	 * onBillingSupported changes it, and it is never set back to Undetermined here.
	 */
	BillingSupported mBillingSupported = BillingSupported.Undetermined;

	IBillingService mBillingServiceOrNullIfWindows;
	IPurchaseObserver mPurchaseObserver;

	public KaniBillingAdapter(IBillingService aBillingServiceOrNullIfWindows, IPurchaseObserver aPurchaseObserver) {
		mBillingServiceOrNullIfWindows = aBillingServiceOrNullIfWindows;
		mPurchaseObserver = aPurchaseObserver;
	}
		
	@Override
	public boolean checkBillingSupported(String itemType) {
		// itemType is ignored; the answer is always the cached "inapp" support result.
		return isBillingEnabled();
	}

	/**
	 * Once support is decided, this returns the cached answer. Otherwise it needs both references
	 * non-null to ask the service; if either is null it returns false and leaves the state
	 * Undetermined, so a later call tries again.
	 */
	public boolean isBillingEnabled() {
		boolean result = false;
		
		if (mBillingSupported != BillingSupported.Undetermined) {
			if (mBillingSupported != BillingSupported.Supported) {
				result = false;
			}
			else {
				result = true;
			}
		}
		else if (mBillingServiceOrNullIfWindows != null && mPurchaseObserver != null) {
			result = mBillingServiceOrNullIfWindows.checkBillingSupported("inapp");
			// Going through onBillingSupported both caches the answer and notifies the observer,
			// so the observer learns the result of the first query.
			onBillingSupported(result, "inapp");
		}

		return result;
	}
	
	@Override
	public void onBillingSupported(boolean supported, String type) {
		if (supported) {
			mBillingSupported = BillingSupported.Supported;
		}
		else {
			mBillingSupported = BillingSupported.Unsupported;
		}
		
		if (mPurchaseObserver != null) {
			mPurchaseObserver.onBillingSupported(supported, type);
		}
	}
	
	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String itemId, int quantity, long purchaseTime,
			String developerPayload, String notificationId) {
		if (mPurchaseObserver != null) {
			mPurchaseObserver.onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, notificationId);
		}
	}

	@Override
	public void onRequestPurchaseResponse(RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (mPurchaseObserver != null) {
			mPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	@Override
	public void onRestoreTransactionsResponse(RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (mPurchaseObserver != null) {
			mPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}

	@Override
	public void onRemoteException() {
		mPurchaseObserver.onRemoteException();
		
	}

	@Override
	public boolean requestPurchase(String productId, String itemType,
			String developerPayload) {
		boolean result = false;

		// Returns false without contacting the service when billing is not enabled, the observer
		// is null or the service is null.
		if (isBillingEnabled() && mPurchaseObserver != null) {
			if (mBillingServiceOrNullIfWindows != null) {
				result = mBillingServiceOrNullIfWindows.requestPurchase(productId, itemType, developerPayload);
			}
		}
		
		return result;
	}

	@Override
	public boolean restoreTransactions() {
		boolean result = false;
		
		// Applies the same gate as requestPurchase.
		if (isBillingEnabled() && mPurchaseObserver != null) {
			if (mBillingServiceOrNullIfWindows != null) {
				result = mBillingServiceOrNullIfWindows.restoreTransactions();
			}
		}
		
		return result;
	}

	@Override
	public void unbind() {
		if (mBillingServiceOrNullIfWindows != null) {
			mBillingServiceOrNullIfWindows.unbind();
		}
	}

	@Override
	public boolean confirmPurchaseOk(String notificationId) {
		boolean result = false;
		
		// Unlike the requests above, confirmation does not check billing support here; only a null
		// service makes it return false.
		if (mBillingServiceOrNullIfWindows != null) {
			result = mBillingServiceOrNullIfWindows.confirmPurchaseOk(notificationId);
		}
		
		return result;
	}
}
