package com.norrevan.yes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches an HTTP(S) resource into a file.
 */
public final class FileFetcher {
    public interface ProgressCallback {
        /** Called with the bytes received so far; returning true stops the fetch. */
        boolean onProgress(long progressBytes);

        /** The announced length of the body, -1 when unknown. */
        void setTotalBytes(long totalBytes);

        /** Bytes between two onProgress calls. */
        int getChunkSize();
    }

    private FileFetcher() {
    }

    /**
     * GETs uri into target. The body goes to a ".part" file beside target that is renamed to target only
     * once it is complete; after an error or a stop no file is left at target. A stop returns normally.
     *
     * @throws IOException on an error status, a content type listed in unacceptableMimeTypes, or a
     *         failed transfer
     */
    public static void fetch(String uri, File target, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        File part = new File(target.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // The media type without parameters such as "; charset=utf-8".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            long total = connection.getContentLengthLong();
            callback.setTotalBytes(total);
            int chunkSize = callback.getChunkSize();
            long bytes = 0, reported = 0;
            boolean stop = false;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; !stop && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        stop = callback.onProgress(bytes);
                    }
                }
            }
            // HttpURLConnection ends a body cut short of its Content-Length without an error.
            if (!stop && total >= 0 && bytes < total) {
                throw new IOException("Transfer ended after " + bytes + " of " + total + " bytes: " + uri);
            }
            if (!stop && !callback.onProgress(bytes)) {
                if (!part.renameTo(target)) {
                    throw new IOException("Unable to rename " + part + " to " + target);
                }
                complete = true;
            }
        } finally {
            if (!complete) {
                part.delete();
            }
            connection.disconnect();
        }
    }
}
