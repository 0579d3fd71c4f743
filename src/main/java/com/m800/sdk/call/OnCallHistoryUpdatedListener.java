package com.m800.sdk.call;

import com.m800.sdk.call.internal.database.model.CallHistory;

/**
 * The listener interface for receiving call history updated events.
 */

public interface OnCallHistoryUpdatedListener {

    /**
     * Invoked when the {@link CallHistory} updated
     *
     * @param callHistory The updated call history.
     */
    void onCallHistoryUpdated(CallHistory callHistory);
}
