/*
 * Keeps one process-wide registry of audio delegates and passes focus, Bluetooth and wired headset
 * events to each of them. Delegates are held through weak references, so registering does not keep
 * a delegate alive; a collected one is skipped when notifying, but its entry stays in the map.
 */
package com.m800.msme.audio;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800AudioDelegate;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioSessionProvider {
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static AudioSessionProvider instance = new AudioSessionProvider();
    /**
     * ConcurrentHashMap lets the notify loops run while another thread adds delegates, without a
     * ConcurrentModificationException.
     */
    private Map<String,WeakReference<M800AudioDelegate> > delegates;

    public static AudioSessionProvider getInstance() { return instance; }

    private AudioSessionProvider() {
        delegates = new ConcurrentHashMap<String,WeakReference<M800AudioDelegate>>();
    }

    public void addDelegate(M800AudioDelegate delegate) {
        if(delegate == null) {
            Log.error("M800AudioEventCenter", "Error: cannot add null delegate.");
            return;
        }

        // Keys are the delegate's hashCode as a string, so two distinct delegates with equal hash
        // codes count as duplicates, and the second is dropped with a warning.
        String hashDelegate = String.valueOf(delegate.hashCode());
        if(delegates.containsKey(hashDelegate)) {
            Log.warn("M800AudioEventCenter", "Warning: already had this delegate:" + delegate);
            return;
        }
        delegates.put(hashDelegate, new WeakReference<M800AudioDelegate>(delegate));
    }

    public void notifyAudioFocusChanged(int focus) {
        for(WeakReference<M800AudioDelegate> delegate: delegates.values()) {
            M800AudioDelegate aDelegate = delegate.get();
            if(aDelegate != null) {
                aDelegate.onAudioFocusChanged(focus);
            }
        }
    }

    public void notifyBluetoothAudioChanged(boolean connected) {
        for(WeakReference<M800AudioDelegate> delegate: delegates.values()) {
            M800AudioDelegate aDelegate = delegate.get();
            if(aDelegate != null) {
                aDelegate.onBluetoothAudioChanged(connected);
            }
        }
    }

    public void notifyWiredHeadsetChanged(boolean plugged) {
        for(WeakReference<M800AudioDelegate> delegate: delegates.values()) {
            M800AudioDelegate aDelegate = delegate.get();
            if(aDelegate != null) {
                aDelegate.onWiredHeadsetChanged(plugged);
            }
        }
    }
}
