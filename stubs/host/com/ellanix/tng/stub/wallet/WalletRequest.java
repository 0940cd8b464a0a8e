// Stand-in for the TNG wallet API server (no backend can be had): one parsed HTTP request of the stand-in
// server. Parameters come from the query string, a form body or the text parts of a multipart body (first
// value of a name wins, as Android's Uri.getQueryParameter does); file parts and a raw JSON body are kept apart.
package com.ellanix.tng.stub.wallet;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class WalletRequest {
    final String method;
    final String path;
    /** Text parameters of the query string and of a form body, in arrival order: what msg_checksum covers. */
    final Map<String, String> signed = new LinkedHashMap<>();
    /** Those and the text parts of a multipart body. */
    final Map<String, String> params = new LinkedHashMap<>();
    /** Multipart file parts: field name to content. */
    final Map<String, byte[]> files = new LinkedHashMap<>();
    /** A JSON body (raw application/json, or a multipart/form text part holding JSON), else null. */
    String json;

    WalletRequest(String method, String path) {
        this.method = method;
        this.path = path;
    }

    static WalletRequest read(HttpExchange ex) throws IOException {
        WalletRequest r = new WalletRequest(ex.getRequestMethod(), ex.getRequestURI().getPath());
        r.addForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (body.length == 0) {
            return r;
        }
        if (type.startsWith("multipart/")) {
            r.addMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            r.addForm(new String(body, StandardCharsets.UTF_8));
        } else {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                r.json = text;
            } else {
                r.addForm(text);
            }
        }
        return r;
    }

    String get(String name) {
        return params.get(name);
    }

    void addForm(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            signed.putIfAbsent(name, value);
            params.putIfAbsent(name, value);
        }
    }

    private void addMultipart(byte[] body, String boundary) {
        // ISO-8859-1 maps every byte to one char, so file bytes survive the round trip.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(head, "name");
            if (name == null) {
                continue;
            }
            if (attribute(head, "filename") != null) {
                files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                String text = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                String trimmed = text.trim();
                if (json == null && (trimmed.startsWith("{") || trimmed.startsWith("["))) {
                    json = trimmed;
                } else {
                    params.putIfAbsent(name, text);
                }
            }
        }
    }

    private static String attribute(String head, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
