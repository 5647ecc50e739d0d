/*
 * Receives the Amazon purchasing SDK's asynchronous callbacks for an AmazonBilling instance and
 * turns them into purchase-state calls on its billing listener. Once the SDK is available, it
 * marks billing supported and asks for the user id, which a background task stores as the current
 * user. Purchase responses report bought SKUs. When the responding user differs from the stored
 * one, they switch users and request purchase updates from that user's saved offset.
 * Purchase-updates responses report entitled receipts, save the new offset in the user's
 * preferences and request further pages while more remain.
 */
package com.talmezo.billing;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.talmezo.common.L;
import com.talmezo.rope.RopeBillingListener;

import java.util.Map;

public class AmazonObserver extends BasePurchasingObserver {
    private static final String TAG = "Amazon-IAP";

    /**
     * Preference key under which each user's purchase-updates offset is saved as a string.
     */
    private static final String OFFSET = "offset";
	
	AmazonBilling mBilling;  
	
	public AmazonObserver(AmazonBilling amBill) {
		super(amBill.mContext);
		mBilling = amBill;
	}


	/**
	 * Implement methods from {@link BasePurchasingObserver}
	 */

	@Override
	public void onSdkAvailable(boolean isSandboxMode) {
	       // Both branches set the same value, so billing is marked supported in sandbox and live
	       // mode alike.
	       if (isSandboxMode) {
	    	   RopeBillingListener.mBillingSupported = RopeBillingListener.BillingSupportedEnum.Supported;
	       }
	       else {
	    	   RopeBillingListener.mBillingSupported = RopeBillingListener.BillingSupportedEnum.Supported; 
	       }
	   	Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);

	   	// The answer arrives in onGetUserIdResponse, which hands it to GetUserIdAsyncTask.
	   	PurchasingManager.initiateGetUserIdRequest();		
	   	
	}

	   @Override
	   public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {

		   	Log.v(TAG, "onGetUserIdResponse recieved: Response -" + getUserIdResponse);
		   	Log.v(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		   	Log.v(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());

	       /* We offload our call to getUserID to an AsyncTask  They can take a long time
	        * to complete and we don't want to block the UI thread.
	        */
	       new GetUserIdAsyncTask().execute(getUserIdResponse);
	   }
	   
	   /**
	    * AsyncTask method to get a users UserId.
	    */
	   private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

	       /**
	        * Gets the users UserId
	        */
	       @Override
	       protected Boolean doInBackground(GetUserIdResponse... params) {
	       		// Only the first response passed to execute is handled.
	       		GetUserIdResponse getUserIdResponse = params[0];
	       	
	       		// Runs on the background thread, so the current user is set from there rather than
	       		// from the UI thread.
	       		return handleUserIdResponse(getUserIdResponse);
	       		
	       }

	       @Override
	       protected void onPostExecute(Boolean result) {
	           super.onPostExecute(result);
	           
              if (result) {
                
	           } else {
                
	           }
	       }
	   }

	   @Override
	   public void onItemDataResponse(ItemDataResponse itemDataResponse) {
		   	Log.v(TAG, "onItemDataResponse recieved");
		   	Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		   	Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());

	       handleItemDataResponse(itemDataResponse);
	   }
	   
	   @Override
	   public void onPurchaseResponse (PurchaseResponse purchaseResponse) {
		   	Log.v(TAG, "onPurchaseResponse recieved");
		   	Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

	       if (HandlePurchaseResponse(purchaseResponse)) {
	    	   
	       } else {
	    	   
	       }
	   }

	   @Override
	   public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
		   	Log.v(TAG, "onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse);
		   	Log.v(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		   	Log.v(TAG, "RequestID:" + purchaseUpdatesResponse.getRequestId());

	       handlePurchaseUpdatesResponse(purchaseUpdatesResponse);
	   }

	/**
	* Print the contents of a Receipt
	*/
	private void printReceipt(Receipt receipt) {
	   Log.v(TAG, String.format(
	       "Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
	       receipt.getItemType(),
	       receipt.getSku(),
	       receipt.getSubscriptionPeriod()
	   ));
	}

	
	private boolean HandlePurchaseResponse(PurchaseResponse purchaseResponse) {
		boolean result = true;
		// Captured before any user switch below, so the FAILED branch tests the user that was
		// known when the response arrived.
		String userId = mBilling.getCurrentUser();
		String requestId = purchaseResponse.getRequestId();

		// A null current user never equals the response's user id, so the first purchase response
		// also sets the user.
		if (!purchaseResponse.getUserId().equals(userId)) {
			mBilling.setCurrentUser( purchaseResponse.getUserId());

			// The offset comes from the new user's preferences file and falls back to the
			// beginning when none was saved; the results arrive in onPurchaseUpdatesResponse.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.fromString(
					mBilling.getSharedPreferencesForCurrentUser().getString(OFFSET, Offset.BEGINNING.toString()))); 			
		}

		switch(purchaseResponse.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			Receipt receipt = purchaseResponse.getReceipt();
			switch (receipt.getItemType() ) {
			   case CONSUMABLE:
				   // Consumable and entitled items are reported alike: PURCHASED with quantity 1,
				   // time 1, a fixed payload and the request id in the notification-id slot.
				   mBilling.mBillingListener.onPurchaseStateChangeNATIVE(Consts.PurchaseState.PURCHASED.ordinal(), receipt.getSku(), 1, 1L, "payload", requestId);
				   break;
			   case ENTITLED:
				   mBilling.mBillingListener.onPurchaseStateChangeNATIVE(Consts.PurchaseState.PURCHASED.ordinal(), receipt.getSku(), 1, 1L, "payload", requestId);
				   break;
			   case SUBSCRIPTION:
					Log.e(TAG,"SUBSCRIPTION, but app not using subscriptions");

					break;
			   }
			
			printReceipt(purchaseResponse.getReceipt());
			break;
		case FAILED:
			// Names the SKU through the request id stored when the purchase was started; the
			// lookup gives null, printed as text, for an id that was not stored.
			String errorStrFailed =  L.getText("purchasefailedgoogle")  + "F:" + mBilling.getSKUForId(purchaseResponse.getRequestId());
			// When no user was known, the message names the missing user instead of the SKU.
			if (userId == null) {
				errorStrFailed =  L.getText("purchasefailedgoogle") + L.getText("usernotfound"); 
			}
			Log.v(TAG, "Failed purchase for request: " + errorStrFailed);
			Toast.makeText(mBilling.mContext, errorStrFailed, Toast.LENGTH_LONG).show();				
			result = false;
			break;
		case INVALID_SKU:
			String errorStr = L.getText("purchasefailedgoogle") + "INV_SKU: " + mBilling.getSKUForId(purchaseResponse.getRequestId()); 
			Log.v(TAG, "Invalid Sku for request " + errorStr);
			Toast.makeText(mBilling.mContext, errorStr, Toast.LENGTH_LONG).show();				
			result = false;
			break;

		case ALREADY_ENTITLED:
			// No receipt is read here, so the SKU comes from the stored request id.
			mBilling.mBillingListener.onPurchaseStateChangeNATIVE(Consts.PurchaseState.PURCHASED.ordinal(), mBilling.getSKUForId(requestId), 1, 1L, "payload", requestId);
			break;
		default:
			result = false;
		}
		return result;
	}


	/**
     * Handle the Purchase Updates response.
     */
    private boolean handlePurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
    	boolean result = true;
       // Get a handle on the shared preferences
       SharedPreferences.Editor editor =  mBilling.getSharedPreferencesEditor();
       // The editor was taken before this check, so it writes to the preferences file of this same
       // user.
       String userId =mBilling.getCurrentUser();
       final boolean success = purchaseUpdatesResponse.getUserId().equals(userId); 
       // Bail if we didn't get a user id we know about
       if( !success ) {
           return false;
       }

       // Handle revoked skus
       for( final String sku : purchaseUpdatesResponse.getRevokedSkus() ) {
           Log.v(TAG, "Revoked Sku:" + sku);
       }

       // Process 
       switch( purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus() ) {
       // Process a successful request
       case SUCCESSFUL:
    	   for(final Receipt receipt : purchaseUpdatesResponse.getReceipts() ) {
    		   final String sku = receipt.getSku();
    		   switch( receipt.getItemType() ) {
    		   case ENTITLED:
				   // Only entitled receipts are reported, with the purchase token in the
				   // notification-id slot; consumable receipts are just printed.
				   mBilling.mBillingListener.onPurchaseStateChangeNATIVE(Consts.PurchaseState.PURCHASED.ordinal(), sku, 1, 1L, "payload", receipt.getPurchaseToken());  				   
    			   break;
    		   case SUBSCRIPTION:
    			   Log.e(TAG ,"SUBSCRIPTION, in PurchaseUpdatesAsyncTask, but app not using subscriptions");
    			   break;
    		   }
    		   printReceipt(receipt);
    	   }
    	   
    	   // Store the new offset for the user.  This is updated from the actual response every time.
    	   Offset newOffset = purchaseUpdatesResponse.getOffset(); 
    	   // Saved after this page's receipts are reported; commit writes synchronously, so a
    	   // later user switch resumes from here.
    	   editor.putString( OFFSET, newOffset.toString() );
    	   editor.commit();
    	   
    	   // Request the next page of updates if there is more data
    	   boolean moreDataAvailable = purchaseUpdatesResponse.isMore();
    	   if (moreDataAvailable) {
    		   Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());

    		   // The next page comes back through onPurchaseUpdatesResponse into this method, so
    		   // paging repeats until isMore is false, with each page advancing the saved offset.
    		   PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
    	   }
 

    	   break;
       
       // Failed for some reason
       case FAILED:
    		// A failed request leaves the saved offset unchanged.
    		return false;
    		

       // NOP
       default:
    		return false;
    		

       }
       return result;
    }

    private void handleItemDataResponse(ItemDataResponse itemDataResponse) {
        switch (itemDataResponse.getItemDataRequestStatus()) {

        // If any of the SKUs in the request are invalid, the UnavailableSkus
        // will be filled out in the Response.
        case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
            // Loop through unavailable SKUs
        	
            for (final String sku : itemDataResponse.getUnavailableSkus()) {
                Log.v(TAG, "Unavailable SKU:" + sku);
            }
            // No break: after logging the unavailable SKUs, the item data is handled as well.

        // Once the RequestStatus has been verified as SUCCESSFUL, we can get the
        // ItemData and utilize it.
        case SUCCESSFUL:
            // Log the attributes of each item in the Response Object
            final Map<String, Item> items = itemDataResponse.getItemData();
            // Item details are only logged; nothing is passed to the billing listener.
            for (final String key : items.keySet()) {
                Item i = items.get(key);
                Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                        i.getTitle(), i.getItemType(), i.getSku(), i.getPrice(), i.getDescription()));
            }
            break;

        default:
            break;
        }

    }
    
    private boolean handleUserIdResponse(GetUserIdResponse getUserIdResponse) {
        boolean success;
        // If we're able to get a User Id, store it as the current user.
        if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {

            final String userId = getUserIdResponse.getUserId();
            
            // This user names the preferences file for the offset and is compared against the user
            // ids in purchase responses.
            mBilling.setCurrentUser(userId);
      
        
            success = true;
        } else {
            // On failure, the current user is left as it was.
            Log.v(TAG, "onGetUserIdResponse: Unable to get user ID.");
            success = false;
        }

        return success;
    }


}
