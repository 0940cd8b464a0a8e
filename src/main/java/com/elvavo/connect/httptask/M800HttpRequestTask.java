/*
 * Runs a request against a list of servers, one attempt per server in order, and stops at the
 * first attempt whose outcome is NO_ERROR. The reply becomes an HttpResult: a parsed Response on
 * 200, a server error code with its parsed body, or an ElvavoError for network, URL, I/O or
 * content failures. Subclasses supply the server count, the URL for each attempt and the
 * connection. executeImmediate blocks the calling thread, while execute runs the same path on the
 * scheduler's background IO thread and passes the outcome to the callback.
 */
package com.elvavo.connect.httptask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoScheduler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class M800HttpRequestTask<Params, Response> {
    private static final String TAG = M800HttpRequestTask.class.getSimpleName();

    protected Context context;
    private ElvavoScheduler scheduler;
    private Class<Response> responseClass;

    public interface Callback<T> {
        void onComplete(T response);

        /**
         * Either a server error code with its parsed body, or a ElvavoError code with a null body.
         */
        void onError(long error, MUMSHttpErrorResponse errorResponse);
    }

    /**
     * Shared with subclasses, which read timeouts and servers from the configuration and build the
     * Authorization header with authGenerator inside createConnection.
     */
    protected ElvavoConnectConfiguration configuration;
    protected AuthorizationHeaderGenerator authGenerator;

    public M800HttpRequestTask(final Context context,
                               final Class<Response> responseClass,
                               final ElvavoScheduler scheduler,
                               final AuthorizationHeaderGenerator authorizationHeaderGenerator,
                               final ElvavoConnectConfiguration elvavoConnectConfiguration) {
        this.context = context;
        this.scheduler = scheduler;
        this.responseClass = responseClass;
        this.configuration = elvavoConnectConfiguration;
        this.authGenerator = authorizationHeaderGenerator;
    }

    /**
     * Asynchronously executes the task on worker thread and invoke the callback functions when done.
     *
     * @param params   parameters of the task
     * @param callback callback invoked on the worker thread with the result
     */
    public void execute(final Params params, final Callback<Response> callback) {
        scheduler.submitToBackgroundIOThread(new Runnable() {
            @Override
            public void run() {
                HttpResult<Response> httpResult = executeImmediate(params);
                if (callback != null) {
                    // A null result only arises when getServerCount is zero, so no attempt ran. It
                    // is reported as an invalid request URL.
                    if (httpResult == null) { //no server to try
                        callback.onError(ElvavoError.HTTP_INVALID_REQUEST_URL.code(), null);
                    } else if (httpResult.executionResult == ElvavoError.NO_ERROR) { //request handled and parsed by server
                        if (httpResult.response != null) {
                            callback.onComplete(httpResult.response);
                        } else { //error response from server
                            callback.onError(httpResult.errorCode, httpResult.errorResponse);
                        }
                    } else {
                        // Transport failures pass their ElvavoError code with a null body, as the
                        // onError contract states.
                        callback.onError(httpResult.executionResult.code(), null);
                    }
                }
            }
        });
    }

    /**
     * Synchronously executes the task in current thread.
     *
     * @param params parameters of the task.
     * @return the result of the task.
     */
    public HttpResult<Response> executeImmediate(Params params) {
        return executeWithRetry(params);
    }


    private HttpResult<Response> executeWithRetry(Params params) {
        HttpResult httpResult = null;
        // Without a connected network no server is tried, and the result is NETWORK_NOT_AVAILABLE.
        if (!isNetworkAvailable()) {
            httpResult = new HttpResult(ElvavoError.NETWORK_NOT_AVAILABLE);
            return httpResult;
        }
        boolean isRequestSucceed = false;
        int attempt = 0;
        // A server error reply also counts as NO_ERROR, so it ends the loop. Only malformed URLs,
        // I/O failures and unusable content move on to the next server. Example: with two servers,
        // an IOException on the first and a 200 from the second returns the parsed response. If
        // both fail, the second failure is returned.
        while (!isRequestSucceed && attempt < getServerCount()) {
            try {
                URL url = new URL(buildUrl(params, attempt));
                ElvavoHttpUrlConnection connection = createConnection(url, params);
                ElvavoHttpUrlConnection.Response responseData = connection.execute(null);
                httpResult = parseResponse(responseData, responseClass);
                isRequestSucceed = (httpResult.executionResult == ElvavoError.NO_ERROR);
            } catch (MalformedURLException e) {
                Log.e(TAG, "Invalid url", e);
                httpResult = new HttpResult(ElvavoError.HTTP_INVALID_REQUEST_URL);
            } catch (IOException e) {
                Log.e(TAG, "Failed to execute http post", e);
                httpResult = new HttpResult(ElvavoError.HTTP_EXECUTION_FAILED);
            }

            // attempt advances after success and failure alike, so there is at most one try per
            // server.
            attempt++;
        }
        return httpResult;
    }

    private boolean isNetworkAvailable() {
        // With no context the check cannot be made, so the network is assumed available.
        if (context != null) {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network means there is no default network, which counts as offline.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return true;
    }

    private HttpResult parseResponse(ElvavoHttpUrlConnection.Response result, Class<Response> responseClass) {
        HttpResult httpResult;
        int resultCode = result.getStatusCode();
        String responseBody = result.getContent();
        if (responseBody == null) {
            // A missing body is treated as 204. Even a 200 without content therefore takes the
            // error branch and, with no body to parse, yields HTTP_INVALID_RESPONSE_CONTENT.
            resultCode = HttpURLConnection.HTTP_NO_CONTENT;
        }
        Log.d(TAG, "HTTP result code:" + resultCode);
        // The body may carry credentials, so only its presence is logged
        Log.d(TAG, "HTTP responseBody received: " + (responseBody != null));

        Response response = null;
        ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();

        // Only status exactly 200 is success. For example, a 201 with a body is parsed as an error
        // response.
        boolean isSuccessful = resultCode == HttpURLConnection.HTTP_OK;
        if (isSuccessful) {
            try {
                response = mapper.readValue(responseBody, responseClass);
            } catch (IOException e) {
                Log.e(TAG, "Failed to deserialize response", e);
            }
            // A failed deserialization leaves response null and yields
            // HTTP_INVALID_RESPONSE_CONTENT. That is not NO_ERROR, so the retry loop tries the
            // next server.
            if (response != null) {
                httpResult = new HttpResult(response);
            } else {
                httpResult = new HttpResult(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT);
            }
        } else {
            MUMSHttpErrorResponse errorResponse = null;
            if (responseBody != null) {
                try {
                    errorResponse = mapper.readValue(responseBody, MUMSHttpErrorResponse.class);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to deserialize error response", e);
                }
            }

            // The body must parse and contain an error object for its code to be used. Otherwise
            // the failure is reported as invalid content.
            if (errorResponse != null && errorResponse.getError() != null) {
                httpResult = new HttpResult(errorResponse.getError().getCode(), errorResponse);
            } else {
                httpResult = new HttpResult(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT);
            }
        }
        return httpResult;
    }


    /**
     * Has one of three shapes: success with a response, a transport ElvavoError, or a server error
     * with code and body. errorCode is -1 except in the last shape. The constructors are private,
     * so only the enclosing task creates results.
     */
    public static class HttpResult<T> {
        private final ElvavoError executionResult;
        private final T response;
        private final long errorCode;
        private final MUMSHttpErrorResponse errorResponse;

        private HttpResult(T response) {
            this.executionResult = ElvavoError.NO_ERROR;
            this.response = response;
            this.errorCode = -1;
            this.errorResponse = null;
        }

        private HttpResult(ElvavoError executionResult) {
            this.executionResult = executionResult;
            this.response = null;
            this.errorCode = -1;
            this.errorResponse = null;
        }

        private HttpResult(long errorCode, MUMSHttpErrorResponse errorResponse) {
            this.executionResult = ElvavoError.NO_ERROR;
            this.response = null;
            this.errorCode = errorCode;
            this.errorResponse = errorResponse;
        }

        public ElvavoError getExecutionResult() {
            return executionResult;
        }

        public T getResponse() {
            return response;
        }

        public long getErrorCode() {
            return errorCode;
        }

        public MUMSHttpErrorResponse getErrorResponse() {
            return errorResponse;
        }

    }

    /**
     * Bounds the retry loop. Zero means no attempt is made and executeImmediate returns null.
     */
    protected abstract int getServerCount();

    /**
     * Called once per attempt, right after buildUrl, so per-request values such as signatures can
     * differ between attempts.
     */
    protected abstract ElvavoHttpUrlConnection createConnection(URL url, Params params) throws IOException;

    /**
     * Receives attempt values from 0 up to getServerCount minus one.
     */
    protected abstract String buildUrl(Params params, int attempt);
}
