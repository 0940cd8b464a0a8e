package com.data.ellanix.tng.consumer.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells a transport failure from a server answer. On failure the native HTTP layer (libHttps,
 * built on libcurl) returns libcurl's error text (curl_easy_strerror, see
 * https://curl.haxx.se/libcurl/c/libcurl-errors.html) instead of a body.
 */
public class CurlErrorMatcher {

    private static final Set<String> CURL_ERRORS = new HashSet<>(Arrays.asList(
            "Unsupported protocol",
            "Failed initialization",
            "URL using bad/illegal format or missing URL",
            "Couldn't resolve proxy name",
            "Couldn't resolve host name",
            "Couldn't connect to server",
            "Weird server reply",
            "Access denied to remote resource",
            "Transferred a partial file",
            "HTTP response code said error",
            "Failed writing received data to disk/application",
            "Upload failed (at start/before it took off)",
            "Failed to open/read local data from file/application",
            "Out of memory",
            "Timeout was reached",
            "Internal problem setting up the POST",
            "SSL connect error",
            "Couldn't read a file:// file",
            "Operation was aborted by an application callback",
            "Number of redirects hit maximum amount",
            "Server returned nothing (no headers, no data)",
            "Failed sending data to the peer",
            "Failure when receiving data from the peer",
            "Problem with the local SSL certificate",
            "SSL peer certificate or SSH remote key was not OK",
            "Problem with the SSL CA cert (path? access rights?)",
            "Unrecognized or bad HTTP Content or Transfer-Encoding",
            "SSL public key does not match pinned public key"));

    /**
     * True when the whole response (spaces around it aside) is one of libcurl's error texts.
     */
    public static boolean hasError(String response) {
        return response != null && CURL_ERRORS.contains(response.trim());
    }
}
