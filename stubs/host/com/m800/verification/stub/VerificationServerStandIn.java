// Stand-in for the M800 verification server (IVS), test scope, on 127.0.0.1: the core invoke/result API and every
// method behind it. SMS and IVR: invoke sends a fresh code to the number (codeSentTo), confirm checks it. MO: the
// access number of the ISO country is served; notifyOut verifies the number when a call from it reached that access
// number on the phone network (PhoneNetwork). MT: invoke has a new caller number call the phone (PhoneNetwork, which
// rings this device when the number is its own); notify verifies the number when the caller reported is that one,
// notify2 is the end of that call. Multi-device: POST v1.0/qr-codes gives a new code, GET v1.0/qr-codes/verify lets a
// verified device confirm it, GET v1.0/qr-codes/status answers 202 until then. Every request but those two GETs must
// carry the client's "M800IVS" signature (HMAC-SHA256 with the app secret over method, path, Content-Md5, type, date
// and nonce; a GET sends no X-M-Date, its date is the one its nonce carries), otherwise it is answered 401; a body
// whose MD5 is not its Content-Md5 is refused with 400.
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
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class VerificationServerStandIn implements HttpHandler {
    private static final Pattern AUTH = Pattern.compile("M800IVS key=\"([^\"]*)\", nonce=\"([^\"]*)\", signature=\"([^\"]*)\"");
    private static final Pattern METHOD_PATH = Pattern.compile("/(sms|ivr|mo|mt)/([^/]+)(?:/([A-Za-z]+))?");
    /** How long after accepting an MT invoke the server's call goes out. */
    private static final long MT_CALL_DELAY_MS = 1000;

    private final String appKey;
    private final String appSecret;
    private final Map<String, String> accessNumbers = new HashMap<String, String>();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /** One verification per authorization token of a core invoke. */
    private final Map<String, Verification> verifications = new ConcurrentHashMap<String, Verification>();
    private final Map<String, String> codesSent = new ConcurrentHashMap<String, String>();
    /** Multi-device codes by QR code. */
    private final Map<String, DeviceCode> deviceCodes = new ConcurrentHashMap<String, DeviceCode>();
    /** Bodies received by the core invoke, for the test to read. */
    public final List<JsonObject> coreInvokes = new CopyOnWriteArrayList<JsonObject>();

    private static class Verification {
        final String method;
        final String phoneNumber;
        String code;
        String caller;
        volatile boolean confirmed;

        Verification(String method, String phoneNumber) {
            this.method = method;
            this.phoneNumber = phoneNumber;
        }
    }

    private static class DeviceCode {
        final String verificationCode;
        volatile String countryCode;
        volatile String identifier;

        DeviceCode(String verificationCode) {
            this.verificationCode = verificationCode;
        }
    }

    /** accessNumbers: the MO access number of each ISO country, "HK:85230018000,SG:6531580000"; port 0: any. */
    public VerificationServerStandIn(String appKey, String appSecret, int port, String accessNumbers) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        for (String entry : accessNumbers.split("\\s*,\\s*")) {
            String[] isoAndNumber = entry.split(":");
            this.accessNumbers.put(isoAndNumber[0].trim().toUpperCase(Locale.US), isoAndNumber[1].trim());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last code that SMS or IVR gave to a number ("+85291234567"), as its user would read or hear it. */
    public String codeSentTo(String phoneNumber) {
        return codesSent.get(phoneNumber);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/v1.0/qr-codes/verify")) {
            DeviceCode deviceCode = findDeviceCode(query.get("code"));
            if (deviceCode != null) {
                deviceCode.countryCode = query.get("country-code");
                deviceCode.identifier = query.get("phone-number");
            }
            reply(exchange, 200, "{\"success\":" + (deviceCode != null) + "}");
            return;
        }
        if (path.equals("/v1.0/qr-codes/status")) {
            DeviceCode deviceCode = query.get("code") == null ? null : deviceCodes.get(query.get("code"));
            if (deviceCode == null) {
                reply(exchange, 404, "{}");
            } else if (deviceCode.identifier == null) {
                reply(exchange, 202, "{}");
            } else {
                JsonObject identity = new JsonObject();
                identity.addProperty("countryCode", deviceCode.countryCode);
                identity.addProperty("identifier", deviceCode.identifier);
                JsonObject answer = new JsonObject();
                answer.add("identity", identity);
                answer.addProperty("verificationToken", UUID.randomUUID().toString());
                reply(exchange, 200, gson.toJson(answer));
            }
            return;
        }
        // the multi-device client signs its path as it joins it to the host, without the leading "/"
        if (!signed(exchange, path.startsWith("/v1.0/qr-codes") ? path.substring(1) : path)) {
            reply(exchange, 401, "{\"error\":\"bad signature\"}");
            return;
        }
        if (!body.isEmpty() && !md5Hex(body).equalsIgnoreCase(header(exchange, "Content-Md5"))) {
            reply(exchange, 400, "{\"error\":\"Content-Md5 does not match the body\"}");
            return;
        }
        JsonObject request = body.isEmpty() ? new JsonObject() : gson.fromJson(body, JsonObject.class);
        Verification verification = verifications.get(String.valueOf(string(request, "authorizationToken")));
        Matcher methodPath = METHOD_PATH.matcher(path);
        JsonObject answer = new JsonObject();
        if (path.equals("/v1.0/verification-core/invoke")) {
            coreInvokes.add(request);
            String method = request.get("method").getAsString().toLowerCase(Locale.US);
            String token = UUID.randomUUID().toString();
            verifications.put(token, new Verification(method, request.get("phoneNumber").getAsString()));
            answer.addProperty("requestId", request.get("requestId").getAsString());
            answer.addProperty("serviceUrl", getBaseUrl() + method);
            answer.addProperty("authorizationToken", token);
        } else if (path.equals("/v1.0/verification-core/result") && verification != null) {
            answer.addProperty("requestId", string(request, "requestId"));
            if (!verification.confirmed) {
                answer.addProperty("failureReason", "NOT_VERIFIED");
            }
        } else if (path.equals("/v1.0/qr-codes") && appKey.equals(string(request, "applicationKey"))) {
            String qrCode = UUID.randomUUID().toString();
            DeviceCode deviceCode = new DeviceCode(digits(6));
            deviceCodes.put(qrCode, deviceCode);
            answer.addProperty("qrCode", qrCode);
            answer.addProperty("verificationCode", deviceCode.verificationCode);
        } else if (methodPath.matches() && methodPath.group(2).equals("access-number") && methodPath.group(3) != null
                && accessNumbers.containsKey(methodPath.group(3).toUpperCase(Locale.US))) {
            answer.addProperty("accessNumber", accessNumbers.get(methodPath.group(3).toUpperCase(Locale.US)));
        } else if (methodPath.matches() && verification != null && verification.method.equals(methodPath.group(1))) {
            answer.addProperty("requestId", string(request, "requestId"));
            String step = methodPath.group(2);
            if (step.equals("invoke")) {
                answer.addProperty("result", true);
                answer.addProperty("requestInProcess", true);
                if (verification.method.equals("sms") || verification.method.equals("ivr")) {
                    verification.code = digits(4);
                    codesSent.put(verification.phoneNumber, verification.code);
                    answer.addProperty("codeLength", verification.code.length());
                } else if (verification.method.equals("mt")) {
                    verification.caller = "+852" + digits(8);
                    PhoneNetwork.missedCall(verification.caller, verification.phoneNumber, MT_CALL_DELAY_MS);
                }
            } else if (step.equals("confirm") && verification.code != null) {
                verification.confirmed = verification.code.equals(string(request, "code"));
                answer.addProperty("result", verification.confirmed);
            } else if (step.equals("notifyOut") && verification.method.equals("mo")) {
                verification.confirmed = verification.phoneNumber.equals(string(request, "phoneNumber"))
                        && PhoneNetwork.callsTo(string(request, "callerIdentity")).remove(verification.phoneNumber);
                answer.addProperty("result", verification.confirmed);
            } else if (step.equals("notify") && verification.caller != null) {
                verification.confirmed = verification.caller.equals(string(request, "callerIdentity"));
                answer.addProperty("result", verification.confirmed);
            } else if (step.equals("notify2") && verification.caller != null) {
                answer.addProperty("result", verification.confirmed);
            } else {
                reply(exchange, 404, "{}");
                return;
            }
        } else {
            reply(exchange, 404, "{}");
            return;
        }
        reply(exchange, 200, gson.toJson(answer));
    }

    private DeviceCode findDeviceCode(String code) {
        for (Map.Entry<String, DeviceCode> entry : deviceCodes.entrySet()) {
            if (entry.getKey().equals(code) || entry.getValue().verificationCode.equals(code)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private boolean signed(HttpExchange exchange, String path) {
        String authorization = header(exchange, "Authorization");
        Matcher m = authorization == null ? null : AUTH.matcher(authorization);
        if (m == null || !m.matches() || !appKey.equals(m.group(1))) {
            return false;
        }
        String nonce = m.group(2);
        String md5 = header(exchange, "Content-Md5");
        boolean post = exchange.getRequestMethod().equals("POST");
        String head = exchange.getRequestMethod() + "\n" + path + "\n" + (md5 == null ? "" : md5) + "\n"
                + (post ? "application/json" : "") + "\n";
        if (header(exchange, "X-M-Date") != null) {
            return hmacHex(head + header(exchange, "X-M-Date") + "\n" + nonce).equals(m.group(3));
        }
        // the nonce is a random number of one or two digits, the seconds and ".mmm000"
        int dot = nonce.indexOf('.');
        for (int prefix = 1; prefix <= 2 && dot > prefix; prefix++) {
            long time = Long.parseLong(nonce.substring(prefix, dot)) * 1000 + Long.parseLong(nonce.substring(dot + 1, dot + 4));
            SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            if (hmacHex(head + format.format(new Date(time)) + "\n" + nonce).equals(m.group(3))) {
                return true;
            }
        }
        return false;
    }

    private String hmacHex(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appSecret.getBytes("UTF-8"), "HmacSHA256"));
            return hex(mac.doFinal(content.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String body) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(body.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private String digits(int count) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < count; i++) {
            digits.append(random.nextInt(10));
        }
        return digits.toString();
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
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
