package com.m800.msme.api;

/**
 * Call-level and group-level events arrive through separate methods, and each passes a long callId
 * next to the objects.
 */
public interface M800MergedCallDelegate {

    /**
     * On merged call event callback handler #1.
     * @param mergedCall  Input merged call.
     * @param eventType  Input event type to be notified.
     * @param call  Input call to be notified.
     */
    public void onCallEvent(M800MergedCall mergedCall,
                             M800MergedCallDelegate.M800CallEvent eventType,
                             M800Call call,
                             long callId);

    /**
     * On merged call event callback handler #2.
     * @param mergedCall  Input merged call.
     * @param eventType  Input event type to be notified.
     */
    public void onMergedCallEvent(M800MergedCall mergedCall,
                                   M800MergedCallDelegate.M800MergedCallEvent eventType,
                                   long callId);

    /**
     * Exited is separate from Removed, so cleanup tied only to Removed does not see it.
     */
    public enum M800CallEvent {
        Undefined,
        Added, // Call added to merged call
        Removed, // Call removed from merged call
        Held,  // Call hold on from merged call
        Unheld, // Call hold off from merged call
        Exited // Call has already exited from merged call
    }

    /**
     * Group events carry no M800Call, only the long callId.
     */
    public enum M800MergedCallEvent {
        Undefined,
        Started, // Merged call has already started
        Ended, // Merged call has already ended
        SwapIn, // Merged call swap in
        SwapOut // Merged call swap out
    }
}
