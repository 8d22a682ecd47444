/*
 * Runs the track-info lookups and checks what reaches their listeners. MetadataFetchTask talks to
 * a loopback HTTP server whose status and body each test may change before a run. The file-tag
 * tasks read from Robolectric's media metadata retriever shadow. Every task runs inline, and its
 * result is delivered when the main looper idles. The listener records found metadata as objects
 * and errors as "uri code" strings in one list, so the order of calls can be asserted.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups: a live stream's status page and the tags of a file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds TrackMetadata objects and "uri code" error strings in the order they arrived.
     */
    private final List<Object> calls = new ArrayList<>();
    private final MetadataFetchTask.LookupListener listener = new MetadataFetchTask.LookupListener() {
        @Override
        public void onMetadataFound(TrackMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(uri + " " + code);
        }
    };
    private HttpServer server;
    private String userAgent;
    private int status = 200;
    /**
     * The default page has six numbers and then a title. The first test maps 12, 1, 40, 100, 9 and
     * 128 to current listeners, online, peak, max, unique and bitrate. Everything after them,
     * commas included, is the stream title with the &amp; entity decoded.
     */
    private String body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
            + "12,1,40,100,9,128,Goldfinch &amp; Linnet, dawn chorus</body></html>";

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler is registered at /7.html while the tests pass a ".../live" uri, so the task
        // must request /7.html on the stream's host and port. It also records the User-Agent
        // header it receives.
        server.createContext("/7.html", ex -> {
            userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            byte[] page = body.getBytes("UTF-8");
            // status and body are read on every request, so a test can change either between two
            // runs.
            ex.sendResponseHeaders(status, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String stream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /**
     * Runs the task (inline) and delivers its result on the main looper. Called through the
     * generic type, execute gets an Object[], as from the screens' raw TrackInfoTask field.
     */
    private <P> void run(TrackInfoTask<P, ?> task, P param) {
        task.execute(param);
        // Idling the main looper delivers the task's result to its listener.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStatusPageGivesEveryField() {
        run(new MetadataFetchTask(listener), stream());
        assertEquals(1, calls.size());
        TrackMetadata m = (TrackMetadata) calls.get(0);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Goldfinch & Linnet, dawn chorus", m.getStreamTitle());
        // The request must carry the User-Agent "Mozilla/5.0".
        assertEquals("Mozilla/5.0", userAgent);
    }

    @Test
    public void failuresGiveTheirCodeThenTheEmptyValue() throws Exception {
        int closed;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closed + "/live";
        run(new MetadataFetchTask(listener), refused);
        body = "<html><body>Server is busy</body></html>";
        run(new MetadataFetchTask(listener), stream());
        status = 404;
        run(new MetadataFetchTask(listener), stream());
        TrackMetadata empty = TrackMetadata.empty();
        // Each failure gives two calls: an error with its code, then the empty metadata. The codes
        // are -2 when the connection is refused, -1 when the page lacks the fields, and -3 on HTTP
        // 404.
        assertEquals(List.of(refused + " -2", empty, stream() + " -1", empty, stream() + " -3", empty), calls);
    }

    @Test
    public void tagsOfAnAssetAndOfAMissingFile() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio159089/song1.wav");
        // The shadow looks metadata up by data source, so the source is built from the same
        // descriptor, offset and length that the task opens.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Goldfinch");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        List<TrackInfo> infos = new ArrayList<>();
        run(new AssetInfoTask(infos::add), asset);
        run(new AudioInfoFetcher(infos::add), "/no/such/song.mp3");
        assertEquals("Goldfinch", infos.get(0).artist);
        // No album was registered, and the result is an empty string, not null.
        assertEquals("", infos.get(0).album);
        assertEquals("2019", infos.get(0).year);
        // A missing file still calls the listener, but with null, which is why the list holds two
        // entries.
        assertNull(infos.get(1));
        assertEquals(2, infos.size());
    }
}
