/*
 * Checks Playlist and AudioItem on their own under Robolectric. Lists are built through
 * PlaylistExpander, including m3u entries fetched from a local HTTP server, and moved through with
 * advance and previous under each repeat and shuffle mode. Items are matched by uri and title,
 * including after a Parcel round trip. Most tests build a fresh list with list(), so no test
 * depends on another.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Tracks a, b, c of the given types (all assets by default). */
    private static Playlist list(Playlist.RepeatMode repeat, String... types) {
        // The same array serves as uri, title and description, so the item with uri "a.wav" also
        // has the title "a.wav".
        String[] files = {"a.wav", "b.wav", "c.wav"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        expander.repeatMode = repeat;
        return expander.expand(files, files, files,
                types.length > 0 ? types : new String[] {"asset", "asset", "asset"}).build();
    }

    @Test
    public void isExpandableOnlyWithAnM3uEntry() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio159089_track_types, R.array.Audio159089_track_files));
        // the titles stand in for types that name no m3u
        assertFalse(Playlist.isExpandable(app, R.array.Audio159089_track_titles, R.array.Audio159089_track_files));
    }

    @Test
    public void aRemoteM3uBecomesItsEntriesAndAnUnreadableOneFailsTheBuild() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back from getAddress()
        // to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The body has an #EXTINF entry titled "Radio" before an absolute http URL, then a
            // blank line, then a relative path. The test expects two items: "Radio" marked LIVE,
            // and the relative path resolved against the m3u's base URL and titled with its file
            // name.
            byte[] body = ("#EXTM3U\n#EXTINF:-1,Radio\nhttp://localhost/live\n\nsongs/remote.mp3\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Playlist p = new Playlist.PlaylistExpander("id", null).expand(new String[] {base + "list.m3u"},
                    new String[] {"List"}, new String[] {""}, new String[] {"m3u"}).build();

            assertEquals(2, p.size());
            assertEquals("Radio", p.getItem(0).title);
            assertEquals(AudioItem.TrackType.LIVE, p.getItem(0).source);
            assertEquals(base + "songs/remote.mp3", p.getItem(1).uri);
            assertEquals("remote.mp3", p.getItem(1).title);
            assertTrue(p.getItem(1).isDownloadable());

            // The server answers missing.m3u with 404 because no context matches it, and then
            // build returns null, not an empty list.
            assertNull(new Playlist.PlaylistExpander("id", null).expand(new String[] {base + "missing.m3u"},
                    new String[] {"List"}, new String[] {""}, new String[] {"m3u"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        // With OFF, the list advances from 0 to 1 on COMPLETED and from 1 to 2 on MANUAL. A third
        // advance returns false and the index stays at 2, and previous likewise stops at 0.
        Playlist off = list(Playlist.RepeatMode.OFF);
        assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.previous());
        assertTrue(off.previous());
        assertFalse(off.previous());
        assertEquals(0, off.getCurrentIndex());

        // With ONE_TRACK, COMPLETED replays index 0, while a MANUAL advance still moves on to 1.
        Playlist one = list(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());

        // With ALL_TRACKS the list wraps both ways: previous from 0 goes to 2, and a COMPLETED
        // advance from 2 goes back to 0.
        Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOneAndKeepsIndices() {
        Playlist p = list(Playlist.RepeatMode.OFF);
        Playlist same = list(Playlist.RepeatMode.OFF);
        assertTrue(p.hasSameTracks(same));
        // Shuffling starts from the current index, 1, so the shuffled order must begin with 1.
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();

        List<Integer> order = new ArrayList<>();
        order.add(p.getCurrentIndex());
        // Advancing until it returns false collects one whole shuffled pass. Three distinct
        // indices mean each track played exactly once.
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            order.add(p.getCurrentIndex());
        }
        assertEquals(1, (int) order.get(0));
        assertEquals(3, new HashSet<>(order).size());
        // Shuffling changes only the play order; item indices stay put, so index 1 is still b.wav.
        assertEquals("b.wav", p.getUri(1));
        // The same comparison was true before shuffling, so once p is shuffled it no longer counts
        // as having the same tracks as the unshuffled copy.
        assertFalse(p.hasSameTracks(same));
        assertTrue(p.previous());
        // After the loop the current track is the last one in the shuffled order. previous steps
        // back along that order to its second entry, not to index current minus one.
        assertEquals(order.get(1), (Integer) p.getCurrentIndex());
    }

    @Test
    public void aShuffleModeRestoredOnTheFieldShufflesTheNextAdvances() {
        // With 30 tracks, a shuffled pass equal to the sequential order has a chance of 1 in 30!,
        // so the assertFalse below does not fail by luck in practice.
        String[] files = new String[30];
        String[] types = new String[30];
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            files[i] = i + ".wav";
            types[i] = "asset";
            sequential.add(i);
        }
        Playlist p = new Playlist.PlaylistExpander("id", null).expand(files, files, files, types).build();
        // The field is set without calling shuffle(), yet the advances must still visit all 30
        // tracks in a non-sequential order.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE; // as the screens restore the saved mode

        List<Integer> order = new ArrayList<>();
        do {
            order.add(p.getCurrentIndex());
        } while (p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(30, new HashSet<>(order).size());
        assertFalse(order.equals(sequential));
    }

    @Test
    public void matchingUsesUriAndTitleAndTheEmptyItemMatchesNothing() {
        // The tracks a, b and c get the types asset, url and live.
        Playlist p = list(Playlist.RepeatMode.OFF, "asset", "url", "live");
        assertEquals(2, p.indexOfUri("c.wav"));
        // AudioItem.empty() matches nothing, not even another empty item, so indexOf gives -1.
        assertEquals(-1, p.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        // A list of the same tracks built with ALL_TRACKS still counts as the same list, so repeat
        // mode plays no part in this comparison.
        assertTrue(p.isSameAs(list(Playlist.RepeatMode.ALL_TRACKS)));
        assertFalse(p.isSameAs(null));
        assertTrue(p.getItem(2).source.isLive());
        assertFalse(p.getItem(2).isDownloadable());
        assertEquals(AudioItem.TrackType.URL, AudioItem.TrackType.parse("podcast"));

        Parcel parcel = Parcel.obtain();
        p.getItem(1).writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is reset to 0 before reading the
        // copy back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameAs(p.getItem(1)));
        assertEquals(AudioItem.TrackType.URL, copy.source);
        // The unparceled copy is a different object yet is found at index 1, so indexOf matches by
        // content and not by identity.
        assertEquals(1, p.indexOf(copy));
    }
}
