/*
 * Records finished calls as Call rows grouped under CallHistory conversations in the database
 * reached through M800CallSessionManager. logCall either refreshes the date of a call already
 * stored for the same session, number, carrier and direction, or saves a new call. A new call
 * joins the latest conversation when isSameConversation allows and otherwise starts a new one.
 * After saving, the conversation table is trimmed when its count passes the session manager's
 * maximum, and a local broadcast carries the updated conversation. Both public methods are
 * synchronized on the class, so two logging calls never interleave their lookups and saves.
 */
package com.m800.sdk.call.internal.history;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.m800.sdk.call.M800CallSessionManager;
import com.m800.sdk.call.internal.database.dao.CallDataAccess;
import com.m800.sdk.call.internal.database.dao.CallHistoryDataAccess;
import com.m800.sdk.call.internal.database.model.Call;
import com.m800.sdk.call.internal.database.model.CallHistory;
import com.elvavo.Log;

import java.util.List;

public class CallHistoryLogger {
    private static final String logTag = "a";

        /**
         * Stores a missed call as incoming, with zero duration and cost and the CallEngineMissed
         * code (20008); the Missed result also leaves it unread and keeps it out of any merged
         * conversation.
         */
        public synchronized static void logMissedCall(final String inSessionId,
                                                      final long inDate,
                                                      final String inRemoteNumber,
                                                      final String inCarrier, boolean inIsVideo,
                                                      boolean inIsConference) {

            CallErrorCode errorCode = CallErrorCode.CallEngineMissed;
            logCall(inSessionId, inDate, inRemoteNumber, inCarrier, true, CallResult.Missed, 0L, errorCode.getCode(), 0d, inIsVideo, inIsConference);
        }

        public synchronized static void logCall(final String inSessionId,
                                                final long inDate,
                                                final String inRemoteNumber,
                                                final String inCarrier,
                                                final boolean  inIsIncoming,
                                                CallResult inResult,
                                                final long inDuration,
                                                final int inSipCode,
                                                final double inCallAmount,
                                                final boolean  inIsVideo,
                                                final boolean  inIsConference){

            // Calls with a null or empty remote number are dropped with a warning: nothing is
            // saved, trimmed or broadcast.
            if (TextUtils.isEmpty(inRemoteNumber)){
                Log.warn(logTag, "Received the empty number for call logging.");
                return;
            }

            String carrier = inCarrier;
            // An empty carrier becomes null, so the lookup, the new history and isSameCarrier all
            // see one value for no carrier.
            if (TextUtils.isEmpty(carrier)) {
                carrier = null;
            }

            Call existingCall = getCallDao()
                    .findCall(inSessionId, inRemoteNumber, carrier, inIsIncoming);
            // A duplicate only moves its date; no new history, trim or broadcast happens for it.
            if (null != existingCall) {
                Log.debug(logTag, "The call with id " + inSessionId + " already exists.");
                // Only refresh the timestamp of the existing call.
                existingCall.setDate(inDate);
                getCallDao().update(existingCall);
                return;
            }

            Call call = new Call();
            call.setSessionId(inSessionId);
            call.setDate(inDate);
            call.setDuration(inDuration);
            call.setIsIncoming(inIsIncoming);
            call.setIsVideo(inIsVideo);
            // Only missed calls start unread.
            call.setIsRead(inResult != CallResult.Missed);
            call.setResult(inResult);
            call.setIsConference(inIsConference);
            call.setSipCode(inSipCode);
            call.setCost(inCallAmount);

            CallHistory squareTalk;
            Call latestCall = getCallDao().findLatest();
            // Only the single latest call is checked, so a call to A, then B, then A again gives
            // three conversations even on one day.
            if ((null == latestCall) || !isSameConversation(latestCall, call, inRemoteNumber, carrier)) {
                squareTalk = new CallHistory();
                squareTalk.setContactUsername(inRemoteNumber);
                squareTalk.setContactCarrier(carrier);
            } else {
                squareTalk = latestCall.getCallHistory();
                squareTalk.resetCalls();
            }
            squareTalk.setUpdateDate(inDate);
            getCallHistoryDao().save(squareTalk);

            // Saving the history before reading its id ties the call to the row just saved; the
            // call itself is saved last.
            call.setCallHistoryId(squareTalk.getId());
            getCallDao().save(call);

            int sessionLimit = M800CallSessionManager.getInstance().getMaxSessions();

            // Trimming runs only once the conversation count exceeds the limit, and the rows
            // removed are whatever listHistory returns for that limit.
            if (getCallHistoryDao().count() > sessionLimit) {
                trimHistory(sessionLimit);
            }

            broadcastHistoryUpdate(squareTalk);
        }

        private static void broadcastHistoryUpdate(CallHistory inSquareTalk) {
            Intent i = new Intent("com.m800.sdk.call.call_history_updated");
            i.putExtra("extra.call.history", inSquareTalk);
            LocalBroadcastManager.getInstance(M800CallSessionManager.getInstance().getContext()).sendBroadcast(i);
        }

        private static void trimHistory(int inLimit) {
            List<CallHistory> historyList = getCallHistoryDao().listHistory(inLimit);
            if (!historyList.isEmpty()) {
                getCallHistoryDao().deleteAll(historyList.toArray());
            }
        }

        /**
         * All six tests must hold to merge: same number, same carrier, same video flag, same day,
         * and neither call missed.
         */
        private static boolean isSameConversation(Call inPrev, Call inNext, String inRemoteNumber,
                                                  String inCarrier) {
            CallHistory squareTalk = inPrev.getCallHistory();
            return inRemoteNumber.equals(squareTalk.getContactUsername())
                    && isSameCarrier(squareTalk.getContactCarrier(), inCarrier)
                    && inNext.getIsVideo() == inPrev.getIsVideo()
                    && isSameDay(inPrev, inNext.getDate())
                    && inPrev.getResult() != CallResult.Missed
                    && inNext.getResult() != CallResult.Missed;
        }

        /**
         * Integer division buckets both dates into 86,400,000-unit days: 172,800,000 and
         * 259,199,999 both give 2 and match, while 259,200,000 gives 3 and does not.
         */
        private static boolean isSameDay(Call inPrev, long inDate) {
            return (inPrev.getDate() / 86400000L) == (inDate / 86400000L);
        }

        private static CallDataAccess getCallDao() {
            return M800CallSessionManager.getInstance().getDatabase().getCallDataAccess();
        }

        private static CallHistoryDataAccess getCallHistoryDao() {
            return M800CallSessionManager.getInstance().getDatabase().getCallHistoryDataAccess();
        }

        /**
         * Null and empty carriers count as equal; otherwise the strings must match exactly.
         */
        private static boolean isSameCarrier(String inFirst, String inSecond) {
            if (TextUtils.isEmpty(inSecond)) {
                return TextUtils.isEmpty(inFirst);
            } else {
                return inSecond.equals(inFirst);
            }
        }

}
