/*
 * Wraps a failure with the APIResult it produced and the APIRequest read from that result, so
 * handlers can get both from the exception.
 */
package com.data.ellanix.tng.consumer.exception;

import com.data.ellanix.tng.consumer.entity.APIRequest;
import com.data.ellanix.tng.consumer.entity.APIResult;

public class APIException extends BaseException {
    private APIResult result;
    private APIRequest request;

    public APIException(Throwable cause, APIResult result) {
        super(cause);
        this.result = result;
        // A null result is allowed; request then stays null too.
        if (result != null) {
            this.request = result.getAPIRequest();
        }
    }

    public APIResult getResult() {
        return result;
    }

    public APIRequest getRequest() {
        return request;
    }
}
