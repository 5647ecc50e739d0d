/*
 * Drives KaniBillingListener against a scripted IabHelper and compares what reaches the game in
 * NativeGame.calls. setUp names the two product ids the game knows and clears the call log.
 * tearDown resets the store to not paying and the service to OK, because those switches are static
 * and would carry into the next test. Several tests clear the log after a first start, so that
 * only the calls of the step under test are compared.
 */
package com.talmezo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talmezo.billing.util.IabHelper;
import com.talmezo.rope.GameHost;

import gameserver.GameServer;
import libgame.NativeGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KaniBillingListenerTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(); // with nothing to serve; it keeps the requests on this machine
        // coins is bought again and again, while unlock_permanent stays owned once bought, as the
        // purchase test below shows.
        NativeGame.setBillingIDs("coins", "unlock_permanent");
        NativeGame.calls.clear();
    }

    @After
    public void tearDown() {
        server.stop();
        IabHelper.setStorePays(false);
        IabHelper.setServiceResponse(IabHelper.BILLING_RESPONSE_RESULT_OK);
    }

    private static void buy(String sku) {
        KaniBillingListener.requestPurchase(sku, "inapp", "");
        // The listener's results are delivered on the main looper, so it is drained before the
        // caller looks at the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void setupSendsPricesAndOwnedPermanentItemsAndMakesBillingSupported() {
        IabHelper.setStorePays(true);
        GameHost.startGame();
        // The first start only buys owned_permanent. The second start's setup is the one under
        // test, and it must report that purchase as owned.
        buy("owned_permanent");
        NativeGame.calls.clear();

        GameHost.startGame();

        // Both prices are expected exactly as the store double formats them.
        assertTrue(NativeGame.calls.contains("setPriceAsStringNATIVE(coins, 0,99 €)"));
        assertTrue(NativeGame.calls.contains("setPriceAsStringNATIVE(unlock_permanent, 0,99 €)"));
        // The trailing bracket in the pattern closes the logged list, so the owned-purchases call
        // must be the last call the setup makes.
        assertTrue(NativeGame.calls.toString().matches(".*setCurrentOwnedPurchasesNATIVE\\(\\[.*owned_permanent.*\\]\\)]"));
        // After a good setup a purchase request returns true, against the false expected after a
        // failed setup.
        assertTrue(KaniBillingListener.requestPurchase("coins", "inapp", ""));
    }

    // without billing the game's calls answer false
    @Test
    public void setupFailureMakesBillingUnsupported() {
        IabHelper.setServiceResponse(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);

        GameHost.startGame();

        assertEquals(KaniBillingListener.BillingSupportedEnum.NotSupported, KaniBillingListener.mBillingSupported);
        assertFalse(KaniBillingListener.requestPurchase("coins", "inapp", ""));
        assertFalse(KaniBillingListener.restoreTransactions());
        // A failed setup sends neither prices nor owned items to the game.
        assertTrue(NativeGame.calls.isEmpty());
    }

    @Test
    public void unpaidPurchaseIsReportedAsCancelled() {
        GameHost.startGame();
        NativeGame.calls.clear();

        buy("coins");

        // The store does not pay by default, so the request ends in a single state change with
        // canceled in its text fields.
        assertEquals("[onPurchaseStateChangeNATIVE(1042, canceled, 0, 0, canceled, canceled)]", NativeGame.calls.toString());
    }

    // a paid consumable is consumed, so it can be bought again; a permanent item stays owned
    @Test
    public void paidItemsAreReportedAndOnlyConsumablesConsumed() {
        GameHost.startGame();
        IabHelper.setStorePays(true);
        NativeGame.calls.clear();

        buy("coins");
        buy("coins");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        buy("unlock_permanent");
        buy("unlock_permanent");

        // Three calls: both coin purchases and the first unlock. Buying the owned unlock again
        // sends nothing to the game and shows an alert instead.
        assertEquals(3, NativeGame.calls.size());
        assertTrue(NativeGame.calls.get(1).startsWith("onPurchaseStateChangeNATIVE(0, coins, 1, "));
        assertTrue(NativeGame.calls.get(2).startsWith("onPurchaseStateChangeNATIVE(0, unlock_permanent, 1, "));
        assertTrue(lastAlert().startsWith("Error purchasing: "));
    }

    @Test
    public void restoreReportsOwnedItemsAgain() {
        GameHost.startGame();
        IabHelper.setStorePays(true);
        // restored_permanent is not one of the ids named in setUp, yet the restore must still
        // report it.
        buy("restored_permanent");
        NativeGame.calls.clear();

        assertTrue(KaniBillingListener.restoreTransactions());
        shadowOf(Looper.getMainLooper()).idle();

        String calls = NativeGame.calls.toString();
        assertTrue(calls.contains("onPurchaseStateChangeNATIVE(0, restored_permanent, 1, "));
        assertTrue(calls.matches(".*setCurrentOwnedPurchasesNATIVE\\(\\[.*restored_permanent.*\\]\\)]"));
    }

    @Test
    public void restoreFailureIsShown() {
        GameHost.startGame();
        // From here the service answers with a non-OK code, so the restore fails.
        IabHelper.setServiceResponse(6);

        KaniBillingListener.restoreTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(lastAlert().startsWith("Failed to restore purchases: "));
    }

    @Test
    public void confirmPurchaseOkNeedsNothingMore() {
        GameHost.startGame();
        NativeGame.calls.clear();

        // Confirming id 1 returns true and leaves no game call and no toast behind.
        assertTrue(KaniBillingListener.confirmPurchaseOk("1"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(NativeGame.calls.isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }
}
