/*
 * Static helpers for the device's connection type and local IPv4 address. The status queries
 * re-check Wi-Fi, then mobile, and store the outcome in one shared static code.
 * getCurrentIpAddress uses that code to choose between the Wi-Fi address and an address found by
 * scanning network interfaces. Lookup failures are caught and turned into false or null rather
 * than thrown.
 */
package com.qualador.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.elvavo.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtils {
    /**
     * Shared code for the last refreshed state: 0 none, 1 Wi-Fi, 2 mobile. Every status query
     * overwrites it, so concurrent callers may see each other's refreshes.
     */
    private static int mNetworkStateRegisted = 0;

    public static boolean isWifiConnected(Context context){
        boolean flag = false;
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception here, for example a null NetworkInfo, is caught and the method reports
            // false.
            flag = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }catch(Exception exception){
            exception.printStackTrace();
        }
        return flag;
    }

    public static boolean is3GConnected(Context context){
        boolean flag = false;
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(networkInfo != null && networkInfo.isConnected()){
                flag = true;
            }
        }catch(Exception exception){
            exception.printStackTrace();
        }
        return flag;
    }

    public static boolean netWorkStatusIsNone(Context context){
        NetworkUtils.refreshCurrentNetWorkStatus(context);
        return mNetworkStateRegisted == 0;
    }

    public static boolean netWorkStatusIsWIFI(Context context){
        NetworkUtils.refreshCurrentNetWorkStatus(context);
        return mNetworkStateRegisted == 1;
    }

    /**
     * Wi-Fi takes priority, so when both are connected the code is 1 and never 2.
     */
    public static void refreshCurrentNetWorkStatus(Context context){
        int i = 0;
        if(NetworkUtils.isWifiConnected(context))
            i = 1;
        else if(NetworkUtils.is3GConnected(context))
            i = 2;
        mNetworkStateRegisted = i;
    }

    public static String getCurrentIpAddress(Context context) {
        String ipAddress = null;
        String ipAddress2 = null;

        try {
            // The Wi-Fi address is read before the status check, so it can later be excluded when
            // scanning the other interfaces.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Wifi IP address
            ipAddress2 = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        }
        catch (Exception exception)
        {
            // Failed
            Log.e("VoipNetWorkManager", "get wifiIp, error ", exception);
        }

        // This call refreshes the shared status as a side effect.
        if(NetworkUtils.netWorkStatusIsWIFI(context)) {
            ipAddress = ipAddress2;
            Log.d("VoipNetWorkManager", "return wifi ip : " + ipAddress);
        }
        else {
            try {
                String temp_ip;
                Enumeration<NetworkInterface> en;
                Enumeration<InetAddress> enumIpAddr;

                for (en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                    NetworkInterface intf = en.nextElement();
                    for (enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        // Ignore loopback and IPv6 addresses
                        if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            temp_ip = inetAddress.getHostAddress().toString();
                            // Skip the Wifi address when one is known
                            if (ipAddress2 != null && !ipAddress2.equals("")) {
                                if (!ipAddress2.equals(temp_ip))
                                    ipAddress = temp_ip;
                            }
                            else
                                ipAddress = temp_ip;
                        }

                        // Logs every address seen, including skipped loopback and IPv6 ones, with
                        // their scope flags.
                        Log.d("VoipNetWorkManager", "ip address : " + inetAddress.getHostAddress().toString() +
                                ", isAnyLocal : " + inetAddress.isAnyLocalAddress() + ", isLinkLocal : " + inetAddress.isLinkLocalAddress() + " , is mcGlobal : " + inetAddress.isMCGlobal() +
                                ", isMcNodeLocal : " + inetAddress.isMCNodeLocal() + ", isOrgLocal : " + inetAddress.isMCOrgLocal() + " ,isMcSiteLocal : " + inetAddress.isMCSiteLocal() + ", isMultiCase : " + inetAddress.isMulticastAddress());
                    }
                }
                Log.d("VoipNetWorkManager", "return ip address : " + ipAddress);
            }
            catch (Exception ex) {
            }
        }
        // Null when nothing matched. It is also null when the enumeration threw before a match,
        // since that exception is swallowed.
        return ipAddress;
    }

}
