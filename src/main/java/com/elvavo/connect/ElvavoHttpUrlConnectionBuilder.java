/*
 * Collects a URL, method, timeouts and headers. build() then opens an HttpURLConnection, applies
 * those settings, and wraps it in ElvavoHttpUrlConnection. The setters return the builder for
 * chaining. Each build() call opens a new connection from the same settings.
 */
package com.elvavo.connect;

import android.support.annotation.NonNull;

import com.elvavo.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnegative;

public class ElvavoHttpUrlConnectionBuilder {

    public static final String REQUEST_METHOD_GET = "GET";

    public static final String REQUEST_METHOD_POST = "POST";

    public static final String REQUEST_METHOD_DELETE = "DELETE";

    private static final String logTag = ElvavoHttpUrlConnectionBuilder.class.getSimpleName();

    private URL url;

    private String requestMethod;

    /**
     * -1 means unset. build applies only positive values, so 0 or -1 leaves the platform's default
     * timeout in place.
     */
    private int connectTimeout = -1;

    private int readTimeout = -1;

    private Map<String, String> headers = new HashMap<String, String>();

    public ElvavoHttpUrlConnectionBuilder(@NonNull URL url,
                                         @NonNull String requestMethod) {
        this.url = url;
        this.requestMethod = requestMethod;
    }

    public ElvavoHttpUrlConnection build() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(requestMethod);
        Log.d(logTag, "[" + requestMethod + "] " + url);

        connection.setUseCaches(false);

        if (0 < connectTimeout) {
            connection.setConnectTimeout(connectTimeout);
        }

        if (0 < readTimeout) {
            connection.setReadTimeout(readTimeout);
        }

        // Only POST enables output. GET and DELETE connections should therefore be executed with
        // null content.
        if (REQUEST_METHOD_POST.equalsIgnoreCase(requestMethod)) {
            connection.setDoOutput(true);
        }

        // Input is always enabled because every exchange reads a response.
        connection.setDoInput(true);

        // Headers live in a HashMap, so their order is not kept. Names differing only in case,
        // such as "content-type" and "Content-Type", stay as separate entries.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
            // credentials are not written to the log
            Log.d(logTag, "[Header] " + entry.getKey() + ":"
                    + (HttpRequestManager.HEADER_AUTHORIZATION.equalsIgnoreCase(entry.getKey()) ? "***" : entry.getValue()));
        }

        return new ElvavoHttpUrlConnection(connection);
    }

    public ElvavoHttpUrlConnectionBuilder connectionTimeout(@Nonnegative int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public ElvavoHttpUrlConnectionBuilder readTimeout(@Nonnegative int timeout) {
        readTimeout = timeout;
        return this;
    }

    public ElvavoHttpUrlConnectionBuilder newHeader(@NonNull String name, @NonNull String value) {
        // A repeated name replaces the earlier value.
        headers.put(name, value);
        return this;
    }

    public ElvavoHttpUrlConnectionBuilder newHeader(@NonNull Map<String, String> header) {
        // Entries in the given map overwrite existing headers that have the same names.
        headers.putAll(header);
        return this;
    }
}
