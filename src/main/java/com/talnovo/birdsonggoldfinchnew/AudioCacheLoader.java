/*
 * Runs on the IntentService worker thread, one request at a time: onHandleIntent takes the file
 * name from the request, read parses the file into an AudioCacheMap, and the outcome goes back as
 * a broadcast whose action is the prefix plus LOADED or ERROR.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index that {@link AudioCacheSaver} wrote to the app-private file FILENAME and
 * answers with <code>P.AudioCacheLoader.broadcast.</code> LOADED (FILENAME and the
 * {@link AudioCacheMap} as AUDIO_CACHE) or ERROR (FILENAME). A file that does not exist yet loads
 * as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.talnovo.birdsonggoldfinchnew.AudioCacheLoader.broadcast.";
    private static final String EXTRA = "com.talnovo.birdsonggoldfinchnew.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = null;
        // A missing or empty file name is never read, so the reply is ERROR.
        if (filename != null && filename.length() > 0) {
            try {
                cache = read(filename);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                cache = null;
            }
        }
        Intent broadcast = new Intent(BROADCAST + (cache != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed in both replies, null when the request had none, so a receiver can
        // match a reply to its request.
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        if (cache != null) {
            broadcast.putExtra(EXTRA + "AUDIO_CACHE", cache);
        }
        sendBroadcast(broadcast);
    }

    private AudioCacheMap read(String filename) throws IOException, JSONException {
        InputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            // Only a missing file becomes an empty map; any other failure to open propagates and
            // ends as ERROR.
            return new AudioCacheMap();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // The whole file is read before parsing because JSONObject needs the complete text,
            // decoded as UTF-8 as the saver encodes it.
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
        } finally {
            in.close();
        }
    }
}
