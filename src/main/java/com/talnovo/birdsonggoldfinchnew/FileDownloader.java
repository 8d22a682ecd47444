/*
 * Downloads files in the IntentService worker thread, while onStartCommand keeps count on the main
 * thread of how many downloads of each URI are queued and which of them are cancelled. Each start
 * intent adds one to pending; a CANCEL marks the URI in cancelled and records in cancelledCount
 * how many of its downloads the mark covers. onHandleIntent then takes the intents in turn, skips
 * or stops the cancelled ones, and in its finally uses up one unit of both counters. download
 * streams the HTTP response into a temporary file and checks for a cancel between buffers. Every
 * result leaves as a broadcast built by intent(), with extra keys formed from EXTRA plus a name.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports through the
 * <code>P.FileDownloader.broadcast.</code> DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts
 * (each carries FROM_URI). The file is written to a temporary file next to TO_PATH and renamed
 * when complete, so TO_PATH never holds a partial download.
 * <p>
 * The CANCEL action (with FROM_URI) takes effect in {@link #onStartCommand}, on the main thread,
 * because an IntentService would only reach it after the running download: the queued or running
 * downloads of that URI end with CANCELLED and leave no file.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.talnovo.birdsonggoldfinchnew.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.talnovo.birdsonggoldfinchnew.FileDownloader.broadcast.";
    private static final String EXTRA = "com.talnovo.birdsonggoldfinchnew.extra.";
    /**
     * Timeouts in milliseconds: 15 s to connect, 30 s for each read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /** Number of queued or running downloads per URI; guarded by itself. */
    private final Map<String, Integer> pending = new HashMap<String, Integer>();
    /** URIs whose queued or running downloads are cancelled; guarded by pending. */
    private final Set<String> cancelled = new HashSet<String>();
    /** Number of the queued or running downloads per URI that are cancelled; guarded by pending. */
    private final Map<String, Integer> cancelledCount = new HashMap<String, Integer>();
    /** The URI being downloaded, or null; guarded by pending. */
    private String running;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is missing or has no FROM_URI changes no counter, but it still goes to
        // the queue.
        String fromUri = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;
        if (fromUri != null) {
            synchronized (pending) {
                if (ACTION_CANCEL.equals(intent.getAction())) {
                    // Only queued or running downloads are cancelled; a later one of the URI runs.
                    if (pending.containsKey(fromUri) || fromUri.equals(running)) {
                        cancelled.add(fromUri);
                        Integer count = pending.get(fromUri);
                        // With two starts of a URI queued, count is 2, so both end CANCELLED; a
                        // start that arrives after the cancel raises pending to 3 but leaves
                        // cancelledCount at 2, so that third download runs. A URI that is running
                        // but has no count is covered for one download.
                        cancelledCount.put(fromUri, count != null ? count : 1);
                    }
                } else {
                    Integer count = pending.get(fromUri);
                    // Counts each start, so a URI queued twice keeps a count of 2 until both have
                    // finished.
                    pending.put(fromUri, count != null ? count + 1 : 1);
                }
            }
        }
        // The CANCEL intent is queued too (and ignored there), so that the service stops as usual.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent already did its work in onStartCommand; here it only uses up its place
        // in the queue.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        synchronized (pending) {
            // Lets onStartCommand accept a cancel for the URI in progress.
            running = fromUri;
        }
        try {
            if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
                broadcastError(fromUri, "Nothing to download");
            } else if (isCancelled(fromUri)) {
                broadcast("CANCELLED", fromUri);
            } else if (new File(toPath).exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else {
                download(fromUri, toPath, autoplay, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                        intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));
            }
        } finally {
            synchronized (pending) {
                running = null;
                // Each finished intent uses up one cancelled unit; in the example above, the first
                // two finishes take cancelledCount from 2 to 1 and then remove it, together with
                // the cancel mark, before the third download is handled.
                Integer cancelledLeft = cancelledCount.get(fromUri);
                if (cancelledLeft != null && cancelledLeft > 1) {
                    cancelledCount.put(fromUri, cancelledLeft - 1);
                } else {
                    cancelledCount.remove(fromUri);
                    cancelled.remove(fromUri);
                }
                // The pending count drops by one for each handled intent; when it reaches zero the
                // cancel mark is removed as well, so a later start of the URI is not cancelled.
                Integer count = pending.get(fromUri);
                if (count != null && count > 1) {
                    pending.put(fromUri, count - 1);
                } else {
                    pending.remove(fromUri);
                    cancelled.remove(fromUri);
                }
            }
        }
    }

    /**
     * Reads the cancel mark under the same lock onStartCommand writes it with, so the worker
     * thread sees a cancel made on the main thread.
     */
    private boolean isCancelled(String fromUri) {
        synchronized (pending) {
            return cancelled.contains(fromUri);
        }
    }

    /**
     * Sends exactly one of ERROR, CANCELLED or DOWNLOADED, after DOWNLOADING when the body starts
     * to stream.
     */
    private void download(String fromUri, String toPath, boolean autoplay, String accept,
                          ArrayList<String> unacceptableTypes) {
        File target = new File(toPath);
        File temp = null;
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // HTTPS passes, because its connection is a subclass of HttpURLConnection; other
            // schemes end with ERROR.
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcastError(fromUri, "Not an HTTP address: " + fromUri);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status other than 200 ends with ERROR
            // carrying the code and the response message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = mimeType(connection.getContentType());
            // The comparison uses the mimeType form, so a header of "Audio/MPEG; x=y" matches a
            // listed "audio/mpeg"; a response without a Content-Type always passes.
            if (type != null && unacceptableTypes != null) {
                for (String unacceptable : unacceptableTypes) {
                    if (type.equalsIgnoreCase(unacceptable)) {
                        broadcastError(fromUri, "Unacceptable content type " + type);
                        return;
                    }
                }
            }
            // getAbsoluteFile gives a relative toPath a parent directory, so the temporary file is
            // created in the target's own directory, where the later rename takes place.
            File dir = target.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            temp = File.createTempFile("download", ".tmp", dir);
            // DOWNLOADING is sent only once the response has been accepted and the temporary file
            // exists.
            broadcast("DOWNLOADING", fromUri, toPath);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The check comes after each read, so a cancel stops the copy within one
                    // 8192-byte buffer and the bytes just read are discarded.
                    if (isCancelled(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
            }
            // Checked again after the loop, because a cancel can arrive after the last read; the
            // finally then deletes the partial temporary file.
            if (isCancelled(fromUri)) {
                broadcast("CANCELLED", fromUri);
                return;
            }
            // Precedence groups this as (target exists and its delete fails) or the rename fails;
            // in either case the finally removes the temporary file.
            if (target.exists() && !target.delete() || !temp.renameTo(target)) {
                broadcastError(fromUri, "Unable to write " + toPath);
                return;
            }
            // Clearing temp keeps the finally from deleting the file that is now the target.
            temp = null;
            broadcastDownloaded(fromUri, toPath, autoplay);
        } catch (IOException | RuntimeException e) {
            // Network, file and runtime failures all end as one ERROR carrying the exception's
            // text; the finally still removes the temporary file and disconnects.
            broadcastError(fromUri, e.toString());
        } finally {
            if (temp != null) {
                temp.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** "text/html" for "text/html; charset=UTF-8"; null for null. */
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        // Locale.ROOT keeps the lowercasing the same whatever the device language.
        return (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        // DOWNLOADED repeats TO_PATH and the AUTOPLAY flag from the request.
        Intent intent = intent("DOWNLOADED", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = intent("ERROR", fromUri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void broadcast(String name, String fromUri) {
        sendBroadcast(intent(name, fromUri));
    }

    private void broadcast(String name, String fromUri, String toPath) {
        Intent intent = intent(name, fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private static Intent intent(String name, String fromUri) {
        // The action is the BROADCAST prefix followed by the event name, so receivers register for
        // the prefix plus DOWNLOADED, ERROR and so on.
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        return intent;
    }
}
