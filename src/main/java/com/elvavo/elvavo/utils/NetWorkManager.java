/*
 * Reports whether the device is on Wi-Fi, mobile data or neither, and finds its current IP
 * address. Each status query first re-reads the connectivity service through the application
 * singleton and stores the result in one static field before testing it. The IP lookup reads the
 * Wi-Fi address first, then returns it when Wi-Fi is up or else scans every network interface for
 * another non-loopback address.
 */
package com.elvavo.elvavo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.elvavo.Log;
import com.elvavo.elvavo.main.ApplicationClass;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class NetWorkManager {
	
	private final static String TAG = NetWorkManager.class.getSimpleName();
	private static final int NETWORK_STATUS_NONE = 0; // No WIFI, no 3G
	private static final int NETWORK_STATUS_WIFI = 1;
	private static final int NETWORK_STATUS_3g = 2;

	/**
	 * Written only by refreshCurrentNetWorkStatus; both public checks refresh it right before
	 * reading it.
	 */
	private static int mNetworkStateRegistered = NETWORK_STATUS_NONE;
	
	public static boolean networkStatusIsNone() {
		refreshCurrentNetWorkStatus();
		if (mNetworkStateRegistered == NETWORK_STATUS_NONE) {
			return true;
		}
		return false;
	}

	public static boolean netWorkStatusIsWIFI() {
		refreshCurrentNetWorkStatus();
		if (mNetworkStateRegistered == NETWORK_STATUS_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * Wi-Fi is checked first, so a device with both Wi-Fi and mobile data connected counts as
	 * Wi-Fi; if neither check succeeds, the status stays none.
	 */
	public static void refreshCurrentNetWorkStatus() {
		int currentNetWorkStatus = NETWORK_STATUS_NONE;
		if (isWifiConnected()) {
			currentNetWorkStatus = NETWORK_STATUS_WIFI;
		} else if (is3GConnected()) {
			currentNetWorkStatus = NETWORK_STATUS_3g;
		}

		mNetworkStateRegistered = currentNetWorkStatus;
	}

	/**
	 * Returns false when the application instance is not available yet or when any exception
	 * occurs, for example a call on missing network info; the error is only logged.
	 */
	public static boolean isWifiConnected() {
		boolean isWifiConnected = false;
		ApplicationClass appClass = ApplicationClass.getInstance();
		if (appClass != null) {
			try {
				ConnectivityManager connManager = (ConnectivityManager) appClass
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				isWifiConnected = wifiInfo.isConnected() ? true : false;
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}

		return isWifiConnected;
	}

	/**
	 * Same steps as isWifiConnected, but for the mobile network type.
	 */
	public static boolean is3GConnected() {
		boolean is3GConnected = false;
		ApplicationClass appClass = ApplicationClass.getInstance();
		if (appClass != null) {
			try {
				ConnectivityManager connManager = (ConnectivityManager) appClass
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				is3GConnected = networkInfo.isConnected() ? true : false;
			} catch (Exception e) {
				Log.e(TAG, "" + e);
			}
		}

		return is3GConnected;
	}

	/**
	 * Return the ip address (not 127.0.0.1)
	 */
	public static String getCurrentIpAddress() {
		String resultIp = null;

		String wifiIp = null;
		try {
			WifiManager wm = (WifiManager) ApplicationClass.getInstance().getSystemService(
					Context.WIFI_SERVICE);

			WifiInfo wmConnectInfo = wm.getConnectionInfo();
			// The int holds the first octet in its lowest byte, so the shifts rebuild the address
			// in order: 0x0100A8C0 gives bytes C0, A8, 00, 01, that is 192.168.0.1.
			int ipAddress = wmConnectInfo.getIpAddress();
			InetAddress inetAddr = InetAddress.getByAddress(new byte[] {
					(byte) ipAddress, (byte) (ipAddress >> 8),
					(byte) (ipAddress >> 16), (byte) (ipAddress >> 24) });
			wifiIp = inetAddr.getHostAddress();

		} catch (Exception e) {
			Log.e(TAG, "get wifiIp, error ", e);
		}

		if (netWorkStatusIsWIFI()) {
			Log.d(TAG, "return wifi ip : " + wifiIp);
			resultIp = wifiIp;
		} else {
			try {
				// Without Wi-Fi, every address on every interface is visited. Each non-loopback
				// address that differs from the Wi-Fi one overwrites resultIp, so the last such
				// address in enumeration order wins, whether it is IPv4 or IPv6.
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							String tempIp = inetAddress.getHostAddress()
									.toString();

							if (wifiIp != null && !wifiIp.equals("")) {
								if (!wifiIp.equals(tempIp)) {
									resultIp = tempIp;
								}
							} else {
								resultIp = tempIp;
							}
						}

						String ipString = inetAddress.getHostAddress()
								.toString();
						
						Log.d(TAG, "ip address : " + ipString
				         + ", isAnyLocal : " + inetAddress.isAnyLocalAddress()
				         + ", isLinkLocal : " + inetAddress.isLinkLocalAddress()
				         + " , is mcGlobal : " + inetAddress.isMCGlobal()
				         + ", isMcNodeLocal : " + inetAddress.isMCNodeLocal()
				         + ", isOrgLocal : " + inetAddress.isMCOrgLocal()
				         + " ,isMcSiteLocal : " + inetAddress.isMCSiteLocal()
				         + ", isMultiCase : " + inetAddress.isMulticastAddress()
				         );
					}
				}

				Log.d(TAG, "return ip address : " + resultIp);
			} catch (Exception ex) {
				Log.e("Got exception on getting IP address", ex);
			}
		}

		// Null when the lookup failed or no matching address was found.
		return resultIp;
	}
}
