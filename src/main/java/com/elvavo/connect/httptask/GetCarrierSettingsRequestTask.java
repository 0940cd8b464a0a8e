/*
 * Fetches the configuration for a carrier alias on the device's platform with a signed request,
 * trying the signup servers from the configuration in list order. The base retry loop passes the
 * attempt number, which picks the server for the URL, and asks for a new connection on each
 * attempt. Each connection gets a fresh date, nonce and Authorization header built from the alias
 * and device id. The base class parses the JSON reply into MUMSGetCarrierSettingsResponse.
 */
package com.elvavo.connect.httptask;

import android.content.Context;

import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.management.messages.MUMSGetCarrierSettingsResponse;
import com.elvavo.utils.DeviceInfoHelper;
import com.elvavo.utils.ElvavoScheduler;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GetCarrierSettingsRequestTask extends M800HttpRequestTask<String, MUMSGetCarrierSettingsResponse> {
    private static final String TAG = GetCarrierSettingsRequestTask.class.getSimpleName();
    private List<String> signupServers = new ArrayList<>();
    private String platformIdentifier;

    public GetCarrierSettingsRequestTask(final Context context,
                                         final ElvavoScheduler scheduler,
                                         final AuthorizationHeaderGenerator authorizationHeaderGenerator,
                                         final ElvavoConnectConfiguration elvavoConnectConfiguration) {
        super(context, MUMSGetCarrierSettingsResponse.class, scheduler,
                authorizationHeaderGenerator, elvavoConnectConfiguration);

        // The list is copied once here, so the server count and order stay fixed for this task's
        // lifetime.
        this.signupServers.addAll(Arrays.asList(elvavoConnectConfiguration.getHttpSignupServers()));
        this.platformIdentifier =  elvavoConnectConfiguration.getMobileDevice().getPlatformIdentifier();
    }

    @Override
    protected String buildUrl(final String carrier, final int attempt) {
        return formatServerUrl(carrier, attempt);
    }

    @Override
    protected ElvavoHttpUrlConnection createConnection(URL url, String carrier) throws IOException {
        String deviceUid = new DeviceInfoHelper(context).getUniqueIdentifier();
        String date = formatCurrentDate();
        // The nonce is the current time in milliseconds as decimal text. The nonce and the date
        // are both signed and also sent as headers, so each attempt carries its own matching pair.
        String nonce = String.valueOf(System.currentTimeMillis());
        String authHeader = authGenerator.generate(carrier, deviceUid, date, nonce);

        return new ElvavoHttpUrlConnectionBuilder(url, "GET")
                .connectionTimeout(configuration.getHttpConnectionTimeout())
                .readTimeout(configuration.getHttpSocketTimeout())
                .newHeader("Authorization", authHeader)
                .newHeader("DEVICE_UNIQUE_ID", deviceUid)
                .newHeader("X-M-Date", date)
                .newHeader("X-M-Nonce", nonce)
                .build();
    }

    @Override
    protected int getServerCount() {
        return signupServers.size();
    }

    private String formatCurrentDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Locale.US keeps day and month names in English whatever the device locale, and the GMT
        // zone makes the time independent of the device's own zone.
        String date = simpleDateFormat.format(new Date()); //GMT
        // If the zone is rendered with an offset suffix, removing +00:00 leaves it as plain GMT.
        date = date.replace("+00:00", ""); //remove +00:00 for GMT.
        return date;
    }

    private String formatServerUrl(final String carrier, int attempt) {
        // attempt indexes the server list, and the base loop keeps it below getServerCount. With
        // server S, alias A and platform P, the URL is
        // S/1.0/carriers/aliases/A/platforms/P/config.
        return signupServers.get(attempt)
                + "/1.0/carriers/aliases/"
                + carrier
                + "/platforms/"
                + platformIdentifier
                + "/config";
    }
}
