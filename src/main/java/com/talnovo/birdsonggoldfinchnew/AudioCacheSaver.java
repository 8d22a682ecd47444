/*
 * Handles one save request at a time on the IntentService worker thread: it checks the name and
 * map, writes the JSON to FILENAME + ".tmp", renames that over FILENAME and reports the outcome by
 * broadcast.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Saves the cache index AUDIO_CACHE (an {@link AudioCacheMap}) as JSON to the app-private file
 * FILENAME, and answers with <code>P.AudioCacheSaver.broadcast.</code> SAVED or ERROR (both carry
 * FILENAME). {@link AudioCacheLoader} reads the file back.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.talnovo.birdsonggoldfinchnew.AudioCacheSaver.broadcast.";
    private static final String EXTRA = "com.talnovo.birdsonggoldfinchnew.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "ERROR";
        // Without a name or a map nothing is written and the reply is ERROR.
        if (filename != null && filename.length() > 0 && cache != null) {
            // Written to a temporary file first, so a failure keeps the index saved before.
            String temp = filename + ".tmp";
            try {
                // The stream is closed before the rename, so the renamed file holds the whole
                // JSON.
                try (OutputStream out = openFileOutput(temp, Context.MODE_PRIVATE)) {
                    out.write(cache.toJson().toString().getBytes(Charset.forName("UTF-8")));
                }
                // A rename that returns false leaves the result ERROR.
                if (getFileStreamPath(temp).renameTo(getFileStreamPath(filename))) {
                    result = "SAVED";
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            } finally {
                // After a successful rename the temporary name no longer exists; otherwise this
                // removes a partial or unrenamed file.
                deleteFile(temp);
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
