// Stand-in for the TNG wallet API server and its file host (the app's backend, which cannot be had). A small HTTP
// server on 127.0.0.1 answering, from state it keeps, the calls the app's own code makes: SplashFlow's start-up
// chain (CHECK_VERSION, the version JSON, cert.pem, language files, module zips, GET_KEY_INFO, GET_CERT_INFO),
// login / menu control / refresh-token / logout, SMS validation and msg_checksum, and the APIImpl calls that
// the app's code reaches. Task keys map to paths as libHttps maps them: CHECK_VERSION -> /tng/check-version.
// Settings: src/test/resources/stub-wallet.properties (each key overridable by -Dstub.wallet.KEY). Start alone:
// see main().
package com.ellanix.tng.stub.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class WalletServer {

    private interface Handler {
        JsonObject handle(WalletRequest r, WalletAccounts.User user) throws Exception;
    }

    private static final class Route {
        final boolean needsToken;
        final Handler handler;

        Route(boolean needsToken, Handler handler) {
            this.needsToken = needsToken;
            this.handler = handler;
        }
    }

    /** The route the server gives the app (endPointRoute); every API path starts with it. */
    static final String ROUTE = "/tng";
    /** Modules served as single files, not zips: version-JSON key, file, folder under the cache root. */
    private static final String[][] FILE_MODULES = {{"NATIVE_LANG", "/files/lang/native_language.json", "/language"},
            {"LANGUAGE", "/files/lang/tng-language.js", "/views/common/data"}};

    private final Properties settings;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String baseUrl;
    final WalletKeys keys;
    final WalletAccounts accounts;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** From the settings, module.<KEY>=<version>[,<unzip folder>[,<minimum version>]]: key to those fields. */
    private final Map<String, String[]> modules = new java.util.TreeMap<>();

    private WalletServer(Properties settings) throws Exception {
        this.settings = settings;
        keys = new WalletKeys(settings.getProperty("hmacKey"));
        accounts = new WalletAccounts(settings, keys);
        int port = Integer.parseInt(settings.getProperty("port", "0"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("module.")) {
                modules.put(name.substring(7), (settings.getProperty(name) + ",,").split(",", -1));
            }
        }
        buildFiles();
        addRoutes();
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server with these settings (port 0: any free port; see baseUrl()). */
    public static WalletServer start(Properties settings) throws Exception {
        return new WalletServer(settings);
    }

    /** Starts a server with the settings file. */
    public static WalletServer start() throws Exception {
        return start(loadSettings());
    }

    /**
     * stub-wallet.properties from the class path (test resources), else from src/test/resources under the working
     * folder; a system property stub.wallet.KEY replaces its KEY (port, systemStatus, minimumVersion...).
     */
    public static Properties loadSettings() throws IOException {
        Properties p = new Properties();
        InputStream in = WalletServer.class.getResourceAsStream("/stub-wallet.properties");
        if (in == null) {
            in = new FileInputStream("src/test/resources/stub-wallet.properties");
        }
        try (InputStream s = in) {
            p.load(new java.io.InputStreamReader(s, StandardCharsets.UTF_8));
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("stub.wallet.")) {
                p.setProperty(name.substring("stub.wallet.".length()), System.getProperty(name));
            }
        }
        return p;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The SMS verification code last sent to a user at login (what the user would read off the phone). */
    public String otpFor(String userId) {
        return accounts.users.get(userId).otp;
    }

    /** A password or PIN as the app sends it: RSA-OAEP with the public key of cert.pem, Base64. */
    public String encryptForApp(String plain) throws Exception {
        return keys.encryptRsa(plain);
    }

    /**
     * Start alone, from the project root (it needs only Gson and SpongyCastle; the settings file is read from the
     * class path or from src/test/resources): R=~/.m2/repository; CP=$R/com/google/code/gson/gson/2.8.5/gson-2.8.5.jar
     * plus $R/com/madgag/spongycastle/{pkix,prov,core}/1.54.0.0/*.jar; javac -d /tmp/wallet-server -cp $CP
     * stubs/host/com/ellanix/tng/stub/wallet/*.java; java -cp $CP:/tmp/wallet-server com.ellanix.tng.stub.wallet.WalletServer
     */
    public static void main(String[] args) throws Exception {
        WalletServer s = start();
        System.out.println("[wallet stand-in] listening on " + s.baseUrl());
        for (String path : s.routes.keySet()) {
            System.out.println("  " + s.baseUrl + path);
        }
        for (String path : s.files.keySet()) {
            System.out.println("  " + s.baseUrl + path);
        }
        System.out.println("  " + s.baseUrl + "/files/module-versions.json");
    }

    // ---- files ---------------------------------------------------------------------------------------

    private void buildFiles() throws IOException {
        files.put("/files/cert.pem", keys.certPem.getBytes(StandardCharsets.US_ASCII));
        for (Map.Entry<String, String[]> m : modules.entrySet()) {
            if (fileModule(m.getKey()) != null) {
                continue;
            }
            files.put(zipPath(m.getKey()), zipOf("index.html", "<!DOCTYPE html><html><head><title>" + m.getKey()
                    + "</title></head><body><h1>" + m.getKey() + " module " + m.getValue()[0]
                    + " from the wallet stand-in</h1></body></html>"));
        }
        files.put("/files/zips/animation001.zip", zipOf("img/bubble.png", "not an image: animation stand-in"));
        JsonObject lang = new JsonObject();
        for (String[] t : new String[][]{{"doc_capture", "Capture", "拍攝", "拍摄"}, {"doc_cancel", "Cancel", "取消", "取消"},
                {"doc_drop", "Retake", "重拍", "重拍"}, {"doc_confirm", "Confirm", "確認", "确认"}}) {
            JsonObject entry = new JsonObject();
            entry.addProperty("en", t[1]);
            entry.addProperty("tc", t[2]);
            entry.addProperty("sc", t[3]);
            lang.add(t[0], entry);
        }
        files.put("/files/lang/native_language.json", lang.toString().getBytes(StandardCharsets.UTF_8));
        files.put("/files/lang/tng-language.js", ("var tngLanguage = " + lang + ";\n").getBytes(StandardCharsets.UTF_8));
        for (String page : new String[]{"kyc/index", "kyc/dialog", "download", "forgot-password", "forgot-pin"}) {
            files.put("/files/" + page + ".html", ("<!DOCTYPE html><html><body><h1>" + page
                    + " (wallet stand-in)</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] zipOf(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static String[] fileModule(String key) {
        for (String[] f : FILE_MODULES) {
            if (f[0].equals(key)) {
                return f;
            }
        }
        return null;
    }

    private static String zipPath(String key) {
        return "/files/zips/" + key.toLowerCase() + ".zip";
    }

    /** The version JSON (GetVersion parses the whole object as key -> VersionableWithDownloadContent). */
    private JsonObject versionJson() {
        JsonObject map = new JsonObject();
        for (Map.Entry<String, String[]> m : modules.entrySet()) {
            String[] f = m.getValue();
            String[] single = fileModule(m.getKey());
            map.add(m.getKey(), versionable(Integer.parseInt(f[0]), f[2].isEmpty() ? 0 : Integer.parseInt(f[2]),
                    single != null ? single[1] : zipPath(m.getKey()), single != null ? single[2] : f[1]));
        }
        map.add("PUB_KEY", versionable(keys.generation, keys.generation, "/files/cert.pem", "/cert"));
        return map;
    }

    private JsonObject versionable(int version, int minVersion, String file, String unzipPath) {
        JsonObject v = new JsonObject();
        v.addProperty("version", version);
        v.addProperty("minVersion", minVersion);
        v.addProperty("available", true);
        v.addProperty("downloadPath", baseUrl + file);
        v.addProperty("unzipPath", unzipPath);
        return v;
    }

    // ---- API -----------------------------------------------------------------------------------------

    private void route(boolean needsToken, Handler h, String... paths) {
        for (String p : paths) {
            routes.put(ROUTE + p, new Route(needsToken, h));
        }
    }

    private void addRoutes() {
        route(false, (r, u) -> checkVersion(r), "/check-version");
        route(false, (r, u) -> obj("content", keys.newKeyInfo()), "/get-key-info");
        route(false, (r, u) -> {
            String content = keys.certInfoFor(r.get("msg"));
            if (content == null) {
                throw new WalletAccounts.Failure(WalletAccounts.Error.INVALID_KEY_INFO);
            }
            return obj("content", content);
        }, "/get-cert-info");
        route(false, (r, u) -> login(r), "/login", "/consumer/login", "/consumer/v2/login");
        route(true, (r, u) -> menu(), "/settings/get-app-menu-control");
        // The JS pages send refresh-token through loginRequest too, which reads the same answer as a login's.
        route(true, (r, u) -> loginAnswer(u, accounts.refresh(r.get("token"))), "/refresh-token", "/consumer/v2/refresh-token");
        route(true, (r, u) -> {
            accounts.logout(r.get("token"));
            return new JsonObject();
        }, "/logout", "/consumer/logout");
        route(false, (r, u) -> validate(r), "/sms-validation/v4/validate", "/validate");
        route(false, (r, u) -> mobileResources(), "/get-mobile-resources");
        route(false, (r, u) -> {
            JsonObject o = obj("link", baseUrl + "/files/download.html");
            o.addProperty("messageEN", "Join me on TNG Wallet: " + baseUrl + "/files/download.html");
            o.addProperty("messageTC", "一起用TNG錢包: " + baseUrl + "/files/download.html");
            o.addProperty("messageSC", "一起用TNG钱包: " + baseUrl + "/files/download.html");
            return o;
        }, "/setting-get-invite-msg");
        route(true, (r, u) -> {
            JsonObject a = obj("key", "animation001");
            a.addProperty("version", 1);
            a.addProperty("downloadLink", baseUrl + "/files/zips/animation001.zip");
            JsonArray list = new JsonArray();
            list.add(a);
            JsonObject o = new JsonObject();
            o.add("animations", list);
            return o;
        }, "/setting-get-animations");
        route(true, (r, u) -> {
            JsonObject entry = obj("kycIndexLink", baseUrl + "/files/kyc/index.html");
            entry.addProperty("kycDialogLink", baseUrl + "/files/kyc/dialog.html");
            JsonObject o = new JsonObject();
            o.add("kycResourcesResponseEntry", entry);
            return o;
        }, "/get-kyc-resources");
        route(true, (r, u) -> {
            byte[] pic = r.files.get("profile_pic");
            if (pic == null || pic.length == 0) {
                throw new WalletAccounts.Failure(WalletAccounts.Error.BAD_REQUEST);
            }
            u.profilePic = pic;
            return obj("profilePic", profileUrl(u));
        }, "/upload-profile-pic");
        route(true, (r, u) -> phoneList(r, u, false), "/update-consumer-phonelist");
        route(true, (r, u) -> phoneList(r, u, true), "/update-consumer-phonelist-foreign");
    }

    private JsonObject checkVersion(WalletRequest r) {
        String min = settings.getProperty("minimumVersion", "0");
        String suggest = settings.getProperty("suggestVersion", min);
        String status = settings.getProperty("systemStatus", "normal");
        String asked = r.get("version_number");
        String versionStatus = "maintenance".equalsIgnoreCase(status) ? "MAINTENANCE"
                : asked == null ? "UNKNOWN"
                : compareVersions(asked, min) < 0 ? "FORCE_UPDATE"
                : compareVersions(asked, suggest) < 0 ? "SUGGEST_UPDATE" : "LATEST";
        String[] message = "MAINTENANCE".equals(versionStatus) ? new String[]{"The service is under maintenance.", "系統維護中。", "系统维护中。"}
                : "FORCE_UPDATE".equals(versionStatus) ? new String[]{"Please update the app to continue.", "請更新應用程式。", "请更新应用程序。"}
                : "SUGGEST_UPDATE".equals(versionStatus) ? new String[]{"A new version is available.", "有新版本。", "有新版本。"}
                : new String[]{"", "", ""};
        String[] button = {"Update", "更新", "更新"};
        String[] cancel = {"Later", "稍後", "稍后"};
        JsonObject v = new JsonObject();
        v.addProperty("platform", r.get("platform") == null ? "ANDROID" : r.get("platform"));
        v.addProperty("minimumVersion", min);
        v.addProperty("suggestVersion", suggest);
        v.addProperty("versionStatus", versionStatus);
        v.addProperty("systemStatus", status);
        v.addProperty("forceUpdateURL", settings.getProperty("forceUpdateURL", baseUrl + "/files/download.html"));
        v.addProperty("link", settings.getProperty("forceUpdateURL", baseUrl + "/files/download.html"));
        String[] lang = {"EN", "TC", "SC"};
        for (int i = 0; i < 3; i++) {
            v.addProperty("message" + lang[i], message[i]);
            v.addProperty("buttonMessage" + lang[i], button[i]);
            v.addProperty("cancelButtonMessage" + lang[i], cancel[i]);
            v.addProperty("forgetPasswordLink" + lang[i], baseUrl + "/files/forgot-password.html");
            v.addProperty("forgetPinLink" + lang[i], baseUrl + "/files/forgot-pin.html");
        }
        v.addProperty("endPointDomain", baseUrl);
        v.addProperty("endPointRoute", ROUTE);
        v.addProperty("friendlistServerEndpoint", baseUrl);
        v.addProperty("enableRootCheck", Boolean.parseBoolean(settings.getProperty("enableRootCheck", "true")));
        v.addProperty("moduleZipsURL", baseUrl + "/files/module-versions.json");
        // The version JSON changes with each key pair, so its version does too.
        v.addProperty("moduleZipsVersion", String.valueOf(keys.generation));
        v.addProperty("commonLanguageLink", baseUrl + "/files/lang/tng-language.js");
        JsonObject topup = obj("nameEN", "Bank transfer");
        topup.addProperty("id", 1);
        topup.addProperty("type", "BANK");
        topup.addProperty("enable", true);
        JsonArray topups = new JsonArray();
        topups.add(topup);
        v.add("topupTypes", topups);
        JsonObject o = new JsonObject();
        o.add("systemVersionResponseRetry", v);
        return o;
    }

    /** Dotted versions compared part by part as numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private JsonObject login(WalletRequest r) throws Exception {
        String id = r.get("username") != null ? r.get("username") : r.get("mobileNo");
        String token = accounts.login(id, r.get("password"), deviceId(r));
        return loginAnswer(accounts.users.get(id), token);
    }

    /** What HandleJSCallLoginRequest and the loginRequest handler read: token, consumer.name, media[tngCardTypeId 1].mediaCode. */
    private JsonObject loginAnswer(WalletAccounts.User u, String token) {
        JsonObject consumer = obj("id", u.id);
        consumer.addProperty("name", u.name);
        consumer.addProperty("mobileNo", u.id);
        consumer.addProperty("tngNumber", u.tngNumber);
        consumer.addProperty("profilePic", u.profilePic == null ? "" : profileUrl(u));
        JsonObject media = obj("mediaCode", u.tngNumber);
        media.addProperty("id", 1);
        media.addProperty("consumerId", u.id);
        media.addProperty("status", "ACTIVE");
        media.addProperty("primary", true);
        media.addProperty("tngCardTypeId", 1);
        JsonArray medias = new JsonArray();
        medias.add(media);
        JsonObject o = obj("token", token);
        o.add("consumer", consumer);
        o.add("media", medias);
        return o;
    }

    /** Menu control from the settings: menu.<KEY>=<indexPath>,<enabled>,<visible>,<parent>[,<dependent key>...]. */
    private JsonObject menu() {
        JsonArray list = new JsonArray();
        for (String name : new java.util.TreeSet<>(settings.stringPropertyNames())) {
            if (!name.startsWith("menu.")) {
                continue;
            }
            String[] f = settings.getProperty(name).split(",", -1);
            String key = name.substring(5);
            JsonObject m = obj("menuKey", key);
            m.addProperty("indexPath", f[0]);
            m.addProperty("enable", Boolean.parseBoolean(f[1]));
            m.addProperty("visible", Boolean.parseBoolean(f[2]));
            m.addProperty("parent", f[3].isEmpty() ? null : f[3]);
            m.addProperty("titleKey", "menu_" + key.toLowerCase());
            JsonArray deps = new JsonArray();
            for (int i = 4; i < f.length; i++) {
                deps.add(f[i]);
            }
            m.add("versionDependent", deps);
            if (!Boolean.parseBoolean(f[1])) {
                m.addProperty("msgEN", "This service is not available now.");
                m.addProperty("msgZhHK", "此服務暫停。");
                m.addProperty("msgZhCN", "此服务暂停。");
            }
            list.add(m);
        }
        JsonObject o = new JsonObject();
        o.add("menu", list);
        return o;
    }

    private JsonObject validate(WalletRequest r) throws Exception {
        WalletAccounts.User u;
        if (r.get("token") != null) {
            u = accounts.session(r.get("token"));
        } else {
            String id = r.get("mobileNo") != null ? r.get("mobileNo") : r.get("username");
            u = id == null ? null : accounts.users.get(id);
        }
        if (u == null) {
            throw new WalletAccounts.Failure(WalletAccounts.Error.BAD_REQUEST);
        }
        return obj("signature", accounts.validate(u, r.get("otp") != null ? r.get("otp") : r.get("code"), deviceId(r)));
    }

    /** The device id a call names (device_id; the JS pages have it from getDeviceInfo as device_token). */
    static String deviceId(WalletRequest r) {
        return r.get("device_id") != null ? r.get("device_id") : r.get("device_token");
    }

    private JsonObject mobileResources() {
        JsonObject e = obj("versionJSONURL", baseUrl + "/files/module-versions.json");
        e.addProperty("languageLink", baseUrl + "/files/lang/tng-language.js");
        JsonObject o = new JsonObject();
        o.add("mobileResourcesResponseEntry", e);
        return o;
    }

    /** Friend list: the uploaded contacts [{mobile_no, name}] that are users here come back as consumers. */
    private JsonObject phoneList(WalletRequest r, WalletAccounts.User caller, boolean foreign) throws Exception {
        if (r.json == null || !r.json.startsWith("[")) {
            throw new WalletAccounts.Failure(WalletAccounts.Error.BAD_REQUEST);
        }
        JsonArray found = new JsonArray();
        for (JsonElement c : new JsonParser().parse(r.json).getAsJsonArray()) {
            String number = c.getAsJsonObject().get("mobile_no").getAsString();
            for (WalletAccounts.User u : accounts.users.values()) {
                boolean match = u.id.equals(number) || (!foreign && u.id.equals("852" + number));
                if (match && u != caller) {
                    JsonObject f = obj("id", u.id);
                    f.addProperty("name", u.name);
                    f.addProperty("firstName", u.name.contains(" ") ? u.name.substring(u.name.lastIndexOf(' ') + 1) : u.name);
                    f.addProperty("lastName", u.name.contains(" ") ? u.name.substring(0, u.name.indexOf(' ')) : "");
                    f.addProperty("mobile", u.id);
                    f.addProperty("mobileWOCC", u.id.startsWith("852") ? u.id.substring(3) : u.id);
                    f.addProperty("profilePic", u.profilePic == null ? "" : profileUrl(u));
                    f.addProperty("profileStatus", "ACTIVE");
                    f.addProperty("updateDatetime", String.valueOf(System.currentTimeMillis()));
                    found.add(f);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.add("consumers", found);
        return o;
    }

    private String profileUrl(WalletAccounts.User u) {
        return baseUrl + "/files/profile/" + u.id + ".jpg";
    }

    // ---- HTTP ----------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            WalletRequest r = WalletRequest.read(ex);
            String path = r.path;
            if (path.startsWith("/files/")) {
                byte[] body = path.equals("/files/module-versions.json")
                        ? versionJson().toString().getBytes(StandardCharsets.UTF_8) : fileAt(path);
                log(r, body == null ? "404" : "200");
                send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body, contentType(path));
                return;
            }
            Route route = routes.get(path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path);
            JsonObject answer;
            try {
                if (route == null) {
                    throw new WalletAccounts.Failure(WalletAccounts.Error.NOT_FOUND);
                }
                WalletAccounts.User user = route.needsToken ? accounts.session(r.get("token")) : null;
                accounts.checkChecksum(r, user);
                if (user != null && r.get("pin") != null) {
                    accounts.checkPin(user, r.get("pin"));
                }
                answer = route.handler.handle(r, user);
                answer.addProperty("status", "success");
                for (String k : new String[]{"errorCode", "errorEN", "errorZhHK", "errorZhCN"}) {
                    answer.addProperty(k, "");
                }
            } catch (WalletAccounts.Failure f) {
                answer = obj("status", "fail");
                answer.addProperty("errorCode", f.error.name());
                answer.addProperty("errorEN", f.error.text);
                answer.addProperty("errorZhHK", f.error.text);
                answer.addProperty("errorZhCN", f.error.text);
            }
            log(r, answer.get("status").getAsString() + " " + answer.get("errorCode").getAsString());
            send(ex, route == null ? 404 : 200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private byte[] fileAt(String path) {
        if (path.startsWith("/files/profile/")) {
            WalletAccounts.User u = accounts.users.get(path.substring(15).replace(".jpg", ""));
            return u == null ? null : u.profilePic;
        }
        return files.get(path);
    }

    private static String contentType(String path) {
        return path.endsWith(".json") ? "application/json" : path.endsWith(".zip") ? "application/zip"
                : path.endsWith(".pem") ? "application/x-pem-file" : path.endsWith(".html") ? "text/html"
                : path.endsWith(".js") ? "application/javascript" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(WalletRequest r, String outcome) {
        System.out.println("[wallet stand-in] " + r.method + " " + r.path + " -> " + outcome);
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }
}
