// Stand-in for the M800 verification server (IVS), test scope: the core invoke/result API and one code
// method (SMS/IVR: invoke, confirm) on 127.0.0.1 at an ephemeral port. Every request must carry the
// client's "M800IVS" signature (HMAC-SHA256 with the app secret over method, path, Content-Md5, type,
// X-M-Date and nonce), otherwise it is answered 401. The code the user must enter is set by the test.
package com.m800.verification.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VerificationServerStandIn implements HttpHandler {
    private static final Pattern AUTH = Pattern.compile("M800IVS key=\"([^\"]*)\", nonce=\"([^\"]*)\", signature=\"([^\"]*)\"");

    private final String appKey;
    private final String appSecret;
    private final String code;
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String token = UUID.randomUUID().toString();
    private volatile boolean confirmed;
    /** Bodies received by the core invoke, for the test to read. */
    public final List<JsonObject> coreInvokes = new CopyOnWriteArrayList<JsonObject>();

    public VerificationServerStandIn(String appKey, String appSecret, String code) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.code = code;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        if (!signed(exchange, path)) {
            reply(exchange, 401, "{\"error\":\"bad signature\"}");
            return;
        }
        JsonObject request = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
        JsonObject answer = new JsonObject();
        if (path.equals("/v1.0/verification-core/invoke")) {
            coreInvokes.add(request);
            String method = request.get("method").getAsString().toLowerCase(Locale.US);
            answer.addProperty("requestId", request.get("requestId").getAsString());
            answer.addProperty("serviceUrl", getBaseUrl() + method);
            answer.addProperty("authorizationToken", token);
        } else if (path.equals("/v1.0/verification-core/result") && token.equals(string(request, "authorizationToken"))) {
            answer.addProperty("requestId", string(request, "requestId"));
            if (!confirmed) {
                answer.addProperty("failureReason", "CODE_NOT_CONFIRMED");
            }
        } else if (path.endsWith("/invoke") && token.equals(string(request, "authorizationToken"))) {
            answer.addProperty("requestId", string(request, "requestId"));
            answer.addProperty("result", true);
            answer.addProperty("requestInProcess", true);
            answer.addProperty("codeLength", code.length());
        } else if (path.endsWith("/confirm") && token.equals(string(request, "authorizationToken"))) {
            confirmed = code.equals(string(request, "code"));
            answer.addProperty("result", confirmed);
        } else {
            reply(exchange, 404, "{}");
            return;
        }
        reply(exchange, 200, gson.toJson(answer));
    }

    private boolean signed(HttpExchange exchange, String path) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = authorization == null ? null : AUTH.matcher(authorization);
        if (m == null || !m.matches() || !appKey.equals(m.group(1))) {
            return false;
        }
        String md5 = exchange.getRequestHeaders().getFirst("Content-Md5");
        String date = exchange.getRequestHeaders().getFirst("X-M-Date");
        String canonical = exchange.getRequestMethod() + "\n" + path + "\n" + (md5 == null ? "" : md5) + "\n"
                + "application/json" + "\n" + date + "\n" + m.group(2);
        return hmacHex(canonical).equals(m.group(3));
    }

    private String hmacHex(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes("UTF-8"))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
