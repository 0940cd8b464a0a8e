// Stand-in for the M800 sign-up/provisioning HTTP server (can't be had): POST /v2/users (signed as the SDK's
// HttpRequestManagerImpl signs it) creates the user and the device and answers with credentials, SSO token,
// signed capabilities with their expiry and the allocations (XMPP, file server and SBC); GET
// /1.0/carriers/aliases/<alias>/platforms/<platform>/config (signed as GetCarrierSettingsRequestTask signs it)
// answers the carrier settings; GET /stand-in tells another start command which ports these servers use.
package com.ellanix.tng.stub.messaging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupHttpServer implements AutoCloseable {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern CONFIG_PATH = Pattern.compile("/1\\.0/carriers/aliases/([^/]+)/platforms/([^/]+)/config");

    private final MessagingStore store;
    private final HttpServer server;
    private String xmppAddress;
    private String fileServerUrl;
    private String sbcAddress;

    public SignupHttpServer(MessagingStore store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle).getAttributes().put("trace", store.settings.get("trace"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Where the allocations in the answers send the client: XMPP "host:port", the file server base URL, SBC "host:port". */
    void setAllocations(String xmppHostPort, String fileServerBaseUrl, String sbcHostPort) {
        this.xmppAddress = xmppHostPort;
        this.fileServerUrl = fileServerBaseUrl;
        this.sbcAddress = sbcHostPort;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher config = CONFIG_PATH.matcher(path);
            if ("POST".equals(exchange.getRequestMethod()) && "/v2/users".equals(path)) {
                signup(exchange);
            } else if ("GET".equals(exchange.getRequestMethod()) && config.matches()) {
                carrierConfig(exchange, config.group(1));
            } else if ("GET".equals(exchange.getRequestMethod()) && "/stand-in".equals(path)) {
                ObjectNode ports = JSON.createObjectNode().put("carrier", store.settings.get("carrier"));
                ports.put("xmppPort", Integer.parseInt(xmppAddress.split(":")[1])).put("filePort", java.net.URI.create(fileServerUrl).getPort());
                send(exchange, 200, ports.put("sbcPort", Integer.parseInt(sbcAddress.split(":")[1])));
            } else {
                error(exchange, 404, 40400, "no such endpoint: " + exchange.getRequestMethod() + " " + path);
            }
        } catch (Exception e) {
            error(exchange, 500, 50000, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void signup(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        JsonNode request;
        try {
            request = JSON.readTree(body);
        } catch (IOException e) {
            error(exchange, 400, 40000, "body is not JSON");
            return;
        }
        String deviceId = request.path("mobileDevice").path("uniqueIdentifier").asText("");
        String md5 = header(exchange, "Content-Md5");
        String contentType = header(exchange, "Content-Type");
        String date = header(exchange, "X-M-Date");
        String nonce = header(exchange, "X-M-Nonce");
        String[] basic = basic(header(exchange, "Authorization"));
        MessagingSettings s = store.settings;
        String refusal = null;
        if (deviceId.isEmpty()) refusal = "mobileDevice.uniqueIdentifier missing";
        else if (!"application/json".equals(contentType)) refusal = "Content-Type must be application/json";
        else if (!MessagingStore.md5AsSdk(body).equals(md5)) refusal = "Content-Md5 does not match the body";
        else if (!fresh(date)) refusal = "X-M-Date missing or outside the request window";
        else if (basic == null || !s.get("appKey").equals(basic[0])) refusal = "unknown application key";
        else if (!MessagingStore.hmacHex(s.get("developerKey"), deviceId + "\n" + md5 + "\n" + contentType + "\n" + date + "\n" + nonce).equals(basic[1]))
            refusal = "bad signature";
        else if (!store.useNonce(deviceId, nonce)) refusal = "nonce already used";
        if (refusal != null) {
            error(exchange, 401, 40100, refusal);
            return;
        }
        if (!s.get("appKey").equals(request.path("applicationKey").asText())) {
            error(exchange, 403, 40300, "applicationKey does not match the signed key");
            return;
        }
        if (!s.get("carrier").equals(request.path("carrierIdentifier").asText())) {
            error(exchange, 404, 40401, "unknown carrier " + request.path("carrierIdentifier").asText());
            return;
        }
        JsonNode identity = request.path("userIdentity");
        String identifier = identity.path("identifier").asText("");
        String identifierType = identity.path("identifierType").asText("");
        if (identifier.isEmpty() || !("PHONE_NUMBER".equals(identifierType) || "SDK".equals(identifierType))) {
            error(exchange, 400, 40001, "userIdentity needs identifier and identifierType PHONE_NUMBER or SDK");
            return;
        }
        String validationType = request.path("validationType").asText("PASSIVE");
        if (!"PASSIVE".equals(validationType)) {
            // No verification server behind this stand-in: codes from the verification SDK can't be checked.
            error(exchange, 403, 40301, "validation " + validationType + " can't be checked here");
            return;
        }
        String countryCode = identity.path("countryCode").isTextual() ? identity.path("countryCode").asText() : null;
        boolean[] created = new boolean[1];
        MessagingStore.User user = store.findOrCreateUser(identifier, identifierType, countryCode, created);
        MessagingStore.Device device = store.registerDevice(user, deviceId);
        JsonNode mobile = request.path("mobileDevice");
        device.platform = mobile.path("platformIdentifier").asText(null);
        device.osVersion = mobile.path("osIdentifier").asText(null);
        device.model = mobile.path("hardwareIdentifier").asText(null);

        ObjectNode answer = JSON.createObjectNode();
        answer.put("@type", "UserSignupResponseV2");
        answer.put("username", user.username);
        answer.put("carrierName", s.get("carrier"));
        answer.put("password", user.password);
        answer.put("ssoToken", device.ssoToken);
        answer.put("deviceSecret", device.secret);
        putCapabilities(answer, device);
        answer.put("signupResult", created[0] ? "NEW_USER" : "EXISTING_USER");
        answer.put("verified", false);
        if ("PHONE_NUMBER".equals(identifierType)) answer.put("e164PhoneNumber", user.username);
        answer.set("provisionalInformation", provisionalInformation(countryCode));
        send(exchange, 200, answer);
    }

    /** Capabilities granted now, their expiry and their signature with the device secret. */
    void putCapabilities(ObjectNode answer, MessagingStore.Device device) {
        String capabilities = store.settings.get("capabilities");
        long expires = store.capabilitiesExpiry();
        answer.put("capabilities", capabilities);
        answer.put("expires", expires);
        answer.put("capsig", MessagingStore.capsig(device.secret, capabilities, String.valueOf(expires)));
    }

    /** Allocations (IM, file server and SBC, all MAIN) and the attributes the SDK stores from provisioning. */
    ObjectNode provisionalInformation(String countryCode) {
        ObjectNode info = JSON.createObjectNode();
        ArrayNode allocations = info.putArray("allocations");
        String[] im = xmppAddress.split(":");
        allocations.add(allocation("com.elvavo.resource.im", im[0], im[1], "xmpp"));
        java.net.URI fs = java.net.URI.create(fileServerUrl);
        allocations.add(allocation("com.elvavo.resource.fs.processor", fs.getHost(), String.valueOf(fs.getPort()), fs.getScheme()));
        String[] sbc = sbcAddress.split(":");
        allocations.add(allocation("com.elvavo.resource.sbc", sbc[0], sbc[1], "tcp"));
        ArrayNode attributes = info.putArray("attributes");
        attributes.addObject().put("name", "com.elvavo.service.voip.virtual.prefix").put("value", store.settings.get("voipPrefix"));
        if (countryCode != null) info.put("countryCode", countryCode);
        return info;
    }

    private static ObjectNode allocation(String type, String host, String port, String protocol) {
        ObjectNode a = JSON.createObjectNode();
        a.put("type", type).put("host", host).put("port", port).put("protocol", protocol);
        a.putArray("attributes").addObject().put("name", "com.elvavo.resource.priority").put("value", "MAIN");
        return a;
    }

    private void carrierConfig(HttpExchange exchange, String alias) throws IOException {
        String deviceUid = header(exchange, "DEVICE_UNIQUE_ID");
        String date = header(exchange, "X-M-Date");
        String nonce = header(exchange, "X-M-Nonce");
        String[] basic = basic(header(exchange, "Authorization"));
        MessagingSettings s = store.settings;
        if (!s.get("carrierAlias").equals(alias)) {
            error(exchange, 404, 40402, "unknown carrier alias " + alias);
        } else if (basic == null || deviceUid == null || !deviceUid.equals(basic[0]) || !fresh(date)
                || !MessagingStore.hmacHex(alias, deviceUid + "\n" + date + "\n" + nonce).equals(basic[1])
                || !store.useNonce(deviceUid, nonce)) {
            error(exchange, 401, 40100, "bad signature, date or nonce");
        } else {
            ObjectNode answer = JSON.createObjectNode();
            answer.put("carrier_id", s.get("carrier"));
            answer.put("developer_key", s.get("developerKey"));
            answer.putObject("application").put("identifier", s.get("appIdentifier")).put("key", s.get("appKey")).put("secret", s.get("appSecret"));
            send(exchange, 200, answer);
        }
    }

    /** The X-M-Date header ("E, dd MMM yyyy HH:mm:ss z", GMT) within the request window of the server clock. */
    private boolean fresh(String date) {
        if (date == null) return false;
        SimpleDateFormat format = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return Math.abs(format.parse(date).getTime() - System.currentTimeMillis()) <= store.settings.millis("requestWindowSeconds");
        } catch (ParseException e) {
            return false;
        }
    }

    /** user and password of a Basic header, or null. */
    private static String[] basic(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.ISO_8859_1);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The SDK's error body (MUMSHttpErrorResponse): {"error":{"code":..,"message":..}}. */
    static void error(HttpExchange exchange, int status, long code, String message) throws IOException {
        ObjectNode answer = JSON.createObjectNode();
        answer.putObject("error").put("code", code).put("message", message);
        send(exchange, status, answer);
    }

    static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
        send(exchange, status, "application/json", JSON.writeValueAsBytes(json));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (Boolean.parseBoolean(String.valueOf(exchange.getHttpContext().getAttributes().get("trace")))) {
            System.err.println("[http " + exchange.getLocalAddress().getPort() + "] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " -> " + status + (contentType.startsWith("application/json") ? " " + new String(body, java.nio.charset.StandardCharsets.UTF_8) : ""));
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
