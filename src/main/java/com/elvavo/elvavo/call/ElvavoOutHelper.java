/*
 * Decides whether a dialled number can be called by finding a rate table for its country calling
 * code. The code comes from the number itself when it starts with '+', and otherwise from the
 * current user's stored phone number. A missing code or a missing rate table both make the
 * destination unsupported.
 */
package com.elvavo.elvavo.call;

import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.database.DBElvavoRateTable;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ManagedObjectContext;
import com.elvavo.database.ManagedObjectFactory;
import com.elvavo.elvavo.utils.call.PhoneUtil;

public class ElvavoOutHelper {

    private final static String DEBUG_TAG = ElvavoOutHelper.class.getSimpleName();
	
	public static boolean isSupportedDestination(String calleeNumber) {
		// Example: "+4420..." parses to country code 44, and the destination is supported only if
		// a rate table exists for "44".
		return null != getRateTableFromCalleeNumber(calleeNumber);
	}
	
	private static DBElvavoRateTable getRateTableFromCalleeNumber(String calleeNumber) {
        Log.d(DEBUG_TAG, "getRateTableFromCalleeNumber: " + calleeNumber);
		DBElvavoRateTable rateTable = null;

		String countryCode = getCountryCode(calleeNumber);
		if (Strings.isNullOrEmpty(countryCode)) {
            Log.e(DEBUG_TAG, "Cannot find country code");
		} else {
			// A new ManagedObjectContext is created for every lookup.
			rateTable = ManagedObjectFactory.ElvavoRateTable
					.getRateTableByCountryCode(countryCode, new ManagedObjectContext());
		}

		return rateTable;
	}

	private static String getCountryCode(String calleeNumber) {
        Log.d(DEBUG_TAG, "getCountryCode: " + calleeNumber);
		String countryCode = null;
		// Numbers without a leading "+" get the default country code prepended.
		if (!calleeNumber.startsWith("+")) {
			countryCode = getDefaultCountryCode();
			calleeNumber = "+" + countryCode + calleeNumber;
		}

		Phonenumber.PhoneNumber phoneNumberObj = PhoneUtil.parsePhoneNumber(calleeNumber);
		if (phoneNumberObj != null) {
			// Only numbers that already began with '+' take their code from parsing; if parsing
			// fails for them, null is returned.
			if (countryCode == null) {
				countryCode = String.valueOf(phoneNumberObj.getCountryCode());
			}
		} else {
			Log.wtf(DEBUG_TAG, "The callee number is null! ");
		}

		Log.d(DEBUG_TAG,
				String.format("Mapped country code : %s ", countryCode != null ? countryCode : ""));
		return countryCode;
	}
	
	/**
	 * Get the default country code from the current user's phone number.
	 * 
	 * @return country calling code e.g. "1"
	 */
	private static String getDefaultCountryCode() {
        Log.d(DEBUG_TAG, "Use default country code");
		// Returns null when the user has no stored phone number or when that number cannot be
		// parsed.
		String phoneNumber = ElvavoDatabase.User.getPhoneNumber();
		if (phoneNumber == null) {
            Log.d("phoneNumber = null");
			return null;
		}

		String countryCode = null;
		Phonenumber.PhoneNumber phoneNumberObj = PhoneUtil.parsePhoneNumber(phoneNumber);
		if (phoneNumberObj != null) {
			countryCode = String.valueOf(phoneNumberObj.getCountryCode());
		} else {
            Log.d("phoneNumber = null");
		}
		return countryCode;
	}
}
