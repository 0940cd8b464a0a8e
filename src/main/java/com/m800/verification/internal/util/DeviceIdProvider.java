/*
 * Produces a device identifier by trying four sources in turn: the secure ANDROID_ID setting, the
 * build serial, the telephony device ID and the SIM serial. The last two are read only when
 * READ_PHONE_STATE is granted. A value is accepted only if it has more than one character after
 * trimming. retryIndex lives on the instance and only goes up, so a later call starts at the
 * source that last succeeded and never goes back to one that failed.
 */
package com.m800.verification.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DeviceIdProvider implements DeviceInfoProvider {
    private static final String TAG = DeviceIdProvider.class.getSimpleName();

    private static final int MAX_RETRY_COUNT = 4;

    private Context context;
    private Logger logger;
    /**
     * Index of the source to try next, from 0 to MAX_RETRY_COUNT; it is never reset once
     * getDeviceId has moved it on.
     */
    private int retryIndex;

    public DeviceIdProvider(Context context, Logger logger) {
        if (retryIndex >= MAX_RETRY_COUNT) {
            retryIndex = 0;
        }

        this.logger = logger;
        this.context = context;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID, or an empty string if it is not set.
     */
    private String getAndroidId(Context context) {
        String apiId =
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null and empty both become "", so callers never receive null from this source.
        return TextUtils.isEmpty(apiId) ? "" : apiId;
    }

    /*
     * Returns the device's hardware serial number, or an empty string if it is not available.
     */
    private String getSerialNumber() {
        return (!TextUtils.isEmpty(Build.SERIAL)) ?
                Build.SERIAL : "";
    }

    private String getImei(Context context) {
        String imei = "";
        // Without the permission the telephony manager is not queried and "" is returned.
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
                // getDeviceId may return null; the empty check turns that into "" so the trim in
                // getDeviceId cannot hit null.
                if (TextUtils.isEmpty(imei)) {
                    imei = "";
                }
            }
        }
        return imei;
    }

    private String getSimSerialNumber(Context context) {
        String simSerialNumber = "";
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                simSerialNumber = telephonyManager.getSimSerialNumber();
                // Same null-to-empty rule as the IMEI, so this source also never yields null.
                if (TextUtils.isEmpty(simSerialNumber)) {
                    simSerialNumber = "";
                }
            }
        }
        return simSerialNumber;
    }

    @Override
    public String getDeviceId() {
        String uniqueID = "";
        // The loop runs at most four times per call, and fewer when an earlier call has already
        // advanced retryIndex.
        while (retryIndex < MAX_RETRY_COUNT) {
            switch (retryIndex) {
                case 0:
                    uniqueID = getAndroidId(context);
                    break;
                case 1:
                    uniqueID = getSerialNumber();
                    break;
                case 2:
                    uniqueID = getImei(context);
                    break;
                case 3:
                    uniqueID = getSimSerialNumber(context);
                    break;
                default:
                    //Will not happen
                    logger.error(TAG, "Not defined way to get device ID! : " + retryIndex);
                    break;
            }

            // Ignore surrounding whitespace before checking the length
            uniqueID = uniqueID.trim();

            // The length must be at least two, so an empty value, or one that was only spaces,
            // moves on to the next source. A single-character value such as "0" moves on too.
            if (uniqueID.length() > 1) {
                break;
            }

            // The index advances only on failure, so a successful source stays at the current
            // index for the next call.
            retryIndex++;
            logger.debug(TAG, "Retry to look for correct device ID : " + retryIndex);
        }

        // If all sources fail, this call returns the empty SIM value and retryIndex stays at
        // MAX_RETRY_COUNT. Later calls then skip the loop and also return an empty string.
        return uniqueID;
    }
}
