/*
 * Passes the cause and APIResult straight to APIException, so it carries the same result and
 * request.
 */
package com.data.ellanix.tng.consumer.exception;

import com.data.ellanix.tng.consumer.entity.APIResult;

public class NDKException extends APIException{

    public NDKException(Throwable cause, APIResult result) {
        super(cause, result);
    }
}
