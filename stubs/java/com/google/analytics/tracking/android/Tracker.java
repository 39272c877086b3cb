/*
 * Stand-in for Google Analytics v3's Tracker: logs each hit under the tag "GAv3".
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Only logs here, while Analytics sends hits.
     */
    public void send(Map<String, String> params) {
        Log.i("GAv3", "&tid=" + trackingId + " " + params);
    }
}
