package com.talmezo.rope;

import android.app.Activity;

/**
 * The studio's own ads. RopeMainNew creates them at start; nothing else is called on them.
 */
public class KaniAds {
    private Activity mActivity;

    public KaniAds(Activity act) {
        mActivity = act;
    }
}
