/*
 * Describes one outgoing HTTP call: its method, URL, optional parameter URL, body, headers, a
 * request key and a free-form string map. Instances are only created and changed through
 * HttpRequestBuilder, either fresh from getBuilder or copied from an existing request by
 * buildUpon. The builder writes straight into its request, and build returns that request. When
 * the request key is set, getRequestKeyOrRequestUrl returns it as the identity; otherwise it
 * returns the URL's text.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

import com.domain.sinodynamic.tng.consumer.function.SimpleAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest implements Cloneable {
    private List<Header> headers = new ArrayList<>();
    private HttpMethod method;
    private RequestUrl url;
    private RequestUrl parameter;
    private MessageBody body;
    /**
     * Optional; when it is null, getRequestKeyOrRequestUrl falls back to the URL's string form.
     */
    private String requestKey;

    private HttpRequest() {
    }

    public static HttpRequestBuilder getBuilder() {
        return new HttpRequestBuilder();
    }

    public HttpRequestBuilder buildUpon() {
        return new HttpRequestBuilder(this);
    }

    private void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    private void setRequestUrl(RequestUrl url) {
        this.url = url;
    }

    private void setRequestUrlFromBuilder(RequestUrl.RequestUrlBuilder builder) {
        this.url = builder.build();
    }

    private void setRequestParameter(RequestUrl requestParameter) {
        this.parameter = requestParameter;
    }

    private void setRequestParameterFromBuilder(RequestUrl.RequestUrlBuilder builder) {
        this.parameter = builder.build();
    }

    private void setMethodType(HttpMethod method) {
        this.method = method;
    }

    private void addHeader(Header MimeHeader) {
        this.headers.add(MimeHeader);
    }

    private void setMessageBody(MessageBody body) {
        this.body = body;
    }

    private void putToIdiotMap(String key, String value) {
        idiotMap.put(key, value);
    }

    /**
     * Holds the one request being built; every setter writes into it, and build returns it rather
     * than a copy.
     */
    public static class HttpRequestBuilder {
        HttpRequest request;

        public HttpRequestBuilder() {
            request = new HttpRequest();
        }

        public HttpRequestBuilder(HttpRequest httpRequest) {
            // The copy comes from clone, which copies fields one by one, so the new request shares
            // the headers list and the string map with the original: addHeader or putToIdiotMap on
            // this builder also shows up in the source request.
            request = httpRequest.clone();
        }

        public static HttpRequestBuilder get() {
            return new HttpRequestBuilder();
        }

        /**
         * Passes the current method, URL or body, chosen by type, to action and stores what it
         * returns through the matching setter. For example, type HttpMethod.class with an action
         * that returns POST replaces the method with POST. Any other class, including one for the
         * parameter or the headers, throws UnsupportedOperationException.
         */
        public <G> HttpRequestBuilder alter(SimpleAction<G> action, Class<G> type) {
            if (type == HttpMethod.class) {
                setMethodType((HttpMethod) action.call(type.cast(request.getMethodType())));
            } else if (type == RequestUrl.class) {
                setUrl((RequestUrl) action.call(type.cast(request.getRequestUrl())));
            } else if (type == MessageBody.class) {
                setMessageBody((MessageBody) action.call(type.cast(request.getMessageBody())));
            } else {
                throw new UnsupportedOperationException();
            }
            return this;
        }

        public HttpRequestBuilder putToIdiotMap(String key,String value){
            request.putToIdiotMap(key,value);
            return this;
        }

        public HttpRequestBuilder setMethodType(HttpMethod methodType) {
            request.setMethodType(methodType);
            return this;
        }

        public HttpRequestBuilder setUrl(RequestUrl url) {
            request.setRequestUrl(url);
            return this;
        }

        public HttpRequestBuilder setUrl(RequestUrl.RequestUrlBuilder builder){
            setUrl(builder.build());
            return this;
        }

        public HttpRequestBuilder setMessageBody(MessageBody messageBody) {
            request.setMessageBody(messageBody);
            return this;
        }

        public HttpRequestBuilder setMessageBody(String messageBodyString) {
            // A plain string is wrapped as a body whose application JSON is that string and which
            // has no post parts.
            request.setMessageBody(MessageBody.getBuilder().setApplicationJson(messageBodyString).build());
            return this;
        }

        public HttpRequestBuilder setRequestKey(String requestKey) {
            request.setRequestKey(requestKey);
            return this;
        }

        public HttpRequestBuilder setRequestParameter(RequestUrl requestParameter) {
            request.setRequestParameter(requestParameter);
            return this;
        }

        public HttpRequestBuilder addHeader(Header MimeHeader) {
            request.addHeader(MimeHeader);
            return this;
        }

        public HttpRequest build() {
            return request;
        }
    }

    public HttpMethod getMethodType() {
        return method;
    }

    public RequestUrl getRequestUrl() {
        return url;
    }

    public RequestUrl getRequestParameter() {
        return parameter;
    }

    public MessageBody getMessageBody() {
        return body;
    }

    public String getRequestKey() {
        return requestKey;
    }

    /**
     * Example: with the key null and a URL set, this returns url.toString(); the URL must then be
     * non-null.
     */
    public String getRequestKeyOrRequestUrl() {
        return requestKey == null ? url.toString() : requestKey;
    }

    public List<Header> getHeaderList() {
        return headers;
    }

    /**
     * Returns the first header whose key equals the name exactly, case included, or null if none
     * matches; HeaderName must be non-null.
     */
    public Header hasHeader(String HeaderName) {
        for (Header MimeHeader : headers) {
            if (HeaderName.equals(MimeHeader.getKey())) return MimeHeader;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HttpRequest)) return false;
        HttpRequest anotherReq = (HttpRequest) obj;
        if ((getMethodType() == null ? anotherReq.getMethodType() == null : getMethodType().equals(anotherReq.getMethodType()))
                && (getRequestKey() == null ? anotherReq.getRequestKey() == null : getRequestKey().equals(anotherReq.getRequestKey()))
                && (getMessageBody() == null ? anotherReq.getMessageBody() == null : getMessageBody().equals(anotherReq.getMessageBody()))
                && (getRequestUrl() == null ? anotherReq.getRequestUrl() == null : getRequestUrl().equals(anotherReq.getRequestUrl())))
            return true;
        return false;
    }

    @Override
    public String toString() {
        return "HttpRequest{" +
                "methodType=" + method +
                ", requestUrl=" + url +
                ", requestParameter=" + parameter +
                ", messageBody=" + body +
                ", requestKey='" + requestKey + '\'' +
                '}';
    }

    @Override
    public HttpRequest clone() {
        try {
            return (HttpRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getFromIdiotMap(String key) {
        return idiotMap.get(key);
    }

    public Map<String, String> getIdiotMap() {
        return idiotMap;
    }

    /**
     * Free-form string settings attached to the request, filled through the builder's
     * putToIdiotMap and read with getFromIdiotMap; the constants below are key names defined for
     * it.
     */
    private Map<String, String> idiotMap = new HashMap<>();
    public static final String IDIOT_KEY_IS_FILE_REQUEST = "IDIOT_KEY_IS_FILE_REQUEST";
    public static final String IDIOT_KEY_IS_FULL_URI = "IDIOT_KEY_IS_FULL_URI";
    public static final String IDIOT_KEY_CONSUMER_TOKEN_PARAM_KEY = "IDIOT_KEY_CONSUMER_TOKEN_PARAM_KEY";
}
