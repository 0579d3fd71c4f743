/*
 * Wraps a native merged call and caches one wrapper per merged call id in a static map,
 * registering the shared event dispatcher on the native call the first time each id is seen. Hold
 * and unhold check the native hold state first and report whether they acted. The other operations
 * forward directly to the native call, and delegates are stored in the dispatcher under this
 * call's id.
 */
package com.m800.msme.audio;

import com.m800.msme.api.Log;
import com.m800.msme.api.M800MergedCall;
import com.m800.msme.api.M800MergedCallDelegate;
import com.m800.msme.jni.MSMEMergedCall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MergedCallImpl implements M800MergedCall {
  private static final String TAG = "v";
  /**
   * Entries are only added, in getCall; nothing in this class removes them.
   */
  private static Map<Long, MergedCallImpl> sessions = new HashMap<Long, MergedCallImpl>();
  private final MSMEMergedCall mergedCall;
  
  private MergedCallImpl(MSMEMergedCall mergedCall) {
    this.mergedCall = mergedCall;
  }
  
  public static MergedCallImpl getCall(MSMEMergedCall mergedCall) {
    if (mergedCall == null) {
        // With no native call given, the lone cached wrapper is returned; zero or several cached
        // wrappers give null.
        if (sessions.size() == 1) {
            MergedCallImpl call = sessions.values().iterator().next();
            if (call != null && call != null) {
                return call;
            }
        }
        return null;
    }

    long mergedcallId = mergedCall.id();
    MergedCallImpl mergedCallSession = sessions.get(mergedcallId);
    if (mergedCallSession == null || mergedCallSession == null) {
        Log.debug(TAG, "getCall() - create new call session with callId:" + mergedcallId);
        mergedCallSession = new MergedCallImpl(mergedCall);

        Log.debug(TAG, "getCall() - add call delegate for new call session.");
        // Runs only when a wrapper is first created, so the dispatcher is registered once per id.
        mergedCall.addDelegate(MergedCallEventDispatcher.getInstance());

        Log.debug(TAG, "getCall() - put new call session into cached list.");
        sessions.put(mergedcallId, mergedCallSession);
    }

    return mergedCallSession;
  }

  @Override
  public long getMergedCallId() {
    return mergedCall.id();
  }

  @Override
  public List<String> getCallIds() {
    return Converters.toList(mergedCall.getCalls());
  }

  @Override
  public boolean isOnHold() {
    return mergedCall.isOnHold();
  }

  @Override
  public boolean hold() {
    // Returns true only when it issued the hold; a call already on hold returns false.
    if (!mergedCall.isOnHold()) {
      mergedCall.hold();
      return true;
    }
    return false;
  }

  @Override
  public boolean unhold() {
    if (mergedCall.isOnHold()) {
      mergedCall.unhold();
      return true;
    }
    return false;
  }

  @Override
  public boolean addCall(String callId) {
    return mergedCall.add(callId);
  }

  @Override
  public boolean removeCall(String callId) {
    return mergedCall.remove(callId);
  }

  @Override
  public void terminate() {
    mergedCall.hangup();
  }

  @Override
  public void addDelegate(M800MergedCallDelegate delegate) {
    Log.debug(TAG, "addDelegate:" + delegate);
    MergedCallEventDispatcher.getInstance().addCallDelegate(this, delegate);
  }

  @Override
  public void removeDelegate(M800MergedCallDelegate delegate) {
    Log.debug(TAG, "removeDelegate:" + delegate);
    MergedCallEventDispatcher.getInstance().removeCallDelegate(this, delegate);
  }
}
