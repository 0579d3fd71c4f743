/*
 * Parses phone numbers with libphonenumber. The user's stored ISO country code serves as the
 * default region for numbers written without a leading "+". Both methods return null when parsing
 * fails.
 */
package com.elvavo.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;

public class ElvavoPhoneUtil {
    public static Phonenumber.PhoneNumber parsePhoneNumber(String number) {
        String countryCode = ElvavoDatabase.User.getIsoCountryCode();
        Phonenumber.PhoneNumber phoneNumber;

        try {
            phoneNumber = PhoneNumberUtil.getInstance().parse(number, countryCode);
        } catch (NumberParseException e) {
            // The failure is swallowed without logging, unlike getPhoneNumberType.
            return null;
        }
        return phoneNumber;
    }

    public static PhoneNumberUtil.PhoneNumberType getPhoneNumberType(String phoneNumber) {
        String countryCode = ElvavoDatabase.User.getIsoCountryCode();
        Phonenumber.PhoneNumber pn;
        PhoneNumberUtil.PhoneNumberType pnt = null;
        try {
            pn = PhoneNumberUtil.getInstance().parse(phoneNumber, countryCode);
            // getNumberType classifies the number, for example as mobile or fixed line, using the
            // parsed region's metadata.
            pnt = PhoneNumberUtil.getInstance().getNumberType(pn);
        } catch (NumberParseException e) {
            Log.error("Error on parsing number : " + phoneNumber, e);
            return null;
        }
        return pnt;
    }
}
