/*
 * Answers the native engine's queries about the device: the current IP address, a network state
 * code and whether the app is in the foreground. Network answers come from NetworkUtils, while the
 * app state reads the Context held by the shared ClientImpl and asks the ActivityManager for
 * running processes.
 */
package com.m800.msme.client;

import android.app.ActivityManager;
import android.content.Context;

import com.m800.msme.api.Log;
import com.m800.msme.jni.MSMEClientFeature;

import java.util.List;

public class ClientFeature extends MSMEClientFeature {
	final static String LOG_TAG = "M800ClientFeature";
	final static int APP_STATE_FOREGROUND = 0;
	final static int APP_STATE_BACKGROUND = 2;
	private static ClientFeature INSTANCE = null;

	/**
	 * Created lazily under the class lock; ClientImpl's constructor installs this instance on the
	 * native client.
	 */
	public static synchronized ClientFeature getInstance() {
		if (INSTANCE==null) {
			INSTANCE = new ClientFeature();
		}
		return INSTANCE;
	}

	@Override
	public String getIPAddress() {
		final String currentIP = NetworkUtils.getCurrentIpAddress();
		Log.d(LOG_TAG, "getIPAddress - currentIP:" + currentIP);
		return currentIP;
	}

	/**
	 * Wi-Fi and Ethernet map to 1, mobile to 2, no network or airplane mode to 0, and any other
	 * type to -1.
	 */
	@Override
	public int getNetworkState() {
		NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
		Log.d(LOG_TAG, "getIPAddress - NetworkState:" + networkType);
		int result = -1;
		switch (networkType) {
		    case Wifi :
		    case Ethernet :
		    	result = 1;
		    	break;
		    case Mobile :
		    	result = 2;
		    	break;
		    case None :
		    case AirplaneMode :
		    	result = 0;
		    	break;
		    default :
		    	result = -1;
		    	break;
		}
		Log.d(LOG_TAG, "getIPAddress - getNetworkState - Exit:" + result);
		return result;
	}

	/**
	 * Only 0 or 2 is produced here; no other state value comes out of this method.
	 */
	@Override
	public int getAppState() {
		int result = -1;
		if(this.isAppOnForeground()) {
			result = APP_STATE_FOREGROUND;
			Log.d(LOG_TAG, "getAppState - Application state: Foreground");
		} else {
			result = APP_STATE_BACKGROUND;
			Log.d(LOG_TAG, "getAppState - Application state: Background");
		}
		return result;
	}
	
	/**
	 * Method checks if the app is in foreground or not
	 * 
	 */
	protected boolean isAppOnForeground() {
		// createDefault goes through getOrCreate, so this reads the Context of the shared client,
		// which only createWithContext sets; without it the app counts as background.
		final Context context = ClientImpl.createDefault().getContext();

		if (context==null) {
			Log.e(LOG_TAG, "isAppOnForeground - No Context set to the MSME");
			return false;
		}

		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		final String packageName = context.getPackageName();
		if (appProcesses == null) {
			Log.d(LOG_TAG, "App " + packageName + " NOT running");
			return false;
		}
		// Only the first process with the package's name is checked
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Process names are matched ignoring case, and only foreground or visible importance
			// counts as foreground.
			if (appProcess.processName.equalsIgnoreCase(packageName)) {
				switch(appProcess.importance) {
					case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
					case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
						return true;
					default:
						return false;
				}
			}
		}
		return false;
	}

}
