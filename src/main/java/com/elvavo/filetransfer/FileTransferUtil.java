/*
 * Helpers for file transfer code. One helper turns a JSON object reply into a string map. The
 * others build the ELVAVO-SSO Authorization header from a token, an app identifier and a device
 * id, and set that header on a connection builder. FileUpload uses both: it adds the header before
 * POSTing a file and parses the server's reply afterwards.
 */
package com.elvavo.filetransfer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.json.ElvavoJson;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class FileTransferUtil {

    @Nonnull
    public static Map<String, String> parseResponse(@Nullable String response) {
        Map<String, String> retMap;
        try {
            // The anonymous subclass keeps the generic type HashMap<String, String> at runtime, so
            // Jackson maps every value as a string.
            final TypeReference<HashMap<String, String>> typeRef = new TypeReference<HashMap<String, String>>() {
            };
            retMap = ElvavoJson.objectMapperWithNonNull().readValue(response, typeRef);
        } catch (Exception e) {
            retMap = new HashMap<>();
        }
        return retMap;
    }

    /**
     * The arguments are placed in a different order from the parameters. For example, ("app",
     * "dev", "tok") gives ELVAVO-SSO token="tok", aid="app", did="dev".
     */
    public static String genAuthorizationHeader(@NonNull String appIdentifier, @NonNull String deviceId, @NonNull String token) {
        String formatStr = "ELVAVO-SSO token=\"%s\", aid=\"%s\", did=\"%s\"";
        return String.format(formatStr, token, appIdentifier, deviceId);
    }

    public static void addAuthorizationHeader(@NonNull ElvavoHttpUrlConnectionBuilder builder, @NonNull String appIdentifier, @NonNull String deviceId, @NonNull String token) {
        builder.newHeader("Authorization", genAuthorizationHeader(appIdentifier, deviceId, token));
    }
}
