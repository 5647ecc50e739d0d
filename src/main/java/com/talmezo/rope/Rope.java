package com.talmezo.rope;

import android.app.Activity;
import android.provider.Settings;

public class Rope {
    // sent with each score to the score server
    public static final String C1 = "rope";
    public static final String C2 = "android";

    private Activity mActivity;

    public Rope(Activity act) {
        mActivity = act;
    }

    /**
     * The player's id while not logged in to Facebook: the device's own id.
     */
    public String getDeviceID() {
        return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
