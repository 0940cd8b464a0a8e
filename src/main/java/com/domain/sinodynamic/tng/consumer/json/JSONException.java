package com.domain.sinodynamic.tng.consumer.json;

/**
 * Unchecked JSON error of the domain's JSON wrapper (thrown inside Rx functions).
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
