package com.m800.sdk.custom;

/**
 * Manage requests to custom servers.
 *
 */
public interface IM800CustomRequestManager {

    /**
     * Send custom request to particular server. Since the fields and format of custom request can vary; developers must
     * ensure correctness of {@link M800CustomRequest} by themselves.
     *
     * @see M800CustomRequest for required fields
     * @param request must be non-null value.
     * @param callback to used to report result.
     */
    void sendCustomRequest(M800CustomRequest request, IM800CustomCallback callback);
}
