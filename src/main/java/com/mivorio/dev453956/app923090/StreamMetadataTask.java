/*
 * Takes a stream URL, builds the status page URL on the same host and port, downloads it with
 * fetch and turns the body text into a TrackResult with parse. fetch decodes the bytes with the
 * charset named in the Content-Type header, or UTF-8 when none is named. Every network or decoding
 * failure is an IOException and ends as null. A page that downloads but lacks the seven fields
 * ends as TrackResult.empty(), so listeners can tell the two cases apart.
 */
package com.mivorio.dev453956.app923090;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast v1 stream's status page, scheme://host:port/7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Gives TrackResult.empty() for a page that is not such a status page, null when the page
 * cannot be fetched.
 */
public class StreamMetadataTask extends TrackLoadTask<String> {

    /** SHOUTcast serves its player page instead of 7.html to non-browser agents. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko)";
    /**
     * Applies both to connecting and to each read, so a silent server ends the task after about
     * ten seconds per wait.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * DOTALL lets the body span lines, CASE_INSENSITIVE accepts <BODY>, and the reluctant group
     * stops at the first </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * From "text/html; charset=ISO-8859-1" the group is "ISO-8859-1"; the name ends at a semicolon
     * or whitespace.
     */
    private static final Pattern CHARSET = Pattern.compile("charset=([^;\\s]+)", Pattern.CASE_INSENSITIVE);

    public StreamMetadataTask(TrackResultListener listener) {
        super(listener);
    }

    @Override
    protected TrackResult doInBackground(String... params) {
        String page;
        try {
            URL stream = new URL(params[0]);
            // Only protocol, host and port are kept, so a stream on port 8000 under /live is
            // queried at /7.html on port 8000; with no port in the URL, getPort is -1, which the
            // URL constructor treats as the protocol's default port.
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            // A malformed URL throws MalformedURLException, which is also an IOException, so it
            // too ends as null.
            return null;
        }
        return parse(page);
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // For an HTTP error status, getInputStream throws an IOException, which doInBackground
            // turns into null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            String contentType = connection.getContentType();
            Matcher charset = CHARSET.matcher(contentType != null ? contentType : "");
            // A charset name the platform does not support makes toString throw
            // UnsupportedEncodingException, an IOException, so the task gives null.
            return out.toString(charset.find() ? charset.group(1) : "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status in the page's body; empty() when the body is not the seven status fields. */
    private static TrackResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // A page with no body element counts as not a status page rather than as a failed fetch.
        if (!body.find()) {
            return TrackResult.empty();
        }
        // The song title is the last field and may itself contain commas.
        String[] fields = body.group(1).trim().split(",", 7);
        // Fewer than seven fields, such as only "1,1,5", means not a status page.
        if (fields.length < 7) {
            return TrackResult.empty();
        }
        // Html.fromHtml turns entities such as &amp; in the title into characters before trimming.
        TrackResult result = new TrackResult(Html.fromHtml(fields[6]).toString().trim());
        // All six counts must parse; a single non-number discards the whole result, title
        // included, in favour of empty().
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return TrackResult.empty();
        }
        return result;
    }
}
