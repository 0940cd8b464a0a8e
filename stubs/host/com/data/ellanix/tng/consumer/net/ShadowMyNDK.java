// Stand-in for libHttps.so, the native half of MyNDK (a prebuilt libcurl-based library that is not in
// the tree): a Robolectric shadow, registered in src/test/resources/robolectric.properties, that does
// what the app's callers expect of each native method with plain HttpURLConnection.
//  - Server state: changeDomain(env) points at the wallet API stand-in, http://127.0.0.1:<port>
//    (stub-wallet.properties `port`, system property stub.wallet.port wins); setDomain/setRoute/
//    setFriendDomain change it later (from CHECK_VERSION's systemVersionResponseRetry).
//  - Key-to-path rule (shared with the wallet stand-in): a task key such as CHECK_VERSION goes to
//    <domain><route>/check-version; an endpoint starting with "/" (or any other relative path) to
//    <domain><route><endpoint>; a full http(s) URL is used as it is.
//  - Answers: the response body (also for HTTP error statuses, as libcurl does), or on a transport
//    failure libcurl's error text (curl_easy_strerror), which CurlErrorMatcher recognises.
//  - Secured place: saveInSecuredPlace(keyManager, token) stores the token through the given
//    TngKeyManager as "ndkToken" and returns a handle (non-zero) that apiRequest and free take.
//  - getHmacKey/getLevelOneInfo: `hmacKey`/`levelOneInfo` of stub-wallet.properties.
// Certificate-pinning infos (levelOneInfos/contentInfos) are accepted and not checked: the stand-in
// server speaks plain http on 127.0.0.1.
package com.data.ellanix.tng.consumer.net;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

// Its package is instrumented (for MyNDK), so the shadow itself must be kept out of instrumentation.
@DoNotInstrument
@Implements(MyNDK.class)
public class ShadowMyNDK {

    static final String SETTINGS = "stub-wallet.properties";
    private static final Pattern TASK_KEY = Pattern.compile("[A-Z0-9_]+");

    private static volatile String env = "";
    private static volatile String domain = "";
    private static volatile String route = "";
    private static volatile String friendDomain = "";
    private static final Map<Long, String> secured = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(0x1000);

    @Implementation
    protected static void __staticInitializer__() {
    }

    // ---- settings and server state -------------------------------------------------------------

    static Properties settings() {
        Properties p = new Properties();
        try (InputStream in = ShadowMyNDK.class.getClassLoader().getResourceAsStream(SETTINGS)) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS, e);
        }
        return p;
    }

    /** Base URL of the wallet API stand-in. */
    static String baseUrl() {
        String port = System.getProperty("stub.wallet.port", settings().getProperty("port"));
        if (port == null || port.trim().isEmpty()) {
            throw new IllegalStateException("no port in " + SETTINGS + " nor -Dstub.wallet.port");
        }
        return "http://127.0.0.1:" + port.trim();
    }

    /** Forgets domain, route and stored handles (for tests). */
    public static void reset() {
        env = domain = route = friendDomain = "";
        secured.clear();
    }

    @Implementation
    public static String getHmacKey() {
        return settings().getProperty("hmacKey", "");
    }

    @Implementation
    public static String getLevelOneInfo() {
        return settings().getProperty("levelOneInfo", "");
    }

    @Implementation
    public static void changeDomain(String environment) {
        env = environment == null ? "" : environment;
        domain = baseUrl();
    }

    /** The environment picked by changeDomain, else the current server. Never null. */
    @Implementation
    public static String getDomain() {
        return !env.isEmpty() ? env : domain;
    }

    @Implementation
    public static String getApiDomain() {
        return domain;
    }

    @Implementation
    public static void setDomain(String d) {
        if (d == null || d.isEmpty()) {
            return;
        }
        d = d.startsWith("http://") || d.startsWith("https://") ? d : "http://" + d;
        domain = d.endsWith("/") ? d.substring(0, d.length() - 1) : d;
    }

    @Implementation
    public static void setRoute(String r) {
        route = r == null ? "" : r;
    }

    @Implementation
    public static void setFriendDomain(String d) {
        friendDomain = d == null ? "" : d;
    }

    static String getFriendDomain() {
        return friendDomain;
    }

    /** Key-to-path rule (see the top of this file). */
    static String resolve(String keyOrPath) {
        if (keyOrPath == null) {
            keyOrPath = "";
        }
        if (keyOrPath.startsWith("http://") || keyOrPath.startsWith("https://")) {
            return keyOrPath;
        }
        if (domain.isEmpty()) {
            changeDomain(env);
        }
        if (TASK_KEY.matcher(keyOrPath).matches()) {
            return domain + route + "/" + keyOrPath.toLowerCase().replace('_', '-');
        }
        return domain + route + (keyOrPath.startsWith("/") ? "" : "/") + keyOrPath;
    }

    // ---- requests --------------------------------------------------------------------------------

    /**
     * Called by APIClient as (urlPath or full URL, METHOD, query, postFieldNames, postFieldValues,
     * fileFieldNames, filePaths, contentInfos, token handle or 0, consumer token param key,
     * isFullUri, isFile): the declared names below follow the native header, not the callers.
     */
    @Implementation
    public static String apiRequest(String method, String url, String api_endpoint, String[] keys, String[] values,
                                    String[] paramKeys, String[] paramValues, String[] fileKeys, long cache,
                                    String token, boolean post, boolean proxy) {
        String urlPath = method;
        String httpMethod = url;
        String query = api_endpoint == null ? "" : api_endpoint;
        String tokenParamKey = token;
        boolean isFullUri = post;
        String tokenValue = cache == 0 ? null : secured.get(cache);
        if (tokenValue != null && tokenParamKey != null && !tokenParamKey.isEmpty()
                && !("&" + query).contains("&" + tokenParamKey + "=")) {
            query = join(query, tokenParamKey + "=" + encode(tokenValue));
        }
        String target = isFullUri ? urlPath : resolve(urlPath);
        if ("POST".equalsIgnoreCase(httpMethod) || "PUT".equalsIgnoreCase(httpMethod)) {
            boolean multipart = (keys != null && keys.length > 0) || (paramKeys != null && paramKeys.length > 0);
            if (multipart) {
                return send(httpMethod, withQuery(target, query), Multipart.of(keys, values, paramKeys, paramValues));
            }
            return send(httpMethod, target, Body.form(query));
        }
        return send(httpMethod == null ? "GET" : httpMethod, withQuery(target, query), null);
    }

    /** (METHOD, task key or URL, url-encoded params, {levelOneInfo}). */
    @Implementation
    public static String httpRequestWithString(String method, String api_endpoint, String request_content, String[] request_params) {
        String target = resolve(api_endpoint);
        if ("POST".equalsIgnoreCase(method)) {
            return send("POST", target, Body.form(request_content));
        }
        return send(method, withQuery(target, request_content), null);
    }

    /** Same as httpRequestWithString: used to check that a URL answers (FORCE_CHECK_INFO). */
    @Implementation
    public static String httpRequestCheckWithString(String method, String api_endpoint, String request_content, String[] request_params) {
        return httpRequestWithString(method, api_endpoint, request_content, request_params);
    }

    @Implementation
    public static String httpRequestWithEntityString(String method, String url, String params) {
        return httpRequestWithString(method, url, params, null);
    }

    /** Called by TNGHttpClient as (task key or URL, params, body, {levelOneInfo}). */
    @Implementation
    public static String httpRequestPost(String method, String api_endpoint, String request_content, String[] request_params) {
        String target = withQuery(resolve(method), api_endpoint);
        return send("POST", target, Body.text(request_content));
    }

    /** Called as (URL or key, params, field name, file path). */
    @Implementation
    public static String httpRequestPostFile(String method, String api_endpoint, String request_param, String file_path) {
        return httpRequestPostFiles(method, api_endpoint, new String[]{request_param}, new String[]{file_path});
    }

    /** Called as (URL or key, params, field names, file paths). */
    @Implementation
    public static String httpRequestPostFiles(String method, String url, String[] paramKeys, String[] files) {
        return send("POST", withQuery(resolve(method), url), Multipart.of(null, null, paramKeys, files));
    }

    // ---- secured place ---------------------------------------------------------------------------

    @Implementation
    public static long saveInSecuredPlace(Object param, String str) {
        try {
            Method saveKey = param.getClass().getMethod("saveKey", String.class, String.class);
            saveKey.invoke(param, "ndkToken", str);
        } catch (Exception e) {
            return 0;
        }
        long handle = nextHandle.incrementAndGet();
        secured.put(handle, str);
        return handle;
    }

    @Implementation
    public static String getTokenFromSecuredPlace(Object param) {
        try {
            return (String) param.getClass().getMethod("getKey", String.class).invoke(param, "ndkToken");
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    public static long getFromSecuredPlace(Object param) {
        String token = getTokenFromSecuredPlace(param);
        if (token == null) {
            return 0;
        }
        long handle = nextHandle.incrementAndGet();
        secured.put(handle, token);
        return handle;
    }

    @Implementation
    public static void free(long obj) {
        secured.remove(obj);
    }

    @Implementation
    public static void logThings() {
        System.out.println("libHttps stand-in: domain=" + domain + " route=" + route + " friendDomain=" + friendDomain);
    }

    @Implementation
    public static void logToken(long obj) {
        System.out.println("libHttps stand-in: handle " + obj + (secured.containsKey(obj) ? " holds a token" : " is empty"));
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private static String join(String query, String pair) {
        return query == null || query.isEmpty() ? pair : query + "&" + pair;
    }

    private static String withQuery(String target, String query) {
        if (query == null || query.isEmpty()) {
            return target;
        }
        return target + (target.contains("?") ? "&" : "?") + query;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request body: its content type and bytes. */
    static class Body {
        final String contentType;
        final byte[] bytes;

        Body(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }

        static Body form(String urlEncoded) {
            return new Body("application/x-www-form-urlencoded",
                    (urlEncoded == null ? "" : urlEncoded).getBytes(StandardCharsets.UTF_8));
        }

        static Body text(String content) {
            String c = content == null ? "" : content;
            String t = c.trim();
            return new Body(t.startsWith("{") || t.startsWith("[") ? "application/json" : "text/plain; charset=utf-8",
                    c.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data, as curl's form API builds it: text parts then file parts. */
    static class Multipart {
        static Body of(String[] names, String[] values, String[] fileNames, String[] filePaths) {
            String boundary = "------------------------" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                for (int i = 0; names != null && i < names.length; i++) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names[i] + "\"\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    out.write((values[i] == null ? "" : values[i]).getBytes(StandardCharsets.UTF_8));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                for (int i = 0; fileNames != null && i < fileNames.length; i++) {
                    File file = new File(filePaths[i]);
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileNames[i]
                            + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                return null; // a local file could not be read
            }
            return new Body("multipart/form-data; boundary=" + boundary, out.toByteArray());
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Sends one request and returns the body (for any HTTP status), or libcurl's error text.
     * A null body for a POST means a file to upload could not be read.
     */
    static String send(String method, String target, Body body) {
        boolean hasBody = !"GET".equalsIgnoreCase(method) && !"DELETE".equalsIgnoreCase(method);
        if (hasBody && body == null) {
            return "Failed to open/read local data from file/application";
        }
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(target).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            c.setRequestMethod(method.toUpperCase());
            if (hasBody) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", body.contentType);
                c.setFixedLengthStreamingMode(body.bytes.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.bytes);
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (MalformedURLException | IllegalArgumentException | ClassCastException e) {
            return "URL using bad/illegal format or missing URL";
        } catch (UnknownHostException e) {
            return "Couldn't resolve host name";
        } catch (ConnectException e) {
            return "Couldn't connect to server";
        } catch (SocketTimeoutException e) {
            return "Timeout was reached";
        } catch (SSLException e) {
            return "SSL connect error";
        } catch (FileNotFoundException e) {
            return "HTTP response code said error";
        } catch (IOException e) {
            return "Failure when receiving data from the peer";
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
