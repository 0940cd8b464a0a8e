package com.m800.sdk.call;

/**
 * Call termination reason codes. The values are not contiguous (8, 9 and 19 are absent), so treat
 * them as discrete constants.
 */
public final class TerminateCodes {

    /**
     * Call terminates normally.
     */
    public static final int CALL_END = 0;

    /**
     * Connection is lost.
     */
    public static final int POOR_NETWORK = 1;

    /**
     * Call does not exist.
     */
    public static final int CALL_DOES_NOT_EXIST = 2;

    /**
     * Forbidden.
     */
    public static final int FORBIDDEN = 3;

    /**
     * Service unavailable.
     */
    public static final int SERVICE_UNAVAILABLE = 4;

    /**
     * Upgrade required.
     */
    public static final int REQUIRE_UPGRADE = 5;

    /**
     * Unknown termination code.
     */
    public static final int UNKNOWN = 6;

    /**
     * Caller is gone.
     */
    public static final int CALLER_GONE = 7;

    /**
     * Invalid number.
     */
    public static final int INVALID_NUMBER = 10;

    /**
     * Call is not answered.
     */
    public static final int NO_ANSWER = 11;

    /**
     * App is uninstalled.
     */
    public static final int APP_UNINSTALLED = 12;

    /**
     * Incomplete number.
     */
    public static final int INCOMPLETE_NUMBER = 13;

    /**
     * End user is busy.
     */
    public static final int USER_BUSY = 14;

    /**
     * Remote party has disabled notifications.
     */
    public static final int REMOTE_PARTY_DISABLE_NOTIFICATION = 15;

    /**
     * End user declined the call.
     */
    public static final int DECLINED = 16;

    /**
     * Unauthorized number.
     */
    public static final int UNAUTHORIZED_NUMBER = 17;

    /**
     * Destination is not supported.
     */
    public static final int DESTINATION_NOT_SUPPORTED = 18;

    /**
     * Payment required.
     */
    public static final int PAYMENT_REQUIRED = 20;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private TerminateCodes(){

    }
}
