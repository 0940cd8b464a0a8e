package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: the answer to a core invoke (request id, the service URL of the chosen
 * method and its authorization token).
 */
public class CoreInvokeResponse {
    public String requestId;
    public String serviceUrl;
    public String authorizationToken;
}
