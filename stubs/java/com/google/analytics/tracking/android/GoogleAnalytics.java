/*
 * Stand-in for Google Analytics v3 for Android (com.google.analytics.tracking.android), which no
 * registry here serves.
 * Nothing is sent anywhere: trackers hand their hits to this class, which writes them to the
 * Android log while the logger's level is VERBOSE or INFO.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    private volatile boolean dryRun;
    private volatile Logger.LogLevel logLevel = Logger.LogLevel.INFO;
    private volatile Logger logger = new Logger() {
        @Override
        public void setLogLevel(LogLevel level) {
            logLevel = level;
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, this);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    void dispatch(Map<String, String> hit) {
        if (logger != null && (logLevel == Logger.LogLevel.VERBOSE || logLevel == Logger.LogLevel.INFO)) {
            Log.i(TAG, (dryRun ? "dry run hit " : "hit ") + hit);
        }
    }
}
