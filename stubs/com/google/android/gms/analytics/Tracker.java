/** Stand-in for Google Analytics' Tracker: logs each hit it is sent, with the screen name set. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit in this stub, where Google Analytics sends it to its servers.
     */
    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit for " + trackingId + " on screen " + screenName + ": " + hit);
    }
}
