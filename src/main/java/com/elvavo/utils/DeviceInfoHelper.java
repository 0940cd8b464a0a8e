/*
 * Collects device facts from a held Context: network and SIM operator codes, a hardware name, the
 * line-one phone number, screen size, CPU clock, total RAM, OS release and a device identifier.
 * Each getter reads Android system services or Build fields at call time, so results can change
 * between calls. getUniqueIdentifier tries getAndroidId, getSerialNumber and getDeviceId in that
 * order until ElvavoSimpleCrypto.isSeedValid accepts one. getCPUClock reads a sysfs file through
 * readIntFromFile and readStream.
 */
package com.elvavo.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.elvavo.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Scanner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DeviceInfoHelper {
    private final static String logTag = DeviceInfoHelper.class.getSimpleName();
    /**
     * The loop in getUniqueIdentifier runs up to maxAttempts + 1 passes. The fourth pass reaches
     * the default branch, which logs the failure and sets the empty result.
     */
    private static final int maxAttempts = 3;
    private Context context;

    public DeviceInfoHelper(@Nonnull Context context) {
        this.context = context;
    }

    /**
     * The network operator string is the MCC followed by the MNC, so the first three characters
     * are the MCC; e.g. "310260" gives "310". A null or shorter string yields null.
     */
    public String getMCC() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        Log.i(logTag, "Network Operator is:" + networkOperator);
        if (networkOperator != null
                && networkOperator.length() >= 3) {
            return networkOperator.substring(0, 3);
        }
        return null;
    }

    /**
     * Returns everything after the first three characters, e.g. "310260" gives "260". A string of
     * exactly three characters yields the empty string, not null.
     */
    public String getMNC() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = tm.getNetworkOperator();
        if (networkOperator != null
                && networkOperator.length() >= 3) {
            return networkOperator.substring(3);
        }
        return null;
    }
    
    public String getHomeMCC() {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	String simOperator = tm.getSimOperator();
        if (simOperator != null
                && simOperator.length() >= 3) {
            return simOperator.substring(0, 3);
        }
        return null;
    }

    public String getHomeMNC() {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    	String simOperator = tm.getSimOperator();
        if (simOperator != null
                && simOperator.length() >= 3) {
            return simOperator.substring(3);
        }
        return null;
    }

    /**
     * Avoids repeating the maker when the model already starts with it: manufacturer "M1" with
     * model "M1 X" gives "M1 X", and with model "X" also gives "M1 X". The prefix test is
     * case-sensitive.
     */
    public String getHardwareIdentifier() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        return (model.startsWith(manufacturer)) ?
                model :
                (manufacturer + " " + model);
    }
    
    @Nullable
    @SuppressLint("HardwareIds")
    public String getMSISDN() {
        String msisdn = null;
        // Without READ_PHONE_STATE this returns null instead of calling getLine1Number. With the
        // permission, the result is whatever the platform reports, which may also be null or
        // empty.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            msisdn = tm == null ?
                    null :
                    tm.getLine1Number();
        }
        return msisdn;
    }

    public String getScreenResolution() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point dimen = new Point();
        try {
            // Display.getSize(Point) is looked up reflectively. If the lookup or the invocation
            // throws, the catch falls back to getWidth and getHeight, so the result always has the
            // form "1080x1920".
            Method sizeMethod = Display.class.getMethod("getSize", new Class[]{Class.forName("android.graphics.Point")});
            sizeMethod.invoke(display, new Object[]{dimen});
        } catch (Exception ex) {
            dimen.x = display.getWidth();
            dimen.y = display.getHeight();
        }

        return "" + dimen.x + "x" + dimen.y;
    }

    /**
     * Reads cpu0's maximum frequency, which Linux cpufreq reports in kHz. Any failure, including a
     * missing file or non-numeric output, is logged and returns 0.
     */
    public static float getCPUClock() {
        try {
            return readIntFromFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        } catch (Exception e) {
            Log.e(logTag, "Failed to get CPU Clock: " + e.getMessage());
        }
        return 0;
    }

    public float getRamSize() {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // totalMem is a long in bytes, widened here to float.
            return memoryInfo.totalMem;
        } catch (Exception e) {
            Log.e(logTag, "Failed to get ram size", e);
        }
        return 0;
    }

    public String getOSIdentifier() {
        return Build.VERSION.RELEASE;
    }

    @Nonnull
    public String getUniqueIdentifier() {
        int attempt = 0;
        String uuid = "";

        // Each pass picks a source and then increments attempt: 0 is the Android ID, 1 the serial,
        // 2 the telephony device ID, 3 none. The trimmed value is tested, so whitespace-only
        // becomes empty. The loop stops at the first value isSeedValid accepts, or once attempt
        // reaches 4 with the empty string from pass 3.
        while (!ElvavoSimpleCrypto.isSeedValid(uuid) && attempt < maxAttempts + 1) {
            String id;
            Log.d(logTag, "Try to look for device ID using method " + attempt);
            switch (attempt++) {
                case 0:
                    id = getAndroidId();
                    break;
                case 1:
                    id = getSerialNumber();
                    break;
                case 2:
                    id = getDeviceId();
                    break;
                default:
                    id = "";
                    Log.e(logTag, "Failed to find device id!");
            }

            // Set the unique ID
            uuid = id.trim();
        }

        Log.d(logTag, "Device ID: " + uuid);
        return uuid;
    }

    private static int readIntFromFile(String pFilePath) throws Exception {
        // Runs cat as a child process and parses its whole output. The finally block destroys the
        // process and closes its other streams even when parsing throws NumberFormatException,
        // which then propagates to the caller.
        ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", pFilePath);
        Process process = cmd.start();
        try {
            InputStream in = process.getInputStream();
            String result = readStream(in);
            return Integer.parseInt(result);
        } finally {
            process.destroy();
            process.getOutputStream().close();
            process.getErrorStream().close();
        }
    }

    /**
     * Scanner drops line terminators and the lines are joined with no separator, so "1800000" plus
     * a newline becomes "1800000", which parseInt accepts. Closing the Scanner also closes the
     * stream.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        Scanner sc = new Scanner(is);
        while (sc.hasNextLine()) {
            sb.append(sc.nextLine());
        }
        sc.close();
        return sb.toString();
    }

    @Nonnull
    private String getAndroidId() {
        // A null or empty Android ID becomes the empty string, so getUniqueIdentifier can trim and
        // test it without a null check.
        String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(androidId) ? "" : androidId;
    }

    @Nonnull
    private String getSerialNumber() {
        return !TextUtils.isEmpty(Build.SERIAL) ? Build.SERIAL : "";
    }

    @Nonnull
    private String getDeviceId() {
        String deviceId = "";
        // Returns the empty string when READ_PHONE_STATE is missing, the service is null or the
        // platform reports no ID.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager =
                    (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(deviceId)) {
                    return deviceId;
                }
            }
        }
        return "";
    }
}
