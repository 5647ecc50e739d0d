/*
 * Starts RopeMainNew in Robolectric against a local GameServer and checks what a start and its
 * lifecycle leave behind: a save copied from external storage, the views, the banner, the services
 * it starts, analytics reports and the system UI flags. setUp gives an empty billing id list and
 * clears the call log. field reads private members by reflection.
 */
package com.talmezo.rope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.talmezo.common.KaniAnalytics;

import gameserver.GameServer;
import libgame.NativeGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RopeMainNewTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start(); // with nothing to serve; it keeps the requests on this machine
        // An empty id list lets billing start. The failure test passes a null array instead, to
        // make the start throw.
        NativeGame.setBillingIDs();
        NativeGame.calls.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Object field(RopeMainNew game, String name) throws Exception {
        Field field = RopeMainNew.class.getDeclaredField(name);
        field.setAccessible(true);
        // getDeclaredField throws when the name is absent, so a renamed field fails the test here.
        return field.get(game);
    }

    @Test
    public void startRestoresSavesThenShowsTheGameAndStartsItsServices() throws Exception {
        File save = new File(Environment.getExternalStorageDirectory(), "savegame/com.talmezo.rope/files/save.dat");
        save.getParentFile().mkdirs();
        // The save is placed under external storage before start. After start it is expected in
        // the app's files directory with the same content.
        Files.write(save.toPath(), "level 7".getBytes());

        RopeMainNew game = GameHost.startGame().get();

        assertEquals("level 7", new String(Files.readAllBytes(new File(game.getFilesDir(), "save.dat").toPath())));
        assertNotNull(game.findViewById(R.id.game_gl_surfaceview));
        assertNotNull(game.findViewById(R.id.textField));
        RelativeLayout adLayout = game.findViewById(R.id.ADLayout);
        AdView banner = (AdView) adLayout.getChildAt(0);
        // The banner double logs its calls: one load with the unit id, then the resume from the
        // activity's first resume.
        assertEquals("[loadAd YOUR_ADMOB_AD_UNIT_ID, resume]", banner.calls.toString());
        assertEquals("1.0", RopeMainNew.mVersion);
        assertEquals(Build.MODEL, RopeMainNew.mModel);
        assertEquals(GameHost.DEVICE_ID, game.getDeviceID());
        assertEquals("DefaultView", KaniAnalytics.mGoogleTracker.sentHits.get(0).get("&cd"));
        assertNotNull(KaniFacebook.mThis);
        assertNotNull(game.mBillingListener);
        // These two members are private, hence the reflection.
        assertNotNull(field(game, "mSpecialOffer"));
        assertNotNull(field(game, "mKaniAds"));
        assertNull(ShadowToast.getLatestToast());
    }

    // a failing service is shown as a toast; those after it stay off
    @Test
    public void startFailureIsToastedAndLaterServicesStayOff() throws Exception {
        // The cast makes the varargs array itself null, rather than an array holding one null
        // element.
        NativeGame.setBillingIDs((String[]) null);

        RopeMainNew game = GameHost.startGame().get();

        // The toast carries the exception.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to start rope: java.lang.NullPointerException"));
        assertNull(field(game, "mKaniAds"));
        // mAdMob is set, so the banner was made before the failing step. mKaniAds, which comes
        // after it, stays null.
        assertNotNull(field(game, "mAdMob"));
    }

    @Test
    public void lifecycleReachesAnalyticsAdsAndScreen() throws Exception {
        // The report list belongs to the app-wide analytics instance and may already hold entries,
        // so it is cleared before counting.
        GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).activityReports.clear();
        ActivityController<RopeMainNew> controller = GameHost.startGame();
        RopeMainNew game = controller.get();
        AdView banner = (AdView) ((RelativeLayout) game.findViewById(R.id.ADLayout)).getChildAt(0);
        assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A cancelled result is passed in directly. It must not disturb the lifecycle sequence
        // checked below.
        game.onActivityResult(15671, Activity.RESULT_CANCELED, null);
        controller.pause().stop();
        controller.restart().resume();
        controller.saveInstanceState(new Bundle());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[start RopeMainNew, stop RopeMainNew, start RopeMainNew, stop RopeMainNew]",
                GoogleAnalytics.getInstance(game).activityReports.toString());
        // Each resume and pause reaches the banner once. Saving state and destroying add no banner
        // calls, and analytics sees exactly two start and stop pairs.
        assertEquals("[loadAd YOUR_ADMOB_AD_UNIT_ID, resume, pause, resume, pause]", banner.calls.toString());
    }

    @Test
    public void lowProfileFlagComesBack500msAfterTheLastCall() {
        RopeMainNew game = GameHost.startGame().get();
        View decor = game.getWindow().getDecorView();
        int startFlags = decor.getSystemUiVisibility();
        // Depending on mImmersiveModeOn, start sets either immersive sticky or low profile, and
        // the other flag stays clear.
        assertEquals(game.mImmersiveModeOn, (startFlags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertEquals(!game.mImmersiveModeOn, (startFlags & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0);
        decor.setSystemUiVisibility(0);

        game.restoreUILowFlagDelayed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The second call comes at 300 ms and takes over from the first, whose restore would have
        // landed at 500 ms.
        game.restoreUILowFlagDelayed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // At 700 ms the flag is still off, because the restore is due 500 ms after the second
        // call, at 800 ms.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
