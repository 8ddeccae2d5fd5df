package com.belvevex.network.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Connectivity and Wi-Fi facts of this phone.
 */
public class NetworkUtils {

    /**
     * True when any network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The phone's Wi-Fi IPv4 address as "a.b.c.d"; "0.0.0.0" without Wi-Fi.
     */
    public static String getLocalIpAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        int ip = info == null ? 0 : info.getIpAddress();
        // WifiInfo holds the address with its first byte lowest.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * The BSSID of the access point the phone is on, or null.
     */
    public static String getWifiBssid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getBSSID();
    }

    /**
     * The SSID as WifiInfo gives it: in double quotes when it is UTF-8 text; null without Wi-Fi.
     */
    public static String getWifiSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getSSID();
    }

    /**
     * The hardware address of interface wlan0 as upper-case "AA:BB:CC:DD:EE:FF", or "" when it
     * cannot be read.
     */
    public static String getWlanMacAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : address) {
                    if (sb.length() > 0) {
                        sb.append(":");
                    }
                    sb.append(String.format("%02X", b & 0xFF));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager == null ? null : manager.getConnectionInfo();
    }
}
