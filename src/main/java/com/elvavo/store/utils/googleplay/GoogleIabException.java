/*
 * Checked exception that carries a GoogleIabResult; every constructor funnels into the
 * result-plus-cause one, so the exception message is always the result's composed message.
 */
package com.elvavo.store.utils.googleplay;

public class GoogleIabException extends Exception {

    private static final long serialVersionUID = 8567343129668295538L;
    GoogleIabResult mResult;

    public GoogleIabResult getResult() {
        return mResult;
    }

    public GoogleIabException(GoogleIabResult r) {
        this(r, null);
    }

    /**
     * Builds the result from a raw response code and message.
     */
    public GoogleIabException(int response, String message) {
        this(new GoogleIabResult(response, message));
    }

    public GoogleIabException(GoogleIabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public GoogleIabException(int response, String message, Exception cause) {
        this(new GoogleIabResult(response, message), cause);
    }
}
