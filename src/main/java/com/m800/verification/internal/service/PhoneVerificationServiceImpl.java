/*
 * Builds, signs and sends the phone verification requests: argument objects become JSON bodies
 * through headerBuilder.toJson, and HttpRequestManager decodes the replies into response types.
 * Every call goes through buildPostRequest, except getAccessNumber, which uses buildGetRequest;
 * both builders take one millisecond timestamp for the nonce and date and sign through
 * RequestSigner with the application secret. coreInvoke and getResult post under
 * v1.0/verification-core/ on the HostSelector's current host, and the other calls use the
 * serviceUrl carried in their arguments plus a slash. The constructor sets neither configuration
 * nor endpointProvider, so their setters must run first.
 */
package com.m800.verification.internal.service;

import android.os.Build;

import com.m800.verification.M800VerificationConfiguration;
import com.m800.verification.internal.HostSelector;
import com.m800.verification.internal.PhoneVerification;
import com.m800.verification.internal.util.Logger;
import com.m800.verification.internal.util.RequestSigner;
import com.m800.verification.internal.network.GetRequest;
import com.m800.verification.internal.network.HttpRequestManager;
import com.m800.verification.internal.network.PostRequest;
import com.m800.verification.internal.service.response.AccessNumberResponse;
import com.m800.verification.internal.service.response.CoreInvokeResponse;
import com.m800.verification.internal.service.response.CoreResultResponse;
import com.m800.verification.internal.service.response.InvokeResponse;
import com.m800.verification.internal.service.response.NotifyResponse;
import com.m800.verification.internal.service.response.TwoFactorMethodConfirmationResponse;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PhoneVerificationServiceImpl implements PhoneVerificationService {

    /**
     * The Android API level as a decimal string, such as 28, sent as mobileOSVersion.
     */
    private static final String SDK_VERSION = String.valueOf(Build.VERSION.SDK_INT);

    /**
     * These verbs are passed to signRequest and match the verbs HttpRequestManagerImpl sends for
     * GET and POST requests.
     */
    private static String METHOD_POST = "POST";
    private static String METHOD_GET = "GET";

    private static final String PATH_PLACEHOLDER = "%s";
    /**
     * Filled with INVOKE_PATH or RESULT_PATH to give v1.0/verification-core/invoke or
     * v1.0/verification-core/result under the current host.
     */
    private static final String CORE_PATH_FORMAT = "v1.0/verification-core/%s";
    /**
     * Used twice: inside CORE_PATH_FORMAT by coreInvoke, and on its own after serviceUrl by
     * invoke.
     */
    private static final String INVOKE_PATH = "invoke";
    /**
     * This path and the notify and confirm paths below are appended to the argument's serviceUrl
     * plus a slash; for example, serviceUrl s gives s/notify.
     */
    private static final String NOTIFY_PATH = "notify";
    private static final String NOTIFY_OUT_PATH = "notifyOut";
    private static final String NOTIFY2_PATH = "notify2";
    /**
     * Used only inside CORE_PATH_FORMAT, by getResult.
     */
    private static final String RESULT_PATH = "result";
    private static final String ACCESS_NUMBER_PATH = "access-number";
    private static final String CONFIRM_PATH = "confirm";
    private static final String ROAMING_KEY = "roaming";
    private static final String APPLICATION_KEY_KEY = "applicationKey";

    private HostSelector endpointProvider;
    private HttpRequestManager networkClient;
    private VerificationHelper headerBuilder;
    private M800VerificationConfiguration configuration;
    private Logger logger;
    private RequestSigner signer;

    private static final String OS_ANDROID = "ANDROID";
    /**
     * Sent as callAction by all three notify calls.
     */
    private static final String CALL_ACTION_DECLINED = "DECLINED";

    public PhoneVerificationServiceImpl(HttpRequestManager networkClient, VerificationHelper headerBuilder,
            RequestSigner signer) {
        this.networkClient = networkClient;
        this.headerBuilder = headerBuilder;
        this.logger = headerBuilder.getLogger();
        this.signer = signer;
    }

    /**
     * Builds a signed GET. The query parameters are copied onto the request, but the signature
     * covers only the URI path of host plus path, with empty strings for Content-Md5 and content
     * type. For example, a host ending in a slash with path access-number/HK signs a path ending
     * in /access-number/HK, whatever the query holds.
     */
    private GetRequest buildGetRequest(String host, String path, Map<String, String> params, long currentTimeInMs) {
        String url = host + path;
        GetRequest request = new GetRequest(url);

        for (String key : params.keySet()) {
            request.addParameter(key, params.get(key));
        }

        URI hostUri;

        try {
            hostUri = new URI(url);
        } catch (URISyntaxException e) {
            // A URL that java.net.URI cannot parse, such as one containing a space, surfaces as an
            // unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }

        String nonce = headerBuilder.createTimestampToken(currentTimeInMs);
        String httpDate = headerBuilder.formatHttpDate(currentTimeInMs);

        String signature = signer.signRequest(configuration.getAppSecret(), METHOD_GET, hostUri.getPath(), "", "",
                httpDate, nonce);

        // Only these three headers are added; the nonce reaches the server inside Authorization.
        request.addHeader(HttpHeaders.ACCEPT, HttpHeaders.APPLICATION_JSON);
        request.addHeader(HttpHeaders.CONTENT_TYPE, HttpHeaders.APPLICATION_JSON);
        request.addHeader(HttpHeaders.AUTHORIZATION, buildAuthorization(nonce, signature));

        return request;
    }

    /**
     * Builds a signed POST: Content-Md5 is computed from the same body string that is set on the
     * request, and the nonce and date share currentTimeInMs. Unlike in
     * MultiDeviceVerificationServiceImpl, the signed path is parsed from the full URL, so it
     * includes any path in the host and a leading slash.
     */
    private PostRequest buildPostRequest(String host, String path, String body, long currentTimeInMs) {

        String contentMd5 = headerBuilder.digestToHex(body);
        String nonce = headerBuilder.createTimestampToken(currentTimeInMs);
        String httpDate = headerBuilder.formatHttpDate(currentTimeInMs);

        String url = host + path;
        PostRequest request = new PostRequest(url);
        request.setBody(body);

        URI hostUri;

        try {
            hostUri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }

        String signature = signer.signRequest(configuration.getAppSecret(), METHOD_POST, hostUri.getPath(),
                contentMd5, HttpHeaders.APPLICATION_JSON_ALIAS, httpDate, nonce);

        request.addHeader(HttpHeaders.ACCEPT, HttpHeaders.APPLICATION_JSON);
        request.addHeader(HttpHeaders.CONTENT_TYPE, HttpHeaders.APPLICATION_JSON);
        request.addHeader(HttpHeaders.AUTHORIZATION, buildAuthorization(nonce, signature));
        // These headers carry the exact Content-Md5 and date values passed to signRequest.
        request.addHeader(HttpHeaders.CONTENT_MD5_ALIAS, contentMd5);
        request.addHeader(HttpHeaders.X_M_DATE_ALIAS, httpDate);

        // Keep-Alive and the fixed User-Agent are sent on POSTs only.
        request.addHeader(HttpHeaders.CONNECTION, HttpHeaders.KEEP_ALIVE);
        request.addHeader(HttpHeaders.USER_AGENT, HttpHeaders.USER_AGENT_VALUE);

        return request;
    }

    /**
     * Formats the scheme, application key, nonce and signature; for example, key K gives M800IVS
     * key="K", nonce="N", signature="S".
     */
    private String buildAuthorization(String nonce, String signature) {
        return String.format("%s key=\"%s\", nonce=\"%s\", signature=\"%s\"", "M800IVS",
                configuration.getApplicationKey(), nonce, signature);
    }

    /**
     * Fills the fields shared by both invoke bodies; invoke passes its InvokeArgs here, so that
     * type supplies every field read below. args.countryCode and args.sessionInfo are
     * dereferenced, so neither may be null.
     */
    private void fillHeaderContent(BaseInvokeHeaderContent content, long currentTimeInMs, CoreInvokeArgs args) {
        content.requestId = args.requestId;
        content.countryCode = args.countryCode.getCountryCode();
        // For example, call code 852 and number 91234567 give +85291234567; the number is appended
        // exactly as given.
        content.phoneNumber = "+" + args.countryCode.getCallCode() + args.phoneNumber;
        content.mobileOSType = OS_ANDROID;
        content.mobileOSVersion = SDK_VERSION;
        content.deviceId = args.deviceId;
        content.applicationKey = configuration.getApplicationKey();
        content.developerKey = configuration.getDeveloperKey();
        // The same millisecond value the caller passes to buildPostRequest for the nonce and date.
        content.timestamp = String.valueOf(currentTimeInMs);

        PhoneVerification.VerificationInfo verificationInfo = args.sessionInfo;

        content.homeMnc = verificationInfo.getHomeMnc();
        content.homeMcc = verificationInfo.getHomeMcc();
        content.currentMnc = verificationInfo.getCurrentMnc();
        content.currentMcc = verificationInfo.getCurrentMcc();

        content.cellularSubscriberId = args.line1Number;
        content.verificationSdkVersion = "3.1.0";
    }

    @Override
    public AccessNumberResponse getAccessNumber(AccessNumberArgs args) {
        // roaming becomes the string true or false; both parameters go into the query string,
        // outside the signed path.
        Map<String, String> params = new HashMap<String, String>();
        params.put(ROAMING_KEY, String.valueOf(args.roaming));
        params.put(APPLICATION_KEY_KEY, configuration.getApplicationKey());

        long currentTimeStamp = System.currentTimeMillis();
        // The URL is serviceUrl, a slash, access-number/, then args.countryCode converted to a
        // string.
        GetRequest request = buildGetRequest(args.serviceUrl + "/", ACCESS_NUMBER_PATH + "/" + args.countryCode, params,
                currentTimeStamp);

        return networkClient.fetch(request, AccessNumberResponse.class);
    }

    @Override
    public CoreInvokeResponse coreInvoke(CoreInvokeArgs args) {
        // One timestamp serves both the body's timestamp field and the request signing.
        long currentTimeStamp = System.currentTimeMillis();

        CoreInvokeHeaderContent content = new CoreInvokeHeaderContent();
        content.method = args.mode;
        content.hardwareIdentifier = headerBuilder.getDeviceName();
        content.bundleIdentifier = args.clientName;

        fillHeaderContent(content, currentTimeStamp, args);

        String path = String.format(CORE_PATH_FORMAT, INVOKE_PATH);
        String body = headerBuilder.toJson(content);

        PostRequest request = buildPostRequest(this.endpointProvider.getCurrentHost(), path, body, currentTimeStamp);

        return networkClient.post(request, CoreInvokeResponse.class);
    }

    @Override
    public CoreResultResponse getResult(CoreResultArgs args) {

        // Unlike the invoke calls, this body carries no timestamp; the time is read only for
        // signing.
        CoreVerificationResultContent content = new CoreVerificationResultContent();
        content.authorizationToken = args.authorizationToken;
        content.requestId = args.requestId;

        String path = String.format(CORE_PATH_FORMAT, RESULT_PATH);
        String body = headerBuilder.toJson(content);

        PostRequest request = buildPostRequest(this.endpointProvider.getCurrentHost(), path, body,
                System.currentTimeMillis());

        return networkClient.post(request, CoreResultResponse.class);
    }

    @Override
    public InvokeResponse invoke(InvokeArgs args) {
        long currentTimeStamp = System.currentTimeMillis();

        InvokeHeaderContent content = new InvokeHeaderContent();
        content.authorizationToken = args.authorizationToken;
        content.language = args.language;
        content.flowType = args.verificationMode;

        fillHeaderContent(content, currentTimeStamp, args);

        String body = headerBuilder.toJson(content);

        // Goes to serviceUrl/invoke, not to the core path that coreInvoke uses.
        PostRequest request = buildPostRequest(args.serviceUrl + "/", INVOKE_PATH, body, currentTimeStamp);

        return networkClient.post(request, InvokeResponse.class);
    }

    @Override
    public NotifyResponse notifyCallEnd(NotifyCallEndArgs args) {
        long currentTimeStart = System.currentTimeMillis();

        NotifyCallEndHeaderContent content = new NotifyCallEndHeaderContent();
        content.authorizationToken = args.authorizationToken;
        // Posts to notify2; incomingTimestamp holds the caller-supplied incoming call time, while
        // timestamp is the send time.
        content.callAction = CALL_ACTION_DECLINED;
        content.callerIdentity = args.callerNumber;
        content.phoneNumber = "+" + args.callCode + args.phoneNumber;
        content.timestamp = String.valueOf(currentTimeStart);
        content.incomingTimestamp = String.valueOf(args.incomingCallTime);
        content.requestId = args.requestId;

        String body = headerBuilder.toJson(content);

        PostRequest request = buildPostRequest(args.serviceUrl + "/", NOTIFY2_PATH, body, currentTimeStart);

        return networkClient.post(request, NotifyResponse.class);
    }

    @Override
    public NotifyResponse notifyCallOut(NotifyCallOutArgs args) {
        long currentTimeStart = System.currentTimeMillis();

        NotifyCallOutHeaderContent content = new NotifyCallOutHeaderContent();
        content.authorizationToken = args.authorizationToken;
        content.callAction = CALL_ACTION_DECLINED;
        // For an outgoing call, the access number fills callerIdentity, the dial time fills
        // incomingTimestamp and the invoke request id fills requestId.
        content.callerIdentity = args.accessNumber;
        content.phoneNumber = "+" + args.callCode + args.phoneNumber;
        content.timestamp = String.valueOf(currentTimeStart);
        content.requestId = args.invokeRequestId;
        content.incomingTimestamp = String.valueOf(args.dialTime);

        String body = headerBuilder.toJson(content);

        PostRequest request = buildPostRequest(args.serviceUrl + "/", NOTIFY_OUT_PATH, body, currentTimeStart);
        return networkClient.post(request, NotifyResponse.class);
    }

    @Override
    public NotifyResponse notifyCallIncoming(NotifyCallIncomingArgs args) {
        long currentTimeMillis = System.currentTimeMillis();

        // Unlike the other two notify bodies, this body has no incomingTimestamp field.
        NotifyCallIncomingHeaderContent content = new NotifyCallIncomingHeaderContent();
        content.authorizationToken = args.authorizationToken;
        content.callAction = CALL_ACTION_DECLINED;
        content.callerIdentity = args.callerNumber;
        content.phoneNumber = "+" + args.callCode + args.phoneNumber;
        content.timestamp = String.valueOf(currentTimeMillis);
        content.requestId = args.requestId;
        String body = headerBuilder.toJson(content);

        PostRequest request = buildPostRequest(args.serviceUrl + "/", NOTIFY_PATH, body, currentTimeMillis);

        return networkClient.post(request, NotifyResponse.class);
    }

    @Override
    public TwoFactorMethodConfirmationResponse confirmTwoFactorMethod(TwoFactorConfirmArgs args) {
        ConfirmTwoMethodHeaderContent content = new ConfirmTwoMethodHeaderContent();
        content.authorizationToken = args.authorizationToken;
        content.code = args.code;
        content.requestId = args.requestId;

        // Gives the same value as System.currentTimeMillis and is used only for signing, since the
        // body holds no timestamp.
        long currentTimeMillis = (new Date()).getTime();
        String body = headerBuilder.toJson(content);
        PostRequest request = buildPostRequest(args.serviceUrl + "/", CONFIRM_PATH, body, currentTimeMillis);

        return networkClient.post(request, TwoFactorMethodConfirmationResponse.class);
    }

    /**
     * Body of notifyCallEnd, serialised by headerBuilder.toJson.
     */
    private static class NotifyCallEndHeaderContent implements Serializable {
        private static final long serialVersionUID = -827138145213024106L;

        String authorizationToken;
        String callAction;
        String callerIdentity;
        String phoneNumber;
        String timestamp;
        String incomingTimestamp;
        String requestId;
    }

    /**
     * Body of getResult: only the token and the request id.
     */
    private static class CoreVerificationResultContent implements Serializable {
        private static final long serialVersionUID = 6348429061477638334L;

        String authorizationToken;
        String requestId;
    }

    /**
     * Body of confirmTwoFactorMethod.
     */
    private static class ConfirmTwoMethodHeaderContent implements Serializable {

        private static final long serialVersionUID = -5553500210627416203L;
        String authorizationToken;
        String code;
        String requestId;
    }

    /**
     * Body of coreInvoke: coreInvoke sets these three fields, and fillHeaderContent fills the
     * inherited ones.
     */
    private static class CoreInvokeHeaderContent extends BaseInvokeHeaderContent implements Serializable {

        private static final long serialVersionUID = -4942814885752482893L;

        String method;
        String hardwareIdentifier;
        String bundleIdentifier;
    }

    /**
     * Fields shared by both invoke bodies, all set by fillHeaderContent; every value is a string,
     * including numbers such as the timestamp.
     */
    private static class BaseInvokeHeaderContent implements Serializable {

        private static final long serialVersionUID = 3836975080682543530L;

        String requestId;
        String countryCode;
        String phoneNumber;
        String mobileOSType;
        String mobileOSVersion;
        String deviceId;
        String applicationKey;
        String developerKey;
        String timestamp;
        String homeMnc;
        String homeMcc;
        String currentMnc;
        String currentMcc;
        String cellularSubscriberId;
        String verificationSdkVersion;
    }

    /**
     * Body of notifyCallOut; it has the same fields as NotifyCallEndHeaderContent but is filled
     * with dial-out values.
     */
    private static class NotifyCallOutHeaderContent implements Serializable {

        private static final long serialVersionUID = 2646368326241611511L;

        String authorizationToken;
        String callAction;
        String callerIdentity;
        String phoneNumber;
        String timestamp;
        String incomingTimestamp;
        String requestId;
    }

    /**
     * Body of notifyCallIncoming.
     */
    private static class NotifyCallIncomingHeaderContent implements Serializable {

        private static final long serialVersionUID = -5273892587540535897L;

        String authorizationToken;
        String callAction;
        String callerIdentity;
        String phoneNumber;
        String timestamp;
        String requestId;
    }

    /**
     * Body of invoke: the authorization token, language and flow type on top of the shared fields.
     */
    private static class InvokeHeaderContent extends BaseInvokeHeaderContent implements Serializable {

        private static final long serialVersionUID = -2746442513431997877L;

        String authorizationToken;
        String language;
        String flowType;
    }

    @Override
    public void setConfiguration(M800VerificationConfiguration configuration) {
        // Must be set before any request, since every request reads the application key or secret
        // from it.
        this.configuration = configuration;
    }

    @Override
    public void setEndpointProvider(HostSelector endpointProvider) {
        // Needed only by coreInvoke and getResult, which post to its current host.
        this.endpointProvider = endpointProvider;
    }
}
