/*
 * Connects an Android activity to the in-app billing helper and passes setup, inventory, purchase
 * and consumption results on to a KaniBillingListener. The constructor creates the helper and
 * starts setup. A successful setup queries the inventory, which sends prices to the listener,
 * rewards each owned purchase and reports the permanent items owned. Handler messages start
 * purchases or restores. Helper calls that must not overlap go through doAsynchOp, which waits on
 * a background thread while another asynchronous helper operation runs. The activity must forward
 * onActivityResult so purchases complete, and onDestroy disposes the helper, after which the
 * callbacks return early.
 */
package com.talmezo.common.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.talmezo.billing.util.IabHelper;
import com.talmezo.billing.util.IabResult;
import com.talmezo.billing.util.Inventory;
import com.talmezo.billing.util.Purchase;
import com.talmezo.billing.util.SkuDetails;
import com.talmezo.common.IMessageHandler;
import com.talmezo.common.KaniBillingListener;
import com.talmezo.common.L;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KaniGoogleBillingAdapter implements IMessageHandler
{
    static final String TAG = "GoogleBillingAdapter";

    // The helper object
    IabHelper mHelper;

    // Provides purchase notification.
    KaniBillingListener mBillingListener;

    /**
     * Static so that the static alertInUIThread can reach it; each new adapter replaces the
     * activity used for every dialog.
     */
    static Activity mActivity;

    private String notificationId = "1";

    public KaniGoogleBillingAdapter(Activity activity, KaniBillingListener billingListener)
    {
        // Static payload that the BUY_ITEM message passes to startPurchase; each construction sets
        // it again.
        magicDevload = "99873ahhfe";

        mBillingListener = billingListener;
        mActivity = activity;

        // Create the helper, passing it our context
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(activity);

        // Debug logging is disabled.
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        startSetup(false);
    }

    /**
     * Runs op at once when the helper is idle. Otherwise a new thread polls every 500 ms, up to
     * 100 times (about 50 seconds), and then runs op on that thread. If the helper is still busy
     * after that, op is dropped without notice. Exceptions from op are printed and, when
     * reportErrorToUser is set, shown in an alert.
     */
    void doAsynchOp(final boolean reportErrorToUser, final IAsynchronousOperation op)
    {
        if (mHelper.isAsyncInProgress())
        {
            // Wait for the running operation to finish, then try again
            new Thread(new Runnable()
            {
                public void run()
                {
                    int MAX_TIMES = 100;
                    int counter = MAX_TIMES;
                    try
                    {
                        while (mHelper.isAsyncInProgress() && counter > 0)
                        {
                            --counter;
                            Thread.sleep(500);
                        }
                        // The loop also ends when the counter runs out, so busy is checked again
                        // before op runs.
                        if (!mHelper.isAsyncInProgress())
                        {
                            op.doOperation();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupted wait gives up on op and does not alert the user.
                        e.printStackTrace();
                    }
                    catch (Exception exc)
                    {
                        System.out
                                .println("Failed to execute IAsynchronousOperation op in KaniGoogleBilling.");
                        exc.printStackTrace();
                        if (reportErrorToUser)
                            complain("Error in in-app billing: " + exc.getMessage());
                    }
                }
            }).start();
        }
        else
        {
            try
            {
                op.doOperation();
            }
            catch (Exception exc)
            {
                System.out
                        .println("Failed to execute AsynchronousOperation directly in KaniGoogleBilling.");
                exc.printStackTrace();
                if (reportErrorToUser)
                    complain("Error in in-app billing: " + exc.getMessage());
            }
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener()
            {
                // A cancel is reported to the listener with the special code and placeholder
                // strings, a failure raises an alert, and a success is handed to
                // rewardUserWithPurchase, which either consumes or reports the item.
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

                    // Set to null by onDestroy; a result that arrives after disposal is ignored.
                    if (mHelper == null)
                        return;

                    // Tested before isFailure so that a user cancel reaches the listener instead
                    // of the generic error alert.
                    if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
                    {
                        // canceled
                        mBillingListener.onPurchaseStateChangeNATIVE(USER_CANCELED_PURCHASE_KANIMAGICNUMBER,
                                "canceled", PURCHASESTATE_PURCHASED, 0, "canceled", "canceled");
                    }
                    else if (result.isFailure())
                    {
                        complain("Error purchasing: " + result);
                    }
                    else if (!verifyDeveloperPayload(purchase))
                    {
                        complain("Error purchasing. Authenticity verification failed.");
                    }
                    else
                    {
                        Log.d(TAG, "Purchase successful.");

                        rewardUserWithPurchase(purchase);
                    }
                }
            };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener()
            {
                // Consumable purchases reach the listener only here, after consumption succeeds.
                // They are reported with the purchased flag 1 and the purchase's own state.
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {
                    Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

                    if (mHelper == null)
                        return;

                    if (result.isSuccess())
                    {
                        Log.d(TAG, "Consumption successful. Provisioning.");

                        mBillingListener.onPurchaseStateChangeNATIVE(purchase.getPurchaseState(), purchase.getSku(),
                                1, // kPurchaseStatePurchased
                                purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase.getOrderId());
                    }
                    else
                    {
                        complain("Error while consuming: " + result);
                    }

                    Log.d(TAG, "End consumption flow.");
                }
            };


    // Whether the latest setup or restore was requested by the user; inventory errors are then reported.
    static volatile boolean LAST_SETUP_STARTED_BY_USER = false;
    /**
     * Records in the static flag whether the user started this setup; the inventory listener later
     * reads that flag to decide whether to alert. On success it goes on to query the inventory. On
     * failure it only logs.
     */
    private void startSetup(final boolean initiatedByUser)
    {
        LAST_SETUP_STARTED_BY_USER = initiatedByUser;

        Log.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                Log.d(TAG, "Setup finished.");
                // Set before the failure check, so NotSupported is recorded even when setup fails.
                KaniBillingListener.mBillingSupported = result.isSuccess()
                        ? KaniBillingListener.BillingSupportedEnum.Supported
                        : KaniBillingListener.BillingSupportedEnum.NotSupported;

                if (!result.isSuccess())
                {
                    Log.d(TAG,
                            "Error: Problem setting up in-app billing: " + result);
                    return;
                }

                if (mHelper != null)
                {
                    Log.d(TAG, "Setup successful. Querying inventory.");
                    queryInventory(initiatedByUser);
                }
            }
        });
    }

    /**
     * Reads the SKU list from the listener on each call. The query is started through doAsynchOp,
     * so an exception while starting it is shown to the user only when initiatedByUser is set.
     * Results arrive at mGotInventoryListener.
     */
    private void queryInventory(boolean initiatedByUser)
    {
        String[] skus = mBillingListener.getBillingIDsNATIVE();
        final List<String> skusList = Arrays.asList(skus);

        doAsynchOp(initiatedByUser, new IAsynchronousOperation()
        {
            public void doOperation()
            {
                mHelper.queryInventoryAsync(mGotInventoryListener, skusList);
            }
        });
    }

    String[] mBillingIDs;

    /**
     * Request code given to launchPurchaseFlow for the purchase activity.
     */
    static final int RC_REQUEST = 15671;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    Log.d(TAG, "Query inventory finished.");

                    // Have we been disposed of in the meantime? If so, quit.
                    if (mHelper == null)
                        return;

                    if (result.isFailure())
                    {
                        // Only setups or restores started by the user show an alert; failures
                        // during automatic startup stay silent.
                        if (LAST_SETUP_STARTED_BY_USER)
                        {
                            complain("Failed to restore purchases: " + result);
                        }

                        return;
                    }

                    Log.d(TAG, "Query inventory was successful.");

                    List<SkuDetails> skus = inventory.getAllSkuDetails();
                    // Sends each returned SKU's price to the listener as a display string.
                    for (int i = 0; i < skus.size(); i++)
                    {
                        SkuDetails sku = skus.get(i);
                        mBillingListener
                                .setPriceAsStringNATIVE(sku.getSku(), sku.getPrice());
                    }


                    List<Purchase> allpurchases = inventory.getAllPurchases();
                    // set current status of the user owned game data
                    List<String> allPermanentItemsOwned = new ArrayList<String>();
                    for (int i = 0; i < allpurchases.size(); ++i)
                    {
                        Purchase p = allpurchases.get(i);
                        if (verifyDeveloperPayload(p))
                        {
                            // Each purchase that passes verification goes through the reward path.
                            // Consumables still in the inventory are therefore consumed here, and
                            // permanent items are reported again on every query.
                            boolean permanent = rewardUserWithPurchase(p);
                            // A permanent item joins the owned list only in state 0 (purchased).
                            // For example, a permanent SKU in state 2 is still reported by
                            // rewardUserWithPurchase but is left out of the list.
                            if (permanent && p.getPurchaseState() == PURCHASESTATE_PURCHASED)
                            {
                                Log.d(TAG, "Inventory: owns item " + p.getSku());
                                allPermanentItemsOwned.add(p.getSku());
                            }
                        }
                    }
                    // The owned list is sent only when at least one SKU detail came back. With no
                    // details the listener's owned state stays as it was, even if purchases exist.
                    if (skus.size() > 0)
                    {
                        // toArray() with no argument produces an Object[] of the SKU strings.
                        mBillingListener.setCurrentOwnedPurchasesNATIVE(allPermanentItemsOwned
                                .toArray());
                    }

                    Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                }
            };

    static String magicDevload = "";

    // Restoring queries the inventory again as the user's own request; the helper is set up once.
    private void restoreTransactions()
    {
        // queryInventory does not set the flag itself, so it is set here to make inventory
        // failures raise an alert.
        LAST_SETUP_STARTED_BY_USER = true;
        queryInventory(true);
    }

    /**
     * Can be called from any thread, because the dialog is posted to the UI thread.
     */
    void complain(String message)
    {
        Log.e(TAG, "**** KaniGoogleBillingAdapter Error: " + message);
        alertInUIThread(message);
    }

    /**
     * Does nothing when no activity has been set. The dialog is built on the UI thread, and errors
     * from posting or building it are logged, not thrown.
     */
    public static void alertInUIThread(final String message)
    {
        try
        {
            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
                            bld.setMessage(message);
                            bld.setNeutralButton("OK", null);
                            Log.d("Talmezo.Common", "Showing alert dialog: " + message);
                            bld.create().show();
                        }
                        catch (Exception exc)
                        {
                            Log.e("Talmezo.Common", "Failed to show error dialog in UI Thread!", exc);
                        }
                    }
                });
            }
        }
        catch (Exception exc)
        {
            Log.e("Talmezo.Common", "Failed to run showErrorDialog!", exc);
        }
    }

    private boolean confirmPurchaseOk(String obj)
    {
        return true;
    }

    private boolean checkBillingSupported(boolean toastIfNotSupported)
    {
        return true;
    }

    /**
     * After disposal the helper is null, and the listener callbacks and onActivityResult return
     * early.
     */
    public void onDestroy()
    {
        if (mHelper != null)
        {
            mHelper.dispose();
            mHelper = null;
        }
    }

    /**
     * Returns true only if launching the purchase flow did not throw; the purchase outcome arrives
     * later in mPurchaseFinishedListener.
     */
    public boolean startPurchase(String purchaseId, String devPayload)
    {
        boolean validCall = false;
        try
        {
            mHelper.launchPurchaseFlow(mActivity, purchaseId, RC_REQUEST, mPurchaseFinishedListener,
                    devPayload);
            validCall = true;
        }
        catch (Exception exc)
        {
            System.out.println("Failed to launchPurchaseFlow for: " + purchaseId);
            exc.printStackTrace();
            validCall = false;
        }

        return validCall;
    }

    // Returns true if the item is permanent; consumable items are consumed and false is returned.
    private boolean rewardUserWithPurchase(final Purchase p)
    {
        boolean permanent = true;
        // An item counts as consumable only when the listener calls it non-permanent and its SKU
        // does not end in "permanent". For example, "gold_permanent" is kept as permanent even if
        // the listener says otherwise.
        boolean permanentItem = mBillingListener.isPermanentItemNATIVE(p.getSku());
        if ((permanentItem == false) && (p.getSku().endsWith("permanent") == false))
        {
            // handle and consume it
            doAsynchOp(true, new IAsynchronousOperation()
            {
                public void doOperation()
                {
                    mHelper.consumeAsync(p, mConsumeFinishedListener);
                }
            });
            // Consumption finishes asynchronously; the listener hears about the item in
            // mConsumeFinishedListener, not here.
            permanent = false;
        }
        else
        {
            // Permanent items are reported at once with the purchased flag 1 and the purchase's
            // own state.
            mBillingListener.onPurchaseStateChangeNATIVE(p.getPurchaseState(), p.getSku(),
                    1, // kPurchaseStatePurchased
                    p.getPurchaseTime(), p.getDeveloperPayload(), p.getOrderId());
        }
        return permanent;
    }

    boolean verifyDeveloperPayload(Purchase p)
    {
        String payload = p.getDeveloperPayload();

        // The payload is not checked; every purchase is accepted.
        return true;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mHelper == null)
            return false;
        // Returns whether the helper handled the result; false tells the caller to process it
        // itself.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    static final int PURCHASESTATE_PURCHASED = 0;
    static final int PURCHASESTATE_CANCELED = 1;
    static final int PURCHASESTATE_REFUNDED = 2;
    /**
     * Passed as the purchase state when the user cancels, so the listener can tell a cancel from
     * the states 0 to 2.
     */
    static final int USER_CANCELED_PURCHASE_KANIMAGICNUMBER = 1042;

    /**
     * Dispatches on msg.what; codes not listed here are ignored. BUY_ITEM buys the listener's
     * static product ID with magicDevload as payload, and CONFIRM_PURCHASE expects a String in
     * msg.obj.
     */
    public void handleMessageFromHandler(Message msg)
    {
        // Looked up for every message, although only CONFIRM_PURCHASE uses it, in its toast.
        String failedToConnectText = L.getText("failedtoconnectgoogle");
        switch (msg.what)
        {
            case KaniBillingListener.START_CHECK_BILLING_SUPPORTED:
                checkBillingSupported(false);
                break;
            case KaniBillingListener.CHECK_BILLING_SUPPORTED_TOAST_IF_NOT:
                checkBillingSupported(true);
                break;
            case KaniBillingListener.BUY_ITEM:
                if (checkBillingSupported(true))
                    startPurchase(KaniBillingListener.mProductIdToBuy, magicDevload);
                break;
            case KaniBillingListener.RESTORE_TRANSACTIONS:
                if (checkBillingSupported(true))
                    restoreTransactions();
                break;
            case KaniBillingListener.CONFIRM_PURCHASE:
                if (checkBillingSupported(true))
                {
                    String payload = (String) msg.obj;
                    if (!confirmPurchaseOk(payload))
                    {
                        Toast.makeText(mActivity, failedToConnectText, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }
}
