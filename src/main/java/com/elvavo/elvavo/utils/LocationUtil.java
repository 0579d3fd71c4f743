/*
 * Keeps one process-wide wrapper around the system LocationManager, with at most one listener
 * registered at a time on the GPS and network providers, plus an optional 30-second timeout posted
 * on a main-looper handler. The two static requestLocation overloads build a listener and a
 * timeout runnable and hand them to start, reporting failure at once when start returns false. The
 * CallBack form keeps updates coming until stopLocation, while the SingleCallBack form stops after
 * the first fix or the timeout. Every fix received is cached in lastLocation, which
 * getLastLocation returns or fills from the providers' last known fixes. Since start first calls
 * stopLocation, a new request of either kind replaces any running one.
 */
package com.elvavo.elvavo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.elvavo.Log;
import com.elvavo.elvavo.R;

/**
 * The device location for tagging messages and finding people nearby, from the system's GPS and
 * network providers. Holds whether the user has location tagging switched on in the chat input.
 */
public class LocationUtil {

    private static final String TAG = "LocationUtil";

    /**
     * In milliseconds, passed to postDelayed, so 30000 is 30 seconds.
     */
    private static final long LOCATION_TIMEOUT = 30000;
    /**
     * Minimum time in milliseconds between updates given to requestLocationUpdates; the distance
     * argument there is 0, so only time throttles updates.
     */
    private static final long MIN_UPDATE_INTERVAL = 5000;

    /**
     * Follows the location until stopLocation.
     */
    public interface CallBack {
        /**
         * Called before the request is tried, so it precedes onFailed too.
         */
        void onStart();

        void onLocationUpdate(Location location);

        /**
         * Fires only when the request was made with a timeout and no fix came in time; the updates
         * stay registered afterwards.
         */
        void onTimeout();

        /**
         * Called when start returns false: no LocationManager, no enabled provider, or no location
         * permission.
         */
        void onFailed();
    }

    /**
     * Gets one location, or the timeout with the last known one.
     */
    public interface SingleCallBack {
        /**
         * isTimeOut true comes with the last known location, which may be null; false with a null
         * location means the request could not start.
         */
        void onLocationResult(boolean isTimeOut, Location location);
    }

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LocationUtil instance;

    private final Context context;
    private final LocationManager locationManager;
    /**
     * The timeout runs on the main thread, the same looper the location updates are delivered on,
     * so both touch the fields from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set from each update or by getLastLocation's scan; the shown code never clears it.
     */
    private Location lastLocation;
    /**
     * A plain flag; nothing here reads it when requesting locations.
     */
    private boolean locationChecked;
    /**
     * The listener registered by start, or null when no request is running; stopLocation removes
     * it.
     */
    private LocationListener activeListener;
    /**
     * The pending timeout runnable, or null when none is posted or after a fix cancelled it.
     */
    private Runnable activeTimeout;

    public static synchronized LocationUtil getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no activity; the context
            // passed to later calls is ignored.
            instance = new LocationUtil(context.getApplicationContext());
        }
        return instance;
    }

    private LocationUtil(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationChecked() {
        return locationChecked;
    }

    public void setLocationChecked(boolean checked) {
        locationChecked = checked;
    }

    /**
     * True when either provider is on; false when the context yields no LocationManager.
     */
    public boolean isLocationProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The latest location received, or else the newest one the providers know.
     */
    public Location getLastLocation() {
        // Scans only while nothing is cached; once a fix is stored it is returned even if a
        // provider later knows a newer one. Example: a GPS fix at time 1000 and a network fix at
        // 2000 leave the network fix cached.
        if (lastLocation == null && locationManager != null) {
            try {
                for (String provider : locationManager.getProviders(true)) {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                        lastLocation = location;
                    }
                }
            } catch (SecurityException e) {
                // Returns whatever was found before the exception, possibly null.
                Log.warn(TAG, "No location permission");
            }
        }
        return lastLocation;
    }

    /**
     * @param withTimeout reports a timeout when no location arrives within 30 seconds
     */
    public static void requestLocation(boolean withTimeout, final CallBack callBack) {
        final LocationUtil locationUtil = getInstance(com.elvavo.elvavo.main.ApplicationClass.getInstance());
        callBack.onStart();
        if (!locationUtil.start(withTimeout, new LocationListenerAdapter() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix cancels the timeout so onTimeout cannot follow a delivered
                // location; later updates keep arriving.
                locationUtil.lastLocation = location;
                if (locationUtil.activeTimeout != null) {
                    locationUtil.handler.removeCallbacks(locationUtil.activeTimeout);
                    locationUtil.activeTimeout = null;
                }
                callBack.onLocationUpdate(location);
            }
        }, new Runnable() {
            @Override
            public void run() {
                callBack.onTimeout();
            }
        })) {
            callBack.onFailed();
        }
    }

    public static void requestLocation(boolean withTimeout, final SingleCallBack callBack) {
        final LocationUtil locationUtil = getInstance(com.elvavo.elvavo.main.ApplicationClass.getInstance());
        if (!locationUtil.start(withTimeout, new LocationListenerAdapter() {
            @Override
            public void onLocationChanged(Location location) {
                locationUtil.lastLocation = location;
                // Stopping before the callback lets the callback start a new request without it
                // being removed right after.
                locationUtil.stopLocation();
                callBack.onLocationResult(false, location);
            }
        }, new Runnable() {
            @Override
            public void run() {
                locationUtil.stopLocation();
                // Falls back to the cached fix or the newest provider fix, which may be null.
                callBack.onLocationResult(true, locationUtil.getLastLocation());
            }
        })) {
            callBack.onLocationResult(false, null);
        }
    }

    /**
     * Starts updates from every enabled provider, replacing any running request.
     */
    private boolean start(boolean withTimeout, LocationListener listener, Runnable timeout) {
        // Drops the previous listener and timeout, so the earlier caller gets no more callbacks.
        stopLocation();
        if (locationManager == null || !isLocationProviderEnabled(context)) {
            return false;
        }
        try {
            boolean started = false;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (locationManager.isProviderEnabled(provider)) {
                    // Both enabled providers share one listener, so their updates interleave on
                    // the main looper.
                    locationManager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL, 0, listener, Looper.getMainLooper());
                    started = true;
                }
            }
            // Both providers may have been switched off between the check above and this loop.
            if (!started) {
                return false;
            }
        } catch (SecurityException e) {
            Log.warn(TAG, "No location permission");
            // Removes any provider already registered before the exception, such as GPS registered
            // and network refused.
            locationManager.removeUpdates(listener);
            return false;
        }
        // Stored only after registration succeeded, so stopLocation removes exactly what was
        // registered.
        activeListener = listener;
        if (withTimeout) {
            activeTimeout = timeout;
            handler.postDelayed(timeout, LOCATION_TIMEOUT);
        }
        return true;
    }

    /**
     * With nothing running this does nothing, so it may be called repeatedly.
     */
    public void stopLocation() {
        if (activeTimeout != null) {
            handler.removeCallbacks(activeTimeout);
            activeTimeout = null;
        }
        if (activeListener != null && locationManager != null) {
            locationManager.removeUpdates(activeListener);
        }
        activeListener = null;
    }

    /**
     * Asks to switch location on; the settings screen returns to the fragment with the request
     * code.
     */
    public static void showLocationSettingsDialog(final Fragment fragment, String title, String message, final int requestCode) {
        // Without an attached activity there is nothing to show the dialog on.
        if (fragment.getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.Settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment may have been detached while the dialog was open; starting
                        // an activity from a detached fragment throws.
                        if (fragment.isAdded()) {
                            fragment.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                        }
                    }
                })
                .setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Empty provider callbacks, so the anonymous listeners above need only onLocationChanged.
     */
    private abstract static class LocationListenerAdapter implements LocationListener {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
