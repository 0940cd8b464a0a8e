/*
 * Error code item that matches exactly one non-null code string and can carry an optional handler,
 * although its own handleErrorCode always declines.
 */
package com.ellanix.tng.base.presentation.companion.error.code.item;

import com.domain.sinodynamic.tng.consumer.interfacee.ErrorCodeItem;
import com.domain.sinodynamic.tng.consumer.json.JSONObject;
import com.ellanix.tng.base.presentation.companion.error.code.ErrorCodeHandler;

public class HandleableErrorCodeItem implements ErrorCodeItem {
    private String errorCode;
    protected ErrorCodeHandler errorCodeHandler;

    public HandleableErrorCodeItem(String errorCode, ErrorCodeHandler errorCodeHandler) {
        // Rejecting null here lets canHandleThisErrorCode call equals on the stored code without a
        // null check.
        if (errorCode == null) {
            throw new IllegalArgumentException("Error code can not be null");
        }
        this.errorCode = errorCode;
        this.errorCodeHandler = errorCodeHandler;
    }

    public HandleableErrorCodeItem(String errorCode) {
        this(errorCode, null);
    }

    /**
     * Returns this, so the handler can be set in a chained call right after construction.
     */
    public HandleableErrorCodeItem setErrorCodeHandler(ErrorCodeHandler mErrorCodeHandler) {
        errorCodeHandler = mErrorCodeHandler;
        return this;
    }

    @Override
    public boolean handleErrorCode(JSONObject errObj, String taskKey) {
        // Always reports the error as unhandled, and the stored handler is not consulted.
        return false;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean canHandleThisErrorCode(String errorCode) {
        return this.errorCode.equals(errorCode);
    }
}
