/*
 * Reacts to a new conference session by opening the conference call screen, and to both start and
 * end by sending a local broadcast with action "action_conference_call_event" carrying the
 * conference id under "room_id_item".
 */
package com.elvavo.elvavo.conference.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.m800.sdk.conference.IM800ConferenceSession;
import com.elvavo.elvavo.call.helper.CallHelper;

public class ConferenceListener extends BaseConferenceListener {

    private static final String TAG = "ConferenceListener";

    private Context context;

    public ConferenceListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSessionAdded(IM800ConferenceSession session) {
        // The screen is opened before the broadcast, so receivers get the event after the call UI
        // was requested.
        CallHelper.openConferenceCall(context, session.getConferenceId());

        // Broadcast the conference call event locally
        Intent intent = new Intent("action_conference_call_event");
        intent.putExtra("room_id_item", session.getConferenceId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onConferenceEnded(String roomId) {
        // Broadcast the conference call event locally
        Intent intent = new Intent("action_conference_call_event");
        intent.putExtra("room_id_item", roomId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
