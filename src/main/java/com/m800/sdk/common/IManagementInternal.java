/*
 * Declares the asynchronous callback for management requests, which receives either a response
 * data map or an M800Error.
 */
package com.m800.sdk.common;

import com.m800.sdk.M800Error;

import java.util.Map;

interface IManagementInternal {
    interface Callback {

        void complete(Map<String, Object>  responseData);

        void error(M800Error m800Error);
    }
}
