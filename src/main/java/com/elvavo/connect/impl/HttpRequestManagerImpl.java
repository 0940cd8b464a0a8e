/*
 * Sends signed JSON POST requests and plain GET requests from a background IO task, then reports
 * the outcome to an optional callback. post walks the base URL list (the debug hosts when enabled,
 * otherwise the signup servers) from the first entry, moving on after each failed attempt until
 * one succeeds or the list ends; get uses only the first base URL. Each POST carries an MD5 of the
 * body, a GMT date, a millisecond nonce and a Basic Authorization header built from an
 * HMACSHA256Signer signature over those values. parseResponse turns each reply into an HttpResult
 * that is a parsed body, a server error reply or a local error code, and the runnables map these
 * onto onComplete and onError.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.connect.HttpRequestManager;
import com.elvavo.connect.ElvavoHttpUrlConnection;
import com.elvavo.connect.ElvavoHttpUrlConnectionBuilder;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.http.MUMSHttpErrorResponse;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class HttpRequestManagerImpl implements HttpRequestManager {
	private static final String TAG = HttpRequestManagerImpl.class.getSimpleName();

	private static final String CONTENT_TYPE_JSON = "application/json";
	/**
	 * Formats an English day name, day, month, year, time and zone; the static block below fixes
	 * the zone to GMT.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

	private final String applicationKey;
	private final String developerKey;
	private final String deviceId;
	private final int socketTimeout;
	private final int connectionTimeout;
	private final List<String> signupServers;
	/**
	 * Used only while enabledDebugHosts is true, and null until setDebugHosts is called.
	 */
	private List<String> debugHosts;
	private boolean enabledDebugHosts = false;

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	HttpRequestManagerImpl(ElvavoConnectConfiguration configuration) {
		applicationKey = configuration.getApplicationKey();
		developerKey = configuration.getDeveloperKey();
		deviceId = configuration.getDeviceId();
		socketTimeout = configuration.getHttpSocketTimeout();
		connectionTimeout = configuration.getHttpConnectionTimeout();
		if (configuration.getHttpSignupServers() == null) {
			signupServers = null;
		} else {
			// Copied into a list so buildUrlAt can index it. A null array stays null; buildUrlAt
			// then throws NullPointerException, which both request paths report as
			// HTTP_INVALID_REQUEST_URL.
			signupServers = new ArrayList<>(Arrays.asList(configuration.getHttpSignupServers()));
		}
	}

	@Override
	public <T> void post(@Nullable final Context context, @NonNull final RequestMethod requestMethod, @Nullable final String requestPath, @NonNull final Object requestBody, @NonNull final Class<T> responseClass, @Nullable final Callback<T> callback) {
		// The request, the parsing and the callback all run inside the submitted task, not on the
		// calling thread.
		ElvavoServiceExecutor.submitToBackgroundIOThread(new Runnable() {
			@Override
			public void run() {
				HttpResult<T> result = sendWithFailover(context, requestMethod, requestPath, requestBody, responseClass);
				if (callback != null) {
					// A parsed body goes to onComplete. A server error reply (NO_ERROR with no
					// response) goes to onError with the server's code and body. A local failure
					// goes to onError with the ElvavoError code and null.
					if (result.executionResult == ElvavoError.NO_ERROR) {
						if (result.response != null) {
							callback.onComplete(result.response);
						} else {
							callback.onError(result.errorCode, result.errorResponse);
						}
					} else {
						callback.onError(result.executionResult.code(), null);
					}
				}
			}
		});
	}

	/**
	 * Tries base URL 0, then 1, 2 and so on, until one attempt gives NO_ERROR. A server error
	 * reply also counts as NO_ERROR and stops the loop. Network failures, malformed URLs and
	 * unparseable replies move on to the next host. Example with two servers: an IOException on
	 * the first gives HTTP_EXECUTION_FAILED and the second is tried. If the second also fails,
	 * index 2 is out of bounds and the second failure is returned.
	 */
	private <T> HttpResult<T> sendWithFailover(@Nullable final Context context, @NonNull final RequestMethod method, @Nullable final String requestPath, @NonNull final Object requestBody, @NonNull final Class<T> responseClass) {
		// A null context skips the check and counts as online.
		if (!isNetworkAvailable(context)) {
			return new HttpResult<>(ElvavoError.NETWORK_NOT_AVAILABLE);
		}

		HttpResult<T> result = null;
		boolean success = false;
		int attemptAt = 0;
		while (!success) {
			final String url;
			try {
				url = buildUrlAt(method, requestPath, attemptAt++);
			} catch (NullPointerException e) {
				return new HttpResult<>(ElvavoError.HTTP_INVALID_REQUEST_URL);
			} catch (IndexOutOfBoundsException e) {
				// Keeps the last attempt's failure. Only an empty list, where nothing was tried,
				// reports an invalid URL.
				if (result == null) {
					result = new HttpResult<>(ElvavoError.HTTP_INVALID_REQUEST_URL);
				}
				break;
			}

			result = postJson(url, requestBody, responseClass);
			// A body that cannot be serialized would fail the same way on every host, so the
			// result is returned at once.
			if (result.executionResult == ElvavoError.HTTP_INVALID_REQUEST_CONTENT) { // No need to retry
				return result;
			}

			if (result.executionResult == ElvavoError.NO_ERROR) {
				success = true;
			}
		}

		return result;
	}

	@NonNull
	private <T> HttpResult<T> postJson(@NonNull final String url, @NonNull final Object requestBody, @NonNull final Class<T> responseClass) {
		final ObjectMapper objectMapper = ElvavoJson.objectMapperWithNonNull();
		String requestBodyString;
		try {
			requestBodyString = objectMapper.writeValueAsString(requestBody);
		} catch (JsonProcessingException e) {
			Log.e(TAG, "Failed to serialize request", e);
			return new HttpResult<>(ElvavoError.HTTP_INVALID_REQUEST_CONTENT);
		}

		Log.d(TAG, "<Post> url: " + url);
		Log.d(TAG, "<Post> body: " + requestBodyString);

		final URL requestUrl;
		try {
			requestUrl = new URL(url);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid url", e);
			return new HttpResult<>(ElvavoError.HTTP_INVALID_REQUEST_URL);
		}

		// One clock reading feeds both the date header and the nonce, so the two always agree.
		final long currentTimeMillis = System.currentTimeMillis();
		final String md5Hex = md5Hex(requestBodyString);
		final String date = formatDate(currentTimeMillis);
		final String nonce = timestampToString(currentTimeMillis);

		HttpResult<T> result;
		try {
			ElvavoHttpUrlConnection httpConnection = new ElvavoHttpUrlConnectionBuilder(requestUrl, "POST")
					.connectionTimeout(connectionTimeout)
					.readTimeout(socketTimeout)
					.newHeader("Content-Type", CONTENT_TYPE_JSON)
					.newHeader("Content-Md5", md5Hex)
					.newHeader("X-M-Nonce", nonce)
					.newHeader("X-M-Date", date)
					.newHeader("Authorization", createAuthorization(md5Hex, date, nonce))
					.build();
			// Any IOException from building or executing the connection becomes
			// HTTP_EXECUTION_FAILED, which sendWithFailover retries on the next host.
			ElvavoHttpUrlConnection.Response response = httpConnection.execute(requestBodyString);


			result = parseResponse(response, responseClass);
		} catch (IOException e) {
			Log.e(TAG, "Failed to create connection", e);
			result = new HttpResult<>(ElvavoError.HTTP_EXECUTION_FAILED);
		}
		return result;
	}

	@Override
	public <T> void get(@Nullable final Context context, @NonNull final RequestMethod requestMethod, @Nullable final String requestPath, @NonNull final Class<T> responseClass, @Nullable final Callback<T> callback) {
		ElvavoServiceExecutor.submitToBackgroundIOThread(new Runnable() {
			@Override
			public void run() {
				HttpResult<T> result = getRequest(context, requestMethod, requestPath, responseClass);
				if (callback != null) {
					if (result.executionResult == ElvavoError.NO_ERROR) {
						if (result.response != null) {
							callback.onComplete(result.response);
						} else {
							callback.onError(result.errorCode, result.errorResponse);
						}
					} else {
						callback.onError(result.executionResult.code(), null);
					}
				}
			}
		});
	}

	@Override
	public void setEnabledDebugHosts(boolean enabledDebugHosts) {
		this.enabledDebugHosts = enabledDebugHosts;
	}

	@Override
	public void setDebugHosts(String[] debugHosts) {
		// Arrays.asList gives a fixed-size view over the caller's array, so later edits to that
		// array show through here.
		this.debugHosts = Arrays.asList(debugHosts);
	}

	/**
	 * Makes a single attempt against the first base URL. Any exception while building the URL,
	 * including a null or empty host list or a malformed URL, becomes HTTP_INVALID_REQUEST_URL.
	 */
	private <T> HttpResult<T> getRequest(@Nullable final Context context, @NonNull final RequestMethod method, @Nullable final String requestPath, @NonNull final Class<T> responseClass) {
		HttpResult<T> result;

		if (!isNetworkAvailable(context)) {
			return new HttpResult<>(ElvavoError.NETWORK_NOT_AVAILABLE);
		}

		final URL requestUrl;
		try {
			String url = buildUrl(method, requestPath);
			requestUrl = new URL(url);
		} catch (Exception e) {
			return new HttpResult<>(ElvavoError.HTTP_INVALID_REQUEST_URL);
		}

		Log.d(TAG, "<Get> url: " + requestUrl);


		try {
			// Unlike POST, a GET adds no content, hash, nonce, date or Authorization headers.
			ElvavoHttpUrlConnection httpConnection = new ElvavoHttpUrlConnectionBuilder(requestUrl, "GET")
					.connectionTimeout(connectionTimeout)
					.readTimeout(socketTimeout)
					.build();
			ElvavoHttpUrlConnection.Response response = httpConnection.execute(null);


			result = parseResponse(response, responseClass);
		} catch (IOException e) {
			Log.e(TAG, "Failed to execute http post", e);
			result = new HttpResult<>(ElvavoError.HTTP_EXECUTION_FAILED);
		}

		return result;
	}

	/**
	 * A 200 whose body parses to responseClass gives a success, and a 200 that does not parse
	 * gives HTTP_INVALID_RESPONSE_CONTENT. Any other status whose body parses as
	 * MUMSHttpErrorResponse with an error object gives a server error carrying that error's code.
	 * Anything else gives HTTP_INVALID_RESPONSE_CONTENT.
	 */
	private <T> HttpResult<T> parseResponse(ElvavoHttpUrlConnection.Response response, Class<T> responseClass) {
		int resultCode = response.getStatusCode();
		String responseBody = response.getContent();

		// A missing body is treated as 204, so it always takes the error branch and yields
		// HTTP_INVALID_RESPONSE_CONTENT. A 200 without a body is therefore not a success.
		if (responseBody == null) {
			resultCode = HttpURLConnection.HTTP_NO_CONTENT;
		}

		Log.d(TAG, "HTTP result code:" + resultCode);
		Log.d(TAG, "HTTP responseBody: " + responseBody);

		ObjectMapper objectMapper = ElvavoJson.objectMapperWithNonNull();
		HttpResult<T> result;
		if (resultCode == HttpURLConnection.HTTP_OK) {
			T responseObject;
			try {
				responseObject = objectMapper.readValue(responseBody, responseClass);
			} catch (IOException e) {
				Log.e(TAG, "Failed to deserialize response", e);
				responseObject = null;
			}
			// Jackson returns null for a JSON null literal, so that case is treated like a parse
			// failure.
			if (responseObject == null) {
				result = new HttpResult<>(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT);
			} else {
				result = new HttpResult<>(responseObject);
			}
		} else {
			MUMSHttpErrorResponse errorResponse;
			if (responseBody != null) {
				try {
					errorResponse = objectMapper.readValue(responseBody, MUMSHttpErrorResponse.class);
				} catch (IOException e) {
					Log.e(TAG, "Failed to deserialize error response", e);
					errorResponse = null;
				}
			} else {
				errorResponse = null;
			}

			if (errorResponse == null || errorResponse.getError() == null) {
				result = new HttpResult<>(ElvavoError.HTTP_INVALID_RESPONSE_CONTENT);
			} else {
				result = new HttpResult<>(errorResponse.getError().getCode(), errorResponse);
			}
		}
		return result;
	}

	private boolean isNetworkAvailable(final Context context) {
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if (activeNetwork == null || !activeNetwork.isConnected()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Joins the base URL, the method name and the optional path with no separator added, so any
	 * needed slash must be in the parts themselves. An index past the end throws
	 * IndexOutOfBoundsException, which ends failover.
	 */
	private String buildUrlAt(@NonNull final RequestMethod method, @Nullable final String requestPath, final int index) throws IndexOutOfBoundsException, NullPointerException {
		List<String> baseURL = enabledDebugHosts ? debugHosts : signupServers;

		StringBuilder builder = new StringBuilder(baseURL.get(index));
		builder.append(method.getMethodName());
		if (!TextUtils.isEmpty(requestPath)) {
			builder.append(requestPath);
		}
		return builder.toString();
	}

	private String buildUrl(@NonNull final RequestMethod method, @Nullable final String requestPath) {
		return buildUrlAt(method, requestPath, 0);
	}

	/**
	 * Signs with the developer key and device id over the body MD5, the content type, the date and
	 * the nonce. The signature becomes the password of a Basic header whose user is the
	 * application key.
	 */
	private String createAuthorization(String md5hash, String date, String uuid) {
		String signature = HMACSHA256Signer.sign(developerKey, deviceId, md5hash, CONTENT_TYPE_JSON, date, uuid);
		return basicAuth(applicationKey, signature);
	}

	/**
	 * Encodes the string with the platform default charset and appends Integer.toHexString of each
	 * digest byte in lowercase. Returns an empty string if MD5 is unavailable.
	 */
	private String md5Hex(String str) {
		MessageDigest md5;
		String result = "";
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(str.getBytes());

			byte[] digest = md5.digest();
			StringBuilder hexStringBuilder = new StringBuilder();
			for (byte aDigest : digest) {
				hexStringBuilder.append(Integer.toHexString(0xFF & aDigest));
			}
			result = hexStringBuilder.toString();

		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "Failed to generate MD5", e);
		}

		return result;
	}

	private String formatDate(long timeMillis) {
		// The shared formatter is not thread-safe, and posts can run on several IO threads at once.
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(new Date(timeMillis));
		}
	}

	private String timestampToString(long timestamp) {
		return String.valueOf(timestamp);
	}

	/**
	 * ISO-8859-1 is a charset every Java platform must support, so the catch cannot run. NO_WRAP
	 * keeps the encoded header on one line.
	 */
	private String basicAuth(String username, String password){
		try {
			String payload = username + ":" + password;
			return "Basic " + Base64.encodeToString(payload.getBytes("ISO-8859-1"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError();
		}
	}

	/**
	 * Has three shapes, one per constructor. A success sets response. A local failure sets
	 * executionResult to the error. A server error sets executionResult to NO_ERROR, leaves
	 * response null and sets errorCode and errorResponse. Callers tell a success from a server
	 * error by checking whether response is non-null, and errorCode stays -1 outside server
	 * errors.
	 */
	private static class HttpResult<T> {
		/** An execution error, meaning it failed to start execution*/
		private final ElvavoError executionResult;

		/** Response received from server if request was success*/
		private final T response;

		/** If failed, this will be corresponding to the error code*/
		private final long errorCode;

		/** If failed, this will be corresponding to the error response*/
		private final MUMSHttpErrorResponse errorResponse;

		/** Constructor for success response */
		private HttpResult(T result) {
			executionResult = ElvavoError.NO_ERROR;
			response = result;
			errorCode = -1;
			errorResponse = null;
		}

		/** Constructor for execution errors */
		private HttpResult(ElvavoError executionResult) {
			this.executionResult = executionResult;
			response = null;
			errorCode = -1;
			errorResponse = null;
		}

		/** Constructor for error response from server */
		private HttpResult(long code, MUMSHttpErrorResponse errorResponse) {
			executionResult = ElvavoError.NO_ERROR;
			response = null;
			this.errorCode = code;
			this.errorResponse = errorResponse;
		}
	}
}
