/*
 * Sends Google Analytics screen views and events through a static Tracker that is assigned outside
 * this file. The constructor uses that tracker without a null check, so it must be set before an
 * instance is created. Custom dimensions and metrics are stored in static maps and attached to
 * every hit sent afterwards. onStart and onStop pass the activity lifecycle to GoogleAnalytics.
 */
package com.talmezo.common;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class KaniAnalytics {
    public static Tracker mGoogleTracker;

    public static String mCurrentView;

    /**
     * Index constants meant for use as keys with setCustomDimension.
     */
    public static int CustomDimensionGender = 1;
    public static int CustomDimensionLoggedToFacebook = 2;

    /**
     * Keeps the latest value for each index; the maps are never cleared, so a value stays on all
     * later hits.
     */
    private static Map<Integer, String> mCustomDimensions = new HashMap<Integer, String>();
    private static Map<Integer, Long> mCustomMetrics = new HashMap<Integer, Long>();

    Activity mMainActivity;

    public KaniAnalytics(Activity act) {
        mMainActivity = act;
        mCurrentView = "";
        mGoogleTracker.setScreenName("DefaultView");
        // Sends an initial screen hit that starts a new session.
        mGoogleTracker.send(new HitBuilders.AppViewBuilder().setNewSession().build());
    }

    public void onStart() {
        GoogleAnalytics.getInstance(mMainActivity).reportActivityStart(mMainActivity);
    }

    public void onStop() {
        GoogleAnalytics.getInstance(mMainActivity).reportActivityStop(mMainActivity);
    }

    public static void setCustomDimension(int index, String value) {
        if (mGoogleTracker != null) {
            // Values set while the tracker is null are dropped, not kept for later.
            mCustomDimensions.put(index, value);
        }
    }

    public static void setCustomMetric(int index, int value) {
        if (mGoogleTracker != null) {
            mCustomMetrics.put(index, (long) value); // is long in api.
        }
    }

    public static void dispatchMessages() {
    }

    public static void sendGoogleAnalyticsViewNew(String view) {
        if (mGoogleTracker != null) {
            // The screen name is set on the tracker itself, so it also applies to later hits until
            // it is changed again.
            mGoogleTracker.setScreenName(view);
            mGoogleTracker.send(withCustomFields(new HitBuilders.AppViewBuilder()).build());
        }
    }

    public static void sendGoogleAnalyticsEventNew(String category, String action, String label, int value) {
        if (mGoogleTracker != null) {
            // Example: category "menu", action "tap", label "play" and value 1 become one event
            // hit that also carries every stored dimension and metric.
            mGoogleTracker.send(withCustomFields(new HitBuilders.EventBuilder()).setCategory(category).setAction(action).setLabel(label).setValue(value).build());
        }
    }

    // the stored custom dimensions and metrics travel with each hit
    private static <T extends HitBuilders.HitBuilder<T>> T withCustomFields(T builder) {
        for (Map.Entry<Integer, String> dimension : mCustomDimensions.entrySet()) {
            builder.setCustomDimension(dimension.getKey(), dimension.getValue());
        }
        for (Map.Entry<Integer, Long> metric : mCustomMetrics.entrySet()) {
            builder.setCustomMetric(metric.getKey(), metric.getValue());
        }
        return builder;
    }
}
