package com.m800.verification.internal.exception;

/**
 * The verification server answered 404.
 */
public class NotFoundException extends HttpRequestException {
    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super("status:404");
    }
}
