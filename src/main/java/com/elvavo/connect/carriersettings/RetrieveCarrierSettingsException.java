/*
 * Carries an optional parsed server error body with the message of a failed carrier-settings
 * lookup. It exposes the server's error code from that body, or -1 when none is present.
 */
package com.elvavo.connect.carriersettings;

import com.elvavo.connect.ElvavoConnectInteractor;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;

import javax.annotation.Nullable;

public class RetrieveCarrierSettingsException extends ElvavoConnectInteractor.InteractorException {
    private static final long serialVersionUID = -822922148644635437L;

    private MUMSHttpErrorResponse mErrorResponse;

    public RetrieveCarrierSettingsException(String detailMessage, MUMSHttpErrorResponse errorResponse) {
        super(detailMessage, null);

        mErrorResponse = errorResponse;
    }

    @Nullable
    public MUMSHttpErrorResponse getErrorResponse() {
        return mErrorResponse;
    }

    /**
     * Returns HTTP error code if available, or <code>-1</code> if could not be determined.
     */
    public long getHttpErrorCode() {
        // Example: an exception built for a transport failure has a null body, so this returns -1.
        // A body whose error holds code 404 returns 404.
        return (mErrorResponse == null || mErrorResponse.getError() == null) ? -1L : mErrorResponse.getError().getCode();
    }
}
