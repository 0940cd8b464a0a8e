package com.m800.verification.internal;

/**
 * This class holds constants related to the state of the MT/MO SDK.
 */
final class StateCodes {

    /**
     * Constants only; never instantiated. Groups use separate ranges: states 0–2, errors 10–12,
     * steps 20–24.
     */
    private StateCodes() {
    }

    // Normal internal states
    static final int STATE_INITIAL = 0;
    static final int STATE_INCOMING = 1;
    static final int STATE_END = 2;

    // Errors
    static final int ERROR_PERMISSION = 10;
    static final int ERROR_NETWORK = 11;
    static final int ERROR_TIMEOUT = 12;

    // MO/MT steps
    protected static final int STEP_FIRST = 20;
    protected static final int STEP_SECOND = 21;
    protected static final int STEP_THIRD = 22;
    protected static final int STEP_FOURTH = 23;
    protected static final int STEP_FIFTH = 24;
}
