/*
 * Holds shared length limits, timeouts, retry counts and asset names as compile-time constants;
 * the private constructor keeps the class from being instantiated.
 */
package com.m800.verification.internal;

public class VerificationConstants {
    public static final int MIN_PHONE_NUMBER_LENGTH = 5;
    public static final int MAX_PHONE_NUMBER_LENGTH = 15;

    public static final int REQUEST_TIMEOUT_MS = 10000;
    public static final int INVOKE_TIMEOUT_MS = 30000;
    public static final int RESULT_TIMEOUT_MS = 30000;
    public static final int RETRY_DELAY_MS = 5000;
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, twenty minutes; MEDIUM is 300,000 ms and SHORT is 5,000 ms.
     */
    public static final int LONG_TIMEOUT_MS = 20 * 60 * 1000;
    public static final int MEDIUM_TIMEOUT_MS = 5 * 60 * 1000;
    public static final int SHORT_TIMEOUT_MS = 5 * 1000;
    public static final String VERIFICATION_COUNTRIES_FILE = "verification_countries_en.json";
    public static final String COUNTRIES_FILE = "countries_en.json";
    /**
     * Extra tries after the first in requestResult, so three result calls in total.
     */
    public static final int MAX_RETRY_COUNT = 2;


    private VerificationConstants() {
        // no-op, static
    }


}
