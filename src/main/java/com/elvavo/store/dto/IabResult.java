package com.elvavo.store.dto;

/**
 * Outcome of a billing-store operation: the store's response code, a message and whether it
 * succeeded.
 */
public class IabResult {

    private final int response;
    private final String message;
    private final boolean success;

    public IabResult(int response, String message, boolean success) {
        this.response = response;
        this.message = message;
        this.success = success;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
