/*
 * Receives a custom request's outcome: a response, or an error code and message.
 */
package com.m800.sdk.custom;

public interface IM800CustomCallback {

    void onResponse(M800CustomResponse customResponse);
    void onError(int errorCode, String errorMessage);

}
