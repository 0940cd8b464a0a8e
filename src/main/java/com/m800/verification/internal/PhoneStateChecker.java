/*
 * Checks that the device can take part in phone verification and reports the first failing
 * condition through the owning verification. The checks run in a fixed order: READ_PHONE_STATE
 * permission, CALL_PHONE permission, SIM readiness and mobile network. The order decides which
 * single error code is reported.
 */
package com.m800.verification.internal;

import com.m800.verification.R;

class PhoneStateChecker {

    private PhoneVerification phoneVerification;
    private static final String READ_PHONE_STATE_PERMISSION = "android.permission.READ_PHONE_STATE";
    private static final String CALL_PHONE_PERMISSION = "android.permission.CALL_PHONE";

    public PhoneStateChecker(PhoneVerification phoneVerification) {
        this.phoneVerification = phoneVerification;
    }

    private String getMessage(int resourceId) {
        // Turns a string resource ID into text through the verification's error-message source.
        return phoneVerification.errorMessages.getErrorMessageByCode(resourceId);
    }

    private void reportError(int errorCode, int resourceId) {
        phoneVerification.reportError(errorCode,
                getMessage(resourceId));
    }

    private boolean checkPermission(String permissionName, int errorCode, int messageCode) {
        // A missing permission is reported at once, and the caller then skips the later checks.
        boolean granted = phoneVerification.permissionChecker.hasPermission(permissionName);
        if (!granted) {
            reportError(errorCode, messageCode);
        }
        return granted;
    }

    public boolean checkDeviceReady() {
        boolean granted = false;
        // && short-circuits, so when READ_PHONE_STATE is missing only 133 is reported and
        // CALL_PHONE is not checked.
        if (checkPermission(READ_PHONE_STATE_PERMISSION, 133,
                R.string.missing_permission_read_phone_state)
                &&
                checkPermission(CALL_PHONE_PERMISSION, 132,
                        R.string.missing_permission_call_phone)) {
            // The host state picks the error: isSimReady false reports 103, hasMobileNetwork false
            // reports 102. Only both true passes.
            if (!phoneVerification.host.isSimReady()) {
                reportError(103,
                        R.string.no_sim_card);
            } else if (!phoneVerification.host.hasMobileNetwork()) {
                reportError(102,
                        R.string.no_mobile_network);
            } else {
                return true;
            }
        }
        // granted is never set to true, so any path that reaches here returns false after an error
        // has been reported.
        return granted;
    }
}
