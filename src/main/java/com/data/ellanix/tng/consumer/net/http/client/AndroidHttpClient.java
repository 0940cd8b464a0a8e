/*
 * Performs HTTPS GET and POST requests whose response bodies come back as strings, and downloads
 * files either as a blocking call that returns a boolean or as an Observable that reports
 * progress. Request URLs come from a request key mapped through the optional APIConfig, or else
 * from the request's own URL. Each call opens its own connection with fixed timeouts. The only
 * shared state is apiConfig, and setAPIConfig must run before a request for its key mapping to
 * apply. Caught failures are logged and turned into null, false or an error status instead of
 * being thrown.
 */
package com.data.ellanix.tng.consumer.net.http.client;

import com.data.ellanix.tng.consumer.net.http.client.config.APIConfig;
import com.domain.sinodynamic.tng.consumer.net.http.block.DownloadProgress;
import com.domain.sinodynamic.tng.consumer.net.http.block.Header;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpMethod;
import com.domain.sinodynamic.tng.consumer.net.http.block.HttpRequest;
import com.domain.sinodynamic.tng.consumer.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import rx.Emitter;
import rx.Observable;
import rx.functions.Action1;

import timber.log.Timber;

public class AndroidHttpClient implements HttpClient {
    private static final String TAG = "AndroidHttpClient";

    /**
     * Size in bytes of the chunk each download loop reads and writes per iteration.
     */
    public static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * Milliseconds, so 30 seconds; applied as the connect timeout and, with the read timeout
     * below, to every connection this class opens.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
    public static final int DEFAULT_READ_TIMEOUT = 30000;

    /**
     * When null, request keys are used verbatim as URLs.
     */
    private APIConfig apiConfig;

    /**
     * get default AndroidHttpClient instance
     * @return Default AndroidHttpClient instance
     */
    public static AndroidHttpClient getDefaultClient() {
        // Every caller gets the same instance held by the nested factory, so a setAPIConfig call
        // on it changes key mapping for all of them.
        return AndroidHttpClientFactory.getInstance();
    }

    private static class AndroidHttpClientFactory {
        private static AndroidHttpClient instance;
        private static AndroidHttpClient getInstance() {
            if (instance == null) {
                instance = new AndroidHttpClient();
            }

            return instance;
        }
    }

    /**
     * Only GET and POST are dispatched; any other method type throws
     * UnsupportedOperationException, and level is passed through unchanged.
     */
    @Override
    public String http(HttpRequest httpRequest, int level) {
        final String response;

        if (httpRequest.getMethodType().equals(HttpMethod.GET)) {
            response = httpGet(httpRequest, level);
        } else if (httpRequest.getMethodType().equals(HttpMethod.POST)) {
            response = httpPost(httpRequest, level);
        } else {
            throw new UnsupportedOperationException();
        }

        return response;
    }

    /**
     * An empty response body yields an empty string, while any caught failure yields null, so
     * callers can tell the two apart.
     */
    @Override
    public String httpGet(HttpRequest httpRequest, int level) {
        Timber.d("httpGet httpRequest: %s", httpRequest);

        String responseMessage = null;

        HttpsURLConnection httpsConnection = null;
        InputStream inputStream = null;

        // A request key takes precedence over the request URL: key "login" with parameter string
        // "a=1" becomes transformKeyToURLStr("login") + "?a=1". Without a key, getRequestUrl is
        // used as is and the request parameter is ignored.
        String urlStr = "";
        if(httpRequest.getRequestKey() != null){
            urlStr = transformKeyToURLStr(httpRequest.getRequestKey());
            if(httpRequest.getRequestParameter() != null){
                urlStr += "?" + httpRequest.getRequestParameter().getParameterString();
            }
        } else {
            urlStr = httpRequest.getRequestUrl().toString();
        }

        try {
            URL url = new URL(urlStr);
            // The cast needs an https URL; an http URL opens a connection that is not an
            // HttpsURLConnection, and the resulting ClassCastException is not among the caught
            // exceptions, so it reaches the caller.
            httpsConnection = (HttpsURLConnection) url.openConnection();
            // A new TLSSocketFactory is built for every request; its constructor is the source of
            // the KeyManagementException and NoSuchAlgorithmException caught below.
            httpsConnection.setSSLSocketFactory(new TLSSocketFactory());
            httpsConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpsConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            httpsConnection.setRequestMethod("GET");

            // setRequestProperty replaces rather than adds, so when two headers share a key the
            // later one wins; getHeaderList must not be null.
            for (Header header : httpRequest.getHeaderList()) {
                httpsConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            // This sends the request; an error status from the server surfaces here as an
            // IOException, which is caught and leaves the result null.
            inputStream = httpsConnection.getInputStream();

            String output;
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            // readLine strips line terminators and a newline is appended to each line, so a
            // non-empty result always ends in "\n" and any "\r\n" is normalised to "\n".
            while ((output = reader.readLine()) != null) {
                sb.append(output).append("\n");
            }

            responseMessage = sb.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return responseMessage;
    }

    /**
     * Builds the URL by the same rules as httpGet, so request parameters travel in the query
     * string and not in the body.
     */
    @Override
    public String httpPost(HttpRequest httpRequest, int level) {
        Timber.d("httpPost httpRequest: %s", httpRequest);

        String responseMessage = null;

        HttpsURLConnection httpsConnection = null;
        InputStream inputStream = null;

        String urlStr = "";
        if(httpRequest.getRequestKey() != null){
            urlStr = transformKeyToURLStr(httpRequest.getRequestKey());
            if(httpRequest.getRequestParameter() != null){
                urlStr += "?" + httpRequest.getRequestParameter().getParameterString();
            }
        } else {
            urlStr = httpRequest.getRequestUrl().toString();
        }

        URL url = null;

        try {
            url = new URL(urlStr);

            httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setSSLSocketFactory(new TLSSocketFactory());
            httpsConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
            httpsConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
            httpsConnection.setRequestMethod("POST");
            httpsConnection.setDoInput(true);

            for (Header header : httpRequest.getHeaderList()) {
                httpsConnection.setRequestProperty(header.getKey(), header.getValue());
            }

            // A body is written only when a message body exists and has no file post part;
            // otherwise the request is sent with no body. Content-Type is set before
            // getOutputStream because the connection is established there and request properties
            // cannot change afterwards.
            if(httpRequest.getMessageBody() != null && httpRequest.getMessageBody().getFilePostPart() == null){
                httpsConnection.setRequestProperty("Content-Type", "application/x-www-urlencoded");
                BufferedOutputStream outputStream = new BufferedOutputStream(httpsConnection.getOutputStream());
                try {
				    // The JSON text is URL-encoded as UTF-8 before writing, so {"a":1} is sent as
				    // %7B%22a%22%3A1%7D; the encoded text is plain ASCII, so getBytes gives the
				    // same bytes under any default charset.
				    outputStream.write(URLEncoder.encode(httpRequest.getMessageBody().getApplicationJson(),"UTF-8").getBytes());
                } finally {
                    // Closed in finally so the stream is released even if the write throws.
                    outputStream.close();
                }
            }

            inputStream = httpsConnection.getInputStream();

            String output;
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            while ((output = reader.readLine()) != null) {
                sb.append(output).append("\n");
            }

            responseMessage = sb.toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Timber.d("downloadFile: %s", e.toString());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Timber.d("downloadFile: %s", e.toString());
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return responseMessage;
    }


    /**
     * Runs a plain GET and returns its body, with the same null-on-failure rule.
     */
    @Override
    public String httpCheck(HttpRequest httpRequest, int level)
    {
        return httpGet(httpRequest, level);
    }

    /**
     * Returns this so calls can be chained; passing null makes keys be used verbatim again.
     */
    public AndroidHttpClient setAPIConfig(APIConfig config){
        this.apiConfig = config;

        return this;
    }

    /**
     * Returns the key unchanged when no APIConfig is set, otherwise whatever the config maps it
     * to.
     */
    public String transformKeyToURLStr(String key){
        String urlStr = key;

        if(apiConfig != null){
            urlStr = apiConfig.keyToURLStr(key);
        }

        return urlStr;
    }
    /**
     * Returns true only after the whole body has been copied to outputPath and flushed. outputPath
     * must include a parent directory, because a bare file name makes getParent return null and
     * new File((String) null) throws NullPointerException.
     */
    public boolean downloadFile(String urlInput, String outputPath) {
        Log.d(TAG, String.format("downloadFile urlInput: %s outputPath: %s", urlInput, outputPath));

        boolean isFail = true;

        // if dir is not exist, create it.
        File file = new File(outputPath);
        File parentDir = new File(file.getParent());
        if(!parentDir.exists()){
            // The result of mkdirs is not checked; if the directory cannot be made,
            // FileOutputStream throws FileNotFoundException, which is caught and the method
            // returns false.
            parentDir.mkdirs();
        }

        // The check is case-sensitive: a URL starting with "HTTPS" takes the plain branch, where
        // the HttpURLConnection cast still succeeds.
        if(urlInput.startsWith("https")){
            HttpsURLConnection httpsConnection;

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                URL url = new URL(urlInput);
                httpsConnection = (HttpsURLConnection) url.openConnection();
                httpsConnection.setSSLSocketFactory(new TLSSocketFactory());
                httpsConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                httpsConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
                httpsConnection.setRequestMethod("GET");
                httpsConnection.connect();

                byte byteData[] = new byte[DEFAULT_BUFFER_SIZE];

                inputStream = new BufferedInputStream(httpsConnection.getInputStream());
                outputStream = new BufferedOutputStream(new FileOutputStream(outputPath));

                int count;

                // Copies until read returns -1, writing only the count bytes actually read, so the
                // final partial chunk is not padded.
                while ((count = inputStream.read(byteData)) != -1)
                {
                    outputStream.write(byteData, 0, count);
                }

                outputStream.flush();

                // Cleared only after flush succeeds; any exception above leaves it true.
                isFail = false;
            } catch (FileNotFoundException e) {
                Timber.d("downloadFile: %s", e.toString());
            } catch (MalformedURLException e) {
                Timber.d("downloadFile: %s", e.toString());
            } catch (IOException e) {
                Timber.d("downloadFile: %s", e.toString());
            } catch (KeyManagementException e) {
                Timber.d("downloadFile: %s", e.toString());
            } catch (NoSuchAlgorithmException e) {
                Timber.d("downloadFile: %s", e.toString());
            } finally {

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // On failure, whatever was already written to outputPath stays on disk.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            // No socket factory is set here, so only URL and I/O exceptions can arise.
            HttpURLConnection httpConnection;

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                URL url = new URL(urlInput);
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
                httpConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();

                byte byteData[] = new byte[DEFAULT_BUFFER_SIZE];

                inputStream = new BufferedInputStream(httpConnection.getInputStream());
                outputStream = new BufferedOutputStream(new FileOutputStream(outputPath));

                int count;

                while ((count = inputStream.read(byteData)) != -1)
                {
                    outputStream.write(byteData, 0, count);
                }

                outputStream.flush();

                isFail = false;
            } catch (FileNotFoundException e) {
                Timber.d("downloadFile: %s", e.toString());
            } catch (MalformedURLException e) {
                Timber.d("downloadFile: %s", e.toString());
            } catch (IOException e) {
                Timber.d("downloadFile: %s", e.toString());
            } finally {

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }


        return !isFail;
    }

    /**
     * Each subscription runs the download: it emits STARTED, then one PROGRESS per chunk, then
     * FINISH or FINISHED_WITH_ERROR, and then completes. Failures are reported as a status value
     * and never through onError. A positive contentLength overrides the server's Content-Length.
     */
    public Observable<DownloadProgress> downloadFileObs(String urlInput, String outputPath, int contentLength) {

		return Observable.fromEmitter(new Action1<Emitter<DownloadProgress>>() {
			@Override
			public void call(Emitter<DownloadProgress> emitter) {
				// download into a temp file first, then rename it to the target
				File file = new File(outputPath);
				// Data goes to a sibling file, so "/data/app.apk" is written as
				// "/data/app.apk.tmp"; the target path only appears once the download is complete
				// and renamed.
				String tmpFileName = file.getName();
				tmpFileName += ".tmp";
				File parentDir = new File(file.getParent());
				File tmpFile = new File(parentDir, tmpFileName);
				// if dir is not exist, create it.
				if (!parentDir.exists()) {
					parentDir.mkdirs();
				}

				InputStream inputStream = null;
				OutputStream outputStream = null;

				try {
					URL url = new URL(urlInput);
					HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
					httpsConnection.setSSLSocketFactory(new TLSSocketFactory());
					httpsConnection.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
					httpsConnection.setReadTimeout(DEFAULT_READ_TIMEOUT);
					httpsConnection.setRequestMethod("GET");
					httpsConnection.connect();

					byte byteData[] = new byte[DEFAULT_BUFFER_SIZE];

					inputStream = new BufferedInputStream(httpsConnection.getInputStream());
					outputStream = new BufferedOutputStream(new FileOutputStream(tmpFile));

					int count, totalRead = 0;
					emitter.onNext(new DownloadProgress(0, DownloadProgress.Status.STARTED));
					// getContentLength returns -1 when the server sends no length, which turns
					// every progress value into -1 below.
					int totalLength = contentLength;
					if (totalLength <= 0)
						totalLength = httpsConnection.getContentLength();
					Timber.d("contentLength: %s", totalLength);
					while ((count = inputStream.read(byteData)) != -1) {
						outputStream.write(byteData, 0, count);
						totalRead += count;
						// Float division avoids integer truncation: 512 of 2048 bytes gives 0.25 *
						// 100 = 25.
						int percent =  (int)((Integer.valueOf(totalRead).floatValue() / Integer.valueOf(totalLength).floatValue()) * 100.0f);
						// The clamp holds values to 0..100 even when more bytes arrive than
						// declared (3000 of 2048 would be 146, emitted as 100). An unknown length
						// emits -1 instead of the meaningless quotient.
						emitter.onNext(new DownloadProgress(totalLength > 0 ? Math.min(100, Math.max(0, percent)) : -1, DownloadProgress.Status.PROGRESS));
					}

					outputStream.flush();
					// Closed before the rename so all buffered data is on disk when the file is
					// moved.
					outputStream.close();
					// A failed rename leaves the temp file in place and reports
					// FINISHED_WITH_ERROR.
					if (tmpFile.renameTo(file)) {
						emitter.onNext(new DownloadProgress(100, DownloadProgress.Status.FINISH));
					}
					else {
						emitter.onNext(new DownloadProgress(0, DownloadProgress.Status.FINISHED_WITH_ERROR));
					}
				} catch (IOException e) {
					Timber.d("downloadFile: %s", e.toString());
					emitter.onNext(new DownloadProgress(0, DownloadProgress.Status.FINISHED_WITH_ERROR));
				} catch (KeyManagementException e) {
					Timber.d("downloadFile: %s", e.toString());
					emitter.onNext(new DownloadProgress(0, DownloadProgress.Status.FINISHED_WITH_ERROR));
				} catch (NoSuchAlgorithmException e) {
					Timber.d("downloadFile: %s", e.toString());
					emitter.onNext(new DownloadProgress(0, DownloadProgress.Status.FINISHED_WITH_ERROR));
				} finally {
					// Runs on every path, so subscribers always get completion, even after an
					// error status or an uncaught exception; the streams are closed after this
					// signal.
					emitter.onCompleted();
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, Emitter.BackpressureMode.BUFFER);
	}
}
