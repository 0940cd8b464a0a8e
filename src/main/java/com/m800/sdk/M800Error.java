/*
 * Carries an error as an integer code, a domain string and a message, all fixed at construction.
 * The two shorter constructors chain to the three-argument one, filling the domain with "SDK". For
 * an M800ErrorCode, the constant's ordinal becomes the code.
 */
package com.m800.sdk;

public class M800Error {
    public enum M800ErrorDomain {
        XMPP,
        MUMS,
        Connect,
        Engine,
    
        SDK,
        Client,
        System,
        Network,
    
        Unknown
    }

    public enum M800ErrorCode {
        None,
        Cancel,
        Timeout,
        Busy,
        Duplicate,
        Redundant,
        IllegalArgument,
        IllegalState,
        NotAuthorized,
    
        Unknown
    }

    private final String detailMessage;

    private final int mCode;
    private final String mDomain;

    public M800Error(M800ErrorCode code, String message) {
        // The code is the position in M800ErrorCode, so reordering that enum changes the numbers;
        // Timeout gives 2.
        this(code.ordinal(), message);
    }

    public M800Error(int errorCode, String message) {
        this(errorCode, M800ErrorDomain.SDK.name(), message);
    }

    public M800Error(int errorCode, String errorDomain, String message) {
        detailMessage = message;
        mCode = errorCode;
        mDomain = errorDomain;
    }

    public int getCode() {
        return mCode;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getMessage() {
        return detailMessage;
    }

    /**
     * Returns the constant whose name equals the stored domain. A null or unrecognized domain
     * makes valueOf throw and yields SDK, so Unknown comes back only when the domain is the string
     * "Unknown".
     */
    public M800ErrorDomain getErrorDomain() {
        M800ErrorDomain errorDomain = M800ErrorDomain.Unknown;
        try {
            errorDomain = M800ErrorDomain.valueOf(mDomain);
        }
        catch(Exception ex) {
             errorDomain = M800ErrorDomain.SDK;
        }

        return  errorDomain;
    }

    /**
     * @return the domain, code and detail message as string.
     */
    public String toString() {
        // new M800Error(M800ErrorCode.Timeout, "x") gives "(SDK:2) x".
        return "(" + mDomain + ":" + mCode + ") " + detailMessage;
    }
}
