/*
 * Four request methods, each taking an HttpRequest and int certLevel and returning the response as
 * a String.
 */
package com.data.ellanix.tng.consumer.net.http.client;

import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;

public interface HttpClient {
    String http(HttpRequest httpRequest, int certLevel);
    String httpPost(HttpRequest httpRequest, int certLevel);
    String httpGet(HttpRequest httpRequest, int certLevel);
    String httpCheck(HttpRequest httpRequest, int certLevel);
}
