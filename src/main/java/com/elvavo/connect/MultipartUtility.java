/*
 * Builds a multipart/form-data request body on an HttpURLConnection and reads the server's reply.
 * The constructor sets the request headers and opens the output stream, addFilePart writes one
 * file section, and finish writes the closing delimiter and returns the response text. Header and
 * delimiter lines pass through an ASCII PrintWriter, while file bytes go straight to the raw
 * output stream underneath it. A progress listener may be called while a file is copied, and it
 * can stop the upload by returning false.
 */
package com.elvavo.connect;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Writes a multipart/form-data request body with progress callback and cancellation.
 */
class MultipartUtility
{
    private static final String TWO_HYPHENS = "--";
    private static final String CRLF = "\r\n";
    private static final String ASCII_CHARSET = "US-ASCII";

    private String boundary;
    private PrintWriter writer;
    private OutputStream outputStream;
    private HttpURLConnection connection;

    MultipartUtility(@NonNull HttpURLConnection httpConn) throws IOException
    {
        // A new random UUID per instance serves as the part delimiter. The Content-Type header and
        // every delimiter line must use this same field.
        boundary = UUID.randomUUID().toString();

        connection = httpConn;
        // A chunk length of zero or less makes HttpURLConnection use its default chunk size.
        // Streaming in chunks lets the body go out without its total length being known first.
        connection.setChunkedStreamingMode(-1);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("Connection", "keep-alive");

        outputStream = connection.getOutputStream();
        // The writer flushes automatically and shares outputStream with the raw file writes below,
        // so each side must be flushed before the other writes.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, Charset.forName(ASCII_CHARSET)), true);
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param contentType mime type of the upload
     * @param uploadFile a File to be uploaded
     * @throws java.io.IOException
     */
    void addFilePart(@NonNull String fieldName, @NonNull String contentType, @NonNull File uploadFile, @Nullable ElvavoHttpUrlConnection.ProgressListener progressListener)
            throws IOException
    {
        String fileName = uploadFile.getName();
        long totalSize = uploadFile.length();

        writer.append(TWO_HYPHENS).append(boundary).append(CRLF);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"").append(CRLF);
        writer.append("Content-Type: ").append(contentType).append(CRLF);
        writer.append("Content-Transfer-Encoding: binary").append(CRLF);
        writer.append(CRLF);
        // This flush is required: the header lines must reach outputStream before the raw file
        // bytes that follow, or they would land after them.
        writer.flush();

        long sentBytes = 0;
        boolean cancel = false;
        // Starting at zero makes the first chunk always trigger a report, since the elapsed time
        // then equals the whole clock value.
        long lastReportTime = 0;

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        FileInputStream inputStream = new FileInputStream(uploadFile);
        try
        {
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1)
        {
            outputStream.write(buffer, 0, bytesRead);
            sentBytes += bytesRead;

            if (progressListener != null)
            {
                long now = System.currentTimeMillis();
                // Reports are throttled by elapsed time. With an interval of 500 ms and chunks
                // finishing 100 ms apart, about one chunk in five produces a callback.
                if ((now - lastReportTime) >= progressListener.getProgressInterval())
                {
                    boolean uploadSuccess = progressListener.onProgress(sentBytes, totalSize);
                    if (!uploadSuccess)
                    {
                        cancel = true;
                        // Breaking out leaves the file partly sent. The finally block still closes
                        // the file, and the trailing CRLF is written before the cancellation
                        // exception is thrown.
                        break;
                    }
                    else
                    {
                        lastReportTime = now;
                    }
                }
            }
            outputStream.flush();
        }
        outputStream.flush();
        }
        finally
        {
            inputStream.close();
        }

        // The CRLF ends the part's content so the next delimiter starts on its own line.
        writer.append(CRLF);
        writer.flush();

        if (cancel)
            throw new IOException("Upload cancelled!");
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the response body as a String in case the server returned status OK, otherwise an exception is thrown.
     * @throws java.io.IOException
     */
    public String finish() throws IOException
    {
        // Call this only after every addFilePart. Closing the writer also closes outputStream, so
        // no part can be added afterwards. The final delimiter ends with two extra hyphens.
        writer.append(CRLF).flush();
        writer.append(TWO_HYPHENS).append(boundary).append(TWO_HYPHENS).append(CRLF);
        writer.close();

        StringBuilder response = new StringBuilder();

        int status = connection.getResponseCode();
        // Only status exactly 200 counts as success. Any other status, including other 2xx codes,
        // raises an IOException that carries the code.
        if (status == HttpURLConnection.HTTP_OK)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line terminators, so a multi-line body comes back joined without
                // separators.
                response.append(line);
            }
            reader.close();
        }
        else
        {
            throw new IOException("Server returned non-OK status: " + status);
        }

        return response.toString();
    }
}
