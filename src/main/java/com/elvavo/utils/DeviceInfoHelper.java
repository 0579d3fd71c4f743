package com.elvavo.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.elvavo.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;

/**
 * Reads device, SIM and network details through the Context given at construction. Every public
 * instance method except getDeviceModelName and getOsVersion dereferences that context.
 */
public class DeviceInfoHelper {
	private static final String TAG = DeviceInfoHelper.class.getSimpleName();
	private Context context;

	public DeviceInfoHelper(Context context) {
		this.context = context;
	}

	/**
	 * @return - Network MCC, or null if the network operator is unavailable
	 */
	public String getNetworkMcc() {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String operator = tManager.getNetworkOperator();
		Log.info(TAG, "Network Operator is:" + operator);

		String mcc = null;
		// The operator string is the MCC followed by the MNC, e.g. "310260" gives MCC "310".
		// Anything shorter than three characters yields null.
		if (operator != null && operator.length() >= 3) {
			mcc = operator.substring(0, 3);
		}

		return mcc;
	}

	/**
	 * @return - Network MNC, or null if the network operator is unavailable
	 */
	public String getNetworkMnc() {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String operator = tManager.getNetworkOperator();

		String mnc = null;
		if (operator != null && operator.length() >= 3) {
			// Takes everything after the first three characters, e.g. "310260" gives "260". An
			// operator of exactly three characters yields an empty string rather than null.
			mnc = operator.substring(3);
		}

		return mnc;
	}

	/**
	 * @return - SIM Card MCC (on devices where SIM is available)
	 */
	public String getSimMcc() {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String operator = tManager.getSimOperator();

		String mcc = null;
		if (operator != null && operator.length() >= 3) {
			mcc = operator.substring(0, 3);
		}

		return mcc;
	}

	/**
	 * @return - SIM Card MNC (on devices where SIM is available)
	 */
	public String getSimMnc() {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		String operator = tManager.getSimOperator();

		String mnc = null;
		if (operator != null && operator.length() >= 3) {
			// Uses the same split as getNetworkMnc, so a three-character operator gives an empty
			// string, not null.
			mnc = operator.substring(3);
		}

		return mnc;
	}

	public String getDeviceModelName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker when the model already starts with it, e.g. maker "Foo" and
		// model "Foo 7" stay "Foo 7". The match is case-sensitive, so model "foo 7" becomes "Foo
		// foo 7".
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	@SuppressLint("HardwareIds")
	public String getPhoneNumber() {
		// Without READ_PHONE_STATE the number is never queried and null is returned.
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tManager != null) {
				String phoneNumber = tManager.getLine1Number();
				return phoneNumber;
			}
		}
		return null;
	}

	/**
	 * In pixels. Example: 480x320
	 */
	public String getScreenResolution() {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		try {
			// getSize is looked up reflectively. On any failure, the getWidth and getHeight values
			// are used instead.
			Method mGetSize = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
			mGetSize.invoke(display, size);
		} catch (Exception e) {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		// A 1080 by 1920 display gives "1080x1920".
		return size.x + "x" + size.y;
	}

	/**
	 * @return - CPU max frequency as read from sysfs, if read/parse error will return 0
	 */
	public static float getCpuMaxFreq() {
		try {
			// Only cpu0's limit is read, as the raw integer in the file. Any failure, including
			// process start, empty output or non-numeric output, ends in 0.
			int cpuSpeed = readSysFileInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
			return (float) cpuSpeed;
		} catch (Exception ex) {
			Log.error(TAG, "Failed to get CPU Clock: " + ex.getMessage());
		}
		return 0;
	}

	/**
	 * @return - available RAM in Bytes.
	 */
	public float getAvailableMemory() {
		try {
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memInfo);
			// Any exception from the system service is logged and reported as 0.
			return (float) memInfo.availMem;
		} catch (Exception e) {
			Log.warn(TAG, "Failed to get ram size", e);
			return (float) 0;
		}
	}

	public String getOsVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Retrieve Device Id, trying the Android ID, the serial number and the IMEI in turn
	 */
	public String getDeviceId() {
		boolean hasId = false;
		int searchOption = 0;
		String deviceId = "";
		// Sources are tried in the order Android ID, serial, IMEI. The loop stops at the first one
		// whose trimmed value passes the check. Option 3 only logs the failure and leaves "" as
		// the result.
		while (!hasId && searchOption < 4) {
			Log.debug(TAG, "Try to look for device ID using method " + searchOption);
			switch (searchOption) {
			case 0: {
				deviceId = getAndroidId();
				break;
			}
			case 1: {
				deviceId = getSerialNumber();
				break;
			}
			case 2:
				deviceId = getImei();
				break;
			default:
				deviceId = "";
				Log.error(TAG, "Failed to find device id!");
			}
			// The helpers return "" instead of null, which keeps this trim from throwing.
			deviceId = deviceId.trim();
			hasId = ElvavoStringUtils.isNotEmpty(deviceId);
			searchOption++;
		}
		Log.debug(TAG, "Device ID: " + deviceId);
		return deviceId;
	}

	/**
	 * Read in an system file and parse it as an Integer
	 */
	private static int readSysFileInt(String filePath) throws Exception {
		// Runs cat rather than opening the file directly. The whole output must parse as one int,
		// otherwise NumberFormatException propagates to the caller.
		ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", filePath);
		Process process = cmd.start();
		try {
			InputStream inStringStream = process.getInputStream();
			String content = readStreamAsString(inStringStream);
			return Integer.parseInt(content);
		} finally {
			process.destroy();
			process.getErrorStream().close();
		}
	}

	/**
	 * Reads all lines of the stream and joins them without separators
	 */
	private static String readStreamAsString(InputStream stream) throws IOException {
		StringBuilder builder = new StringBuilder();
		Scanner scan = new Scanner(stream);
		while (scan.hasNextLine()) {
			// nextLine drops line endings, so a file holding "1800000\n" yields "1800000", which
			// Integer.parseInt accepts. Several lines would be glued together without separators.
			builder.append(scan.nextLine());
		}
		// Closing the scanner also closes the given stream.
		scan.close();
		return builder.toString();
	}

	/**
	 * @return Settings.Secure.ANDROID_ID, or an empty string if unavailable
	 */
	private String getAndroidId() {
		String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Null and empty both map to "", so getDeviceId can trim the result without a null check.
		if (!TextUtils.isEmpty(android_id)) {
			return android_id;
		}
		return "";
	}

	/**
	 * Returns the hardware serial number of the device
	 * 
	 * @return Build.SERIAL, or an empty string if unavailable
	 */
	private String getSerialNumber() {
		if (!TextUtils.isEmpty(Build.SERIAL)) {
			return Build.SERIAL;
		}
		return "";
	}

	/**
	 * Returns the unique device ID, for example, the IMEI for GSM and the MEID or ESN for CDMA phones
	 * 
	 * @return TelephonyManager.getDeviceId(), or an empty string if unavailable or not permitted
	 */
	private String getImei() {
		// The IMEI lookup needs READ_PHONE_STATE. Without it "" is returned and getDeviceId ends
		// with an empty ID.
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephonyMgr != null) {
				String dId = mTelephonyMgr.getDeviceId();
				if (!TextUtils.isEmpty(dId)) {
					return dId;
				}
			}
		}
		return "";
	}
}
