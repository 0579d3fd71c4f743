/*
 * Phone number helpers built on libphonenumber, plus intents that invite contacts by email or SMS.
 * normalizePhoneNumber strips region-specific dialing prefixes through removePremiumRateIddPrefix
 * and then rebuilds the number as a plus sign, country code and national number.
 * countryRegionPhoneNumber splits such a number back into its parts. Every SMS overload ends in
 * the list-based variant, which joins recipients with the separator chosen for the device brand.
 */
package com.elvavo.elvavo.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.Log;
import com.elvavo.elvavo.core.R;
import com.elvavo.elvavo.main.ApplicationClass;

import java.util.ArrayList;
import java.util.List;

public class PhoneUtil {
    protected PhoneUtil() {
        // Empty constructor
    }

    /**
     * The upper-cased brand is compared exactly, so only SAMSUNG, MOTO and LENOVO get a comma
     * between SMS recipients; every other brand gets a semicolon.
     */
    public static String getSmsSeparatorByBrand() {
        String brand = Build.BRAND.toUpperCase();

        if (brand.equals("SAMSUNG") || brand.equals("MOTO") || brand.equals("LENOVO"))
            return ",";
        else
            return ";";
    }
    
	/**
	 * Builds "+" + country code + any Italian leading zeros + national number: "(650) 253-0000"
	 * with region US gives "+16502530000", and "02 1234 5678" with IT gives "+390212345678". If
	 * parsing fails, the prefix-stripped number is returned as is, not the original input.
	 */
	public static String normalizePhoneNumber(final String originPhoneNum, final String CallerRegion) {
		assert(originPhoneNum != null);
		String phoneNum = originPhoneNum;
		Log.d(TAG,"normalize Phone Number: " + phoneNum + " CallerRegion: " + CallerRegion );
		phoneNum = removePremiumRateIddPrefix(phoneNum, CallerRegion);
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber number = null;
	    StringBuilder normalizedPhoneNumber = new StringBuilder("+");
		try {
			number = phoneUtil.parse(phoneNum, CallerRegion);
		} catch (Exception e) {
			Log.e(TAG,"Parse phone number error: " + e);
			return phoneNum;
		}
	    normalizedPhoneNumber.append(number.getCountryCode());
	    // The national number is a long and loses leading zeros, so they are restored here from
	    // the count the parser recorded.
	    if(number.isItalianLeadingZero())
	    {
	      for(int i=0;i<number.getNumberOfLeadingZeros();i++)
	      {
	          normalizedPhoneNumber.append('0');
	      }        
	    }
	    
	    normalizedPhoneNumber.append(number.getNationalNumber());
	    Log.d("DEBUG_TAG", normalizedPhoneNumber.toString());
	    phoneNum = normalizedPhoneNumber.toString();
		return phoneNum;
	}

	/**
	 * A null number becomes the empty string, and a null region leaves the number unchanged. For
	 * HK, one leading IDD or premium code plus any following plus, minus or space characters
	 * becomes "+", so "001 85212345678" turns into "+85212345678". For CN, a leading 12593 and its
	 * separators are removed. Other regions pass through unchanged.
	 */
	public static String removePremiumRateIddPrefix(String originalNumber, String callerRegion) {
		if (originalNumber == null) {
			Log.wtf(TAG, "original number is null");
			originalNumber = "";
		} else if (callerRegion == null) {
			Log.wtf(TAG, "callerRegion is null");
		} else {
			if (callerRegion.equalsIgnoreCase("HK")) {
				originalNumber = originalNumber.replaceFirst("^(001|007|009|0030|0050|0060|0080|0082|0088|1507|1511|1523|1551|1552|1582|1597|1606|1608|1622|1638|1666|1678|1686|16470|1718|1966|1968)[\\+\\- ]*", "+");
				Log.d(TAG, "ReplaceHKIDDPrefix: " + originalNumber);
			} else if (callerRegion.equalsIgnoreCase("CN")) {
				originalNumber = originalNumber.replaceFirst("^(12593)[\\+\\- ]*", "");
				Log.d(TAG, "ReplaceCNPremiumPrefix: " + originalNumber);
			}											
		}
		return originalNumber;
	}
		
	private static final String TAG = "PhoneUtil";
	
	/**
	 * Both numbers are parsed with the user's region. Any match type except NO_MATCH counts as
	 * identical. Null or unparsable input gives false.
	 */
	public static boolean isPhoneNumberIdentical(String number1, String number2) {
		// Same comparison as the call helpers, against the user's own region.
		return com.elvavo.elvavo.utils.call.PhoneUtil.isSamePhoneNumber(number1, number2);
	}

    /**
     * Parses with no default region, so the input needs a leading plus and country code. Returns
     * exactly three strings in order: "+" plus the country code, the region code, and the national
     * number. For example, "+85291234567" gives "+852", "HK", "91234567". If parsing fails, all
     * three are empty.
     */
    public static List<String> countryRegionPhoneNumber(String normalizePhoneNum) {
        PhoneNumberUtil number_util = PhoneNumberUtil.getInstance();
        String mCountryCode = "";
        String mRegionCode = ""; //TH, HK, US etc.
        String mMyNormalNum = "";
        //Following code is for identifying country code
        try {
            Phonenumber.PhoneNumber numberProto = number_util.parse(normalizePhoneNum, "");
            mMyNormalNum = String.valueOf(numberProto.getNationalNumber());
            String nationCode = String.valueOf(numberProto.getCountryCode());
            if (!TextUtils.isEmpty(nationCode)) {
                mCountryCode = "+" + nationCode;
                mRegionCode = number_util.getRegionCodeForCountryCode(Integer.parseInt(nationCode));
            }
            Log.d(TAG, "mNationCode="+nationCode+", mCountryCode=" + mCountryCode + ", mRegionCode="+ mRegionCode + ", mMyNormalNum="+ mMyNormalNum + ", mMyNum=" + normalizePhoneNum);
        } catch (Exception e) {
            Log.e(TAG, "error getting nation code", e);
            mCountryCode = "";
            mRegionCode = "";
        }
        List<String> retStrings = new ArrayList<>();
        retStrings.add(mCountryCode);
        retStrings.add(mRegionCode);
        retStrings.add(mMyNormalNum);
        
        return retStrings;
    }//end of countryRegionPhoneNumber;

	/**
	 * Returns null only when activity is null; otherwise the intent is returned even if no app
	 * took it. The chooser is started for result with request code 600.
	 */
	public static Intent inviteFriendsByEmail(Activity activity, List<String> emailList) {
		assert(activity != null);
		Intent intent = null;
	    if (activity == null) {
	        Log.e(TAG, "activity is null");
	    } else {
	    	intent = new Intent(Intent.ACTION_SEND);
	    	try {
		        intent.setType("plain/text");
		        // Recipients are set only for a non-empty list; otherwise the address field is
		        // left blank.
		        if (emailList != null && emailList.size() > 0){
		            intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailList.toArray(new String[0]));
		        }
		        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.elvavo_right_now));  
		        intent.putExtra(Intent.EXTRA_TEXT,activity.getResources().getString(R.string.ss_hi_i_am2));  
		        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.SELECT_ACTION).toString()), 600);
	    	} catch (ActivityNotFoundException ex) {
	            // no app can handle the intent; ignored
	        }
	    }                            
		return intent;
	}

	/**
	 * Joins the numbers into one smsto URI and skips nulls, so "123" and "456" on a Samsung give
	 * smsto:123,456; a null list gives no recipient. The body is the invitation text filled with
	 * the company mobile URL. If starting fails, the error is logged and the intent is still
	 * returned.
	 */
	public static Intent inviteFriendsBySMS(Activity activity, List<String> numberList, String technicalContactInfo) {
		assert(activity != null);
		Intent smsintent = null;

	    if (activity == null) {
	        Log.e(TAG, "activity is null");
	    } else {
			Joiner joiner = Joiner.on(getSmsSeparatorByBrand()).skipNulls();
			String s = "";
			if (numberList != null) {
				s = joiner.join(numberList);
			}
			smsintent = new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+s));
			try {
				smsintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				String tempString = String.format(activity.getResources().getString(R.string.ss_hi_i_am),ApplicationClass.getInstance().getString(R.string.conf_company_mobile_url));
				smsintent.putExtra("sms_body", tempString);
				activity.startActivity(smsintent);
			} catch(Exception e){
				Log.e("Unable to send SMS invitation to friend");
			}
	    }

		return smsintent;
	}

	public static Intent inviteFriendsBySMS(Activity activity, List<String> numberList) {
		return inviteFriendsBySMS(activity, numberList, null);
	}

	/**
	 * Supplies the company mobile URL as the contact info before delegating.
	 */
	public static Intent inviteFriendsBySMS(Activity activity, String phoneNumber) {
		return inviteFriendsBySMS(activity, phoneNumber, activity.getString(R.string.conf_company_mobile_url));
	}

	/**
	 * A null or empty number returns null without starting anything; otherwise the number is
	 * wrapped in a one-element list.
	 */
	public static Intent inviteFriendsBySMS(Activity activity, final String phoneNumber, String technicalContactInfo){
		if(Strings.isNullOrEmpty(phoneNumber)){
			Log.d("the phone number is null or empty, skip invite by sms.");
			return null;
		}
		
        final List<String> arr = new ArrayList<String>();
		arr.add(phoneNumber);
		
		return inviteFriendsBySMS(activity, arr, technicalContactInfo);				
	}
}
