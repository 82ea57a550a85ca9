// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics, not served here): keeps its settings and
// the last hits sent in memory and logs them; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private static final int MAX_HITS = 100;

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private double sampleRate = 100.0;
    private boolean exceptionReporting = false;
    private long sessionTimeout = 30L;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void setSampleRate(double sampleRate) {
        this.sampleRate = sampleRate;
        Log.i(TAG, "setSampleRate " + sampleRate);
    }

    public synchronized void enableExceptionReporting(boolean enable) {
        this.exceptionReporting = enable;
        Log.i(TAG, "enableExceptionReporting " + enable);
    }

    public synchronized void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
        Log.i(TAG, "setSessionTimeout " + sessionTimeout);
    }

    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
        Log.i(TAG, "setScreenName " + screenName);
    }

    /**
     * Each hit stays in memory, at most 100 with the oldest dropped first, and the stored sample
     * rate, exception reporting and session timeout are never applied to it.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        if (hits.size() == MAX_HITS) {
            hits.remove(0);
        }
        hits.add(hit);
        Log.i(TAG, "send " + hit);
    }
}
