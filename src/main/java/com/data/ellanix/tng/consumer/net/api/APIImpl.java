/*
 * Builds an APIRequest for each named server task and hands it to call, callCheck or
 * callWithDefaultClient, which send its HttpRequest through an HTTP client and wrap the returned
 * string with makeAPIResult. Most methods use APIRequest.quickGet or quickPost with a flat array
 * of alternating keys and values. The rest build an HttpRequest by hand when they need a full URL,
 * a JSON body, a query token or a file part. The static httpClient is shared by call and callCheck
 * and is filled lazily with TNGHttpClient's default unless setHttpClient ran first. makeAPIResult
 * marks every result FINISHED, and SUCCESS only when the response is non-empty and
 * CurlErrorMatcher finds no error in it.
 */
package com.data.ellanix.tng.consumer.net.api;

import com.data.ellanix.tng.consumer.cache.FileManager;
import com.data.ellanix.tng.consumer.entity.APIRequest;
import com.data.ellanix.tng.consumer.entity.APIResult;
import com.data.ellanix.tng.consumer.entity.mapper.APIRequestMapper;
import com.data.ellanix.tng.consumer.net.http.client.APIClient;
import com.data.ellanix.tng.consumer.net.http.client.HttpClient;
import com.data.ellanix.tng.consumer.net.http.client.TNGHttpClient;
import com.data.ellanix.tng.consumer.util.CurlErrorMatcher;
import com.data.ellanix.tng.consumer.util.RefSingleton;
import com.domain.sinodynamic.tng.consumer.interactor.argument.RegDeviceArgument;
import com.domain.sinodynamic.tng.consumer.model.APIRequestEntity;
import com.domain.sinodynamic.tng.consumer.net.http.block.FilePostPart;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpMethod;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;
import com.domain.sinodynamic.tng.consumer.net.http.block.MessageBody;
import com.domain.sinodynamic.tng.consumer.net.http.block.RequestUrl;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * 1. 统一人口<p/>
 * 2. 简单的任务提交，转交APIRequest<br>
 * 3. 不允许嵌入任何业务逻辑，业务逻辑尽量放在解析类中，或者解析类的调用方
 */
public class APIImpl implements Api {

  private static final String TAG = "APIImpl";

  /**
   * Stays null until setHttpClient is called or the first call or callCheck installs the default
   * client; webAPIRequest never reads it.
   */
  private static HttpClient httpClient;

  /**
   * Used only by getNotificationTemplateType to read a response from app assets.
   */
  private static FileManager fileManager = new FileManager();

  public APIImpl() {
  }

  /**
   * Targets a full URL parsed into a RequestUrl rather than a request key, and the caller chooses
   * the task name stored on the result.
   */
  public static APIResult httpGet(String url, String taskName) {
    return call(APIRequest.getEmptyBuilder().setTask(taskName)
        .setHttpRequest(HttpRequest.getBuilder()
            .setMethodType(HttpMethod.GET)
            .setUrl(RequestUrl.getBuilder().parse(url).build()).build())
        .build());
  }

  /**
   * kvs holds alternating keys and values, as in {"token", t}, and quickGet turns it into the
   * request's parameters.
   */
  public static APIResult apiGet(String requestKey, String[] kvs) {
    return call(APIRequest.quickGet(requestKey, kvs));
  }

  public static APIResult apiPost(String requestKey, String[] kvs, String messageBody) {
    APIRequest request = APIRequest.quickPost(requestKey, kvs);
    // With an empty body the quickPost request is sent unchanged; otherwise it is rebuilt through
    // buildUpon so the JSON body is added while the key and parameters from quickPost are kept.
    if (!TextUtils.isEmpty(messageBody)) {
      APIRequest.APIRequestBuilder apiRequestBuilder = request.buildUpon();
      HttpRequest.HttpRequestBuilder builder = apiRequestBuilder.getHttpRequest().buildUpon();
      builder.setMessageBody(MessageBody.getBuilder().setApplicationJson(messageBody).build());
      apiRequestBuilder.setHttpRequest(builder.build());
      request = apiRequestBuilder.build();
    }

    return call(request);
  }

  /**
   * Maps the entity with APIRequestMapper and sends it through APIClient's default client, so a
   * client set with setHttpClient does not apply here.
   */
  public static APIResult webAPIRequest(APIRequestEntity requestEntity) {
    APIRequest request = APIRequestMapper.turn(requestEntity);
    return callWithDefaultClient(request);
  }

  public static APIResult getPaymentSetting(String token) {
    return call(APIRequest.quickGet("GET_PAYMENT_SETTING", new String[]{"token", token}));
  }

  /**
   * Goes through callCheck, which uses httpCheck with 1 as its second argument instead of http
   * with 2.
   */
  public static APIResult forceCheckInfo(String url) {
    return callCheck(APIRequest.getEmptyBuilder().setTask("FORCE_CHECK_INFO")
        .setHttpRequest(HttpRequest.getBuilder()
            .setMethodType(HttpMethod.GET)
            .setUrl(RequestUrl.getBuilder().parse(url).build()).build())
        .build());
  }

  /**
   * CHECK_VERSION with the app's version number and platform, e.g. "3.0" and "ANDROID".
   */
  public static APIResult forceCheckVersionTask(String version, String platform) {
    return call(APIRequest.quickGet("CHECK_VERSION", new String[]{"version_number", version, "platform", platform}));
  }

  /**
   * 获取端手机资源
   */
  public static APIResult getMobileResources() {
    return call(APIRequest.quickGet("GET_MOBILE_RESOURCES", new String[0]));
  }

  /**
   * The token travels as a query parameter while the JSON goes as an application/json body;
   * updateConsumerPhoneList below differs only in its task and request key.
   */
  public static APIResult updateConsumerPhoneListForeign(String token, String json) {
    return call(APIRequest.getEmptyBuilder().setTask("UPDATE_CONSUMER_PHONELIST_FOREIGN")
        .setHttpRequest(HttpRequest.getBuilder().setMethodType(HttpMethod.POST)
            .setRequestKey("UPDATE_CONSUMER_PHONELIST_FOREIGN")
            .setRequestParameter(RequestUrl.getBuilder()
                .appendQueryParameter("token", token).build())
            .setMessageBody(MessageBody.getBuilder().setApplicationJson(json).build()).build())
        .build());
  }

  public static APIResult updateConsumerPhoneList(String token, String json) {
    return call(APIRequest.getEmptyBuilder().setTask("UPDATE_CONSUMER_PHONELIST")
        .setHttpRequest(HttpRequest.getBuilder().setMethodType(HttpMethod.POST)
            .setRequestKey("UPDATE_CONSUMER_PHONELIST")
            .setRequestParameter(RequestUrl.getBuilder()
                .appendQueryParameter("token", token).build())
            .setMessageBody(MessageBody.getBuilder().setApplicationJson(json).build()).build())
        .build());
  }

  /**
   * The price is sent as its decimal string, so 150 becomes "150".
   */
  public static APIResult activateBusPass(String txToken, int price) {
    return call(APIRequest.quickPost("ACTIVATE_BUS_PASS", new String[]{"tx_token", txToken,
        "price", Integer.toString(price)}));
  }

  public static APIResult wallets(String token) {
    return call(APIRequest.quickPost("WALLET", new String[]{"token", token}));
  }

  public static APIResult updateQuickPaymentSetting(String token, String pin, boolean enableQC,
      int maxPerTx, int maxPerDay) {
    // The flags and limits become strings, so enableQC true and maxPerTx 500 give "enable", "true"
    // and "maximum_per_tx", "500" in the pair array.
    return call(APIRequest.quickPost("UPDATE_PAYMENT_SETTING", new String[]{"token", token, "pin", pin,
        "enable", Boolean.toString(enableQC), "maximum_per_tx", Integer.toString(maxPerTx),
        "maximum_per_day", Integer.toString(maxPerDay)}));
  }

  public static APIResult getForexInstruction(String token) {
    return call(APIRequest.quickGet("INSTRUCTION_FOREX", new String[]{"token", token}));
  }

  public static APIResult prePay(String token, String pin) {
    return call(APIRequest.quickPost("PRE_PAY", new String[]{"token", token, "pin", pin}));
  }

  public static APIResult getBusPassStatus(String token) {
    return call(APIRequest.quickGet("GET_BUS_PASS_STATUS", new String[]{"token", token}));
  }

  /**
   * Sends a multipart body with one file part named profile_pic that points at the file's absolute
   * path, plus the token as a query parameter.
   */
  public static APIResult uploadProfile(String token, File file) throws IOException {
    MessageBody body = MessageBody.getBuilder()
        .addPostPart(new FilePostPart()
            .setFilePath(file.getAbsolutePath())
            .setFieldName("profile_pic"))
        .build();
    return call(APIRequest.getEmptyBuilder().setTask("UPLOAD_PROFILE_PIC")
        .setHttpRequest(HttpRequest.getBuilder()
            .setRequestKey("UPLOAD_PROFILE_PIC")
            .setMethodType(HttpMethod.POST)
            .setRequestParameter(RequestUrl.getBuilder()
                .appendQueryParameter("token", token).build())
            .setMessageBody(body).build())
        .build());
  }

  public static APIResult getGenTxQRCode(String token, String pin, String type) {
    return call(APIRequest.quickPost("MY_WALLET_TNGCARD_GEN_QRCODE",
        new String[]{"token", token, "pin", pin, "type", type}));
  }

  /**
   * POSTs to the given full URL with an empty parameter set instead of a request key.
   */
  public static APIResult getVersionJson(String url) {
    return call(APIRequest.getEmptyBuilder().setTask("GET_VERSION_JSON")
        .setHttpRequest(HttpRequest.getBuilder()
            .setMethodType(HttpMethod.POST)
            .setUrl(RequestUrl.getBuilder().parse(url).build())
            .setRequestParameter(RequestUrl.getBuilder().build()).build())
        .build());
  }

  public static APIResult forceGetKeyInfo() {
    // An empty array means the request carries no parameters.
    return call(APIRequest.quickPost("GET_KEY_INFO", new String[0]));
  }

  public static APIResult forceGetCertInfo(String key) {
    return APIImpl.call(APIRequest.quickPost("GET_CERT_INFO", new String[]{"msg", key}));
  }

  public static APIResult logout(String token) {
    return APIImpl.call(APIRequest.quickPost("LOGOUT", new String[]{"token", token}));
  }

  public static APIResult login(String userId, String password, String deviceId) {
    return APIImpl.call(APIRequest.quickPost("LOGIN",
        new String[]{"username", userId, "password", password, "device_id", deviceId}));
  }

  public static APIResult refreshToken(String token) {
    return call(APIRequest.quickPost("REFRESH_TOKEN", new String[]{"token", token}));
  }

  public static APIResult regDevice(RegDeviceArgument argument) {
    // Sends twelve key and value pairs taken from the argument, in the order the keys are listed
    // here.
    return call(APIRequest.quickPost("REG_DEVICE",
        new String[]{"token", argument.getToken(),
            "device_type", argument.getDeviceType(),
            "device_token", argument.getDeviceToken(),
            "push_token", argument.getPushToken(),
            "language", argument.getLanguage(),
            "imei", argument.getImei(),
            "imsi", argument.getImsi(),
            "model", argument.getModel(),
            "version", argument.getVersion(),
            "carrier", argument.getCarrier(),
            "jb_or_root", argument.getJbOrRoot(),
            "app_version", argument.getAppVersion()}));
  }

  public static APIResult getVirtualCards(String token) {
    return call(APIRequest.quickGet("VIRTUAL_CARDS", new String[]{"token", token}));
  }

  public static APIResult getInviteMessage() {
    return call(APIRequest.quickGet("SETTING_GET_INVITE_MSG", new String[0]));
  }

  public static APIResult getInboxTemplate(String token) {
    return call(APIRequest.quickGet("GET_INBOX_TEMPLATE", new String[]{"token", token}));
  }

  public static APIResult getAnimations(String token) {
    return call(APIRequest.quickGet("SETTING_GET_ANIMATIONS", new String[]{"token", token}));
  }

  public static APIResult getPushMessageType(String token) {
    return call(APIRequest.quickGet("GET_PUSH_MESSAGE_TYPE", new String[]{"token", token}));
  }

  public static APIResult getActHistoryTemplate(String token) {
    return call(
        APIRequest.quickGet("GET_ACTIVITY_HISTORY_TEMPLATE", new String[]{"token", token}));
  }

  /**
   * No HTTP client is involved, so setHttpClient has no effect here; the request is built only so
   * that the result carries it, and the asset read needs RefSingleton to hold a context.
   */
  public static APIResult getNotificationTemplateType(String token) throws IOException {
    // The response is read from a bundled asset instead of the network.
    return wrapResponse(
        APIRequest.quickGet("GET_NOTIFICATION_TEMPLATE_TYPE", new String[]{"token", token}),
        fileManager.readFromAssetsForStr(
            "resp_get_notification_template_type.json",
            RefSingleton.getInstance().getContext()));
  }

  public static APIResult getKYCResources(String token) {
    return call(APIRequest.quickGet("GET_KYC_RESOURCES", new String[]{"token", token}));
  }

  /**
   * The last_update string is passed through unchanged; getTickets, getVIPPackageByTNG and
   * getUpdatedMerchant follow the same pattern with a different task key.
   */
  public static APIResult getCoupons(String token, String lastUpdate) {
    return call(APIRequest.quickGet("COUPONS",
        new String[]{"token", token,
            "last_update", lastUpdate}));
  }

  public static APIResult getTickets(String token, String lastUpdate) {
    return call(
        APIRequest.quickGet("TICKETS", new String[]{"token", token,
            "last_update", lastUpdate}));
  }

  public static APIResult getVIPPackageByTNG(String token, String lastUpdate) {
    return call(
        APIRequest.quickGet("VIP_PACKAGE", new String[]{"token", token,
            "last_update", lastUpdate}));
  }

  public static APIResult getUpdatedMerchant(String token, String lastUpdate) {
    return call(
        APIRequest.quickGet("UPDATED_MERCHANT", new String[]{"token", token,
            "last_update", lastUpdate}));
  }

  public static APIResult getActivityHistoryTemplateType(String token) {
    return call(
        APIRequest.quickGet("GET_ACTIVITY_HISTORY_TEMPLATE_TYPE", new String[]{"token", token}));
  }

  public static APIResult getActivityMessageTemplateType(String token) {
    return call(
        APIRequest.quickGet("GET_ACTIVITY_MESSAGE_TYPE", new String[]{"token", token}));
  }

  public static APIResult getUserPermission(String token) {
    return call(APIRequest.quickGet("USER_PERMISSION", new String[]{"token", token}));
  }

  public static APIResult districtDistricts() {
    return call(APIRequest.quickGet("DISTRICTS", new String[0]));
  }

  public static APIResult getLastMessageId(String token) {
    return call(APIRequest.quickGet("GET_LAST_MESSAGE_ID", new String[]{"token", token}));
  }

  public static APIResult getUnreadMessageCount(String token, String messageId) {
    // The caller's message id goes under the key lastMsgId; getUnreadActivityHistoryCount does the
    // same with lastHistoryId.
    return call(APIRequest.quickGet("UNREAD_MESSAGE_COUNT",
        new String[]{"token", token, "lastMsgId", messageId}));
  }

  public static APIResult getLastActivityHistoryId(String token) {
    return call(APIRequest.quickGet("GET_LAST_ACTIVITY_HISTORY_ID", new String[]{"token", token}));
  }

  public static APIResult getUnreadActivityHistoryCount(String token, String historyId) {
    return call(APIRequest.quickGet("UNREAD_ACTIVITY_HISTORY_COUNT",
        new String[]{"token", token, "lastHistoryId", historyId}));
  }

  /**
   * Replaces the client that later call and callCheck use; it is synchronized on the class, but
   * their null checks read the field without that lock.
   */
  public static synchronized void setHttpClient(HttpClient client) {
    httpClient = client;
  }

  public static APIResult call(APIRequest request) {

    // Installs the default client on first use so the http call below never runs on a null field.
    if (httpClient == null) {
      setHttpClient(TNGHttpClient.getDefaultClient());
    }

    APIResult result =
        makeAPIResult(request, httpClient.http(request.getHttpRequest(), 2));

    return result;
  }

  public static APIResult callCheck(APIRequest request) {
    if (httpClient == null) {
      setHttpClient(TNGHttpClient.getDefaultClient());
    }

    return makeAPIResult(request, httpClient.httpCheck(request.getHttpRequest(), 1));
  }

  private static APIResult callWithDefaultClient(APIRequest request) {
    return makeAPIResult(request, APIClient.getDefaultClient().http(request.getHttpRequest(), 2));
  }

  /**
   * Sends a string obtained without a network call through the same result logic as a real
   * response.
   */
  private static APIResult wrapResponse(APIRequest request, String response) {
    return makeAPIResult(request, response);
  }

  /**
   * Status is always FINISHED, while ProcessStatus carries the outcome: an empty response gives
   * FAIL, a non-empty one gives SUCCESS, and a connection error then forces FAIL.
   */
  public static APIResult makeAPIResult(APIRequest request, String response) {
    APIResult result = new APIResult().setAPIRequest(request)
        .setData(response)
        .setStatus(APIResult.Status.FINISHED);
    // CurlErrorMatcher inspects the response text, so a non-empty error string can still mark the
    // call as a connection error.
    result.setConnectionError(CurlErrorMatcher.hasError(result.getData()));
    if (!TextUtils.isEmpty(result.getData())) {
      result.setProcessStatus(APIResult.ProcessStatus.SUCCESS);
    } else {
      result.setProcessStatus(APIResult.ProcessStatus.FAIL);
    }

    // This check comes after the emptiness test so that it overrides the SUCCESS set for a
    // non-empty error response.
    if (result.isConnectionError()) {
      result.setProcessStatus(APIResult.ProcessStatus.FAIL);
    }

    return result;
  }
}
