package com.elvavo.elvavo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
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
import com.elvavo.utils.ElvavoPhoneUtil;
import com.elvavo.utils.RateTableManager;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BalanceUtils {

    private static final Map<String, Double> smsCosts = new ConcurrentHashMap<String, Double>();
    private static final MessageListener messageListener = new MessageListener();

    static {
        ManagedObjectContext.addListener(ElvavoTable.SmsMessage, messageListener);
    }

    static Map getSmsCosts() {
        return smsCosts;
    }

    public static String formatBalance(Context context, double balance, int currencyCode) {
        switch (ConfigUtils.isCreditInMinEnabled() ? 999 : currencyCode) {
            case 156:
                return context.getResources().getString(R.string.balance_currency_5, String.format(Locale.US, "%.2f", (Math.floor(balance * 100.0)) / 100.0));
            case 978:
                return context.getResources().getString(R.string.balance_currency_4, String.format(Locale.US, "%.2f", (Math.floor(balance * 100.0)) / 100.0));
            default:
                return context.getResources().getString(R.string.balance_currency_2, String.format(Locale.US, "%.2f", (Math.floor(balance * 100.0)) / 100.0));
            case 999:
                return context.getResources().getString(R.string.balance_currency_3, "" + ((Math.floor(balance * 1.0)) / 1.0))
                        + (balance > 1.0 ? "s" : "");

        }
    }

    public static String formatBalance(Context context, double balance) {
        return formatBalance(context, balance, ElvavoDatabase.UserCredit.currencyCode.getInt());
    }

    public static double getBalance() {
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
            if (callSession.getCallType() == IM800CallControl.CallType.Offnet) {
                CallCostHelper helper = new CallCostHelper();
                helper.load(callSession);
                callCost += helper.estimate();
            }
        }

        return callCost;
    }

    public static double getApproximateBalance(Set<IM800CallSession> callSessions) {
        double costs = getApproximateSmsCost() + getApproximateCallCost(callSessions);
        Log.debug("getApproximateBalance approximateCost : " + costs);

        double approximateBalance = getBalance() - costs;
        Log.debug("getApproximateBalance approximateBalance : " + approximateBalance);

        return approximateBalance;
    }

    private static class CallCostHelper {
        private IM800CallSession session;
        private float[] rates;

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

            return RateTableManager.calculateChargeFromArray(rates, session.getSessionId() / 1000L);
        }
    }

    private static class MessageListener implements ManagedObjectContext.ManagedObjectListener {
        @Override
        public void onChanged(ManagedObject managedObject) {
            if (managedObject instanceof DBSmsMessage) {
                DBSmsMessage msg = (DBSmsMessage) managedObject;

                if (msg.isNew()) {
                    BalanceUtils.getSmsCosts().put(msg.getMessageId(), msg.getSmsCost());
                }
            } else if (managedObject instanceof DBSetting) {
                DBSetting setting = (DBSetting) managedObject;
                if (ElvavoDatabase.UserCredit.balance.getKey().equals(setting.getKey())) {
                    BalanceUtils.getSmsCosts().clear();
                }
            }
        }
    }
}
