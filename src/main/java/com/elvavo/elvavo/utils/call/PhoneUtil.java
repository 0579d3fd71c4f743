/*
 * Normalizes, compares and formats phone numbers with libphonenumber, reading the user's stored
 * ISO region in some paths. normalizePhoneNumber first strips a country-specific IDD prefix
 * through ElvavoIDDNumberUtil and then parses, while normalizeUserNumber parses the typed input
 * directly. Both rebuild the result as "+", calling code, any leading zeros and national number.
 * Both return their working string when parsing fails.
 */
package com.elvavo.elvavo.utils.call;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.utils.ElvavoPhoneUtil;

public class PhoneUtil extends ElvavoPhoneUtil {

    /**
     * Given phone number is align to below format
     * +[CountryCode][Optional Leading 0(s)][National Number]
     */
    public static String normalizePhoneNumber(String phoneNumber, String callerIso) {
        Log.debug("normalize Phone Number: " + phoneNumber + " CallerRegion: " + callerIso);
        // The IDD step runs before parsing, so a number it rewrites reaches the parser with a
        // leading "+". On parse failure this converted string, not the input, is returned.
        String firstStage = convertIddNumber(phoneNumber);
        Phonenumber.PhoneNumber phoneP;
        try {
            phoneP = PhoneNumberUtil.getInstance().parse(firstStage, callerIso);
        } catch (Exception e) {
            Log.error("Parse phone number error: " + e);
            return firstStage;
        }

        StringBuilder sb = new StringBuilder("+");
        sb.append(phoneP.getCountryCode());
        // The national number is a long and loses leading zeros, so they are added back: an
        // Italian "06 1234 5678" parses to 612345678 with one leading zero, giving
        // "+390612345678".
        if (phoneP.isItalianLeadingZero()) {
            for (int i = 0; i < phoneP.getNumberOfLeadingZeros(); i++) {
                sb.append('0');
            }
        }
        sb.append(phoneP.getNationalNumber());

        String result = sb.toString();
        Log.debug("DEBUG_TAG", result);
        return result;
    }

    /**
     * Convert user's input number to e164 format
     */
    public static String normalizeUserNumber(String phoneNumber, String callerIso) {
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Service codes starting with "*" skip parsing and are returned as typed.
            if (phoneNumber.startsWith("*")) {
                return phoneNumber;
            }
            // A leading "0" is dropped and callerIso is replaced by the user's stored ISO code. If
            // parsing then fails, the number without its "0" is returned.
            if (phoneNumber.startsWith("0")) {
                phoneNumber = phoneNumber.substring(1);
                callerIso = ElvavoDatabase.User.getIsoCountryCode();
            }
        }

        Log.debug("normalize Phone Number: " + phoneNumber + " CallerRegion: " + callerIso);

        Phonenumber.PhoneNumber phoneP;
        try {
            phoneP = PhoneNumberUtil.getInstance().parse(phoneNumber, callerIso);
        } catch (Exception e) {
            Log.error("Parse phone number error: " + e);
            return phoneNumber;
        }

        StringBuilder sb = new StringBuilder("+");
        sb.append(phoneP.getCountryCode());
        if (phoneP.isItalianLeadingZero()) {
            for (int i = 0; i < phoneP.getNumberOfLeadingZeros(); i++) {
                sb.append('0');
            }
        }
        sb.append(phoneP.getNationalNumber());

        String result = sb.toString();
        Log.debug("DEBUG_TAG", result);
        return result;
    }

    public static String convertIddNumber(String idd) {
        return ElvavoIDDNumberUtil.convertIddNumber(idd);
    }


    public static boolean isSamePhoneNumber(String phoneNumber1, String phoneNumber2) {
        // A null on either side is never a match.
        if (phoneNumber1 == null || phoneNumber2 == null) {
            return false;
        }

        String callRegion = ElvavoDatabase.User.getIsoCountryCode();
        Log.debug("isPhoneNumberIdentical: " + phoneNumber1 + " " + phoneNumber2 + " CallRegion: " + callRegion);
        Phonenumber.PhoneNumber phone1;
        Phonenumber.PhoneNumber phone2;
        try {
            phone1 = PhoneNumberUtil.getInstance().parse(phoneNumber1, callRegion);
            phone2 = PhoneNumberUtil.getInstance().parse(phoneNumber2, callRegion);
        }catch (NumberParseException e){
            Log.error("Error on isPhoneNumberIdentical", e);
            return false;
        }
        PhoneNumberUtil.MatchType result =  PhoneNumberUtil.getInstance().isNumberMatch(phone1, phone2);
        // Any match type other than NO_MATCH counts, so a partial match such as SHORT_NSN_MATCH
        // also returns true.
        return result != PhoneNumberUtil.MatchType.NO_MATCH;
    }

    public static String formatPhoneNumber(String phoneNumber, boolean isInternational) {
        // A null result from the inherited parsePhoneNumber means the input could not be parsed,
        // and the input is returned untouched.
        Phonenumber.PhoneNumber phone = parsePhoneNumber(phoneNumber);
        if (phone == null) {
            Log.error("Input is not a number. Return back what input is : "  + phoneNumber);
            return phoneNumber;
        }

        String formatted;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if (isInternational) {
            formatted = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            // Keeping only digits, "*", "#" and "+" compares content alone: "+85223456789" and
            // "+852 2345 6789" both reduce to "+85223456789", so the formatted form is kept, while
            // any changed digit falls back to the input.
            String original = phoneNumber.replaceAll("[^*#+\\d]+", "");
            String formatedNoSpace = formatted.replaceAll("[^*#+\\d]+", "");
            if (!original.equals(formatedNoSpace)) {
                Log.warn("After format, some digit is missing or added. Use input number instead. Formatted : " + formatted);
                formatted = phoneNumber;
            }
        }
        else {
            // National formatting gets no such digit check.
            formatted = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        }
        return formatted;
    }
}
