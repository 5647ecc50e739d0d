/*
 * Stand-in for the AdMob banner (the ad service is not here): a plain placeholder that shows
 * "Ad" on a solid background and records loadAd, pause and resume.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdView extends TextView {
    private String mAdUnitId;
    public final List<String> calls = new CopyOnWriteArrayList<String>();

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.mWidth * density));
        setMinimumHeight((int) (adSize.mHeight * density));
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        calls.add("loadAd " + mAdUnitId);
    }

    public void pause() {
        calls.add("pause");
    }

    public void resume() {
        calls.add("resume");
    }
}
