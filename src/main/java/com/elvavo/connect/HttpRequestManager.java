package com.elvavo.connect;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvavo.management.messages.http.MUMSHttpErrorResponse;

/**
 * Requests return nothing directly. Each result arrives through Callback, typed by the class
 * passed as clazz.
 */
public interface HttpRequestManager {

    /**
     * The builder masks this header's value when it logs headers.
     */
    String HEADER_AUTHORIZATION = "Authorization";

    String HEADER_CONTENT_TYPE = "Content-Type";

    String HEADER_MD5 = "Content-Md5";

    String HEADER_DATE = "X-M-Date";

    String HEADER_NONCE = "X-M-Nonce";
    
	/**
	 * enum of methods
	 */
    public enum RequestMethod {
        /**
         * Each constant holds its endpoint path, version segment included, as returned by
         * getMethodName.
         */
        Signup("/v2/users"),
        QRCode("/v1.0/qr-codes")
        ;

        private String methodName;

        RequestMethod(String methodName) {
            this.methodName = methodName;
        }

        public String getMethodName() {
            return methodName;
        }
    }

    /**
     * onError gets a numeric code together with the parsed error body. onComplete gets an object
     * of the type requested through clazz.
     */
    public interface Callback<T> {
        void onComplete(T result);
        void onError(long errorCode, MUMSHttpErrorResponse error);
    }

    /**
     * GET method request
     *
     * @param context     The context of the call
     * @param method      The MUMS method to call
     * @param params      The data to be sent.
     * @param callback    The calllback on request complete.
     */
    <T> void get(@Nullable Context context,
                      @NonNull RequestMethod method,
                      @Nullable String params,
                      final @NonNull Class<T> clazz,
                      final @Nullable Callback<T> callback);

    /**
     * POST method request
     *
     * @param context     The context of the call
     * @param method      The MUMS method to call
     * @param params      The data to be sent.
     * @param callback    The calllback on request complete.
     */
    <T> void post(@Nullable Context context,
                       @NonNull RequestMethod method,
                       @Nullable String params,
                       @NonNull Object body,
                       final @NonNull Class<T> clazz,
                       final @Nullable HttpRequestManager.Callback<T> callback);

    void setDebugHosts(String[] hostList);

    void setEnabledDebugHosts(boolean enabled);
}
