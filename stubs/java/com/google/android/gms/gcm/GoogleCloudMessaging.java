// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not served
// by any registry). register() hands out a registration token for the sender id, kept in the
// app's private preferences so the same install always gets the same token. Pushes: when the
// system property gcm.pushServer names the push connection of the stand-in servers ("host:port",
// set by the messaging servers stand-in), a connection for the token is kept open, as Play
// services keeps one on a phone, and each push {"data":{...}} that comes in is broadcast to the
// app as com.google.android.c2dm.intent.RECEIVE with the data as string extras.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCloudMessaging {
    private static final String PREFS = "gms_gcm_stand_in";
    private static GoogleCloudMessaging instance;

    private final Context context;
    private Thread pushConnection;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    /**
     * Returns the registration token of this install for the given sender ids; throws
     * IOException("INVALID_SENDER") when none is given, as GCM does.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        String key = "token:" + TextUtils.join(",", senderIds);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (GoogleCloudMessaging.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).commit();
            }
            String server = System.getProperty("gcm.pushServer");
            if (server != null && pushConnection == null) {
                String registered = token;
                pushConnection = new Thread(() -> receive(server, registered, senderIds[0]), "gcm-push");
                pushConnection.setDaemon(true);
                pushConnection.start();
            }
            return token;
        }
    }

    /** Keeps the push connection for the token, reconnecting when it drops, and broadcasts each push. */
    private void receive(String server, String token, String senderId) {
        while (true) {
            try (Socket socket = new Socket(server.substring(0, server.lastIndexOf(':')), Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)))) {
                Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
                out.write(new JSONObject().put("op", "gcm").put("token", token) + "\n");
                out.flush();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    JSONObject data = new JSONObject(line).getJSONObject("data");
                    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context.getPackageName());
                    intent.putExtra("from", senderId);
                    for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                        String name = keys.next();
                        intent.putExtra(name, data.getString(name));
                    }
                    context.sendBroadcast(intent);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // connection lost or refused: Play services tries again
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
