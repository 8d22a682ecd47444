/*
 * Checks the playback services under Robolectric's fake MediaPlayer, which knows only the bundled
 * song1–song3 assets (10 s each) and any file registered by a test. Each test builds a playlist,
 * sends play, pause, next or previous intents straight into onStartCommand, then idles the main
 * looper and reads the state broadcasts, the created players and the service getters. Every
 * MediaPlayer created is recorded, so the number of players shows when the service switched tracks
 * and when it reused the current one. The tests cover repeat modes at the playlist ends, an
 * unplayable asset, a cached copy that replaces a stream, and the soundboard's restart on a second
 * play.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player services under Robolectric's MediaPlayer, which plays the bundled Audio159089 assets. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.talnovo.birdsonggoldfinchnew.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Filled by the create listener in creation order; the newest player is the last one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // An asset's data source is a file descriptor; its offset in the APK tells the assets apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registers song1..song3 with a duration of 10000 ms and no preparation delay; missing.wav
        // is never registered.
        for (int n = 1; n <= 3; n++) {
            try (AssetFileDescriptor afd = app.getAssets().openFd("Audio159089/song" + n + ".wav")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(10000, 0));
            }
        }
        // Records every MediaPlayer the service creates, including each new player made on a track
        // change.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // Adds the default category, so broadcasts that carry it still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    @Test
    public void playsTheRequestedTrackThenPausesAndResumes() {
        Playlist playlist = playlist("asset", "Audio159089/song1.wav", "Audio159089/song2.wav");
        service.setPlaylist(playlist);
        play(1);

        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Song 2", extra("NOW_PLAYING_TEXT"));
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals("Song 2", shadowOf(service).getLastForegroundNotification()
                .extras.getString(NotificationCompat.EXTRA_TITLE));

        // Pausing keeps the same player: the later play resumes it, so the player count stays at
        // 1.
        command(service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        assertFalse(players.get(0).isReallyPlaying());
        play(1);
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(1, players.size());
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = playlist("asset", "Audio159089/song1.wav", "Audio159089/song2.wav", "Audio159089/song3.wav");
        service.setPlaylist(playlist);
        // With the default OFF mode, previous at index 0 and next at the last index both leave the
        // track in place and create no player: play(0) makes player 1, play(2) makes player 2.
        play(0);
        command(service.getPreviousAction());
        play(2);
        command(service.getNextAction());
        assertEquals(2, players.size()); // OFF: neither end moves
        // The end of the last track under OFF stops playback.
        endOfTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // ALL_TRACKS wraps: play(2) makes player 3, next goes to index 0 (player 4), and previous
        // goes back to index 2 (player 5).
        command(service.getNextAction());
        assertEquals("Song 1", service.getTrackTitle());
        command(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPreviousAction()); // manual: ONE_TRACK does not hold
        endOfTrack();                         // end of track: it does
        assertEquals(1, playlist.getCurrentIndex());
        // ONE_TRACK moves previous to index 1 (player 6), and the end of that track replays index
        // 1 (player 7): every track change, even to the same track, makes a new player.
        assertEquals(7, players.size());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void anUnplayableAssetStopsWithAnError() {
        service.setPlaylist(playlist("asset", "Audio159089/missing.wav"));
        play(0);

        // The broadcasts go from Preparing straight to Stopped, without Playing, and an error
        // message names the track's title.
        assertEquals("[Preparing, Stopped]", states().toString());
        assertEquals("Unable to play Song 1", extra("ERROR_MESSAGE"));
    }

    @Test
    public void aCachedCopyIsPlayedInsteadOfTheStream() throws Exception {
        File copy = File.createTempFile("cached", ".mp3");
        // Registering the temp file as playable media by path lets the fake player prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        service.setPlaylist(playlist("url", "http://localhost/a.mp3", "http://localhost/b.mp3"));

        // Simulates the cache answering for the second URL; AUTOPLAY makes the service switch to
        // that track and play it from TO_PATH.
        Intent cached = new Intent(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        cached.addCategory(Intent.CATEGORY_DEFAULT);
        cached.putExtra(P + "extra.FROM_URI", "http://localhost/b.mp3");
        cached.putExtra(P + "extra.TO_PATH", copy.getPath());
        cached.putExtra(P + "extra.AUTOPLAY", true);
        app.sendBroadcast(cached);
        idle();

        assertEquals("Song 2", service.getTrackTitle());
        assertEquals(DataSource.toDataSource(copy.getPath()), players.get(0).getDataSource());
        // The first and only player uses the local copy, so the service reports that it is not
        // streaming.
        assertFalse(service.isStreaming());
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheTrack() {
        // SoundboardService is assigned to the AudioService field, so the same helpers drive it.
        service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(playlist("asset", "Audio159089/song1.wav"));
        play(0);
        // Advances the fake clock by 2000 ms so the playing track moves forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(service.getCurrentPosition() >= 2000);

        // A second play of the same index while playing rewinds to 0 on the same player instead of
        // creating a new one.
        play(0);
        assertEquals(0, service.getCurrentPosition());
        assertTrue(players.get(0).isReallyPlaying());
        assertEquals(1, players.size());
    }

    private Playlist playlist(String type, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Titles count from 1, so index 1 is "Song 2"; the titles array fills two of the
            // expander's arguments.
            titles[i] = "Song " + (i + 1);
            types[i] = type;
        }
        return new Playlist.PlaylistExpander("Audio159089/test", "Test").expand(files, titles, titles, types).build();
    }

    private void play(int index) {
        // An explicit intent to the service's own class; onStartCommand is called directly and the
        // looper idled, so posted work and broadcasts finish before returning.
        Intent intent = new Intent(service.getPlayAction(), null, app, service.getClass());
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private void command(String action) {
        service.onStartCommand(new Intent(action, null, app, service.getClass()), 0, 1);
        idle();
    }

    private void endOfTrack() {
        // Fires completion on the newest player, because each track change makes a new one.
        players.get(players.size() - 1).invokeCompletionListener();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the STATE extras in the order they were broadcast, skipping broadcasts without one.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(P + "extra.STATE")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /** The last value of a broadcast extra. */
    private String extra(String name) {
        String value = null;
        for (Intent intent : broadcasts) {
            if (intent.hasExtra(P + "extra." + name)) {
                value = intent.getStringExtra(P + "extra." + name);
            }
        }
        return value;
    }
}
