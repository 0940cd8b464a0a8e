// Stand-in for the phone the app runs on, under Robolectric: what a device has (an Android ID, a ready SIM and a
// network operator, an address book, a fingerprint sensor, a microphone...) and what a device does (an SMS or a
// push arrives, the network goes off, the phone is shaken, a call rings). The start command (AppConsole) installs it
// before the launcher activity is built and drives its events from console lines; tests may do the same.
package com.ellanix.tng.stub.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Map;

public final class Device {

    public static final String ANDROID_ID = "5a7e1c0d2b9f4e63";
    public static final String OPERATOR = "45400";
    public static final String OPERATOR_NAME = "Stand-in Mobile";
    public static final String COUNTRY_ISO = "hk";

    private static Application app;

    private Device() {
    }

    /** Makes the Robolectric device a phone: Android ID, a ready SIM and its operator. Call before the app's activity. */
    public static void install(Application application) {
        app = application;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(OPERATOR);
        shadowOf(tm).setNetworkOperator(OPERATOR);
        shadowOf(tm).setNetworkOperatorName(OPERATOR_NAME);
        shadowOf(tm).setSimCountryIso(COUNTRY_ISO);
        shadowOf(tm).setNetworkCountryIso(COUNTRY_ISO);
    }

    /** Adds a contact to the phone's address book. */
    public static void addContact(String name, String phoneNumber) {
        throw new UnsupportedOperationException("not yet");
    }

    /** A finger on the fingerprint sensor: the enrolled one (good) or another (bad). */
    public static void touchFingerprint(boolean good) {
        throw new UnsupportedOperationException("not yet");
    }

    /** An SMS arrives from a number, as the radio delivers it (SMS_RECEIVED with its PDUs). */
    public static void receiveSms(String from, String body) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The phone rings: an incoming call from a number (the telephony call state, as a phone would ring). */
    public static void ring(String fromNumber) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, fromNumber);
    }

    /** The network goes off (false) or on (true), with the connectivity broadcast. */
    public static void setNetwork(boolean connected) {
        throw new UnsupportedOperationException("not yet");
    }

    /** The phone is shaken. */
    public static void shake() {
        throw new UnsupportedOperationException("not yet");
    }

    /** A location fix arrives. */
    public static void locationFix(double latitude, double longitude) {
        throw new UnsupportedOperationException("not yet");
    }

    /** A push message arrives, as Play services delivers it to the app's GCM receiver. */
    public static void push(Map<String, String> data) {
        throw new UnsupportedOperationException("not yet");
    }

    /** Shows an image to the QR scanner's camera on the activity's screen; answers the text decoded, or null. */
    public static String showToScanner(Activity activity, File image) {
        throw new UnsupportedOperationException("not yet");
    }
}
