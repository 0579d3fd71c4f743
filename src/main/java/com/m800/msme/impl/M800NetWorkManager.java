/*
 * Reports the device's network condition and local IP address to the call engine using the Android
 * connectivity, Wi-Fi and settings services. Every method reads the Context recorded by
 * M800Factory; without it, each one logs an error and returns its default of None, false or null.
 * The network state comes from the active network's type, and airplane mode is checked only when
 * no network is active. The IP lookup takes the Wi-Fi address when the type-1 network is connected
 * and otherwise scans all network interfaces.
 */
package com.m800.msme.impl;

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
import java.util.Enumeration;

class M800NetWorkManager
{
  private static final String TAG = M800NetWorkManager.class.getSimpleName();

  public static NetworkState getCurrentNetworkState()
  {
    NetworkState state = NetworkState.None;
    Context context = M800Factory.getClientContext();
    if (context == null)
    {
      Log.e(TAG, "isWifiConnected - No Context set to the MSME");
    }
    else
    {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      // When no network is active, the result is AirplaneMode if the system setting is on and None
      // otherwise.
      if (activeNetworkInfo == null)
      {
        if (isAirplaneModeOn())
          state = NetworkState.AirplaneMode;
        else
          state = NetworkState.None;
      }
      else
      {
        state = NetworkState.fromNetworkInfo(activeNetworkInfo);
      }
    }
    return state;
  }

  private static boolean isWifiConnected()
  {
    boolean connected = false;
    Context context = M800Factory.getClientContext();
    if (context == null)
    {
      Log.e(TAG, "isWifiConnected - No Context set to the MSME");
    }
    else
    {
      try
      {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        // Network type 1 is the one this code treats as Wi-Fi; if no info comes back, the
        // resulting exception is logged and false is returned.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(1);
        connected = wifiInfo.isConnected();
      }
      catch (Exception e)
      {
        Log.e(TAG, "", e);
      }
    }
    return connected;
  }

  @SuppressLint({"InlinedApi"})
  private static boolean isAirplaneModeOn()
  {
    boolean airplaneModeOn = false;
    Context context = M800Factory.getClientContext();
    if (context == null)
    {
      Log.e(TAG, "isAirplaneModeOn - No Context set to the MSME");
    }
    else if (Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0)
    {
      airplaneModeOn = true;
    }
    return airplaneModeOn;
  }

  public static String getCurrentIpAddress()
  {
    String resultIp = null;
    Context context = M800Factory.getClientContext();
    if (context == null)
    {
      Log.e(TAG, "getCurrentIpAddress - No Context set to the MSME");
    }
    else
    {
      if (isWifiConnected())
      {
        try
        {
          WifiManager wifiManager = (WifiManager)context.getSystemService("wifi");
          int ip = wifiManager.getConnectionInfo().getIpAddress();
          // WifiInfo keeps the first octet in the lowest byte
          byte[] ipBytes = { (byte)ip, (byte)(ip >> 8), (byte)(ip >> 16), (byte)(ip >> 24) };
          InetAddress inetAddress = InetAddress.getByAddress(ipBytes);
          resultIp = inetAddress.getHostAddress();
        }
        catch (Exception e)
        {
          Log.e(TAG, "get wifiIp, error ", e);
        }
        // resultIp is still null here if the conversion threw.
        Log.d(TAG, "return wifi ip : " + resultIp);
      }
      else
      {
        try
        {
          Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
          while (en.hasMoreElements())
          {
            NetworkInterface intf = en.nextElement();
            Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
            while (enumIpAddr.hasMoreElements())
            {
              InetAddress inetAddress = enumIpAddr.nextElement();
              // Every non-loopback address with non-empty text overwrites resultIp, so the last
              // one enumerated wins; addresses of any family qualify.
              if (!inetAddress.isLoopbackAddress())
              {
                String tempIp = inetAddress.getHostAddress();
                if (!Strings.isNullOrEmpty(tempIp))
                  resultIp = tempIp;
              }
              Log.d(TAG, "ip address : " + inetAddress.getHostAddress() + ", isAnyLocal : " + inetAddress.isAnyLocalAddress() + ", isLinkLocal : " + inetAddress.isLinkLocalAddress() + " , is mcGlobal : " + inetAddress.isMCGlobal() + ", isMcNodeLocal : " + inetAddress.isMCNodeLocal() + ", isOrgLocal : " + inetAddress.isMCOrgLocal() + " ,isMcSiteLocal : " + inetAddress.isMCSiteLocal() + ", isMultiCase : " + inetAddress.isMulticastAddress());
            }
          }
          Log.d(TAG, "return ip address : " + resultIp);
        }
        catch (Exception e)
        {
          // An exception keeps whatever address was found before it was thrown.
          Log.e(TAG, "Got exception on getting IP address", e);
        }
      }
    }
    return resultIp;
  }

  /**
   * Coarse network kinds reported to callers; AirplaneMode is produced only by
   * getCurrentNetworkState and never by fromNetworkInfo.
   */
  public static enum NetworkState
  {
    None,
    Wifi,
    Mobile,
    Bluetooth,
    Ethernet,
    Others,
    AirplaneMode;

    public static NetworkState fromNetworkInfo(NetworkInfo networkInfo)
    {
      NetworkState state = None;
      // A network that is present but not connected maps to None.
      if (!networkInfo.isConnected())
      {
        state = None;
      }
      else
      {
        int type = networkInfo.getType();
        // Both type 1 and type 6 count as Wifi, and any type not listed here becomes Others.
        if ((type == 1) || (type == 6))
          state = Wifi;
        else if (type == 0)
          state = Mobile;
        else if (type == 7)
          state = Bluetooth;
        else if (type == 9)
          state = Ethernet;
        else
          state = Others;
      }
      return state;
    }
  }
}
