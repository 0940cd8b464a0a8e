/*
 * Wraps one HttpURLConnection for a single exchange. execute optionally writes a UTF-8 body, then
 * reads the status and body text. upload sends a file as a multipart part named "file". download
 * streams a 200 response into a file, with throttled progress reports that can cancel the
 * transfer. Each of the three disconnects in a finally block, so an instance serves one call.
 * Instances are created by the builder, which opens and configures the connection.
 */
package com.elvavo.connect;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.filetransfer.FileServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public class ElvavoHttpUrlConnection {

    /**
     * Only the enclosing class sets these fields; callers read them through the getters.
     */
    public static class Response {

        private int statusCode;

        private String content;

        public int getStatusCode() {
            return statusCode;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * getProgressInterval is the minimum gap in milliseconds between reports. If onProgress
     * returns false, the download stops.
     */
    public interface ProgressListener {

        int getProgressInterval();

        boolean onProgress(long progress, long total);
    }

    /**
     * download reads and writes in chunks of at most this many bytes.
     */
    static final int bufferSize = 1024;
    static final String charsetName = "utf-8";
    private static final String filePartName = "file";
    private HttpURLConnection connection;

    ElvavoHttpUrlConnection(@NonNull HttpURLConnection connection) {
        this.connection = connection;
    }

    @Nullable
    public Response execute(@Nullable String content) throws IOException {
        try {
            // With null content no output stream is opened. The request is then sent by
            // getResponseCode inside readResponse.
            if (content != null) {
                OutputStream os = connection.getOutputStream();
                BufferedWriter w = new BufferedWriter(new OutputStreamWriter((os), charsetName));
                w.write(content);

                // Closing the writer flushes the buffered text, which must happen before the
                // response is read.
                w.close();
                os.close();
            }

            return readResponse();
        } finally {
            connection.disconnect();
        }
    }

    @Nullable
    public Response upload(@NonNull M800Source M800Source, FileServer.Store mode, @Nullable ProgressListener progressListener) throws IOException {
        try {
            MultipartUtility utility = new MultipartUtility(connection);
            utility.addFilePart(filePartName,
                    mode.getMimeType(),
                    new File(M800Source.getPath()),
                    progressListener);

            Response response = new Response();
            // The status is always HTTP_OK here. The content is whatever text finish() returns.
            response.statusCode = HttpURLConnection.HTTP_OK;
            response.content = utility.finish();
            return response;
        } finally {
            connection.disconnect();
        }
    }

    public void download(@NonNull String dstFilePath, @Nullable ProgressListener progressListener) throws IOException {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // getResponseCode() sends the request if it has not been sent yet
            int serverResponseCode = connection.getResponseCode();
            // Any status other than 200 throws before the destination file is created. This means
            // an existing file at that path is left untouched.
            if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("Failed to execute http get, response code: " + serverResponseCode);
            }

            // HttpURLConnection returns -1 when the length is unknown, so onProgress can receive a
            // total of -1.
            int totalSize = connection.getContentLength();

            is = connection.getInputStream();
            fos = new FileOutputStream(dstFilePath);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = -1;
            long bytesTransferred = 0L;
            long lastUpdateTime = 0L;
            boolean cancelled = false;

            while ((bytesRead = is.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);

                bytesTransferred += bytesRead;

                if (null != progressListener) {
                    long currentTime = System.currentTimeMillis();
                    // Because lastUpdateTime starts at 0, the first chunk triggers a report. With
                    // an interval of 500, later reports come at most twice a second.
                    if (currentTime - lastUpdateTime >= progressListener.getProgressInterval()) {
                        if (!progressListener.onProgress(bytesTransferred, totalSize)) {
                            cancelled = true;
                            // Stopping here leaves the partial bytes in the destination file. The
                            // caller learns of the cancellation from the IOException thrown after
                            // the streams close.
                            break;
                        }
                        lastUpdateTime = currentTime;
                    }
                }
            }

            // The streams are closed here so the file is complete before the cancel check. The
            // finally block closes them again for the paths that exit early.
            fos.close();
            is.close();

            if (cancelled) {
                throw new IOException("Download cancelled!");
            }
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (is != null) {
                    is.close();
                }
            } finally {
                // The nested finally makes sure disconnect runs even if a close throws.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the body line by line and joins the lines without separators. For example, "a\nb"
     * becomes "ab".
     */
    private Response readResponse() throws IOException {
        int responseCode = connection.getResponseCode();

        InputStream is;
        // 2xx codes are read from the input stream. Every other code is read from the error
        // stream, which may be null when there is no body.
        if (responseCode >= 200 && responseCode < 300) {
            is = connection.getInputStream();
        } else {
            is = connection.getErrorStream();
        }

        StringBuilder sb = new StringBuilder();
        // A null stream, such as an error with no body, gives empty content while the status code
        // is still recorded.
        if (is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, charsetName));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            is.close();
        }

        Response response = new Response();
        response.statusCode = responseCode;
        response.content = sb.toString();

        return response;
    }
}
