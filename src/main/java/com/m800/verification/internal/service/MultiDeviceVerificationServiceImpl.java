/*
 * Client for the QR-code device verification endpoints: it generates a code with a signed POST,
 * and validates a code and polls its status with unsigned GETs. Every request is built on the host
 * that HostSelector currently returns and is sent through HttpRequestManager, which decodes the
 * reply into a response type. The constructor leaves configuration and endpointProvider null, so
 * both setters must run before generateDeviceCode, and setEndpointProvider before the other two
 * calls.
 */
package com.m800.verification.internal.service;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.internal.HostSelector;
import com.m800.verification.internal.util.RequestSigner;
import com.m800.verification.internal.network.GetRequest;
import com.m800.verification.internal.network.HttpRequestManager;
import com.m800.verification.internal.network.HttpResponse;
import com.m800.verification.internal.network.PostRequest;
import com.m800.verification.internal.service.response.DeviceCodeGenerateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidateResponse;
import com.m800.verification.internal.service.response.DeviceCodeValidationStatusResponse;

import java.io.Serializable;
import java.net.HttpURLConnection;

public class MultiDeviceVerificationServiceImpl implements MultiDeviceVerificationService {
    /**
     * These paths are joined to the host by plain concatenation, so the host string must supply
     * the separating slash; for example, host h/ gives h/v1.0/qr-codes/verify.
     */
    private static final String QR_CODES_PATH = "v1.0/qr-codes";
    private static final String VERIFY_PATH_SUFFIX = "/verify";
    private static final String STATUS_PATH_SUFFIX = "/status";

    private RequestSigner signer;
    private HttpRequestManager networkClient;
    private VerificationHelper headerBuilder;
    private M800VerificationConfiguration configuration;
    private HostSelector endpointProvider;
    
    /**
     * Its one field, the application key, is serialised by headerBuilder.toJson into the
     * generateDeviceCode body.
     */
    private static class GenerationCodeBody implements Serializable {
        private static final long serialVersionUID = 870930159325414378L;
        
        String applicationKey;
    }

    public MultiDeviceVerificationServiceImpl(HttpRequestManager networkClient,
            VerificationHelper headerBuilder, RequestSigner signer) {
        this.networkClient = networkClient;
        this.headerBuilder = headerBuilder;
        this.signer = signer;
    }

    /**
     * Builds a POST whose Content-Md5, X-M-Date, X-M-Nonce and Authorization headers carry the
     * same values passed to signRequest, all derived from the one currentTimeInMs. The signed path
     * is the relative path as passed, such as v1.0/qr-codes, not a path parsed from the full URL.
     */
    private PostRequest buildSignedRequest(String host, String path, String body, long currentTimeInMs) {
        String url = host + path;
        PostRequest request = new PostRequest(url);
        request.setBody(body);

        String requestMethod = "POST";

        String contentMd5 = headerBuilder.digestToHex(body);
        String httpDate = headerBuilder.formatHttpDate(currentTimeInMs);
        String nonce = headerBuilder.createTimestampToken(currentTimeInMs);

        String signature = signer.signRequest(configuration.getAppSecret(), requestMethod, path,
                contentMd5, HttpHeaders.APPLICATION_JSON_ALIAS, httpDate, nonce);

        // Example: key K, nonce N and signature S give M800IVS key="K", nonce="N", signature="S".
        String authorization = String.format("%s key=\"%s\", nonce=\"%s\", signature=\"%s\"", "M800IVS",
                configuration.getApplicationKey(), nonce, signature);

        request.addHeader(HttpHeaders.CONTENT_TYPE, HttpHeaders.APPLICATION_JSON);
        request.addHeader(HttpHeaders.CONTENT_MD5, contentMd5);
        request.addHeader(HttpHeaders.X_M_DATE, httpDate);
        request.addHeader(HttpHeaders.X_M_NONCE, nonce);
        request.addHeader(HttpHeaders.AUTHORIZATION, authorization);

        return request;
    }

    @Override
    public DeviceCodeGenerateResponse generateDeviceCode() {

        GenerationCodeBody content = new GenerationCodeBody();
        content.applicationKey = configuration.getApplicationKey();

        String body = headerBuilder.toJson(content);

        long currentTimeInMs = System.currentTimeMillis();
        PostRequest request = buildSignedRequest(endpointProvider.getCurrentHost(),
                QR_CODES_PATH, body, currentTimeInMs);

        return networkClient.post(request, DeviceCodeGenerateResponse.class);
    }

    @Override
    public DeviceCodeValidateResponse validateCode(String code, String countryCode,
            String phoneNumber) {
        // Unlike generateDeviceCode, this GET is unsigned and adds no headers; buildUrl turns the
        // three parameters into a URL-encoded query string.
        GetRequest request = new GetRequest(endpointProvider.getCurrentHost() + QR_CODES_PATH
                + VERIFY_PATH_SUFFIX);
        request.addParameter("code", code);
        request.addParameter("phone-number", phoneNumber);
        request.addParameter("country-code", countryCode);

        return networkClient.fetch(request, DeviceCodeValidateResponse.class);
    }

    @Override
    public DeviceCodeValidationStatusResponse getValidationStatus(String code) {
        GetRequest request = new GetRequest(endpointProvider.getCurrentHost() + QR_CODES_PATH
                + STATUS_PATH_SUFFIX);
        request.addParameter("code", code);

        // fetchWithResponse keeps the status code; any status other than 200 or 202 has already
        // thrown by the time it returns.
        HttpResponse<DeviceCodeValidationStatusResponse> response = networkClient
                .fetchWithResponse(request, DeviceCodeValidationStatusResponse.class);

        // 202 means the code has not been verified yet
        return response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED ? null : response.getData();
    }

    @Override
    public void setConfiguration(M800VerificationConfiguration configuration) {
        // Must be set before generateDeviceCode, which reads the application key and secret from
        // it.
        this.configuration = configuration;
    }

    @Override
    public void setEndpointProvider(HostSelector endpointProvider) {
        // Supplies the host for all three requests and is read on each call, so a host change
        // applies to the next request.
        this.endpointProvider = endpointProvider;
    }
}
