package com.m800.msme.api;

import java.util.List;

/**
 * Member calls are addressed by String ids, while the group and the delegate callbacks use long
 * ids; keep the two kinds apart.
 */
public interface M800MergedCall {

    /**
     * Merged and Merged_On_Held are separate states, so a test for Merged alone misses a group
     * that is on hold.
     */
    public enum M800MergedCallState {
        Unknown,
        Idle,
        Merged,
        Merged_On_Held,
        Terminating
    }

    /**
     * Get merged call identifier.
     * @return  Identifier of this merged call.
     */
    public long getMergedCallId();

    /**
     * Add a delegate for merged call event callback notifications.
     * @param delegate  Input delegate.
     */
    public void addDelegate(M800MergedCallDelegate delegate);

    /**
     * Add call to the merged call.
     * @param callId  Call identifier.
     * @return  Whether the call was added.
     */
    public boolean addCall(String callId);

    /**
     * Get list of call identifiers in the merged call group.
     * @return Call identifier list of all calls in the merged call group.
     */
    public List<String> getCallIds();

    /**
     * Remove delegate.
     * @param delegate The delegate to be removed.
     */
    public void removeDelegate(M800MergedCallDelegate delegate);

    /**
     * Remove a call from the merged call.
     * @param callId  Call identifier.
     * @return  Whether the call was removed.
     */
    public boolean removeCall(String callId);

    /**
     * Check if merged call is on hold.
     */
    public boolean isOnHold();

    /**
     * Hold the merged call unless it is already on hold.
     * @return  Whether the call was put on hold.
     */
    public boolean hold();

    /**
     * Resume the merged call if it is on hold.
     * @return  Whether the call was resumed.
     */
    public boolean unhold();

    /**
     * Terminate merged call.
     */
    public void terminate();
}
