/*
 * Sends analytics events and timings to per-type trackers built once from the app's manifest
 * meta-data. A process-wide instance is created lazily from a Context. Construction reads each
 * GoogleAnalyticsType's tracker id, points EasyTracker at the GUI id, installs an
 * uncaught-exception reporter on the SDK tracker, and sets library logging and dry-run mode.
 * sendEvent forwards an event's fields to the tracker for its type. startTimingRecord and
 * endTimingRecord share a map of start times, and the end call sends the elapsed milliseconds as a
 * timing hit.
 */
package com.elvavo.elvavo.utils.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.common.base.Strings;
import com.elvavo.Log;

import java.util.HashMap;

public class GoogleAnalyticsManager {
    /**
     * Holds only the types whose id was found; with no entry, the send methods log the hit and
     * drop it.
     */
    private final HashMap<GoogleAnalyticsType, Tracker> mGaTrackers = new HashMap<GoogleAnalyticsType, Tracker>(GoogleAnalyticsType.values().length + 1);
    /**
     * Start time in milliseconds for each pending timed event, written by startTimingRecord and
     * removed by endTimingRecord.
     */
    private final HashMap<GoogleAnalyticsTimedEvent, Long> mTimestampHashMap;

    private final GoogleAnalytics mGaInstance;
    private static volatile GoogleAnalyticsManager mGoogleAnalyticsManager = null;

    /**
     * Returns null if the context is null before any instance exists or if construction throws,
     * and a later call then tries again; once an instance is set, the context argument is ignored.
     */
    public static final GoogleAnalyticsManager getGoogleAnalyticsManager(Context context) {
        if (mGoogleAnalyticsManager == null && context != null) {
            try {
                mGoogleAnalyticsManager = new GoogleAnalyticsManager(context);
            } catch (Exception e) {
                Log.e("No way to get Tracker ID or GoogleAnalytics instance", e);
            }
        }
        return mGoogleAnalyticsManager;
    }

    private GoogleAnalyticsManager(Context context) throws PackageManager.NameNotFoundException {
        mTimestampHashMap = new HashMap<GoogleAnalyticsTimedEvent, Long>();

        mGaInstance = GoogleAnalytics.getInstance(context);

        // Throws NameNotFoundException if the package can't be found; getGoogleAnalyticsManager
        // catches it.
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;

        // Each type is tried on its own, so one missing id still leaves the other tracker usable.
        for (GoogleAnalyticsType gaType : GoogleAnalyticsType.values()) {
            String trackerId = bundle.getString(gaType.getTrackerIdKey());
            if (!Strings.isNullOrEmpty(trackerId))
                mGaTrackers.put(gaType, mGaInstance.getTracker(trackerId));
            else
                Log.e("GA Tracker id for "+gaType.getTrackerIdKey()+" is not defined in metadta of AndroidManifest.xml");
        }

        String guiTrackerId = bundle.getString(GoogleAnalyticsType.GUI.getTrackerIdKey());
        String sdkTrackerId = bundle.getString(GoogleAnalyticsType.SDK.getTrackerIdKey());
        // If either id is missing, the library is put in dry-run mode and setup stops here. No
        // exception reporter or log level is then installed, and ga_dryRun is not read.
        if (Strings.isNullOrEmpty(sdkTrackerId) || Strings.isNullOrEmpty(guiTrackerId)) {
            mGaInstance.setDryRun(true);
            return;
        }

        // "&tid" is the tracking id field
        EasyTracker.getInstance(context).set("&tid", guiTrackerId);
        Log.d("GUI Tracker id: " + guiTrackerId);

        if (Strings.isNullOrEmpty(sdkTrackerId))
            Log.e("GA SDK Tracker id not defined in metadta of AndroidManifest.xml");

        /*
         * Uncaught exceptions are reported to the SDK tracker and then
         * passed on to the previous default handler.
         */
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(mGaTrackers.get(GoogleAnalyticsType.SDK), // Tracker.
                GAServiceManager.getInstance(), // GoogleAnalyticsServiceManager.
                Thread.getDefaultUncaughtExceptionHandler(), // Current default uncaught exception handler.
                context); // Context.

        // Make myHandler the new default uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(myHandler);
        Log.d("SDK Tracker id: " + sdkTrackerId);

        setGALogLevel(mGaInstance);

        // Read last, so it decides dry-run mode whenever both ids exist; an absent key reads as
        // false, so hits are sent.
        boolean isGAdisabled = bundle.getBoolean("ga_dryRun");
        mGaInstance.setDryRun(isGAdisabled);
    }

    /**
     * Routes by the event's own type, e.g. any CreditSingleEventFactory event goes to the GUI
     * tracker.
     */
    public void sendEvent(GoogleAnalyticsEvent event, long value) {
        sendEvent(event.getGoogleAnalyticsType(), event.getCategory(), event.getAction(), event.getLabel(), value);
    }

    private void sendEvent(GoogleAnalyticsType gaType, String category, String action, String label, long value) {
        Tracker gaTracker = mGaTrackers.get(gaType);

        Log.d("["+category+"],["+action+"],["+label+"]--"+value
                +" mGaTracker:"+(gaTracker == null? "null":"Not null"));

        if (gaTracker != null)
            gaTracker.send(MapBuilder.createEvent(category, action, label, value).build());
    }

    /**
     * Keyed by the event as HashMap matches it; starting the same key again replaces the earlier
     * time.
     */
    public void startTimingRecord(GoogleAnalyticsTimedEvent event) {
        mTimestampHashMap.put(event, System.currentTimeMillis());
    }

    public void endTimingRecord(GoogleAnalyticsTimedEvent event) {
        String eventString = event.toString();
        // Removing the entry means a second end call for the same start only logs.
        Long startTime = mTimestampHashMap.remove(event);
        if (startTime == null) {
            Log.d("Event ["+eventString+"] was not started before.");
        } else {
            // Example: a start at 1000 ms and an end at 1750 ms send 750 as the timing value.
            sendTiming(event.getGoogleAnalyticsType(), event.getCategory(), System.currentTimeMillis() - startTime, event.getAction(), event.getLabel());
        }
    }

    private void sendTiming(GoogleAnalyticsType gaType, String category, long timeInterval, String action, String label) {
        Tracker gaTracker = mGaTrackers.get(gaType);

        Log.d("["+category+"],["+action+"],["+label+"]--"+timeInterval
                +" mGaTracker:"+(gaTracker == null? "null":"Not null"));

        if (gaTracker != null)
            gaTracker.send(MapBuilder.createTiming(category, timeInterval, action, label).build());
    }

    /**
     * Maps the app log level to the library logger: 2 or 3 gives VERBOSE, 4 INFO, 5 WARNING, 6 or
     * 7 ERROR, and any other value removes the logger. The constructor ignores the returned flag.
     */
    private static boolean setGALogLevel(GoogleAnalytics ga) {
        switch (Log.getLogLevel()) {
            case 2:
            case 3:
                ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
                return true;

            case 4:
                ga.getLogger().setLogLevel(Logger.LogLevel.INFO);
                return true;

            case 5:
                ga.getLogger().setLogLevel(Logger.LogLevel.WARNING);
                return true;

            case 6:
            case 7:
                ga.getLogger().setLogLevel(Logger.LogLevel.ERROR);
                return false;

            default:
                ga.setLogger(null);
        }

        return false;
    }
	
}
