/*
 * Sends GET and POST requests over HttpURLConnection and decodes JSON reply bodies into the
 * caller's type with Gson. Each public request method builds the URL, hands it with the headers to
 * executeRequest, and then decodes the raw body; the *WithResponse variants also store the decoded
 * object on the HttpResponse beside its status. The connect and read timeouts live in fields that
 * each request reads when it opens its connection, so setter changes apply only to later requests.
 */
package com.m800.verification.internal.network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.m800.verification.internal.util.Logger;
import com.m800.verification.internal.exception.ConnectionTimeoutException;
import com.m800.verification.internal.exception.HttpRequestException;
import com.m800.verification.internal.exception.NotFoundException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Implementation of {@link HttpRequestManager}
 */
public class HttpRequestManagerImpl implements HttpRequestManager {

    /**
     * Timeouts are in milliseconds and are passed unchanged to HttpURLConnection, where 0 means
     * wait without limit and a negative value makes the request fail with
     * IllegalArgumentException.
     */
    public HttpRequestManagerImpl(Logger logger, int connectTimeout,
            int readTimeout) {
        mLogger = logger;
        mConnectTimeout = connectTimeout;
        mReadTimeout = readTimeout;
        mGson = new Gson();
    }

    private static final String TAG = HttpRequestManagerImpl.class.getSimpleName();
    private int mConnectTimeout;
    private int mReadTimeout;
    private Logger mLogger;
    private Gson mGson;

    /**
     * The constant names are passed to setRequestMethod as the HTTP verb.
     */
    private enum Method {
        @SuppressWarnings("unused") GET,
        @SuppressWarnings("unused") POST
    }

    /**
     * Opens one connection, sends the headers and, for POST, the body, and returns the status with
     * the raw body for 200 or 202; 404 throws NotFoundException and any other status throws
     * HttpRequestException. Any throwable leaves unchanged through rethrow, so callers can get
     * checked exceptions that no signature declares.
     */
    @SuppressWarnings("SameParameterValue")
    private <T> HttpResponse<T> executeRequest(final Method method, final String urlValue, final String body,
                                                    final Map<String, String> headers) {
        try {
            // Stays null only on paths that throw, so the returned response is never null.
            HttpResponse httpResponse = null;

            mLogger.debug(TAG, "<new Request start>");
            mLogger.debug(TAG, "method: " + method);
            mLogger.debug(TAG, "url: " + urlValue);
            mLogger.debug(TAG, "body: " + body);

            HttpURLConnection conn = null;
            try {
                // Initialize
                URL url = new URL(urlValue);
                conn = (HttpURLConnection) url.openConnection();

                // Request properties must be set before getOutputStream or connect opens the
                // connection; after that HttpURLConnection rejects them.
                for (String key : headers.keySet()) {
                    mLogger.debug(TAG, "header:" + key + ": " + headers.get(key));
                    conn.setRequestProperty(key, headers.get(key));
                }

                conn.setRequestMethod(method.name());
                conn.setUseCaches(false);
                conn.setConnectTimeout(mConnectTimeout);
                conn.setReadTimeout(mReadTimeout);

                // Write content
                if (method == Method.POST) {
                    // Output is enabled for every POST, but the write below is skipped when the
                    // body is null or empty.
                    conn.setDoOutput(true);
                    if (!TextUtils.isEmpty(body)) {
                        OutputStream os = conn.getOutputStream();

                        try {
                            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                            // UTF-8, the bytes that VerificationHelper.digestToHex hashes for Content-Md5.
                            dos.write(body.getBytes("UTF-8"));
                            dos.flush();
                            dos.close();
                        } catch (IOException e) {
                            mLogger.error(TAG, null, e);
                            throw e;
                        } finally {
                            os.close();
                        }
                    }
                }

                try {
                    // Only a timeout raised by this call is wrapped. For a POST with a body,
                    // getOutputStream has already connected, and a read timeout from
                    // getResponseCode reaches the outer IOException handler as a plain
                    // SocketTimeoutException.
                    conn.connect();
                } catch (SocketTimeoutException timeoutException) {
                    throw new ConnectionTimeoutException(timeoutException);
                }

                // Blocks until the status line arrives, sending the request first if that has not
                // happened yet.
                final int status = conn.getResponseCode();
                mLogger.debug(TAG, "Response status:" + status);
                // Only 200 and 202 count as success; any other 2xx status, such as 201 or 204,
                // falls to the default branch and throws.
                switch (status) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_ACCEPTED: {
                        // Get response data
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Each line gets a newline appended, so a one-line reply {} is stored as
                        // {} followed by a newline, and CRLF line endings become LF.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        reader.close();
                        final String responseBody = sb.toString();
                        mLogger.debug(TAG, "Success: " + responseBody);
                        // Data is left unset here; fetchWithResponse and postWithResponse fill it
                        // in after decoding.
                        httpResponse = new HttpResponse<T>(status, responseBody);
                        break;
                    }
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        throw new NotFoundException();
                    default:
                        String errMsg = null;
                        BufferedReader reader = null;
                        // Get response data. A status with no body, such as a bare 500, has no
                        // error stream, and errorMessage stays null.
                        InputStream errorStream = conn.getErrorStream();
                        try {
                            if (errorStream != null) {
                                reader = new BufferedReader(new InputStreamReader(errorStream));
                                StringBuilder sb = new StringBuilder();
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                reader.close();

                                errMsg = sb.toString();
                                mLogger.debug(TAG, "Failure: " + errMsg);
                            }
                        } catch (IOException e) {
                            mLogger.error(TAG, null, e);
                        }

                        // Example message: "status:500 errorMessage:null" when there was no error
                        // body or it could not be read.
                        throw new HttpRequestException("status:" + status + " errorMessage:" + errMsg);
                }
            } catch (IOException e) {
                // IOExceptions from any step are logged and rethrown, and the finally block below
                // disconnects on every path.
                mLogger.error(TAG, null, e);
                throw e;
            } finally {
                if (conn != null) {
                    try {
                        // A failure to disconnect is only logged, so it never replaces the result
                        // or the exception already in flight.
                        conn.disconnect();
                    } catch (Exception e) {
                        mLogger.error(TAG, null, e);
                    }
                }
            }

            return httpResponse;
        } catch (Throwable throwable) {
            // rethrow never returns; the throw keyword only tells the compiler that this branch
            // ends.
            throw rethrow(throwable);
        }
    }

    /**
     * Appends the parameters as a query string: the first pair follows ? and the rest follow &,
     * and each key and value is form-encoded as UTF-8. For example, base h/p with code=a b gives
     * h/p?code=a+b. An empty map leaves the URL unchanged, and the pairs appear in the map's
     * iteration order.
     */
    private String buildUrl(GetRequest request) {
        Map<String, String> params = request.getParameters();
        String baseUrl = request.getUrl();

        boolean isFirst = true;

        for (String key : params.keySet()) {
            if (isFirst) {
                baseUrl += "?";
                isFirst = false;
            } else {
                baseUrl += "&";
            }

            try {
                baseUrl += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return baseUrl;
    }

    @Override
    public <Data> Data fetch(GetRequest request, Class<Data> responseType) {
        String url = buildUrl(request);
        HttpResponse response = executeRequest(Method.GET, url, null, request.getHeaders());
        // Gson returns null for an empty string, so a 200 reply with no content yields null rather
        // than an exception.
        return mGson.fromJson(response.getBody(), responseType);
    }

    @Override
    public <Data> Data post(PostRequest request, Class<Data> responseType) {
        HttpResponse response = executeRequest(Method.POST, request.getUrl(), request.getBody(), request.getHeaders());
        return mGson.fromJson(response.getBody(), responseType);
    }

    @Override
    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    @Override
    public <Data> HttpResponse<Data> fetchWithResponse(GetRequest request, Class<Data> responseType) {
        String url = buildUrl(request);
        HttpResponse response = executeRequest(Method.GET, url, null, request.getHeaders());
        Data responseData = mGson.fromJson(response.getBody(), responseType);
        // The raw HttpResponse from executeRequest gets the decoded object attached, so the caller
        // gets both the status code and the data; postWithResponse does the same for POST.
        response.setData(responseData);
        return response;
    }

    @Override
    public <Data> HttpResponse<Data> postWithResponse(PostRequest request, Class<Data> responseType) {
        HttpResponse response = executeRequest(Method.POST, request.getUrl(), request.getBody(), request.getHeaders());
        Data responseData = mGson.fromJson(response.getBody(), responseType);
        response.setData(responseData);
        return response;
    }

    @Override
    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
