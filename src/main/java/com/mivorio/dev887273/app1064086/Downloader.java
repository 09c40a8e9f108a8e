/*
 * Fetches one URL into a file while a ProgressCallback watches the transfer. download() refuses an
 * error status or mime type before touching any file, reports the expected length, then copies the
 * body chunk by chunk, asking the callback after each chunk whether to stop. On cancel or failure
 * the target keeps whatever it held.
 */
package com.mivorio.dev887273.app1064086;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP. The body goes to a temporary file beside the target, which
 * replaces the target only once the whole body has arrived.
 */
final class Downloader {

    interface ProgressCallback {
        int getBufferSize();

        /**
         * Called once, before the body is read; a server that sends no length gives 0, not -1.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Throws IOException for an HTTP error status, a refused mime type or a failed transfer. A
     * download cancelled by the callback returns without touching the target.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" is compared as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable mime type " + mimeType + ": " + fromUri);
                    }
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            // For "song.mp3" the body goes to "song.mp3.part" in the same directory, so the rename
            // below stays within one directory.
            File partFile = new File(file.getPath() + ".part");
            boolean cancelled = false;
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progressBytes = 0;
                int count;
                // The cancel flag is tested before each read, so no further bytes are fetched once
                // the callback returns true; progressBytes is the running total passed to it.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    cancelled = callback.onProgress(progressBytes);
                }
                complete = !cancelled;
            } finally {
                // complete stays false on a cancel or an exception, and the partial file is
                // removed either way.
                if (!complete) {
                    partFile.delete();
                }
            }
            if (complete && !partFile.renameTo(file)) {
                partFile.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        } finally {
            // Runs also when a status or mime check throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
