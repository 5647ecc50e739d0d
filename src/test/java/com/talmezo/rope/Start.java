/*
 * Runs the whole game once and asserts nothing. It fills the local game server with ad providers,
 * an offer and two players, then sets the Facebook user and the billing ids. It starts RopeMainNew
 * and waits for start-up to report the offer and an ad provider. Next it makes the calls the
 * native game would make: a purchase, a Facebook sign-in and a score request, waiting after each
 * one for its answer. Last it prints every call the game received, the view tree, and a line of
 * device and ad state.
 */
package com.talmezo.rope;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmezo.common.KaniAdProviderReader;
import com.talmezo.common.KaniBillingListener;

import gameserver.GameServer;
import libgame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the native game's part as host, under Robolectric, with the servers' stand-in
 * up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        GameServer server = GameServer.start();
        server.setAdProviders("admob,chartboost,admob");
        server.setSpecialOffer("1");
        server.addPlayer("1001", "Ann", 900, false);
        server.addPlayer("1002", "guest1002", 300, true);
        // The Request stub reads these two properties when the game asks for the signed-in user;
        // without both of them the user comes back null.
        System.setProperty("facebook.user.id", "2001");
        System.setProperty("facebook.user.name", "Player One");
        NativeGame.setBillingIDs("coins", "levels_permanent");

        RopeMainNew game = GameHost.startGame().get();
        // Neither wait's result is checked. After 10 seconds the run goes on, and the printout
        // shows whatever has arrived by then.
        GameHost.waitForCall("enableSpecialOfferNATIVE");
        GameHost.waitFor(() -> !KaniAdProviderReader.getCurrentAdProvider().isEmpty());

        System.out.println("== the game asks:");
        // Nothing here sets the IabHelper stub to pay, so this purchase ends as cancelled by the
        // user.
        System.out.println("requestPurchase(coins) -> " + KaniBillingListener.requestPurchase("coins", "inapp", ""));
        GameHost.waitForCall("onPurchaseStateChangeNATIVE");
        KaniFacebook.authorize();
        GameHost.waitFor(() -> !"-2".equals(KaniFacebook.getUserID()));
        System.out.println("currentlyLogged() -> " + KaniFacebook.currentlyLogged());
        System.out.println("getUserID() -> " + KaniFacebook.getUserID());
        KaniFacebook.requestScoresForGlobalBest(700, "-1");
        GameHost.waitForCall("profilePictureAcquired");

        System.out.println("== what reached the game:");
        for (String call : NativeGame.calls) {
            System.out.println("  " + call);
        }
        System.out.println("== what the screen holds:");
        printViews(game.getWindow().getDecorView(), "  ");
        System.out.println("version " + RopeMainNew.mVersion + ", model " + RopeMainNew.mModel
                + ", ad provider " + KaniAdProviderReader.getCurrentAdProvider()
                + ", last toast: " + ShadowToast.getTextOfLatestToast());
        server.stop();
    }

    /**
     * Prints the tree depth first, two more spaces per level, and adds the text of each TextView.
     * The AdView stub is a TextView, so it shows as AdView "Ad".
     */
    private static void printViews(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
