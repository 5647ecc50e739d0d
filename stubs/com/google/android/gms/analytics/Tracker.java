/*
 * Stand-in for a Google Analytics tracker (the analytics service is not here): it keeps every
 * hit that it sends, with its tracking id and screen name.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    private final String mTrackingId;
    private volatile String mScreenName;
    public final List<Map<String, String>> sentHits = new CopyOnWriteArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("&tid", mTrackingId);
        hit.put("&cd", mScreenName);
        sentHits.add(hit);
    }
}
