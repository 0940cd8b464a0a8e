/*
 * Bundles helpers for the verification service: JSON conversion through one Gson instance, MD5
 * digests rendered as lowercase hex, randomised timestamp tokens, HTTP-style date strings, and
 * device name and id lookups. The constructor stores the injected logger and device-info provider
 * and builds the Gson. After that the methods are independent and need no call order, except that
 * digestToHex builds on toHexString and logs through the shared logger.
 */
package com.m800.verification.internal.service;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.m800.verification.internal.util.DeviceInfoProvider;
import com.m800.verification.internal.util.Logger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class VerificationHelper {

    private static final String TAG = VerificationHelper.class.getSimpleName();

    private Logger logger;
    private Gson gson;
    private DeviceInfoProvider deviceInfo;

    public VerificationHelper(Logger logger, DeviceInfoProvider deviceInfoProvider) {
        this.logger = logger;
        this.gson = new GsonBuilder().disableHtmlEscaping().create();
        deviceInfo = deviceInfoProvider;
    }

    public Logger getLogger() {
        return logger;
    }

    public <T> T fromJson(String jsonString, Class<T> classType) {
        return gson.fromJson(jsonString, classType);
    }

    public String createTimestampToken(long time) {
        // nextInt(99) yields 0 to 98, so the prefix is one or two digits and the token length
        // varies.
        int i = new Random().nextInt(99);
        String strTime = String.valueOf(time);
        // Example: time 1234567890123 with i 42 gives 42, then 1234567890, then a dot, then 123
        // and 000, which is 421234567890.123000. time needs at least three digits, or substring
        // throws StringIndexOutOfBoundsException.
        String strMilliSecond = strTime.substring(strTime.length() - 3);
        StringBuilder timestamp = new StringBuilder();
        timestamp.append(i)
                .append(strTime.substring(0, strTime.length() - 3)).append(".").append(strMilliSecond).append("000");
        return timestamp.toString();
    }

    public String toJson(Object entity) {
        return gson.toJson(entity);
    }

    public String digestToHex(String data) {
        MessageDigest digestInstance;
        try {
            digestInstance = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            // Returns an empty string instead of throwing when MD5 is unavailable.
            return "";
        }
        // The body is sent as UTF-8, so the same bytes are hashed.
        byte[] byteArray = data.getBytes(Charset.forName("UTF-8"));
        byte[] digestArray = digestInstance.digest(byteArray);
        // MD5 gives 16 bytes, so the logged length is 32.
        String digest = toHexString(digestArray);
        logger.log(TAG, "toHexString()"  + digest.length() + ": " + digest);
        return digest;
    }

    private char[] hexDigits = "0123456789abcdef".toCharArray();

    public String toHexString(byte[] b) {
        // Two hex characters per byte; an empty array gives an empty string.
        int len = b.length << 1;
        char[] out = new char[len];
        int index = -1;
        for (byte value : b) {
            // Masking with 0xf0 before the unsigned shift drops the sign extension of negative
            // bytes. For example, (byte) 0xA5 yields a then 5, giving a5.
            out[++index] = hexDigits[(value & 0xf0) >>> 4];
            out[++index] = hexDigits[value & 0x0f];
        }
        return new String(out, 0, len);
    }

    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already begins with it: maker Acme with model
        // Acme X1 gives Acme X1, and with model X1 also gives Acme X1. The check is
        // case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public String formatHttpDate(long timestamp) {
        String formattedDate;
        // The English locale keeps day and month abbreviations in English whatever the device
        // locale, and GMT gives the fixed-zone form used in HTTP date headers. A formatting
        // failure is logged and yields an empty string.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            formattedDate = dateFormatter.format(new Date(timestamp));
        } catch (Exception e) {
            logger.logError(TAG, "formattedDate", e);
            formattedDate = "";
        }
        return formattedDate;
    }

    public String getDeviceInfo() {
        return deviceInfo.getDeviceId();
    }
}
