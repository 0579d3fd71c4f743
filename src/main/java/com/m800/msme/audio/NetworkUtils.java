/*
 * Reports the network state and current IP address using the Context held by M800ClientFactory.
 * getNetworkState maps the active NetworkInfo to a NetworkType, falling back to AirplaneMode or
 * None when no network is active. getCurrentIpAddress reads the Wi-Fi address while Wi-Fi is
 * connected and otherwise scans every network interface. Each method logs and returns None, false
 * or null when the factory holds no Context, so that Context has to be set before these calls give
 * real answers.
 */
package com.m800.msme.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.google.common.base.Strings;
import com.m800.msme.api.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

class NetworkUtils {

    private static final String TAG = "w";

    static public enum NetworkType {
        None,
        Wifi,
        Mobile,
        Bluetooth,
        Ethernet,
        Others,
        AirplaneMode;

        /**
         * networkInfo must be non-null. A disconnected network is None whatever its type; WiMAX
         * counts as Wifi, and any type not listed, such as VPN, becomes Others.
         */
        public static NetworkType fromNetworkInfo(NetworkInfo networkInfo) {
            if (!networkInfo.isConnected()) {
                return None;
            } else {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        return Mobile;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        return Wifi;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        return Bluetooth;
                    case ConnectivityManager.TYPE_ETHERNET:
                        return Ethernet;
                    default:
                        return Others;
                }
            }
        }
    }

    public static NetworkType getNetworkState() {
        NetworkType networkType = NetworkType.None;
        Context context = M800ClientFactory.getClientContext();
        if (context == null) {
            Log.error(TAG, "isWifiConnected - No Context set to the MSME");
            return networkType;
        }
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, and only then is
        // airplane mode checked; a device in airplane mode with Wi-Fi still connected therefore
        // reports Wifi.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            if (isAirplaneModeOn()) {
                return NetworkType.AirplaneMode;
            } else {
                return NetworkType.None;
            }
        } else {
            return NetworkType.fromNetworkInfo(networkInfo);
        }
    }

    private static boolean isWifiConnected() {
        Context context = M800ClientFactory.getClientContext();
        if (context == null) {
            Log.error(TAG, "isWifiConnected - No Context set to the MSME");
            return false;
        }

        boolean isWifi;
        try {
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any failure, including a null NetworkInfo on a device without Wi-Fi, is caught and
            // counted as not connected.
            NetworkInfo networkInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isWifi = networkInfo.isConnected();
        } catch (Exception exception) {
            Log.error(TAG, "", exception);
            isWifi = false;
        }

        return isWifi;
    }

    @SuppressLint("InlinedApi")
    private static boolean isAirplaneModeOn() {
        Context context = M800ClientFactory.getClientContext();
        if (context == null) {
            Log.error(TAG, "isAirplaneModeOn - No Context set to the MSME");
            return false;
        }
        // The setting defaults to 0 when absent, and any non-zero value counts as airplane mode
        // on.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static String getCurrentIpAddress() {
        Context context = M800ClientFactory.getClientContext();
        if (context == null) {
            Log.error(TAG, "getCurrentIpAddress - No Context set to the MSME");
            return null;
        }

        String retVal = null;
        if (isWifiConnected()) {
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                int wifiIp = wifiManager.getConnectionInfo().getIpAddress();

                // the wifi address is given in little-endian order
                byte[] ipBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(wifiIp).array();
                retVal = InetAddress.getByAddress(ipBytes).getHostAddress();
            } catch (Exception ex) {
                Log.error(TAG, "get wifiIp, error ", ex);
            }
            // Logged even when retVal is still null after a caught failure.
            Log.debug(TAG, "return wifi ip : " + retVal);
        } else {
            try {
                // retVal keeps the last non-loopback address seen across all interfaces, so the
                // result depends on enumeration order and may be an IPv6 or link-local address. If
                // getNetworkInterfaces returns null, the loop throws and the catch below returns
                // null.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddress.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            String inetIp = inetAddress.getHostAddress();
                            if (!Strings.isNullOrEmpty(inetIp)) {
                                retVal = inetIp;
                            }
                        }
                        // Every address, loopback included, is logged with its scope flags,
                        // whether or not it was chosen.
                        Log.debug(TAG, "ip address : " + inetAddress.getHostAddress() + ", isAnyLocal : " + inetAddress.isAnyLocalAddress()
                                + ", isLinkLocal : " + inetAddress.isLinkLocalAddress()+" , is mcGlobal : " + inetAddress.isMCGlobal()
                                + ", isMcNodeLocal : " + inetAddress.isMCNodeLocal() + ", isOrgLocal : " + inetAddress.isMCOrgLocal() + " ,isMcSiteLocal : " + inetAddress.isMCSiteLocal()
                                + ", isMultiCase : " + inetAddress.isMulticastAddress());
                    }
                }
                Log.debug(TAG, "return ip address : " + retVal);
            } catch (Exception ex) {
                // An exception partway through the scan still returns whatever address was chosen
                // before it.
                Log.error(TAG, "Got exception on getting IP address", ex);
            }
        }

        return retVal;
    }
}
