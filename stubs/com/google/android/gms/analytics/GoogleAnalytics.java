/*
 * Stand-in for Google Analytics (the analytics service is not here): one instance per process
 * that makes trackers and keeps the activity start and stop reports.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mContext;
    public final List<String> activityReports = new CopyOnWriteArrayList<String>();

    private GoogleAnalytics(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context);
        }
        return sInstance;
    }

    /** A tracker with the tracking id (ga_trackingId) of the given settings file. */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        try {
            XmlResourceParser parser = mContext.getResources().getXml(configResId);
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText();
                }
            }
        } catch (Exception exc) {
            throw new IllegalArgumentException("Unreadable tracker settings", exc);
        }
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        activityReports.add("start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        activityReports.add("stop " + activity.getClass().getSimpleName());
    }
}
