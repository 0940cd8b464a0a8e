package com.m800.verification.internal.service.response;

/**
 * Verification server JSON: the answer to a method invoke (whether a call request is in process;
 * for code methods the result and the code length).
 */
public class InvokeResponse {
    public String requestId;
    public boolean requestInProcess;
    public boolean result;
    public int codeLength;
}
