/*
 * Contract for GET and POST requests whose reply bodies are decoded into a caller-given type,
 * returned alone or wrapped with the status code, plus setters for the connect and read timeouts.
 */
package com.m800.verification.internal.network;

/**
 * HttpRequestManager is used to communicate to service using HTTP.
 *
 */
public interface HttpRequestManager {

    <Data> Data fetch(GetRequest request, Class<Data> responseType);

    <Data> Data post(PostRequest request, Class<Data> responseType);

    void setConnectTimeout(int timeout);

    <Data> HttpResponse<Data> fetchWithResponse(GetRequest request, Class<Data> responseType);

    <Data> HttpResponse<Data> postWithResponse(PostRequest request, Class<Data> responseType);

    void setReadTimeout(int timeout);
}
