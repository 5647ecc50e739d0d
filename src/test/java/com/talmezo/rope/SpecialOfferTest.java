/*
 * Starts the game against the local game server and asserts what enableSpecialOfferNATIVE
 * receives: 1 after the offer text "0\n 1 \n" and -1 after "10". A wait that times out returns
 * null, so assertNotNull fails, and the finally block stops the server even then.
 */
package com.talmezo.rope;

import static org.junit.Assert.assertNotNull;

import gameserver.GameServer;
import libgame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpecialOfferTest {
    @Test
    public void offerIsEnabledOnlyByALineOfOne() throws Exception {
        GameServer server = GameServer.start();
        try {
            server.setSpecialOffer("0\n 1 \n");
            RopeMainNew game = GameHost.startGame().get();
            assertNotNull(GameHost.waitForCall("enableSpecialOfferNATIVE(1)"));

            // Cleared so that the wait below cannot match the call left over from start-up.
            NativeGame.calls.clear();
            server.setSpecialOffer("10");
            new SpecialOffer(game.mBillingListener);
            assertNotNull(GameHost.waitForCall("enableSpecialOfferNATIVE(-1)"));
        } finally {
            server.stop();
        }
    }
}
