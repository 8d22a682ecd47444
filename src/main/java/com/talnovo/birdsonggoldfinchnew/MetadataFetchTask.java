/*
 * Fetches a stream server's one-line status page and turns it into a TrackMetadata. fetch() builds
 * the page URL from the stream's scheme, host and port, checks the HTTP status, reads at most
 * MAX_LENGTH bytes, decodes them in the content type's charset and parses the seven
 * comma-separated fields. Any failure stores an error code in a field and returns null.
 * onPostExecute() then reads that field and the stored uri, so fetch() must have run on the same
 * instance first. It reports the error before it hands over the metadata, or an empty one.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Fetches the status of a live stream's server: <code>execute(streamUri)</code> reads the status
 * page <code>scheme://host:port/7.html</code> of the stream, whose body is the line
 * <code>current,status,peak,max,unique,bitrate,title</code>.
 * <p>
 * On the UI thread the listener gets {@link LookupListener#onMetadataFound} with the
 * {@link TrackMetadata}. On failure it first gets {@link LookupListener#onError} with the stream
 * uri and a code, then onMetadataFound with {@link TrackMetadata#empty()}. A cancelled task tells it
 * nothing.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    /** No usable answer (not a status page, or a uri that cannot have one); do not retry. */
    private static final int ERROR_UNUSABLE = -1;
    /** Input or output failed (no connection, timeout); a later try may work. */
    private static final int ERROR_IO = -2;
    /** The server answered with an HTTP status other than 200; do not retry. */
    private static final int ERROR_HTTP_STATUS = -3;

    /**
     * In milliseconds, used for both the connect and the read phase, so each phase waits about ten
     * seconds at most.
     */
    private static final int TIMEOUT = 10000;
    /** A status page is a few hundred bytes; a server that sends more is not sending one. */
    private static final int MAX_LENGTH = 16384;

    /** Told the result of a {@link MetadataFetchTask}, on the UI thread. */
    public interface LookupListener {
        /** The stream's metadata, or {@link TrackMetadata#empty()} after an error. */
        void onMetadataFound(TrackMetadata metadata);

        /**
         * @param uri The stream uri that was looked up.
         * @param code -1 unusable answer, -3 HTTP status not 200 (both: do not ask again), -2 I/O.
         */
        void onError(String uri, int code);
    }

    /**
     * May be null; onPostExecute() then reports nothing.
     */
    private final LookupListener listener;
    /**
     * uri and error are written by fetch() and read by onPostExecute(); error stays 0 after a
     * successful lookup, and that is how success is told apart from failure.
     */
    private String uri;
    private int error;

    public MetadataFetchTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata fetch(String uri) {
        this.uri = uri;
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri);
            URLConnection urlConnection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            // A scheme other than http(s) gives a connection with no response code, so it counts
            // as unusable rather than as an I/O failure.
            if (!(urlConnection instanceof HttpURLConnection)) {
                error = ERROR_UNUSABLE;
                return null;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode() sends the request; a refused connection or a timeout throws
            // IOException here and ends as ERROR_IO.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP_STATUS;
                return null;
            }
            String page = read(connection);
            // A body over MAX_LENGTH comes back as null and, like a page that does not parse, is
            // reported as ERROR_UNUSABLE.
            TrackMetadata metadata = page != null ? parse(page) : null;
            if (metadata == null) {
                error = ERROR_UNUSABLE;
            }
            return metadata;
        } catch (MalformedURLException e) {
            error = ERROR_UNUSABLE;
            return null;
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        } finally {
            // Runs on every return path, including the early returns after the cast, so the
            // connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) {
            // The code goes out before the metadata, so the listener already has it when the empty
            // metadata that follows arrives.
            if (error != 0) {
                listener.onError(uri, error);
            }
            listener.onMetadataFound(metadata != null ? metadata : TrackMetadata.empty());
        }
    }

    /** The body as text, in the charset of the content type (UTF-8 if none); null if too long. */
    private static String read(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
                // The check runs after each chunk, so up to MAX_LENGTH plus one 4096-byte buffer
                // may be held before the read gives up.
                if (bytes.size() > MAX_LENGTH) {
                    return null;
                }
            }
        }
        Charset charset = Charset.forName("UTF-8");
        String type = connection.getContentType();
        // For "text/html; charset=ISO-8859-1", at points to "charset=". The text after its 8
        // characters is cut at the next ';', stripped of quotes and trimmed, which gives
        // "ISO-8859-1".
        int at = type != null ? type.toLowerCase(Locale.ROOT).indexOf("charset=") : -1;
        if (at >= 0) {
            try {
                // Charset.forName signals an illegal or unsupported name with
                // IllegalArgumentException subclasses, which the catch below turns into keeping
                // UTF-8.
                charset = Charset.forName(type.substring(at + 8).split(";")[0].replace("\"", "").trim());
            } catch (IllegalArgumentException e) {
                // Unknown charset: keep UTF-8.
            }
        }
        return new String(bytes.toByteArray(), charset);
    }

    /**
     * The metadata of a status page such as
     * <code>&lt;html&gt;&lt;body&gt;12,1,40,100,9,128,Artist - Title&lt;/body&gt;&lt;/html&gt;</code>;
     * the title may contain commas and HTML entities. Null if the page does not have that form.
     */
    @SuppressWarnings("deprecation")
    private static TrackMetadata parse(String page) {
        String text = page;
        String lower = page.toLowerCase(Locale.ROOT);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // If the body tag has no closing '>', indexOf gives -1 and start becomes 0, so the
            // whole page is used; a missing "</body" makes the text run to the end.
            int start = lower.indexOf('>', body) + 1;
            int end = lower.indexOf("</body", start);
            text = page.substring(start, end >= 0 ? end : page.length());
        }
        // Tags are stripped first. The split limit of 7 keeps later commas inside the last field,
        // so "12,1,40,100,9,128,A, B" keeps the title "A, B".
        String[] fields = text.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // All six numbers must parse as ints (spaces around them are trimmed); one bad field
            // rejects the whole page.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // fromHtml decodes entities in the title, so "&amp;" becomes "&".
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], title);
    }
}
