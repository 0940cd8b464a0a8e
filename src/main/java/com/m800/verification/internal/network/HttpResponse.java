package com.m800.verification.internal.network;

/**
 * An HTTP answer: status, raw body and the body parsed into Data.
 */
public class HttpResponse<Data> {
    private final int statusCode;
    private final String body;
    private Data data;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
