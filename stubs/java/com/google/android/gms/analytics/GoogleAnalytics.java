// Stand-in for Google Analytics' entry point (com.google.android.gms.analytics; its implementation
// is not served): nothing is collected or dispatched.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * trackingId is ignored, so every tracker is alike.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
