package com.talmezo.rope;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import libgame.NativeGame;

/** Does the native game's part as host: starts the activity and waits for what reaches the game. */
public class GameHost {
    public static final String DEVICE_ID = "device-4242";

    /** Starts RopeMainNew through create, start and resume on a device with an id. */
    public static ActivityController<RopeMainNew> startGame() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        return Robolectric.buildActivity(RopeMainNew.class).setup();
    }

    /** Runs the main thread's messages until the condition holds; false after 10 seconds. */
    public static boolean waitFor(BooleanSupplier condition) {
        // counted in turns: the app's clock is Robolectric's, which stands still here
        for (int turn = 0; turn < 500; turn++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Waits for a call to the game that starts with the given text and returns it, or null. */
    public static String waitForCall(String start) {
        String[] found = new String[1];
        waitFor(() -> {
            for (String call : NativeGame.calls) {
                if (call.startsWith(start)) {
                    found[0] = call;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
