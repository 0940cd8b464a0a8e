package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: the number to call for an MO verification.
 */
public class AccessNumberResponse {
    public String accessNumber;
}
