/*
 * Rewrites a dialed number into "+" form using the NumberManipulator for the calling code of the
 * user's own stored phone number. Manipulators are built once in a static block and keyed by their
 * own getCountryCode. The user's code is resolved on the first call and cached. If no code
 * resolves, or no manipulator is registered for it, the number comes back unchanged.
 */
package com.elvavo.elvavo.utils.call;

import android.util.SparseArray;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;

public class ElvavoIDDNumberUtil {

    /**
     * Each put uses the manipulator's own getCountryCode as the key, so a duplicate code would
     * keep only the last one registered.
     */
    private static final SparseArray<NumberManipulator> manipulators = new SparseArray<NumberManipulator>();
    static {
        ChinaNumberManipulator china = ChinaNumberManipulator.getInstance();
        manipulators.put(china.getCountryCode(), china);

        HongKongNumberManipulator hongkong = HongKongNumberManipulator.getInstance();
        manipulators.put(hongkong.getCountryCode(), hongkong);

        JapanNumberManipulator japan = JapanNumberManipulator.getInstance();
        manipulators.put(japan.getCountryCode(), japan);

        SingaporeNumberManipulator singapore = SingaporeNumberManipulator.getInstance();
        manipulators.put(singapore.getCountryCode(), singapore);

        TaiwanNumberManipulator taiwan = TaiwanNumberManipulator.getInstance();
        manipulators.put(taiwan.getCountryCode(), taiwan);

        ThailandNumberManipulator thailand = ThailandNumberManipulator.getInstance();
        manipulators.put(thailand.getCountryCode(), thailand);

        USNumberManipulator us = USNumberManipulator.getInstance();
        manipulators.put(us.getCountryCode(), us);
    }

    /**
     * -1 means not yet resolved. A failed lookup leaves it at -1 so the next call tries again,
     * while a resolved value is kept for the life of the process.
     */
    private static int userCountryCode = -1;

    public static String convertIddNumber(String number) {
        if (userCountryCode == -1) {
            // Lazily resolve the country code from the user's own phone number
            try {
                String phoneNumber = ElvavoDatabase.User.getPhoneNumber();
                // With a null default region, the parser accepts only numbers written with a
                // leading "+".
                Phonenumber.PhoneNumber phoneProto = PhoneNumberUtil.getInstance().parse(phoneNumber, null);
                if (phoneProto != null) {
                    userCountryCode = phoneProto.getCountryCode();
                }
            } catch (Exception e) {
                Log.error("Error on getting user CountryCode!", e);
            }
        }

        if (userCountryCode == -1) {
            Log.wtf("Cannot get current user country code!!!");
            return number;
        }

        NumberManipulator manipulator = manipulators.get(userCountryCode);
        if (manipulator == null) {
            Log.info("No number manipulator for user's country code");
            return number;
        }

        return manipulator.toInternationalNumber(number);
    }
}
