/*
 * Launches the call and conference screens and reports whether a call is under way. One-to-one
 * calls open the call screen activity chosen by createCallScreenIntent, which is the
 * picture-in-picture one from Android O on. Their call details are packed in a nested bundle.
 * Conference calls open MainActivity with a menu option ordinal and the room id.
 * openConferenceCall chooses between the two conference screens from the session state, while
 * isCallInProgress and isPhoneCallActive read the call SDK and the system telephony state. Each
 * launch sets FLAG_ACTIVITY_NEW_TASK, so any Context can start it.
 */
package com.elvavo.elvavo.call.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.m800.sdk.call.IM800MergedCallSession;
import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.conference.IM800ConferenceSession;
import com.m800.sdk.conference.M800ConferenceManager;
import com.elvavo.Log;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.ui.call.CallScreenActivity;
import com.elvavo.elvavo.ui.call.PIPCallScreenActivity;
import com.elvavo.utils.ElvavoNetworkUtil;

public class CallHelper {
    private static final String TAG = "CallHelper";
    public enum CONFERENCE_STATE {
        Conference_Start_Call,
        Conference_End_Call,
        Conference_Floating_View_Click,
        Back_To_Conference
    }

    /**
     * Outgoing calls need a network: when offline, a dialog is shown and no screen starts. The
     * call details travel inside one Bundle stored under extra_call_bundle, not as top-level
     * extras.
     */
    public static void startOutgoingCallScreen(Context context, IM800CallControl.CallType callType, boolean isVideoCall, String jidOrPhoneNumber)
    {
        Log.info(TAG, "startOutgoingCallScreen callType: " + callType + " isVideoCall: " + isVideoCall + " jidOrPhoneNumber: " + jidOrPhoneNumber);

        if (!ElvavoNetworkUtil.isNetworkConnected(context)) {
            ElvavoDialogFactory.createNoNetworkDialog(context).show();
            return;
        }

        Intent _i = createCallScreenIntent(context);
        _i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // On Android O and later, CLEAR_TASK together with NEW_TASK clears the activity's task
        // before the launch, so an older call screen there is replaced rather than stacked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            _i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_is_incoming_call", false);
        bundle.putSerializable("extra_call_type", callType);
        bundle.putBoolean("extra_is_video_call", isVideoCall);
        bundle.putString("extra_jid_or_phone_number", jidOrPhoneNumber);
        _i.putExtra("extra_call_bundle", bundle);
        context.startActivity(_i);
    }

    public static void startIncomingCallScreen(Context context) {
        Log.info(TAG, "startIncomingCallScreen");

        // Sent through the local broadcast manager, so only receivers inside this app process get
        // it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_remove_existing_end_call_event"));

        Intent _i = createCallScreenIntent(context);
        _i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // An incoming call carries only the incoming flag; no call type, video flag or party is
        // passed.
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_is_incoming_call", true);
        _i.putExtra("extra_call_bundle", bundle);
        context.startActivity(_i);
    }

    public static void startExistedCallScreen(Context context) {
        Log.info(TAG, "startExistedCallScreen");
        // No bundle is attached, so the screen gets no call details from this intent.
        Intent _i = createCallScreenIntent(context);
        _i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(_i);
    }

    public static void startConferenceCallScreen(Context context, String roomID) {
        Log.info(TAG, "startConferenceCallScreen roomId: " + roomID);
        Intent _i = new Intent(context, MainActivity.class);
        _i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The option is passed as its ordinal, so the receiver has to map it back with the same
        // enum order.
        _i.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CONFERENCE_CALL_SCREEN.ordinal());
        _i.putExtra("IM800ChatRoom.RoomId", roomID);
        context.startActivity(_i);
    }

    public static void startConferenceIncomingCallScreen(Context context, String roomID) {
        Log.info(TAG, "startConferenceIncomingCallScreen roomId: " + roomID);
        Intent _i = new Intent(context, MainActivity.class);
        _i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _i.putExtra("com.elvavo.elvavo.open_slide_menu", MainActivity.SwitchContentOptions.OPEN_SLIDE_MENU_CONFERENCE_INCOMING_CALL_SCREEN.ordinal());
        _i.putExtra("IM800ChatRoom.RoomId", roomID);
        context.startActivity(_i);
    }

    /**
     * Opens the conference of the room: the incoming screen while an invitation to it is still
     * unanswered, the ongoing call screen otherwise.
     */
    public static void openConferenceCall(Context context, String roomID) {
        // A null session, a muted one, or one no longer in Created opens the ongoing conference
        // screen instead.
        IM800ConferenceSession session = M800ConferenceManager.getInstance(context).createSession(roomID);
        if (session != null && !session.isMuted() && session.getState() == IM800CallSession.State.Created) {
            startConferenceIncomingCallScreen(context, roomID);
        } else {
            startConferenceCallScreen(context, roomID);
        }
    }

    public static boolean isCallInProgress() {
        // Before the session manager is initialized no call can be reported, so the result is
        // false.
        if (M800CallSessionManager.isInitialized()) {
            IM800CallSession m800CallSession = M800CallSessionManager.getInstance().getActiveCall();
            if (m800CallSession != null) {
                IM800CallSession.State state = m800CallSession.getState();
                // Any state other than Terminated or Destroyed counts, for example a call that is
                // still ringing.
                if (state != IM800CallSession.State.Terminated &&
                        state != IM800CallSession.State.Destroyed) {
                    return true;
                }
            }

            // Reached only when there is no active call or it has ended; a merged call counts as
            // in progress until it is Terminated.
            IM800MergedCallSession m800MergedCallSession = M800CallSessionManager.getInstance().getMergedCall();
            if (m800MergedCallSession != null) {
                return m800MergedCallSession.getState() != IM800MergedCallSession.State.Terminated;
            }
        }
        return false;
    }

    public static boolean isPhoneCallActive(Context context) {
        TelephonyManager telephonyManager =(TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );

        // Ringing and off-hook both differ from idle, so a ringing phone call also counts as
        // active.
        int callState = telephonyManager.getCallState();
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    public static Intent createCallScreenIntent(Context context) {
        Intent intent;
        // PIPCallScreenActivity is chosen from API 26 on, where picture-in-picture is available;
        // older versions get CallScreenActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(context, PIPCallScreenActivity.class);
        } else {
            intent = new Intent(context, CallScreenActivity.class);
        }
        return intent;
    }
}
