/*
 * Downloads a URL into a file in three steps. open resolves redirects and status codes, download
 * checks the content type and prepares the folder, and copy streams the body while asking the
 * listener when to report and whether to stop. Both an IOException and a stop request delete the
 * destination, so neither leaves a partial file. All listener calls happen on the calling thread.
 */
package com.mivorio.dev453956.app923090;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Blocking HTTP(S) download of one URL into a file, with progress reports and cancelling. */
public class FileFetcher {

    public interface ProgressListener {
        void setTotalBytes(long total);

        int getBufferSize();

        /** Returns true to stop the download. */
        boolean reportProgress(long bytes);
    }

    private static final int MAX_REDIRECTS = 5;

    /**
     * Follows redirects (also between http and https). A Content-Type in refusedMimeTypes or a
     * non-2xx answer throws IOException; a download stopped by the listener leaves no file.
     */
    public static void download(String uri, File dest, String acceptHeader,
                                Collection<String> refusedMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = open(uri, acceptHeader);
        try {
            String mimeType = connection.getContentType();
            if (mimeType != null && refusedMimeTypes != null) {
                // Only the lowercased type before any parameters is compared, so "Text/HTML;
                // charset=utf-8" becomes "text/html" and entries in refusedMimeTypes must be
                // lowercase.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (refusedMimeTypes.contains(mimeType)) {
                    throw new IOException("Refused content type " + mimeType + " from " + uri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value unchanged.
            listener.setTotalBytes(connection.getContentLength());
            File folder = dest.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Unable to create " + folder);
            }
            if (!copy(connection.getInputStream(), dest, listener)) {
                //noinspection ResultOfMethodCallIgnored
                dest.delete();
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            dest.delete();
            // The file is removed before rethrowing, so a failed download leaves nothing behind.
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String uri, String acceptHeader) throws IOException {
        URL url = new URL(uri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so that http-to-https hops also work, since
            // HttpURLConnection does not follow those on its own.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Past MAX_REDIRECTS hops, or for a 3xx answer without a Location header, control
            // falls to the next branch and throws; for example, a sixth redirect ends as "HTTP
            // 302".
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                // Resolving against the current URL handles relative Location values.
                url = new URL(url, location);
            } else if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            } else {
                return connection;
            }
        }
    }

    /** Returns false when the listener stopped the copy. */
    private static boolean copy(InputStream in, File dest, ProgressListener listener) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            // Reports come about once per getBufferSize bytes. With a size of 65536, the first
            // report fires once at least 65536 bytes are written, and the next once done reaches
            // that count plus 65536.
            long nextReport = listener.getBufferSize();
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (done >= nextReport) {
                    nextReport = done + listener.getBufferSize();
                    // Returning false makes download delete the file.
                    if (listener.reportProgress(done)) {
                        return false;
                    }
                }
            }
            // The final report lets a cancel that came in meanwhile drop the finished file too.
            return !listener.reportProgress(done);
        } finally {
            // Both streams are closed even on early return or error; the input belongs to the
            // connection that download disconnects afterwards.
            in.close();
            out.close();
        }
    }
}
