/*
 * Holds a billing response code with a readable message, treats only code 0 as success, and
 * converts itself to the vendor-neutral IabResult.
 */
package com.elvavo.store.utils.googleplay;

import com.elvavo.store.dto.IabResult;

public class GoogleIabResult {
    private final int response;
    private final String message;

    public GoogleIabResult(int response, String message) {
        this.response = response;
        // A null or blank message falls back to the code's description alone; otherwise the
        // description is appended, so "Timeout" becomes "Timeout (response: " plus the description
        // plus ")".
        if (message == null || message.trim().length() == 0) {
            this.message = GoogleIabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + GoogleIabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return GoogleIabResult.class.getSimpleName() + ": " + getMessage();
    }

    public IabResult toIabResult() {
        return new IabResult(getResponse(), getMessage(), isSuccess());
    }
}
