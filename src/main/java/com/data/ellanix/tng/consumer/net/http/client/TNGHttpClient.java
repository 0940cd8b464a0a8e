/*
 * Sends requests through several native calls, choosing one by method and body shape. GET and
 * check go to string requests with a one-element array holding getLevelOneInfo. POST picks among a
 * no-body call, a multi-file call and a body call. httpGetAsync runs httpGet on a new thread and
 * hands the result to a callback. The shared instance comes from the nested factory's static
 * field.
 */
package com.data.ellanix.tng.consumer.net.http.client;

import com.data.ellanix.tng.consumer.net.MyNDK;
import com.domain.sinodynamic.tng.consumer.net.http.block.FilePostPart;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpMethod;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;
import com.domain.sinodynamic.tng.consumer.net.http.block.MessageBody;

import java.util.Arrays;
import java.util.List;

import timber.log.Timber;

public class TNGHttpClient implements HttpClient {
    private static final String TAG = "TNGHttpClient";

    private TNGHttpClient() {
    }

    @Override
    public String http(HttpRequest httpRequest, int certLevel) {
        String result;
        // Only GET and POST are handled here; any other method throws
        // UnsupportedOperationException, and httpCheck is never reached through this method.
        if (httpRequest.getMethodType().equals(HttpMethod.GET)) {
            result = httpGet(httpRequest, certLevel);
        } else if (httpRequest.getMethodType().equals(HttpMethod.POST)) {
            result = httpPost(httpRequest, certLevel);
        } else {
            throw new UnsupportedOperationException();
        }
        return result;
    }

    @Override
    public String httpPost(HttpRequest httpRequest, int certLevel) {
        Timber.d("httpPost httpRequest: %s", httpRequest);
        String result;
        // The request parameter object is dereferenced in every branch, so it must be non-null.
        if (httpRequest.getMessageBody() == null) {
            result = postWithoutBody(httpRequest.getRequestKeyOrRequestUrl(), httpRequest.getRequestParameter().getParameterString());
        } else {
            MessageBody msgBody = httpRequest.getMessageBody();
            // A non-null first file part selects the file branch. All file parts go as parallel
            // name and path arrays, and the body's string content is not passed.
            if (msgBody.getFilePostPart() != null) {
                Timber.d("curlHttpPostWithFilePath");
                List<FilePostPart> filePostParts = msgBody.getFilePostParts();
                String[] fieldNames = new String[filePostParts.size()];
                String[] filePaths = new String[filePostParts.size()];
                for (int i = 0; i < filePostParts.size(); i++) {
                    FilePostPart part = filePostParts.get(i);
                    fieldNames[i] = part.getFieldName();
                    filePaths[i] = part.getFilePath();
                }
                result = postFiles(httpRequest.getRequestKeyOrRequestUrl(), httpRequest.getRequestParameter().getParameterString() == null ? "" : httpRequest.getRequestParameter().getParameterString(),
                        fieldNames, filePaths);
            } else {
                // Without file parts, the body's toString output is sent as the payload.
                result = postWithBody(httpRequest.getRequestKeyOrRequestUrl(), httpRequest.getRequestParameter().getParameterString(), httpRequest.getMessageBody().toString());
            }
        }
        return result;
    }

    @Override
    public String httpGet(HttpRequest httpRequest, int certLevel) {
        Timber.d("httpGet httpRequest: %s", httpRequest);
        // Without a URL, the request key is used with its parameter string ("" when null). With a
        // URL, the full URL is sent with empty parameters, so the parameter object is ignored.
        return httpRequest.getRequestUrl() == null ?
                getWithString(httpRequest.getRequestKey(), httpRequest.getRequestParameter().getParameterString() == null ? "" : httpRequest.getRequestParameter().getParameterString())
                : getWithString(httpRequest.getRequestUrl().toString(), "");
    }

    @Override
    public String httpCheck(HttpRequest httpRequest, int certLevel) {
        Timber.d("httpCheck httpRequest: %s", httpRequest);
        // Same key-or-URL choice as httpGet, sent through the check native call instead.
        return httpRequest.getRequestUrl() == null ?
                checkWithString(httpRequest.getRequestKey(), httpRequest.getRequestParameter().getParameterString() == null ? "" : httpRequest.getRequestParameter().getParameterString())
                : checkWithString(httpRequest.getRequestUrl().toString(), "");
    }

    /*async method: runs httpGet on a new thread and passes the result to the callback*/
    public void httpGetAsync(final HttpRequest httpRequest, final HttpCallback<String, Void> callback) {
        // The callback runs on the new thread, not the caller's. certLevel is fixed at 1 and the
        // throwable argument is always null. An exception from httpGet ends that thread without
        // reaching the callback.
        final HttpClient self = this;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = self.httpGet(httpRequest, 1);
                callback.onFinished(result, null);
            }
        }).start();
    }

    public static TNGHttpClient getDefaultClient() {
        return CurlClientFactory.getFactory().getDefaultCurlClient();
    }

    private static String checkWithString(String urlStr, String params) {
        // Each native call gets a fresh one-element array filled with the current getLevelOneInfo
        // value.
        String[] levelOneInfos = new String[1];
        String levelOneInfo = MyNDK.getLevelOneInfo();
        levelOneInfos[0] = levelOneInfo;
        return MyNDK.httpRequestCheckWithString(HttpMethod.GET.name(), urlStr, params, levelOneInfos);

    }

    private static String getWithString(String url, String params) {
        String[] levelOneInfos = new String[1];
        String levelOneInfo = MyNDK.getLevelOneInfo();
        levelOneInfos[0] = levelOneInfo;
        return MyNDK.httpRequestWithString(HttpMethod.GET.name(), url, params, levelOneInfos);
    }

    private static String postWithoutBody(String requestKeyOrRequestUrl, String parameterString) {
        Timber.d("curlHttpPostWithoutMessageBody key: %s params: %s", requestKeyOrRequestUrl, parameterString);
        // The null check comes after the log line, so the log can show null while the native call
        // gets "".
        if (parameterString == null) {
            parameterString = "";
        }

        String[] levelOneInfos = new String[1];
        String levelOneInfo = MyNDK.getLevelOneInfo();
        levelOneInfos[0] = levelOneInfo;

        return MyNDK.httpRequestWithString(HttpMethod.POST.name(), requestKeyOrRequestUrl, parameterString, levelOneInfos);
    }


    private static String postFile(String urlStr, String post, String postFieldPartName, String filePath) {
        Timber.d("curlHttpPostWithFilePath urlOrKey: %s params: %s fieldName: %s filePath: %s", urlStr, post, postFieldPartName, filePath);
        return MyNDK.httpRequestPostFile(urlStr, post, postFieldPartName, filePath);
    }

    private static String postFiles(String urlStr, String post, String[] fieldNames, String[] filePaths) {
        Timber.d("curlHttpPostWithFilePaths urlOrKey: %s params: %s fieldNames: %s filePaths: %s",
                urlStr, post, Arrays.toString(fieldNames), Arrays.toString(filePaths));
        return MyNDK.httpRequestPostFiles(urlStr, post, fieldNames, filePaths);
    }

    private static String postWithBody(String url, String paramsString, String msgBody) {
        Timber.d("curlHttpPost url: %s msgBody: %s", url, msgBody);
        String[] levelOneInfoPtr = new String[1];
        levelOneInfoPtr[0] = MyNDK.getLevelOneInfo();
        // A null body is sent as an empty string.
        return MyNDK.httpRequestPost(url, paramsString, msgBody == null ? "" : msgBody, levelOneInfoPtr);
    }

    public static class CurlClientFactory {
        /**
         * Static, so every factory object from getFactory shares this one client; the first
         * getDefaultCurlClient call creates it and later calls return it.
         */
        private static TNGHttpClient instance;

        public static CurlClientFactory getFactory() {
            return new CurlClientFactory();
        }

        public TNGHttpClient getDefaultCurlClient() {
            if (instance != null) {
                return instance;
            }
            instance = new TNGHttpClient();
            return instance;
        }
    }
}
