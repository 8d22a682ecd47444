/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the extras
 * and maps the sound type to a folder. publish then creates or updates the MediaStore entry, and
 * copy streams the bytes from an asset, an HTTP(S) URL or a local path. The resulting content uri
 * becomes the system default for that type. Every failure, from a missing item to a refused insert
 * or a bad HTTP code, ends in one catch, which sends the ERROR broadcast and a failure toast
 * instead of letting the exception escape.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound.
 * <p>
 * In: AUDIO_ITEM (the {@link AudioItem}), AUDIO_FOLDER (the playlist's asset folder, may be null)
 * and RINGTONE_TYPE ({@link RingtoneManager#TYPE_RINGTONE}, TYPE_NOTIFICATION or TYPE_ALARM). The
 * track (a bundled asset, a file or a URL) is copied to the public Ringtones, Notifications or
 * Alarms folder, added to the MediaStore as that kind of sound, and set as the default. Answers
 * with the <code>P.SetRingtoneService.</code> RINGTONE_SET (extra FILE, the copy's MediaStore uri)
 * or ERROR (extra ERROR_MESSAGE) broadcast and a toast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.";
    private static final String EXTRA = "com.talnovo.birdsonggoldfinchnew.extra.";
    /**
     * Connect and read timeout, in milliseconds, for HTTP sources.
     */
    private static final int TIMEOUT = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to a ringtone; an unrecognised value makes directoryOf return
        // null, which the check below turns into an IOException.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = directoryOf(type);
        try {
            // Bad input is thrown rather than returned, so it reaches the single error path and
            // produces the ERROR broadcast.
            if (item == null || item.uri == null || item.uri.length() == 0 || directory == null) {
                throw new IOException("Nothing to set as sound type " + type);
            }
            // A blank title falls back to the file name; for example, an item uri
            // "birds/chirp.mp3" gives "chirp.mp3".
            String title = item.title != null && item.title.length() > 0 ? item.title : fileName(item.uri);
            Uri uri = publish(item, folder, type, directory, title);
            // A refusal to write the setting surfaces as a RuntimeException such as
            // SecurityException, which the catch below handles like any other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent broadcast = broadcast("RINGTONE_SET");
            broadcast.putExtra(EXTRA + "FILE", uri.toString());
            sendBroadcast(broadcast);
            toast(getString(R.string.sound_set, getString(nameOf(type)), title));
        } catch (IOException | RuntimeException e) {
            Intent broadcast = broadcast("ERROR");
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", e.toString());
            sendBroadcast(broadcast);
            toast(getString(R.string.unable_to_set_sound, getString(nameOf(type))));
        }
    }

    /**
     * Copies the track to the public folder of its sound type and returns its MediaStore entry,
     * marked as that kind of sound. An entry of the same file is reused. Since Android 10 the file
     * is written through the MediaStore (RELATIVE_PATH); before, directly (DATA).
     */
    private Uri publish(AudioItem item, String folder, int type, String directory, String title)
            throws IOException {
        // The file name comes from the item uri, not the title, so two items with the same last
        // path segment share one file and one MediaStore entry.
        String name = fileName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // For the types directoryOf accepts, exactly one of the three flags is true, and IS_MUSIC
        // false marks the entry as not being music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // On Android 10 and later the entry is located by display name plus relative path, for
        // example "chirp.mp3" in "Ringtones/", rather than by absolute path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String relativePath = directory + "/";
            Uri uri = find(table, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?", name, relativePath);
            // Remembered so that a failed copy deletes only an entry this call created, never one
            // that existed before.
            boolean added = uri == null;
            if (added) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + relativePath + name);
                }
            } else {
                // An existing entry gets the new title, MIME type and sound flags; its name and
                // folder stay as they are.
                resolver.update(uri, values, null, null);
            }
            try {
                // Mode "wt" truncates, so a shorter track that replaces a longer one leaves no old
                // bytes at the end.
                OutputStream out = resolver.openOutputStream(uri, "wt");
                if (out == null) {
                    throw new IOException("Unable to write " + uri);
                }
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                if (added) {
                    resolver.delete(uri, null, null);
                }
                throw e;
            }
            return uri;
        }
        // mkdirs returns false when the folder already exists, so its result is not used; a folder
        // that cannot be made shows up as FileNotFoundException from FileOutputStream, which the
        // catch handles.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, name);
        try {
            copy(item, folder, new FileOutputStream(file));
        } catch (IOException | RuntimeException e) {
            // A partial file is removed before rethrowing; the MediaStore is touched only after a
            // complete copy.
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // SIZE is read after copy has closed the stream, so it is the full length written.
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The lookup by absolute path lets a repeated request update the existing entry instead of
        // inserting a duplicate.
        Uri uri = find(table, MediaStore.MediaColumns.DATA + "=?", path);
        if (uri != null) {
            resolver.update(uri, values, null, null);
            return uri;
        }
        uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    /** The entry of the table that the selection matches, or null. */
    private Uri find(Uri table, String selection, String... args) {
        // Only _ID is fetched and the first match wins; try-with-resources skips closing a null
        // cursor, and the method then returns null.
        try (Cursor cursor = getContentResolver().query(table, new String[]{BaseColumns._ID}, selection, args, null)) {
            return cursor != null && cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
        }
    }

    /** Copies the asset (folder rule), the URL or the file of the item to out, and closes out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // Declared outside the try so that the finally block can disconnect even when the response
        // code is not 200 or the read fails.
        HttpURLConnection connection = null;
        String uri = item.uri;
        // Wrapping out here closes it on every path, including when opening the source throws, so
        // the resolver stream handed over by publish is always closed.
        try (OutputStream output = out) {
            InputStream in;
            // Assets are opened relative to the playlist folder when one is given; for example,
            // folder "birds" and uri "chirp.mp3" open "birds/chirp.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
            } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Each timeout bounds its phase to 15 s; only a 200 answer is accepted, and any
                // other code becomes an IOException that names it.
                connection = (HttpURLConnection) new URL(uri).openConnection();
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                in = connection.getInputStream();
            } else {
                in = new FileInputStream(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
            }
            try (InputStream input = in) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its public Environment folder; any other value, including
     * combined type bits, gives null and so aborts the request.
     */
    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * The label resource for the messages; it has no null case, so an unknown type is named as a
     * ringtone in the error toast.
     */
    private static int nameOf(int type) {
        return type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone;
    }

    /** The last path segment of the uri, without query or fragment; "sound" when it has none. */
    private static String fileName(String uri) {
        // Query and fragment are cut first, so "tones/chirp.mp3?v=2" yields "chirp.mp3", and a uri
        // ending in "/" yields the fallback name.
        String path = uri.replaceFirst("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        return name.length() > 0 ? name : "sound";
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(Locale.ROOT)) : null;
        return type != null ? type : "audio/*";
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Shows a long toast from the main thread. */
    private void toast(final String text) {
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper; the
        // application context is used because the service stops once its queue is empty.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
