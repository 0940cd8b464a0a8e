package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: the final result of a verification; a failure reason when it failed.
 */
public class CoreResultResponse {
    public String requestId;
    public String failureReason;
}
