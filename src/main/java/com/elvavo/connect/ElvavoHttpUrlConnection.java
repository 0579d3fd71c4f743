/*
 * Runs one HTTP exchange over a connection prepared by ElvavoHttpUrlConnectionBuilder; the
 * package-private constructor makes the builder the only way to get one from outside the package.
 * send, uploadMultipart and download each disconnect in their finally block, so an instance serves
 * a single request and must not be reused. send writes an optional UTF-8 body and reads the reply
 * into a Response, and download streams the body to a file with throttled progress reports.
 */
package com.elvavo.connect;

import com.elvavo.chat.outgoing.M800Source;
import com.elvavo.filetransfer.FileServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public class ElvavoHttpUrlConnection {

    private HttpURLConnection connection;

    ElvavoHttpUrlConnection(HttpURLConnection connection) {
        this.connection = connection;
    }

    /**
     * A null payload sends no body and only reads the response. Non-2xx statuses do not throw;
     * they come back in the Response, with the error-stream text as the body.
     */
    public Response send(String payload) throws IOException {
        OutputStream output = null;
        try {
            // send payload
            if (payload != null) {
                output = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output, "utf-8"));
                writer.write(payload);
                // Closing the writer flushes the buffered UTF-8 text before the response is read.
                writer.close();
                output.close();
            }

            return readResponse();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The file part is named "file" and uses the store's MIME type. The status is set to 200 here
     * without reading the server's code, and the body is whatever MultipartUtility.finish returns.
     */
    public Response uploadMultipart(M800Source source, FileServer.Store store, ProgressListener listener) throws IOException {
        try {
            MultipartUtility multipartUtility = new MultipartUtility(connection);
            multipartUtility.addFilePart("file", store.getMimeType(), new File(source.getPath()), listener);
            Response response = new Response();
            response.statusCode = HttpURLConnection.HTTP_OK;
            response.body = multipartUtility.finish();
            return response;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only status 200 is accepted; any other code throws IOException before the target file is
     * opened.
     */
    public void download(String targetFile, ProgressListener listener) throws IOException {
        InputStream responseStream = null;
        FileOutputStream targetStream = null;
        boolean isInterrupted = false;
        // Only used when listener is enabled
        long progress = 0, lastUpdate = 0;

        try {
            int statusCode = connection.getResponseCode();
            if (statusCode != 200) {
                throw new IOException("Failed to execute http get, response code: " + statusCode);
            }

            // getContentLength gives -1 when the length is unknown; the bytes are then still
            // copied but no progress is reported. A length of 0 skips the copy and leaves an empty
            // file.
            int size = connection.getContentLength();
            responseStream = connection.getInputStream();
            targetStream = new FileOutputStream(targetFile);

            byte[] buffer = new byte[1024];
            int readLength;
            // Download the file with progress report
            if (size != 0) {
                while ((readLength = responseStream.read(buffer)) != -1) {
                    targetStream.write(buffer, 0, readLength);
                    progress += readLength;

                    if (listener != null && size > 0) {
                        long currentTime = System.currentTimeMillis();
                        // lastUpdate starts at 0, so the first chunk reports at once; after that a
                        // report is skipped until the interval has passed, so an interval of 500
                        // ms allows at most two reports per second.
                        if (currentTime - lastUpdate < listener.getUpdateIntervalMillis()) {
                            continue;
                        }

                        // A false return from the listener stops the copy; the partial file stays
                        // on disk, and IOException is thrown once the streams are closed.
                        if (!listener.onProgress(progress, size)) {
                            // Download cancelled
                            isInterrupted = true;
                            break;
                        }
                        lastUpdate = currentTime;
                    }
                }
            }

            // Closed explicitly so that close failures surface here; closeQuietly in the finally
            // block then only matters on paths where an exception skipped these lines.
            targetStream.close();
            responseStream.close();

            if (isInterrupted) {
                throw new IOException("Download cancelled!");
            }
        } finally {
            closeQuietly(targetStream);
            closeQuietly(responseStream);
            connection.disconnect();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    private Response readResponse() throws IOException {
        int statusCode = connection.getResponseCode();
        InputStream input;
        // Any status outside 2xx reads the error stream. Lines are joined without separators,
        // so "a\nb" becomes "ab".
        if (statusCode >= 200 && statusCode < 300) {
            input = connection.getInputStream();
        } else {
            input = connection.getErrorStream();
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
        String inputLine;
        StringBuilder response = new StringBuilder();

        while ((inputLine = reader.readLine()) != null) {
            response.append(inputLine);
        }

        reader.close();
        input.close();

        Response httpResponse = new Response();
        httpResponse.statusCode = statusCode;
        httpResponse.body = response.toString();

        return httpResponse;
    }

    public interface ProgressListener {
        public boolean onProgress(long bytesTransferred, long totalSize);

        public int getUpdateIntervalMillis();
    }

    public static class Response {
        private int statusCode;
        private String body;

        public int getStatusCode() {
            return statusCode;
        }

        public String getBody() {
            return body;
        }
    }
}
