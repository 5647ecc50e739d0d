package com.talmezo.rope;

import android.annotation.TargetApi;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

/**
 * TargetApi only affects lint. Callers must check for API 19 or higher themselves.
 */
@TargetApi(19)
public class MinLevel19 {
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private static Activity mActivity;

    // the platform tells in its own resources whether it offers translucent system bars
    public static boolean areTranslucentBarsAvailable(Activity act) {
        int id = act.getResources().getIdentifier("config_enableTranslucentDecor", "bool", "android");
        return id != 0 && act.getResources().getBoolean(id);
    }

    public static void setImmersiveModeOn(Activity act) {
        mActivity = act;
        act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        restoreTransparentBars();
    }

    // the system shows the bars again after the app was left, so this runs on each resume
    public static void restoreTransparentBars() {
        if (mActivity != null) {
            mActivity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }
}
