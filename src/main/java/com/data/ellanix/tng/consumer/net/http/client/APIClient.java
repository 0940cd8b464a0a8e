/*
 * Sends every HttpRequest through one native request call. All four HttpClient methods funnel into
 * http and then callNdkApi. callNdkApi flattens the request into parallel string arrays, reads its
 * flags from the request's map, and prefixes each cached content entry with getLevelOneInfo.
 * nativeApiRequest adds a pointer from the cached native string wrapper and returns the native
 * response string. One shared instance is reached through getDefaultClient.
 */
package com.data.ellanix.tng.consumer.net.http.client;

import com.data.ellanix.tng.consumer.cache.HybridCache;
import com.data.ellanix.tng.consumer.net.MyNDK;
import com.domain.sinodynamic.tng.consumer.model.nativee.NativeStringWrapper;
import com.domain.sinodynamic.tng.consumer.net.http.block.FilePostPart;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpMethod;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;
import com.domain.sinodynamic.tng.consumer.net.http.block.MessageBody;
import com.domain.sinodynamic.tng.consumer.net.http.block.StrPostPart;
import com.domain.sinodynamic.tng.consumer.util.TextUtils;
import com.domain.sinodynamic.tng.consumer.util.generic.ObjKeys;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class APIClient implements HttpClient {

    private APIClient() {
    }

    /**
     * The JVM initialises this holder class only on the first getDefaultClient call, so the
     * instance is created lazily and exactly once without explicit locking.
     */
    private static class APIClientHolder {
        private final static APIClient instance = new APIClient();
    }

    public static APIClient getDefaultClient() {
        return APIClientHolder.instance;
    }

    @Override
    public String http(HttpRequest httpRequest, int certLevel) {
        return callNdkApi(httpRequest, certLevel);
    }

    @Override
    public String httpPost(HttpRequest httpRequest, int certLevel) {
        // POST, GET and check share one path: callNdkApi reads the method from the request itself,
        // so the entry point chosen does not change what is sent.
        return http(httpRequest, certLevel);
    }

    @Override
    public String httpGet(HttpRequest httpRequest, int certLevel) {
        return http(httpRequest, certLevel);
    }

    @Override
    public String httpCheck(HttpRequest httpRequest, int certLevel) {
        return http(httpRequest, certLevel);
    }

    private static String callNdkApi(HttpRequest httpRequest, int certLevel) {
        // The message body is dereferenced before the method is checked, so every request, GET
        // included, must carry a non-null body.
        MessageBody postMsgBody = httpRequest.getMessageBody();
        postMsgBody.getFirstStrPostPart();
        String[] fieldNames;
        String[] fieldValues;
        // String parts are sent only for POST; other methods get zero-length arrays so the native
        // call always receives arrays. Index i of fieldNames matches index i of fieldValues, e.g.
        // parts a=1, b=2 give [a, b] and [1, 2].
        if (httpRequest.getMethodType().equals(HttpMethod.POST)) {
            List<StrPostPart> postParts = postMsgBody.getStringPostParts();
            fieldNames = new String[postParts.size()];
            fieldValues = new String[postParts.size()];
            for (int i = 0; i < postParts.size(); i++) {
                StrPostPart strPart = postParts.get(i);
                fieldNames[i] = strPart.getFieldName();
                fieldValues[i] = strPart.getCopyContent();
            }
        } else {
            fieldNames = new String[0];
            fieldValues = new String[0];
        }
        String[] postFilePartFieldNames;
        String[] postFilePartFilePaths;
        // File parts follow the same rule: POST only, parallel arrays of field name and file path.
        if (httpRequest.getMethodType().equals(HttpMethod.POST)) {
            List<FilePostPart> postFileParts = postMsgBody.getFilePostParts();
            postFilePartFieldNames = new String[postFileParts.size()];
            postFilePartFilePaths = new String[postFileParts.size()];

            for (int i = 0; i < postFileParts.size(); i++) {
                FilePostPart fPart = postFileParts.get(i);
                postFilePartFieldNames[i] = fPart.getFieldName();
                postFilePartFilePaths[i] = fPart.getFilePath();
            }
        } else {
            postFilePartFieldNames = new String[0];
            postFilePartFilePaths = new String[0];
        }
        String consumerTokenParamKeys = httpRequest.getFromIdiotMap("IDIOT_KEY_CONSUMER_TOKEN_PARAM_KEY");
        boolean isFullUri;
        // The flag is true only when the stored value equals exactly "true"; a missing, empty,
        // "TRUE" or other value gives false.
        if (TextUtils.isEmpty(httpRequest.getFromIdiotMap("IDIOT_KEY_IS_FULL_URI"))
                || !httpRequest.getFromIdiotMap("IDIOT_KEY_IS_FULL_URI").equals(Boolean.TRUE.toString())) {
            isFullUri = false;
        } else {
            isFullUri = true;
        }
        boolean isFile;
        // Same exact "true" test as above, for the file-request flag.
        if (TextUtils.isEmpty(httpRequest.getFromIdiotMap("IDIOT_KEY_IS_FILE_REQUEST"))
                || (!httpRequest.getFromIdiotMap("IDIOT_KEY_IS_FILE_REQUEST").equals(Boolean.TRUE.toString()))) {
            isFile = false;
        } else {
            isFile = true;
        }
        // A missing key becomes an empty string, so the native call never gets null here.
        if(consumerTokenParamKeys==null) {
            consumerTokenParamKeys="";
        }

        Timber.d("callNDKAPIRequest: %s certLevel: %d", httpRequest.getRequestUrl().toString(), certLevel);
        // Stays empty for file requests, and also when nothing is cached under the content key.
        String[] contentInfos = new String[0];
        if(!isFile) {
            String token = MyNDK.getLevelOneInfo();
            List<String> contentInfoList = new ArrayList<>();
            String[] contentRealInfos = (String[]) HybridCache.getInstance().getObj(ObjKeys.KEY_CONTENT_REAL_INFO);
            if (contentRealInfos != null) {
                // Each entry is joined to the same token with a comma, e.g. token T and cached [x,
                // y] give [T,x, T,y].
                for(int i=0; i<contentRealInfos.length; i++){
                    contentInfoList.add(token+","+contentRealInfos[i]);
                }
                contentInfos = contentInfoList.toArray(new String[contentInfoList.size()]);
            }
        }

        // A full-URI request sends the whole URL string; otherwise only the encoded path is sent,
        // or an empty string when that path is null.
        String urlStr = isFullUri? httpRequest.getRequestUrl().toString():httpRequest.getRequestUrl().getEncodedPath()==null?"":httpRequest.getRequestUrl().getEncodedPath();
        // The parameter string falls back to "" when either the parameter object or its string is
        // null.
        return nativeApiRequest(urlStr, httpRequest.getMethodType().name(),
                httpRequest.getRequestParameter()==null||httpRequest.getRequestParameter().getParameterString()==null?"":httpRequest.getRequestParameter().getParameterString(),
                fieldNames, fieldValues, postFilePartFieldNames, postFilePartFilePaths, contentInfos, consumerTokenParamKeys, isFullUri, isFile);
    }

    private static String nativeApiRequest(String urlStr, String methodType, String getParamStr, String[] postStringPartFieldNames,
                                               String[] postStringPartFieldValues,String[] postFilePartFieldNames, String[] postFilePartFilePaths,
                                               String[] levelOneInfos, String consumerTokenParamKeys, boolean isFullUri, boolean isFile){
        // The pointer stays 0 when no wrapper is cached or the wrapper reports isInvalid;
        // otherwise the wrapper's pointer is passed to the native call.
        NativeStringWrapper tokenWrapperStr = (NativeStringWrapper) HybridCache.getInstance().getObj(ObjKeys.KEY_TOKEN_NATIVE_STR_WRAPPER);
        long invalidPtr = 0L;
        if (tokenWrapperStr != null && !tokenWrapperStr.isInvalid()) {
            invalidPtr = tokenWrapperStr.getPtr();
        }
        Timber.d("api request: %s method: %s params: %s consumerTokenParamFieldKeys: %s", urlStr, methodType, getParamStr, consumerTokenParamKeys);
        String response = null;
        response = MyNDK.apiRequest(urlStr, methodType, getParamStr, postStringPartFieldNames, postStringPartFieldValues,
                postFilePartFieldNames, postFilePartFilePaths, levelOneInfos, invalidPtr, consumerTokenParamKeys, isFullUri, isFile);
        Timber.d("api response: %s  response: %s", urlStr, response);
        return response;
    }
}
