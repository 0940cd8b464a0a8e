/*
 * Reports network state using the context stored by ClientFactory. Each method first checks that
 * context and, if it is absent, logs an error and falls back to None, false or null.
 * getNetworkType reads the active network and, when none is active, tells airplane mode apart from
 * no network. getCurrentIpAddress uses the WifiManager address when Wi-Fi is connected and
 * otherwise scans the device's network interfaces.
 */
package com.m800.msme.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.google.common.base.Strings;
import com.m800.msme.api.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class NetworkUtils {

    private static final String tag = NetworkUtils.class.getSimpleName();

    /**
     * @return Get the current network type
     */
    @Nonnull
    public static NetworkType getNetworkType() {

        Context context = ClientFactory.getClientContext();
        NetworkType result = NetworkType.None;
        if (context == null) {
            Log.e(tag, "isWifiConnected - No Context set to the MSME");
            return result;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which leads to the
        // airplane-mode check below.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            // With no active network, airplane mode on gives AirplaneMode and airplane mode off
            // gives None. fromNetworkInfo never returns AirplaneMode.
            if (isAirplaneModeOn()) {
                result = NetworkType.AirplaneMode;
            } else {
                result = NetworkType.None;
            }
        } else {
            result = NetworkType.fromNetworkInfo(networkInfo);
        }

        return result;
    }

    /**
     * @return Whether wifi is connected
     */
    private static boolean isWifiConnected() {
        Context context = ClientFactory.getClientContext();
        if (context == null) {
            Log.e(tag, "isWifiConnected - No Context set to the MSME");
            return false;
        }

        // Any exception here, including a NullPointerException from a null Wi-Fi NetworkInfo, is
        // logged and yields false.
        try {
            ConnectivityManager networkInfo = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = networkInfo.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info.isConnected();
        } catch (Exception e) {
            Log.e(tag, "", e);
        }

        return false;
    }

    /**
     * @return Whether airplane mode is on
     */
    @SuppressLint("InlinedApi")
    private static boolean isAirplaneModeOn() {
        Context context = ClientFactory.getClientContext();
        if (context == null) {
            Log.e(tag, "isAirplaneModeOn - No Context set to the MSME");
            return false;
        }

        // A missing setting reads as the default 0, which counts as off, and any nonzero value
        // counts as on.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * @return Get the current phone IP address
     */
    @Nullable
    public static String getCurrentIpAddress() {
        Context context = ClientFactory.getClientContext();
        if (context == null) {
            Log.e(tag, "getCurrentIpAddress - No Context set to the MSME");
            return null;
        }

        String wifiIp = null;
        if (isWifiConnected()) {
            try {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wm.getConnectionInfo();
                // getIpAddress packs IPv4 with the first octet in the low byte, so the bytes are
                // taken from the lowest up. For example, 0x0100A8C0 gives bytes C0 A8 00 01, which
                // is 192.168.0.1.
                int ip = wifiInfo.getIpAddress();
                byte[] ipBytes = new byte[]{(byte) ip, (byte) (ip >>> 8), (byte) (ip >>> 16), (byte) (ip >>> 24)};
                // Four bytes give an IPv4 address, and getByAddress does no DNS lookup.
                InetAddress address = InetAddress.getByAddress(ipBytes);
                wifiIp = address.getHostAddress();
            } catch (Exception e) {
                Log.e(tag, "get wifiIp, error ", e);
                // A Wi-Fi failure returns null here; it does not fall back to the interface scan.
                wifiIp = null;
            }
            Log.d(tag, "return wifi ip : " + wifiIp);
            return wifiIp;
        } else {
            try {
                // Without Wi-Fi, every interface is scanned. The last non-loopback address with a
                // non-empty text form wins, so interface order decides the result, and it may be
                // IPv6 but not link-local.
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();

                        if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                            String host = inetAddress.getHostAddress();
                            if (!Strings.isNullOrEmpty(host)) {
                                wifiIp = host;
                            }
                        }

                        // Logs every address, including the loopback and link-local ones that are
                        // skipped above.
                        Log.d(tag, "ip address : " + inetAddress.getHostAddress() + ", isAnyLocal : " + inetAddress.isAnyLocalAddress() + ", isLinkLocal : " + inetAddress.isLinkLocalAddress() + " , is mcGlobal : " + inetAddress.isMCGlobal() + ", isMcNodeLocal : " + inetAddress.isMCNodeLocal() + ", isOrgLocal : " + inetAddress.isMCOrgLocal() + " ,isMcSiteLocal : " + inetAddress.isMCSiteLocal() + ", isMultiCase : " + inetAddress.isMulticastAddress());
                    }
                }
                Log.d(tag, "return ip address : " + wifiIp);
                return wifiIp;
            } catch (Exception ex) {
                // After an exception, execution reaches the final return, which yields the last
                // address found before the failure or null.
                Log.e(tag, "Got exception on getting IP address", ex);
            }
        }

        return wifiIp;
    }

    public enum NetworkType {
        None,
        Wifi,
        Mobile,
        Bluetooth,
        Ethernet,
        Others,
        AirplaneMode;

        /**
         * A disconnected network yields None whatever its type, and only connected ones are mapped
         * by type.
         */
        public static NetworkType fromNetworkInfo(@Nonnull NetworkInfo info) {
            NetworkType result = NetworkType.None;

            if (!info.isConnected()) {
                result = NetworkType.None;
                return result;
            }

            switch (info.getType()) {
                case ConnectivityManager.TYPE_ETHERNET:
                    result = NetworkType.Ethernet;
                    break;
                case ConnectivityManager.TYPE_BLUETOOTH:
                    result = NetworkType.Bluetooth;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    result = NetworkType.Mobile;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    //fall through
                case ConnectivityManager.TYPE_WIMAX:
                    result = NetworkType.Wifi;
                    break;
                // Any unlisted type, such as VPN, maps to Others.
                default:
                    result = NetworkType.Others;
                    break;
            }

            return result;
        }
    }
}
