/*
 * Stand-in for the cocos2d-x engine's Java side (not served by any registry here): a plain
 * Activity; the engine's native part is not here.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    private static String packageName;

    protected void setPackageName(String packageName) {
        Cocos2dxActivity.packageName = packageName;
    }
}
