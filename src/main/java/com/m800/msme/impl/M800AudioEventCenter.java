/*
 * Keeps one process-wide registry of audio delegates, held only through weak references, and
 * passes audio focus changes to whichever of them are still reachable. Registration keys each
 * delegate by its hash code. Dispatch walks the same map, and the single instance from getInstance
 * is the state both methods share.
 */
package com.m800.msme.impl;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800AudioDelegate;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class M800AudioEventCenter {
    private static M800AudioEventCenter ourInstance = new M800AudioEventCenter();
    private Map<String, WeakReference<M800AudioDelegate>> _audioDelegates = new ConcurrentHashMap<String, WeakReference<M800AudioDelegate>>();

    public static M800AudioEventCenter getInstance() {
        return ourInstance;
    }

    private M800AudioEventCenter() {
    }

    public void addAudioDelegate(M800AudioDelegate delegate) {
        if (delegate == null) {
            Log.e("M800AudioEventCenter", "Error: cannot add null delegate.");
            return;
        }
        // Hash codes can collide, so the key is probed by appending "+". If live delegate A is
        // stored under "42" and a different B also hashes to 42, B lands under "42+". The loop
        // stops at an absent key or at one whose referent was collected, and that slot is
        // overwritten.
        String key = String.valueOf(delegate.hashCode());
        WeakReference<M800AudioDelegate> existing = _audioDelegates.get(key);
        M800AudioDelegate held;
        while (existing != null && (held = existing.get()) != null) {
            if (held == delegate) {
                Log.w("M800AudioEventCenter", "Warning: already had this delegate:" + delegate);
                return;
            }
            key = key + "+";
            existing = _audioDelegates.get(key);
        }
        _audioDelegates.put(key, new WeakReference<M800AudioDelegate>(delegate));
    }

    public void onAudioFocusChange(int focusChange) {
        // Collected delegates stay in the map, and their null referents are skipped here.
        // ConcurrentHashMap iteration does not throw if delegates are added while focus changes
        // are being sent.
        Collection<WeakReference<M800AudioDelegate>> list = _audioDelegates.values();
        Iterator<WeakReference<M800AudioDelegate>> i = list.iterator();
        while (i.hasNext()) {
         WeakReference<M800AudioDelegate> wr = i.next();
         M800AudioDelegate delegate = wr.get();
         if (delegate!=null)
         {
            delegate.onAudioFocusChanged(focusChange);
         }
        }

    }

}
