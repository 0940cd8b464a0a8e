/*
 * Checked exception that pairs an integer error code with either a message resource id and
 * optional cause, or a plain detail message; the two-argument constructor delegates with a null
 * cause.
 */
package com.m800.verification.internal.exception;

/**
 * Verification sdk exception that contains error code and error string.
 */
public class VerificationException extends Exception {
    private int mErrorCode;
    private int mErrorMessageResource;

    public VerificationException(int errorCode, int errorMessageResource) {
        this(errorCode, errorMessageResource, null);
    }

    public VerificationException(int errorCode, int errorMessageResource, Throwable throwable) {
        super(throwable);
        mErrorCode = errorCode;
        mErrorMessageResource = errorMessageResource;
    }

    /**
     * With this constructor the message resource keeps the int default of 0.
     */
    public VerificationException(int errorCode, String detailmessage) {
        super(detailmessage);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getErrorMessageResource() {
        return mErrorMessageResource;
    }
}
