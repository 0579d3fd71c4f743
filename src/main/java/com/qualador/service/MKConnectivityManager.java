/*
 * Reports whether Wi-Fi or mobile data is currently connected, using the system
 * ConnectivityManager obtained once at construction.
 */
package com.qualador.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MKConnectivityManager {

	private final ConnectivityManager mConnectivityManager;

	public MKConnectivityManager(Context context) {
		mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isNetworkReachable() {

		final NetworkInfo wifi = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only the mobile result is checked for null before use; Wi-Fi is checked first.
		final NetworkInfo mobile = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (wifi.isConnected()) {
			return true;
		} else if (mobile != null && mobile.isConnected()) {
			return true;
		}

		return false;
	}
}
