/*
 * Tests which ad provider KaniAdProviderReader picks when the game starts against a local
 * GameServer, and what it keeps in shared preferences. setUp clears the static current provider so
 * that one test's pick does not leak into the next, and tearDown stops the server.
 */
package com.talmezo.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.talmezo.rope.GameHost;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KaniAdProviderReaderTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        KaniAdProviderReader.mCurrentAdProvider = null;
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(KaniAdProviderReader.PREFS_NAME, 0);
    }

    // the first line longer than one character is the list; the start count picks from it
    @Test
    public void providerIsPickedByStartCountAndTheListCached() {
        // The first line has one character and is passed over, the second is the list, and the
        // third is left out. Comma and asterisk both separate entries, so the list reads admob,
        // chartboost, tapjoy.
        server.setAdProviders("-\nadmob,chartboost*tapjoy\nignored");

        GameHost.startGame();
        // The pick waits for the server's answer, so the test drains the main looper until a
        // provider appears.
        assertTrue(GameHost.waitFor(() -> !KaniAdProviderReader.getCurrentAdProvider().isEmpty()));
        assertEquals("chartboost", KaniAdProviderReader.getCurrentAdProvider());
        assertEquals("admob,chartboost*tapjoy", prefs().getString("adProviders", ""));

        GameHost.startGame();
        // The second start raises timesStarted to 2 and moves on to the third entry. The first
        // start's pick of the second entry fits the count modulo three entries.
        assertTrue(GameHost.waitFor(() -> KaniAdProviderReader.getCurrentAdProvider().equals("tapjoy")));
        assertEquals(2, prefs().getInt("timesStarted", 0));
    }

    @Test
    public void cachedListServesWhenTheServerHasNone() {
        // The server has no list here. The expected chartboost fits the count rising to 5, and 5
        // mod 2 picks index 1. The space before chartboost must be dropped.
        prefs().edit().putString("adProviders", "admob, chartboost").putInt("timesStarted", 4).commit();

        GameHost.startGame();

        // No polling: with the list cached, the pick is expected to be ready when startGame
        // returns.
        assertEquals("chartboost", KaniAdProviderReader.getCurrentAdProvider());
    }
}
