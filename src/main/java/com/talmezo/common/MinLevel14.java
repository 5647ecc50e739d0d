/*
 * Calls View methods that need API level 14. The @TargetApi(14) annotation tells lint to skip its
 * API-level check for this class, so callers must only use it on API 14 or later. One method dims
 * the system bars. The other registers a listener that asks RopeMainNew to restore that state
 * after any change to system UI visibility.
 */
package com.talmezo.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;

import com.talmezo.rope.RopeMainNew;

@TargetApi(14)
public class MinLevel14 {

    // setSystemUiVisibility needs api level 14
    public static void setUIFlagLowProfile(View view) {
        try {
            // Exceptions are printed and swallowed, so a failure leaves the view as it was.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // restores the low profile flag whenever the system UI visibility changes
    public static void keepUIFlagLowProfileOn(Activity act) {
        View decorView = act.getWindow().getDecorView();

        // This replaces any listener already set on the decor view.
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility)
                    {
                        // The main instance may not be set yet, so the check avoids a
                        // NullPointerException.
                        if (RopeMainNew.mMainRope != null) {
                            RopeMainNew.mMainRope.restoreUILowFlagDelayed();
                        }
                    }
                });
    }
}
