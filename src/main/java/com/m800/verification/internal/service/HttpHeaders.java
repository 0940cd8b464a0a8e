/*
 * Header names and values used when the services in this package build their requests, held as
 * package-private constants in a class with a private constructor. Each *_ALIAS constant holds the
 * same text as its unaliased pair, and USER_AGENT_VALUE is the fixed User-Agent that
 * PhoneVerificationServiceImpl sends on every POST.
 */
package com.m800.verification.internal.service;

public final class HttpHeaders {
    static final String CONTENT_MD5 = "Content-Md5";
    static final String X_M_DATE = "X-M-Date";
    static final String X_M_NONCE = "X-M-Nonce";
    static final String APPLICATION_JSON = "application/json";
    static final String ACCEPT = "Accept";
    static final String CONTENT_TYPE = "Content-Type";
    static final String AUTHORIZATION = "Authorization";
    static final String CONTENT_MD5_ALIAS = "Content-Md5";
    static final String X_M_DATE_ALIAS = "X-M-Date";
    static final String CONNECTION = "Connection";
    static final String KEEP_ALIVE = "Keep-Alive";
    static final String USER_AGENT = "User-Agent";
    static final String USER_AGENT_VALUE = "Java/1.7.0_05";
    static final String APPLICATION_JSON_ALIAS = "application/json";
    static final String UTF_8 = "utf-8";

    private HttpHeaders() {
        // defeat instantiation.
    }
}
