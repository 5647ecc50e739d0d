/*
 * Tests KaniFacebook against a local GameServer holding two players. The user who signs in is
 * given by system properties. Each test checks the game calls, the server's records, toasts and
 * dialogs. KaniFacebook keeps its state in statics, so setUp resets the sign-in flag and the
 * permission ask by hand, and tearDown logs out. Most steps finish on the main thread after
 * background work, so the tests poll with GameHost.waitFor or drain the main looper before they
 * assert.
 */
package com.talmezo.rope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.facebook.Session;

import gameserver.GameServer;
import libgame.NativeGame;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class KaniFacebookTest {
    /**
     * Captured before any test starts the game, so it holds the id given while no session exists
     * at all.
     */
    private static String userIdBeforeFacebook;
    private GameServer server;
    private RopeMainNew game;

    @BeforeClass
    public static void beforeFacebookExists() {
        userIdBeforeFacebook = KaniFacebook.getUserID();
    }

    // what a fresh process has: sign-in not yet reported, publish permission still to ask
    private static void freshFacebookState() throws Exception {
        KaniFacebook.mLoggedInReported = false;
        // The ask flag is private, so reflection sets it. Left false from an earlier test, the ask
        // that askPublishPermission waits for would not come.
        Field ask = KaniFacebook.class.getDeclaredField("mShouldAskForPermissions");
        ask.setAccessible(true);
        ask.set(null, true);
    }

    @Before
    public void setUp() throws Exception {
        freshFacebookState();
        System.setProperty("facebook.user.id", "2001");
        System.setProperty("facebook.user.name", "Player One");
        server = GameServer.start();
        // Ann is an ordinary player with 900. The guest with 300 is flagged, and only a guest's
        // picture is expected after a score table.
        server.addPlayer("1001", "Ann", 900, false);
        server.addPlayer("1002", "guest1002", 300, true);
        Session.setActiveSession(null); // as in a fresh process: the game makes a session not yet open
        game = GameHost.startGame().get();
        // Starting the game may already call into it, so the log is cleared to keep only the
        // test's own calls.
        NativeGame.calls.clear();
    }

    @After
    public void tearDown() {
        KaniFacebook.logout();
        // The drain lets the logout's main-thread steps finish before the server stops.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private static void login() {
        KaniFacebook.authorize();
        assertTrue(GameHost.waitFor(() -> "2001".equals(KaniFacebook.getUserID())));
        // the user task hands its end to the main thread after the id is set: let that pass too
        CountDownLatch tasksBefore = new CountDownLatch(1);
        // The serial executor runs tasks in the order they were queued, so once this countdown has
        // run, the user task queued before it has ended.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksBefore::countDown);
        assertTrue(GameHost.waitFor(() -> tasksBefore.getCount() == 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginReportsSignInOnceAndFetchesTheUser() {
        KaniFacebook.authorize();
        // Authorizing twice must still give a single sign-in report in the log.
        KaniFacebook.authorize();

        assertTrue(GameHost.waitFor(() -> "2001".equals(KaniFacebook.getUserID())));
        assertEquals("[actionComplete(0)]", NativeGame.calls.toString());
        // Sign-in asks only for the read permissions. publish_actions comes later, with the first
        // publish.
        assertEquals(Arrays.asList("public_profile", "user_friends"), Session.getActiveSession().getPermissions());
    }

    @Test
    public void logoutClosesTheSessionAndReportsSignOut() {
        login();
        NativeGame.calls.clear();

        KaniFacebook.logout();
        // One task shows the progress dialog before the rest of the logout runs, so its text can
        // be read. The idle that follows must close it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Logging out...", shadowOf(loading).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(loading.isShowing());
        assertNull(Session.getActiveSession().getAccessToken());
        assertEquals("Facebook: Logged out!", ShadowToast.getTextOfLatestToast());
        assertEquals("[actionComplete(1)]", NativeGame.calls.toString());
        assertFalse(KaniFacebook.currentlyLogged());
        // After logout the id falls back to the device id that GameHost planted.
        assertEquals(GameHost.DEVICE_ID, KaniFacebook.getUserID());
    }

    @Test
    public void userIdFollowsTheSession() {
        assertEquals("-1", userIdBeforeFacebook);
        assertFalse(KaniFacebook.currentlyLogged());
        assertEquals(GameHost.DEVICE_ID, KaniFacebook.getUserID());

        System.clearProperty("facebook.user.id");
        KaniFacebook.authorize();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(KaniFacebook.currentlyLogged());
        // With no user id to fetch, the session is open but getUserID gives -2. Once the property
        // is set, the id is expected to become 2001.
        assertEquals("-2", KaniFacebook.getUserID());

        System.setProperty("facebook.user.id", "2001");
        assertTrue(GameHost.waitFor(() -> "2001".equals(KaniFacebook.getUserID())));
    }

    @Test
    public void invitingFriendsNeedsASessionAndReportsTheSentRequest() {
        KaniFacebook.inviteFriends();
        shadowOf(Looper.getMainLooper()).idle();
        // Without a session the invite is dropped and the game hears nothing.
        assertTrue(NativeGame.calls.isEmpty());

        login();
        NativeGame.calls.clear();
        KaniFacebook.inviteFriends();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[actionComplete(10)]", NativeGame.calls.toString());
    }

    @Test
    public void likeUsOpensTheStudioPage() {
        KaniFacebook.likeUs();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records the view intent started on the activity instead of opening a
        // browser.
        Intent browser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.facebook.com/ExampleStudio", browser.getDataString());
    }

    @Test
    public void achievementIsPostedAndReported() {
        login();

        KaniFacebook.publishUserAchievement(5);

        // The count 5 comes back as the user data of the reply. The server keeps it next to the
        // user id, and its tokensInClear list is expected to stay empty.
        assertNotNull(GameHost.waitForCall("actionCompleteWithUserdata(30, 5)"));
        assertEquals("[2001 5]", server.achievements.toString());
        assertEquals("Success!", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", server.tokensInClear.toString());
    }

    // the first publish after sign-in asks for the publish permission and posts nothing
    private static void askPublishPermission() {
        // This call only brings up the ask. Score 1 is not posted, and its calls are cleared.
        KaniFacebook.publishUserScore(1, "-1");
        assertTrue(GameHost.waitFor(() -> Session.getActiveSession().getPermissions().contains("publish_actions")));
        NativeGame.calls.clear();
    }

    @Test
    public void scoreIsPublishedOnceThePermissionIsGiven() {
        login();
        askPublishPermission();

        KaniFacebook.publishUserScore(500, "-1");
        assertNotNull(GameHost.waitForCall("actionCompleteWithUserdata(40, 500)"));
        KaniFacebook.publishUserScore(400, "-2");
        assertNotNull(GameHost.waitForCall("actionCompleteWithUserdata(40, 400)"));

        assertEquals("Score uploaded!", ShadowToast.getTextOfLatestToast());
        // The two replies reach the game in the order the scores were published.
        assertTrue(NativeGame.calls.toString().indexOf("40, 500") < NativeGame.calls.toString().indexOf("40, 400"));
        assertEquals("[]", server.tokensInClear.toString());
    }

    // without a user nothing is posted; a reply other than 1 or 0 fails too
    @Test
    public void failedPublishIsToastedAndReported() throws Exception {
        // Two rounds: one with no user id property and one with an empty id. They end in the same
        // game call, and only the toast text differs.
        for (String userId : new String[]{null, ""}) {
            KaniFacebook.logout();
            // Each round starts logged out and with the ask reset, because the previous round used
            // it up.
            freshFacebookState();
            NativeGame.calls.clear();
            if (userId == null) {
                System.clearProperty("facebook.user.id");
            } else {
                System.setProperty("facebook.user.id", userId);
            }
            KaniFacebook.authorize();
            askPublishPermission();

            KaniFacebook.publishUserScore(500, "-1");

            assertNotNull(GameHost.waitForCall("actionComplete(39)"));
            assertEquals(userId == null ? "Score upload failed " : "Score upload failed  error: no player",
                    ShadowToast.getTextOfLatestToast());
        }
    }

    // a table is sent sorted with its index, then the guests' pictures follow
    @Test
    public void scoreTablesReachTheGameWithTheirIndex() {
        login();

        // 700 is published first, and then the table arrives sorted by score. Each entry reads
        // name_id_score_rank_, entries end with a semicolon, and the last argument is the table
        // index for this kind of request.
        KaniFacebook.requestScoresForGlobalBest(700, "-1");
        assertEquals("scoreDataAcquired(Ann_1001_900_1_;Player One_2001_700_2_;guest1002_1002_300_3_;, 1)",
                GameHost.waitForCall("scoreDataAcquired"));
        assertEquals("profilePictureAcquired(1002, 644 bytes, 644, 1)", GameHost.waitForCall("profilePictureAcquired"));
        // Publishing along the way also sends its upload reply to the game.
        assertTrue(NativeGame.calls.contains("actionCompleteWithUserdata(40, 700)"));

        for (int i = 0; i < 8; i++) {
            // Eight players scoring 2000 to 2007 take ranks 1 to 8, which pushes Ann to 9, the
            // user to 10 and the guest to 11.
            server.addPlayer("30" + i, "P" + i, 2000 + i, false);
        }
        NativeGame.calls.clear();
        KaniFacebook.requestScoresForGlobalOwnStanding(0, "-1");
        // The own-standing table starts at rank 5 with P3 and runs to the guest at 11, under index
        // 2.
        assertTrue(GameHost.waitForCall("scoreDataAcquired").matches("scoreDataAcquired\\(P3_303_2003_5_;.*Player One_2001_700_10_;guest1002_1002_300_11_;, 2\\)"));
        assertNotNull(GameHost.waitForCall("profilePictureAcquired(1002, 644 bytes, 644, 2)"));

        NativeGame.calls.clear();
        KaniFacebook.requestScoresForFriends(0, "-1");
        // The friends table starts at the top, with P7 at rank 1, runs to rank 11 and has index 0.
        assertTrue(GameHost.waitForCall("scoreDataAcquired").matches("scoreDataAcquired\\(P7_307_2007_1_;.*guest1002_1002_300_11_;, 0\\)"));
        assertNotNull(GameHost.waitForCall("profilePictureAcquired(1002, 644 bytes, 644, 0)"));
    }

    // no session for the score to publish first reports 49, and the refused ask is not spent;
    // a player without scores gets an empty table
    @Test
    public void scoreTableWithoutSessionReports49AndWithoutScoresIsEmpty() {
        KaniFacebook.requestScoresForGlobalBest(700, "-1");
        assertNotNull(GameHost.waitForCall("actionComplete(49)"));

        login();
        askPublishPermission();
        KaniFacebook.publishUserScore(1200, "-1");
        // After the ask, this first publish posts and gets its reply.
        assertNotNull(GameHost.waitForCall("actionCompleteWithUserdata(40, 1200)"));

        NativeGame.calls.clear();
        System.setProperty("facebook.user.id", "9999");
        KaniFacebook.logout();
        KaniFacebook.authorize();
        KaniFacebook.requestScoresForGlobalOwnStanding(0, "-1");
        // User 9999 has no score on the server, so the table text is empty while the index is
        // still 2.
        assertEquals("scoreDataAcquired(, 2)", GameHost.waitForCall("scoreDataAcquired"));
    }

    @Test
    public void loadingDialogIsHiddenAndItsDismissHidesTheScoreTable() {
        login();
        synchronized (server) { // the server answers no table while the test holds it
            KaniFacebook.requestScoresForFriends(0, "-1");
            assertTrue(GameHost.waitFor(() -> ShadowDialog.getLatestDialog() != null));
            ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("Fetching data...", shadowOf(loading).getMessage().toString());
            assertTrue(loading.isShowing());

            // The dialog is first hidden through forceKillLoading. Only the explicit dismiss after
            // it is expected to send forceHideScoreTable to the game.
            KaniFacebook.forceKillLoading();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(loading.isShowing());

            loading.dismiss();
            assertEquals("forceHideScoreTable()", GameHost.waitForCall("forceHideScoreTable"));
        }
    }
}
