/*
 * Answers permission queries for the verification code by asking the Android Context. It logs each
 * raw result at debug level.
 */
package com.m800.verification.internal.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.m800.verification.internal.BaseVerification;

public class ContextPermissionChecker implements BaseVerification.PermissionChecker {

    private final static String TAG = ContextPermissionChecker.class.getSimpleName();

    private Context context;
    private Logger logger;

    public ContextPermissionChecker(Context context, Logger logger) {
        this.logger = logger;
        this.context = context;
    }

    @Override
    public boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission grants when either the calling process or this app holds
        // the permission.
        int result = context.checkCallingOrSelfPermission(permission);
        // The logged number is the raw check result: PERMISSION_GRANTED is 0 and PERMISSION_DENIED
        // is -1.
        logger.debug(TAG, "checkPermissionGranted " + permission + " " + result);
        return result == PackageManager.PERMISSION_GRANTED;
    }

}
