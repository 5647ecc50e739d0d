/*
 * Creates an AdMob banner in the constructor, pins it to the bottom centre of the given
 * RelativeLayout and starts loading an ad at once. The owning activity passes its pause and resume
 * through onPause and onResume to the same view.
 */
package com.talmezo.rope;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * An AdMob banner at the bottom of the given layout, paused and resumed with the activity.
 */
public class KaniAdmob {
    private final String mAdUnitId = "YOUR_ADMOB_AD_UNIT_ID";

    private AdView mAdView;

    public KaniAdmob(Activity act, Context context, RelativeLayout layout) {
        mAdView = new AdView(act);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId(mAdUnitId);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With both rules the banner sits on the bottom edge and is centred, whatever width the
        // loaded ad takes.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(mAdView, params);

        mAdView.loadAd(new AdRequest.Builder().build());
    }

    public void onPause() {
        mAdView.pause();
    }

    public void onResume() {
        mAdView.resume();
    }
}
