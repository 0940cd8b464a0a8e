/*
 * Reads the device's connectivity through Android's ConnectivityManager, WifiManager and the Java
 * network interfaces. getCurrentNetworkState maps the active network to a NetworkState through
 * fromNetworkInfo, falling back to AirplaneMode or None. isNetworkStatusChanged compares that
 * state with a class-wide last state and then overwrites it, so each change is reported to one
 * call only. getCurrentIpAddress takes the Wi-Fi address when Wi-Fi is connected, otherwise it
 * scans every interface, and canGetIpAddressFormCurrentNetWork tests that result.
 */
package com.elvavo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.elvavo.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoNetworkUtil {
	private static final String logTag = ElvavoNetworkUtil.class.getSimpleName();
	/**
	 * Starts as None, so the first check reports a change whenever the current state is anything
	 * else.
	 */
	private static NetworkState lastNetworkState = NetworkState.None;
	
	public static boolean isNetworkStatusChanged(Context context) {
		NetworkState currentNetworkState = getCurrentNetworkState(context);
		
		boolean result = !(lastNetworkState == currentNetworkState);
		
		Log.d(logTag, "isNetWorkStatusChanged = " + result);
		
		// The stored state is replaced before returning, so a second call with no connectivity
		// change in between returns false.
		lastNetworkState = currentNetworkState;
		
		return result;
	}
	
	/**
	 * Check the current network is open or not.
	 * 
	 * @return return current network status
	 */
	@Nonnull
	public static NetworkState getCurrentNetworkState(Context context) {
		// A null context gives None instead of throwing, which callers of isNetworkStatusChanged
		// also see as a state.
		if (context == null) {
			Log.e(logTag, "isWifiConnected - No Context set to the MSME");
			return NetworkState.None;
		}

		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		
		// None remains the result when there is no active network and airplane mode is off.
		NetworkState currentState = NetworkState.None;
		
		//Network info might be null when user turn on airplane mode
		if(networkInfo == null) {
			// If it is in airplanemode 
			if (isAirplaneModeOn(context)) {
				currentState = NetworkState.AirplaneMode;
			}
		} else {
			currentState = NetworkState.fromNetworkInfo(networkInfo);
		}					
		
		return currentState;
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    // Only checks that an active network exists; unlike fromNetworkInfo, its connected flag is
	    // not consulted.
	    return activeNetwork != null;
	}
	
	private static boolean isWifiConnected(Context context) {
		boolean isDataTypeWifi = false;
		try {
			ConnectivityManager mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mCm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A null NetworkInfo or any other failure lands in the catch and leaves the result
			// false.
			isDataTypeWifi = info.isConnected();
		} catch (Exception e) {
			Log.e(logTag, "", e);
		}
		return isDataTypeWifi;
	}
	
	public static boolean is3GConnected(Context context) {
		boolean isMobileConnected = false;
		try {
			ConnectivityManager mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = mCm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			isMobileConnected = info.isConnected();
		} catch (Exception e) {
			Log.e(logTag, "", e);
		}
		return isMobileConnected;
	}
	
	/*
	 *  check airplane mode is on/off 
	 */
	@SuppressLint("InlinedApi")
	private static boolean isAirplaneModeOn(Context context) {
		// An absent setting reads as the default 0 and so counts as off.
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
	
	public static boolean canGetIpAddressFormCurrentNetWork(Context context) {
		Log.d(logTag, "start checkCurrentNetWork");
		String ip = getCurrentIpAddress(context);

		if (!TextUtils.isEmpty(ip) && !"0.0.0.0".equals(ip)) {
			return true;
		}
		return false;
	}
		
	@Nullable
	public static String getCurrentIpAddress(Context context) {
		String ipAddress = null;
		if (isWifiConnected(context)) {
			try {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// WifiInfo only provides LittleEndian, translate into
				// BigEndian
				ipAddress = InetAddress.getByAddress(BigInteger.valueOf(Integer.reverseBytes(wifiInfo.getIpAddress())).toByteArray()).getHostAddress();
			} catch (Exception e) {
				Log.e(logTag, "get wifiIp, error ", e);
				ipAddress = null;
			}
			
			Log.d(logTag, "return wifi ip : " + ipAddress);
		} else {
			try {
				// Reached when Wi-Fi is not connected, for example on mobile data; if no interface
				// has a qualifying address, ipAddress stays null.
				Enumeration<NetworkInterface> enSockets = NetworkInterface.getNetworkInterfaces();
				while (enSockets.hasMoreElements()) {
					NetworkInterface networkInterface = enSockets.nextElement();
					// create address enumeration
					Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses();
					while (enAddress.hasMoreElements()) {
						// obtain computed IP address
						// obtain text representation of IP address
						InetAddress inetAddress = enAddress.nextElement();
						// The last non-loopback address enumerated wins, whether IPv4 or IPv6,
						// excluding link-local ones.
						if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
							String ip = inetAddress.getHostAddress();
							if (!Strings.isNullOrEmpty(ip)) {
								ipAddress = ip;
							}
						}

						Log.d(logTag, "ip address : " + inetAddress.getHostAddress()
								+ ", isAnyLocal : " + inetAddress.isAnyLocalAddress()
								+ ", isLinkLocal : " + inetAddress.isLinkLocalAddress()
								+ " , is mcGlobal : " + inetAddress.isMCGlobal()
								+ ", isMcNodeLocal : " + inetAddress.isMCNodeLocal()
								+ ", isOrgLocal : " + inetAddress.isMCOrgLocal()
								+ " ,isMcSiteLocal : " + inetAddress.isMCSiteLocal()
								+ ", isMultiCase : " + inetAddress.isMulticastAddress());
					}
				}
				Log.d(logTag, "return ip address : " + ipAddress);
			} catch (Exception e) {
				Log.e(logTag, "Got exception on getting IP address", e);
			}
		}

		return ipAddress;
	}
	
	public enum NetworkState {
		None, Wifi, Mobile, Bluetooth, Ethernet, Others, AirplaneMode;
		
		/**
		 * A network that exists but is not connected maps to None. WiMAX is grouped with Wi-Fi,
		 * and any type not listed here maps to Others.
		 */
		public static NetworkState fromNetworkInfo(@Nonnull NetworkInfo networkInfo) {
			NetworkState state;
			
			if (!networkInfo.isConnected()) {
				state = NetworkState.None;
			} else {
				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_WIFI:
				case ConnectivityManager.TYPE_WIMAX:
					state = Wifi;
					break;
				case ConnectivityManager.TYPE_MOBILE:
					state = Mobile;
					break;
				case ConnectivityManager.TYPE_BLUETOOTH:
					state = Bluetooth;
					break;
				case ConnectivityManager.TYPE_ETHERNET:
					state = Ethernet;
					break;
				default:
					state = Others;
				}
			}
			
			return state;
		}
	}
}
