package com.m800.verification.internal.util;

import com.m800.verification.internal.BaseVerification;

import java.util.UUID;

/**
 * A random id for each verification request.
 */
public class RequestIdGeneratorImpl implements BaseVerification.RequestIdGenerator {
    @Override
    public String generateRequestId() {
        return UUID.randomUUID().toString();
    }
}
