package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: the acknowledgement of a call notification.
 */
public class NotifyResponse {
    public String requestId;
    public boolean result;
}
