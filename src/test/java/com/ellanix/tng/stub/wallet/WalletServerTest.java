package com.ellanix.tng.stub.wallet;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/** The wallet stand-in's own rules: passwords, tokens, lockout and msg_checksum. */
public class WalletServerTest {
    private static final String USER = "85291234567";
    private WalletServer server;

    private WalletServer start(String tokenTtlSeconds) throws Exception {
        Properties settings = WalletServer.loadSettings();
        settings.setProperty("port", "0");
        settings.setProperty("tokenTtlSeconds", tokenTtlSeconds);
        server = WalletServer.start(settings);
        return server;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    private JsonObject post(String path, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JsonParser().parse(new String(WalletRequest.readAll(c.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private String login(String password) throws Exception {
        JsonObject r = post("/tng/login", "username", USER, "password", server.encryptForApp(password), "device_id", "dev-1");
        return r.get("status").getAsString().equals("success") ? r.get("token").getAsString() : r.get("errorCode").getAsString();
    }

    private String menuStatus(String token, String... more) throws Exception {
        String[] kv = new String[2 + more.length];
        kv[0] = "token";
        kv[1] = token;
        System.arraycopy(more, 0, kv, 2, more.length);
        JsonObject r = post("/tng/settings/get-app-menu-control", kv);
        return r.get("status").getAsString() + r.get("errorCode").getAsString();
    }

    @Test
    public void rightPasswordGivesATokenThatOpensMenuControlAndLogoutEndsIt() throws Exception {
        start("900");
        String token = login("Passw0rd!");
        assertEquals("success", menuStatus(token));
        assertEquals("success", post("/tng/logout", "token", token).get("status").getAsString());
        assertEquals("failINVALID_TOKEN", menuStatus(token));
    }

    @Test
    public void wrongPasswordIsRefusedAndLocksTheAccountAfterFiveTries() throws Exception {
        start("900");
        for (int i = 0; i < 4; i++) {
            assertEquals("INVALID_CREDENTIALS", login("wrong"));
        }
        assertEquals("ACCOUNT_LOCKED", login("wrong"));
        assertEquals("ACCOUNT_LOCKED", login("Passw0rd!"));
    }

    @Test
    public void wrongAndExpiredTokensAreRefused() throws Exception {
        start("0");
        assertEquals("failINVALID_TOKEN", menuStatus("0123456789abcdef"));
        assertEquals("failTOKEN_EXPIRED", menuStatus(login("Passw0rd!")));
    }

    @Test
    public void onceValidatedCallsNeedTheRightChecksum() throws Exception {
        start("900");
        String token = login("Passw0rd!");
        JsonObject v = post("/tng/sms-validation/v4/validate", "token", token, "otp", server.otpFor(USER));
        String signature = v.get("signature").getAsString();
        String epoch = String.valueOf(System.currentTimeMillis());
        // HandleJSCallAPIRequest: values ordered by name (epoch_time_ms, token), joined by "|", HMAC under the signature.
        String checksum = Base64.getEncoder().encodeToString(WalletKeys.hmac(signature, epoch + "|" + token));

        assertEquals("success", menuStatus(token, "epoch_time_ms", epoch, "msg_checksum", checksum));
        assertEquals("failINVALID_CHECKSUM", menuStatus(token, "epoch_time_ms", epoch, "msg_checksum", checksum.substring(1) + "A"));
        assertEquals("failINVALID_CHECKSUM", menuStatus(token));
    }
}
