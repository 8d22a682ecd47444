/*
 * Drives the two playlist manager services by handing their intents straight to an instance that
 * Robolectric builds. CANCEL goes to onStartCommand and every other intent goes to onHandleIntent,
 * and each call returns the broadcasts sent while it ran. The tests share state through the
 * managers' static current playlist and the JSON file saved in app storage. So each test first
 * calls expand(), which puts a known three-track playlist in place and writes it to disk, and only
 * then loads, ages or deletes that file. The static must be set before EXPAND and cleared before
 * LOAD, so that a loaded list can only have come from the file.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the PlaylistManagers with the intents their screens send (LOAD, EXPAND, CANCEL) and checks
 * their broadcasts, stored status and shared playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * P prefixes every action name and X prefixes every extra key, so a key such as X + "FILENAME"
     * must match the key the managers read exactly.
     */
    private static final String P = "com.talnovo.birdsonggoldfinchnew.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio159089_playlist.json";
    /**
     * The id set on the placeholder playlist is checked again after saving and after loading, so
     * expand() and the assertions must use the same value.
     */
    private static final String ID = "Audio159089/playlist_629224_633959_159089";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The action is built as P + screen + ".PlaylistManager.action." + action. For example,
     * request("Audio159117", "LOAD") targets Audio159117_PlaylistManager with an action ending
     * ".Audio159117.PlaylistManager.action.LOAD". Any screen other than "Audio159089" goes to the
     * 159117 manager.
     */
    private Intent request(String screen, String action) {
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app,
                screen.equals("Audio159089") ? Audio159089_PlaylistManager.class : Audio159117_PlaylistManager.class);
    }

    /**
     * The maximum age is 86400000 ms, one day, and the stale test ages the file by two days to go
     * past it.
     */
    private Intent load(String screen) {
        return request(screen, "LOAD").putExtra(X + "FILENAME", screen + "_playlist.json")
                .putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
    }

    /** Runs the intent on a new manager as the IntentService worker would; returns its broadcasts. */
    private List<Intent> handle(Class<? extends IntentService> manager, Intent... intents) {
        // Broadcasts pile up on the shadow application across calls, so the count before this call
        // marks where this call's broadcasts begin.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // The service is only created, never started, so IntentService's own worker thread never
        // runs. The loop below delivers every intent in order on this thread, including the first
        // one used to build the service.
        IntentService service = Robolectric.buildIntentService(manager, intents[0]).create().get();
        for (Intent intent : intents) {
            // CANCEL takes the onStartCommand path, which a start request passes through before
            // any queued work is handled. In the cancel test it therefore reaches the manager
            // ahead of the LOAD that follows it.
            if (intent.getAction().endsWith(".CANCEL")) {
                service.onStartCommand(intent, 0, 1);
            } else {
                work(service, intent);
            }
        }
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // The sublist is copied so that later broadcasts cannot change the list the caller holds.
        return new ArrayList<>(all.subList(sent, all.size()));
    }

    /** onHandleIntent is protected in IntentService; each manager's override is visible here. */
    private static void work(IntentService service, Intent intent) {
        // Anything that is not an Audio159089 manager is cast to the 159117 manager, so passing
        // any other IntentService class would throw ClassCastException.
        if (service instanceof Audio159089_PlaylistManager) {
            ((Audio159089_PlaylistManager) service).onHandleIntent(intent);
        } else {
            ((Audio159117_PlaylistManager) service).onHandleIntent(intent);
        }
    }

    private static String broadcast(Intent b) {
        // Keeps only the text after the last dot; for example, an action ending ".PLAYLIST_SAVED"
        // gives "PLAYLIST_SAVED".
        return b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
    }

    /** EXPAND as Audio159089 sends it: the placeholder list goes through the manager's static. */
    private List<Intent> expand() {
        Playlist.isExpandable(app, R.array.Audio159089_track_types, R.array.Audio159089_track_files);
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.id = ID;
        placeholder.ownerName = Audio159089.class.getName(); // the playback notification opens it
        // The manager takes the placeholder from its static current playlist, not from the intent,
        // so the static must be set before EXPAND is handled.
        Audio159089_PlaylistManager.setCurrentPlaylist(placeholder.build());
        // With SAVE_AFTER_EXPANDING set, PLAYLIST_SAVED follows PLAYLIST_EXPANDED, and FILE is
        // written so the later loads and the aging step have a file to work on.
        return handle(Audio159089_PlaylistManager.class, request("Audio159089", "EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio159089_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio159089_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio159089_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio159089_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Writes each item as "uri title;" so a whole playlist, order included, can be compared as one
     * string.
     */
    private static String uris(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.size(); i++) {
            s.append(p.getItem(i).uri).append(' ').append(p.getItem(i).title).append(';');
        }
        return s.toString();
    }

    @Test
    public void expandReplacesTheM3uEntryAndSavesAndLoadReadsItBack() {
        List<Intent> expanded = expand();

        assertEquals("PLAYLIST_EXPANDED", broadcast(expanded.get(0)));
        assertEquals(ID, expanded.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", broadcast(expanded.get(1)));
        // The single m3u entry of the bundled arrays becomes these three tracks, and the string
        // pins both their order and their titles.
        String tracks = "Audio159089/song1.wav Song 1;Audio159089/song2.wav Song 2;Audio159089/song3.wav Song 3;";
        assertEquals(tracks, uris(Audio159089_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio159089_PlaylistManager.readStatus(app));

        // Clearing the static means the id, owner and tracks checked after LOAD can only come from
        // the saved file.
        Audio159089_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> loaded = handle(Audio159089_PlaylistManager.class, load("Audio159089"));

        assertEquals("PLAYLIST_LOADED", broadcast(loaded.get(0)));
        assertEquals(PlaylistStatus.FRESH, Audio159089_PlaylistManager.readStatus(app));
        Playlist playlist = Audio159089_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, playlist.id);
        assertEquals(Audio159089.class.getName(), playlist.ownerName);
        assertEquals(tracks, uris(playlist));
        // The third track's source survives the save and load round trip as ASSET.
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(2).source);
    }

    @Test
    public void anOldFileIsStaleAndAMissingOneNotFound() throws IOException {
        expand();
        File file = app.getFileStreamPath(FILE);
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The first line of the saved file holds the save time in milliseconds. Setting it two
        // days back goes past the one-day MAX_AGE_MILLISECS that load() sends.
        lines.set(0, String.valueOf(System.currentTimeMillis() - 2 * 86400000L));
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);

        Intent stale = handle(Audio159089_PlaylistManager.class, load("Audio159089")).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(stale));
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));

        // With the file gone, the same LOAD reports NOT_FOUND instead of STALE.
        app.deleteFile(FILE);
        Intent missing = handle(Audio159089_PlaylistManager.class, load("Audio159089")).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));

        // 117 treats a failed store as cancelled; a missing file must still ask for an EXPAND
        Intent missing117 = handle(Audio159117_PlaylistManager.class, load("Audio159117")).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", broadcast(missing117));
        assertEquals("NOT_FOUND", missing117.getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelEndsTheQueuedLoadAndACancelledStoreWritesNothing() throws IOException {
        expand();
        Audio159089_PlaylistManager.setCurrentPlaylist(null);

        // CANCEL is handled before the LOAD, so the load ends with an ERROR broadcast whose status
        // is CANCELLED_LOADING, and the static playlist stays null.
        Intent error = handle(Audio159089_PlaylistManager.class,
                request("Audio159089", "CANCEL"), load("Audio159089")).get(0);

        assertEquals("ERROR", broadcast(error));
        assertEquals("CANCELLED_LOADING", error.getStringExtra(X + "STATUS"));
        assertNull(Audio159089_PlaylistManager.getCurrentPlaylist());

        // A store marked CANCELLED before save is called must throw IOException and must leave no
        // file behind.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        Playlist.PlaylistFile store = new Playlist.PlaylistFile(expander.build());
        store.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        try {
            store.save(app, "other.json");
            fail("a cancelled save must not report success");
        } catch (IOException expected) {
            assertFalse(app.getFileStreamPath("other.json").exists());
        }
    }
}
