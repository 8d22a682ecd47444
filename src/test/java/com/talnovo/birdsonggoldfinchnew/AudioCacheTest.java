/*
 * Drives the audio cache end to end under Robolectric against a local HTTP server: each test sends
 * intents straight into an AudioCacheService, then runs by hand the worker services it started
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader) and drains the main looper, so broadcasts
 * and status changes land before the asserts. The server serves three bodies: a proper clip, an
 * HTML page under an audio path, and a clip that stalls halfway until the test releases it. The
 * tests check file contents, cache status, the order of broadcasts and what is left on disk. A
 * last test checks that SetRingtoneService copies a bundled asset into the media store as the
 * default alarm.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The audio cache run through AudioCacheService's intents, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name the services use, so the helpers below can
     * build full names from short suffixes.
     */
    private static final String P = "com.talnovo.birdsonggoldfinchnew.";
    /**
     * The exact body the server returns, compared byte for byte with the file the cache writes.
     */
    private static final byte[] CLIP = "RIFF....WAVEfmt clip bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the slow response mid-body until the cancel test counts it down, so that test can
     * cancel a download that is truly in progress.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Makes AsyncTask work run inline on the calling thread, so a started task has finished by
        // the time its call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Port 0 lets the system pick a free port; url() reads back the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.wav", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length matches CLIP exactly, so the client receives a complete body
            // with a normal end.
            ex.sendResponseHeaders(200, CLIP.length);
            ex.getResponseBody().write(CLIP);
            ex.close();
        });
        server.createContext("/page.mp3", ex -> {
            byte[] page = "<html><body>Not found</body></html>".getBytes();
            // An HTML content type under a .mp3 path: the downloader has to go by the answer's
            // type, not the file extension, to refuse it.
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            // A length of 0 tells HttpServer to send a chunked body of open length, so the first
            // write goes out at once while the rest waits on the latch.
            ex.sendResponseHeaders(200, 0);
            OutputStream body = ex.getResponseBody();
            body.write(CLIP);
            body.flush();
            try {
                // Waits at most 5 s, so a test that never counts the latch down still ends.
                resume.await(5, TimeUnit.SECONDS);
                body.write(CLIP);
            } catch (Exception e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(AudioCacheService service, String action, String extra, String value) {
        // Calls onStartCommand directly instead of startService, so the command runs synchronously
        // on the test thread; flags 0 and start id 1 are fixed.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Runs the intent services that were started, as Android would, and delivers their broadcasts. */
    private void runStarted() {
        // Robolectric only records started services and does not run them, so this loop does that
        // job; a handled intent may start further services, which the loop drains in turn.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, intent).create();
                c.get().onHandleIntent(intent);
                c.destroy();
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                ServiceController<AudioCacheSaver> c = Robolectric.buildService(AudioCacheSaver.class, intent).create();
                c.get().onHandleIntent(intent);
                c.destroy();
            } else {
                ServiceController<AudioCacheLoader> c = Robolectric.buildService(AudioCacheLoader.class, intent).create();
                c.get().onHandleIntent(intent);
                c.destroy();
            }
            // Idling after each service delivers the broadcasts and callbacks it posted before the
            // next intent is handled, which keeps the recorded broadcast order stable.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> broadcasts() {
        // Keeps only cache broadcasts, drops the frequent STATUS_CHANGE ones, and shortens each to
        // its last segment, e.g. P + "AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED".
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                .filter(a -> a.startsWith(P + "AudioCache.broadcast.") && !a.endsWith("STATUS_CHANGE"))
                .map(a -> a.substring(a.lastIndexOf('.') + 1)).collect(Collectors.toList());
    }

    @Test
    public void downloadEndsInTheCacheAndTheIndexSurvivesSaveAndLoad() throws Exception {
        String uri = url("/clip.wav");
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        runStarted();
        String path = cache.getPath(uri);
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(uri));
        assertArrayEquals(CLIP, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(cache.getCacheDirectory() + "/") && path.endsWith(".wav"));

        // A second request for a URI that is already cached must start no downloader; it only
        // broadcasts ALREADY_IN_CACHE.
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        assertNull(shadowOf(app).getNextStartedService());
        send(cache, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStarted();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "SAVED"), broadcasts());

        // A fresh service starts with an empty index until LOAD_CACHE reads the saved file.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(restarted.contains(uri));
        send(restarted, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted();
        assertTrue(restarted.isCached(uri));
        assertEquals(path, restarted.getPath(uri));
        // A restored entry comes back as READY, not DOWNLOADED, while its path is unchanged.
        assertEquals(CacheItem.CacheState.READY, restarted.getStatus(uri));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String uri = url("/page.mp3");
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        runStarted();
        // getPath still yields a path for a failed entry, and no file may exist there.
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        // Only ERROR is broadcast: the HTML answer is refused before any DOWNLOADING broadcast.
        assertEquals(List.of("ERROR"), broadcasts());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        String uri = url("/slow.wav");
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> c = Robolectric.buildService(FileDownloader.class, download).create();
        // The downloader runs on its own thread because onHandleIntent blocks on the stalled body,
        // and the test thread has to stay free to cancel.
        Thread worker = new Thread(() -> c.get().onHandleIntent(download));
        worker.start();
        // Polls for up to about 5 s (500 × 10 ms), idling the main looper each time so the
        // DOWNLOADING status change can arrive.
        for (int i = 0; i < 500 && cache.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        cache.cancelDownload(uri);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel intent goes to the same downloader instance, with start id 2, while its
        // onHandleIntent is still running.
        c.get().onStartCommand(cancel, 0, 2);
        // Releasing the server lets the blocked read return, so the worker can notice the cancel
        // and finish.
        resume.countDown();
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        // The cache directory must be empty, so no partial file is left behind.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = url("/clip.wav");
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        runStarted();
        String path = cache.getPath(uri);
        send(cache, "DELETE", "FROM_URI", uri);
        // Delete is handled without a worker service: idling the main looper is enough for the
        // file to be gone and DELETED broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "DELETED"), broadcasts());
    }

    @Test
    public void aBundledClipBecomesTheDefaultAlarm() throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("song1.wav", "Song 1", "", AudioItem.TrackType.ASSET))
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio159089")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // onHandleIntent is called directly so the whole copy and store finish before the asserts.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // The default alarm URI must point at a media store row flagged only as an alarm, under
        // the Alarms/ relative path.
        try (Cursor row = app.getContentResolver().query(alarm, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_ALARM)));
            assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
            assertEquals("Song 1", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            assertEquals("Alarms/", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
        try (InputStream asset = app.getAssets().open("Audio159089/song1.wav");
             InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            // The stored audio must equal the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The toast is posted to the main looper, so it only appears after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Song 1 is now the alarm sound.", ShadowToast.getTextOfLatestToast());
    }
}
