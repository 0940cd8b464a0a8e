/*
 * The four HTTP verbs an HttpRequest can be set to use.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

public enum HttpMethod {
    GET, PUT, POST, DELETE
}
