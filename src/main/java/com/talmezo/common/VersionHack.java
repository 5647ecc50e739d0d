package com.talmezo.common;

import android.app.Activity;
import android.os.Build;

public class VersionHack {
    /**
     * The version name from the manifest; "" when the package can't be read.
     */
    public static String getVersion(Activity act) {
        try {
            return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName;
        } catch (Exception exc) {
            exc.printStackTrace();
            return "";
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }
}
