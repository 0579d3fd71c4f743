/*
 * Keeps an approximate view of the user's credit between updates of the stored balance. The costs
 * of new SMS rows, caught by a table listener, and of ended calls on the M800Call path are kept in
 * maps and subtracted from the stored balance. Both maps are emptied when the balance setting row
 * changes. CallRecords hold the create, talk-start and end times of each call and also serve as
 * its CallReport. Callers that work with call sessions get a per-session estimate from
 * CallCostHelper instead. Amounts are formatted by currency code, or as minutes.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.msme.api.M800Call;
import com.m800.sdk.call.IM800CallControl;
import com.m800.sdk.call.IM800CallSession;
import com.elvavo.Log;
import com.elvavo.database.DBSetting;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ManagedObject;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.call.CallReport;
import com.elvavo.elvavo.calllog.CallResult;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.ElvavoPhoneUtil;
import com.elvavo.utils.RateTableManager;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BalanceUtils {

    /**
     * Maps a message id to the cost of each SMS seen as new since the last change to the balance
     * row.
     */
    private static final Map<String, Double> smsCosts = new ConcurrentHashMap<String, Double>();
    private static final MessageListener messageListener = new MessageListener();
    /**
     * Maps a call id to its record. Entries stay after the call ends, so getCallReport still works
     * for ended calls and getApproximateBalance tells ended calls from live ones by endTime.
     */
    private static final Map<String, CallRecord> callRecords = new ConcurrentHashMap<String, CallRecord>();
    /**
     * Holds the cost of each ended call, fixed at its end time. It is cleared together with
     * smsCosts on a balance change, while callRecords keeps the record.
     */
    private static final Map<String, Double> callCosts = new ConcurrentHashMap<String, Double>();

    static {
        // One listener serves both tables. It is registered when the class is first used.
        ManagedObjectContext.addListener(ElvavoTable.SmsMessage, messageListener);
        ManagedObjectContext.addListener(ElvavoTable.Setting, messageListener);
    }

    static Map getSmsCosts() {
        return smsCosts;
    }

    public static String formatBalance(Context context, double balance, int currencyCode) {
        // Credit-in-minutes mode forces case 999 whatever the currency code. Currency amounts are
        // floored to two decimals, not rounded: 12.349 becomes 1234.9, which floors to 1234, shown
        // as "12.34".
        switch (ConfigUtils.isCreditInMinEnabled() ? 999 : currencyCode) {
            case 156:
                return context.getResources().getString(R.string.balance_currency_5, String.format(Locale.US, "%.2f", (Math.floor(balance * 100.0)) / 100.0));
            case 978:
                return context.getResources().getString(R.string.balance_currency_4, String.format(Locale.US, "%.2f", (Math.floor(balance * 100.0)) / 100.0));
            default:
                return context.getResources().getString(R.string.balance_currency_2, String.format(Locale.US, "%.2f", (Math.floor(balance * 100.0)) / 100.0));
            case 999:
                // Minutes are floored to a whole number but keep the ".0" of the double, so 7.9
                // shows "7.0". An "s" is added only when the balance is above 1.
                return context.getResources().getString(R.string.balance_currency_3, "" + ((Math.floor(balance * 1.0)) / 1.0))
                        + (balance > 1.0 ? "s" : "");

        }
    }

    public static String formatBalance(Context context, double balance) {
        return formatBalance(context, balance, ElvavoDatabase.UserCredit.currencyCode.getInt());
    }

    public static double getBalance() {
        // Returns 0 when no balance is stored.
        return ElvavoDatabase.UserCredit.balance.getDoubleOrDefault(0.0D);
    }

    public static String formatBalance(Context context) {
        return formatBalance(context, getBalance());
    }

    /**
     * Estimated unconfirmed SMS Costs, used to approximate balance
     */
    public static double getApproximateSmsCost() {
        double costs = 0;
        for (double sent : smsCosts.values()) {
            costs += sent;
        }

        Log.debug("getApproximateSmsCost : " + costs);

        return costs;
    }

    /**
     * Estimated unconfirmed Call costs, used to approximate balance
     */
    public static double getApproximateCallCost(Set<IM800CallSession> callSessions) {
        double callCost = 0;

        for (IM800CallSession callSession : callSessions) {
            // Only off-net sessions cost anything. Each one gets a new helper that loads its rates
            // and prices the session's current duration.
            if (callSession.getCallType() == IM800CallControl.CallType.Offnet) {
                CallCostHelper helper = new CallCostHelper();
                helper.load(callSession);
                callCost += helper.estimate();
            }
        }

        return callCost;
    }

    public static double getApproximateBalance(Set<IM800CallSession> callSessions) {
        // This variant subtracts SMS costs and live session estimates, but not the callCosts of
        // the M800Call path.
        double costs = getApproximateSmsCost() + getApproximateCallCost(callSessions);
        Log.debug("getApproximateBalance approximateCost : " + costs);

        double approximateBalance = getBalance() - costs;
        Log.debug("getApproximateBalance approximateBalance : " + approximateBalance);

        return approximateBalance;
    }

    /**
     * Opens the billing record of a call of the legacy CallManager, under its call id.
     */
    public static void startCallRecord(String callId, M800Call call) {
        // A second start for the same id keeps the first record, so its create time is not reset.
        // A null id is ignored.
        if (callId != null && !callRecords.containsKey(callId)) {
            callRecords.put(callId, new CallRecord(call));
        }
    }

    /**
     * Talking time, and with it the cost, counts from the first call once the call talks.
     */
    public static void startCallTimer(String callId) {
        CallRecord record = (callId == null) ? null : callRecords.get(callId);
        // A record whose talk never starts reports zero talk time and so zero cost.
        if (record != null && record.talkStartTime == 0) {
            record.talkStartTime = System.currentTimeMillis();
        }
    }

    public static long getCallTotalTimeInMs(String callId) {
        CallRecord record = (callId == null) ? null : callRecords.get(callId);
        return (record == null) ? 0 : record.getTotalCallTimeInMs();
    }

    public static double getCallTotalCost(String callId) {
        CallRecord record = (callId == null) ? null : callRecords.get(callId);
        return (record == null) ? 0D : record.getCost();
    }

    /**
     * Closes the record of an ended call; its cost counts against the balance until the server
     * sends the new balance. Null when the call has no record.
     */
    public static CallReport setCallResult(String callId, CallResult result, int terminateCode) {
        CallRecord record = (callId == null) ? null : callRecords.get(callId);
        if (record == null) {
            return null;
        }
        // Only the first result stamps the end time and stores the cost. A later call for the same
        // id changes the result and the code but not the charged time.
        if (record.endTime == 0) {
            record.endTime = System.currentTimeMillis();
            callCosts.put(callId, record.getCost());
        }
        record.callResult = result;
        record.terminateCode = terminateCode;
        return record;
    }

    public static CallReport getCallReport(String callId) {
        return (callId == null) ? null : callRecords.get(callId);
    }

    /**
     * The balance less the unconfirmed SMS costs and the costs of the legacy CallManager's calls,
     * the ended ones and the one going on.
     */
    public static double getApproximateBalance() {
        double costs = getApproximateSmsCost();
        for (double cost : callCosts.values()) {
            costs += cost;
        }
        // Ended records are already counted through callCosts, so only live records add their
        // running cost here; this keeps ended calls from being counted twice.
        for (CallRecord record : callRecords.values()) {
            if (record.endTime == 0) {
                costs += record.getCost();
            }
        }
        return getBalance() - costs;
    }

    /**
     * Minutes of talk the approximate balance buys at the rate of the off-net call going on; -1
     * when there is none or its rate is unknown.
     */
    public static double getApproximateCallTimeLeft() {
        for (CallRecord record : callRecords.values()) {
            if (record.endTime == 0 && record.call.getType() == M800Call.M800CallType.Offnet) {
                float[] rates = RateTableManager.getRateValues(record.call.getRemoteUsername(), RateTableManager.ChargingRateType.OFFNET_CALL);
                // A first rate value of zero or less counts as unknown, and the loop moves on to
                // the next record.
                if (rates[0] > 0) {
                    // Example: balance 6, rates[0] 0.1 and rates[2] 60 give 6 / 0.1 * 60 / 60 =
                    // 60.
                    return getApproximateBalance() / rates[0] * rates[2] / 60.0;
                }
            }
        }
        return -1.0;
    }

    /**
     * Billing and report record of one M800Call. Times are epoch milliseconds, and 0 means the
     * event has not happened yet.
     */
    private static class CallRecord implements CallReport {
        private final M800Call call;
        private final long createTime = System.currentTimeMillis();
        /**
         * The two times are volatile, so a time written in one thread is seen when another thread
         * reads cost or duration.
         */
        private volatile long talkStartTime;
        private volatile long endTime;
        private CallResult callResult;
        private int terminateCode;

        private CallRecord(M800Call call) {
            this.call = call;
        }

        private double getCost() {
            if (call.getType() != M800Call.M800CallType.Offnet) {
                return 0D;
            }
            float[] rates = RateTableManager.getRateValues(call.getRemoteUsername(), RateTableManager.ChargingRateType.OFFNET_CALL);
            // Rates are looked up again on each call, and the charge uses whole seconds, so 59999
            // ms counts as 59 s.
            return RateTableManager.calculateChargeFromArray(rates, getTotalCallTimeInMs() / 1000L);
        }

        private String getRemoteNumberOrJid() {
            String carrier = call.getRemoteCarrier();
            // "@carrier" is added only when the call has a carrier: user "u" with carrier "c"
            // gives "u@c".
            return TextUtils.isEmpty(carrier) ? call.getRemoteUsername() : call.getRemoteUsername() + "@" + carrier;
        }

        @Override
        public long getTotalCallTimeInMs() {
            if (talkStartTime == 0) {
                return 0;
            }
            // A live call is measured up to now, so its time and cost keep growing until endTime
            // is set.
            return ((endTime == 0) ? System.currentTimeMillis() : endTime) - talkStartTime;
        }

        @Override
        public long getCallUtilRingingDuration() {
            // Once talk has started, the ringing time stops at the talk start. Until then, or if
            // talk never starts, it runs to the end time or to now.
            if (talkStartTime != 0) {
                return talkStartTime - createTime;
            }
            return ((endTime == 0) ? System.currentTimeMillis() : endTime) - createTime;
        }

        @Override
        public long getCallCreateTime() {
            return createTime;
        }

        @Override
        public long getCallEndTime() {
            return endTime;
        }

        @Override
        public CallResult getCallResult() {
            return callResult;
        }

        @Override
        public int getCallTerminateCode() {
            return terminateCode;
        }

        @Override
        public String getServerAddress() {
            MUMSInstanceAllocation sbc = ElvavoDatabase.System.findAllocationByPriority(
                    MUMSInstanceAllocation.Type.SBC, MUMSInstanceAllocation.Priority.MAIN);
            // Returns an empty string when no main SBC allocation or host is stored.
            return (sbc == null || sbc.getHost() == null) ? "" : sbc.getHost();
        }

        @Override
        public String getCallingNumberOrJid() {
            // The call direction decides which side is the current user.
            return isOutgoingCall() ? ElvavoDatabase.User.getCurrentUser() : getRemoteNumberOrJid();
        }

        @Override
        public String getCalledNumberOrJid() {
            return isOutgoingCall() ? getRemoteNumberOrJid() : ElvavoDatabase.User.getCurrentUser();
        }

        @Override
        public boolean isOutgoingCall() {
            return call.getDirection() == M800Call.M800CallDirection.Outgoing;
        }
    }

    private static class CallCostHelper {
        private IM800CallSession session;
        private float[] rates;

        /**
         * rates stays null when the remote number does not parse or has no region, and estimate
         * then treats the session as free.
         */
        private void load(IM800CallSession callSession) {
            this.session = callSession;
            String phoneNumber = session.getRemoteNumber();

            // Try to parse the number
            Phonenumber.PhoneNumber parsedNumber = ElvavoPhoneUtil.parsePhoneNumber(phoneNumber);

            // Verify the parsed number meets requirements
            if (parsedNumber == null || TextUtils.isEmpty(PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsedNumber))) {
                return;
            }

            rates = RateTableManager.getRateValues(
                    phoneNumber,
                    RateTableManager.ChargingRateType.OFFNET_CALL);
        }

        private double estimate() {
            if (rates == null || rates[0] <= 0) {
                return 0D;
            }

            // Prices the session's own duration in whole seconds.
            return RateTableManager.calculateChargeFromArray(rates, session.getDuration() / 1000L);
        }
    }

    private static class MessageListener implements ManagedObjectContext.ManagedObjectListener {
        @Override
        public void onChanged(ManagedObject managedObject) {
            if (managedObject instanceof DBSmsMessage) {
                DBSmsMessage msg = (DBSmsMessage) managedObject;

                // Only new SMS rows add a cost. Keying by message id means repeated events for the
                // same message overwrite the entry instead of adding to it.
                if (msg.isNew()) {
                    BalanceUtils.getSmsCosts().put(msg.getMessageId(), msg.getSmsCost());
                }
            } else if (managedObject instanceof DBSetting) {
                DBSetting setting = (DBSetting) managedObject;
                // A change to the balance row wipes both pending-cost maps. Live calls still count
                // through callRecords.
                if (ElvavoDatabase.UserCredit.balance.getKey().equals(setting.getKey())) {
                    BalanceUtils.getSmsCosts().clear();
                    callCosts.clear();
                }
            }
        }
    }
}
