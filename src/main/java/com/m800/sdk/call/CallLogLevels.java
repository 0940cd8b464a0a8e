/*
 * Call log level constants: DEBUG through ERROR run 3 to 6, and MUTE is 100, above all.
 */
package com.m800.sdk.call;

public final class CallLogLevels {
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARNING = 5;
    public static final int ERROR = 6;
    public static final int MUTE = 100;

    private CallLogLevels() {

    }
}
