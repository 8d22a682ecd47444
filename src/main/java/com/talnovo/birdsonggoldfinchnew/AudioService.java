/*
 * Runs one AudioPlayer at a time for the current playlist item and keeps a PlaybackState that
 * setState announces on every change. Play requests go through onPlayRequested or playIfPaused to
 * playItem, which releases the old player, requests audio focus and prepares the new one; the
 * player's prepared, completion and error callbacks come back to onPrepared, onTrackCompleted and
 * fail. Completion advances the playlist or ends in endPlayback. Focus changes duck, pause or
 * resume, and cache broadcasts record local copies that playItem prefers over the network.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import playback.PlayerCapability;

/**
 * Plays the playlist that a screen hands over with {@link #setPlaylist}. The screens bind it to
 * read its state and send it the actions of {@link #onStartCommand}; it reports every change with
 * the broadcasts below. Activity and service share one Playlist instance, so the current index
 * that the service moves is the one the screen shows.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * The names are sent as the STATE extra of STATE_CHANGED, so renaming a constant changes what
     * the screens receive.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String PREFIX = "com.talnovo.birdsonggoldfinchnew.";
    private static final String ACTION_URL = PREFIX + "audio.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String CACHE_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    private static final String CACHE_ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /** Rewind restarts the track instead of going back once this far into it (ms). */
    private static final int RESTART_THRESHOLD = 3000;
    /** Volume while another app may play over us. */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Set by updateFocusState, the focus listener and endPlayback; only Focused keeps
     * updateFocusState from asking again.
     */
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusRequester focusRequester;
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Null while nothing is loaded; replaced by playItem and cleared by releasePlayer.
     */
    AudioPlayer player;

    /** Offset in ms at which the next prepared track starts; reset to 0 once used. */
    public int startIndex;

    private Playlist playlist;
    /**
     * Read only by setPlaylist.
     */
    private boolean autoplay;
    /** The item loaded in the player and its playlist index, null/-1 when none. */
    private AudioItem currentItem;
    private int loadedIndex = -1;
    /**
     * Written on every pause, the only way into Paused, so it always describes the current pause.
     */
    private boolean pausedByUser;
    /**
     * Used only while no playlist is set; setPlaylist does not copy it into the new playlist.
     */
    private Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
    private String notificationTitle = "";
    /**
     * True after startForeground, so pausing calls stopForeground(false) only once.
     */
    private boolean foreground;
    /** Cached copies reported by the AudioCache broadcasts: remote uri to local path. */
    private final Map<String, String> cachedPaths = new HashMap<>();

    private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            focusState = FocusState.Focused;
            if (player != null) {
                // Restores full volume after a duck.
                player.setVolume(1f);
            }
            // Only a pause that the focus loss caused ends with the loss.
            if (state == PlaybackState.Paused && !pausedByUser) {
                resume();
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            focusState = FocusState.NoFocusCanDuck;
            if (player != null) {
                player.setVolume(DUCK_VOLUME);
            }
        } else if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            focusState = FocusState.NoFocusNoDuck;
            // Passed false so a later gain resumes the track; a user pause stays paused.
            pause(false);
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // Both extras are needed; a broadcast missing either is ignored.
            if (fromUri != null && toPath != null) {
                cachedPaths.put(fromUri, toPath);
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    // With AUTOPLAY the downloaded uri plays at once, from the playlist if it is
                    // in it.
                    playUri(fromUri);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusRequester = new AudioFocusRequester(this, focusListener);
        IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
        filter.addAction(CACHE_ALREADY_IN_CACHE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist from API 26; IMPORTANCE_LOW shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late cache broadcast cannot start a new player while the
        // service goes away.
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        if (focusRequester != null) {
            focusRequester.abandonFocus();
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** Dispatches the actions of the get...Action methods and URL, PAUSE_IF_PLAYING, PLAY_IF_PAUSED. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Compared with the get...Action methods, so a subclass that overrides them changes
            // the actions accepted here.
            if (action.equals(getPlayAction())) {
                onPlayRequested(intent);
            } else if (action.equals(getPauseAction())) {
                pause(true);
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getSkipAction())) {
                skip();
            } else if (action.equals(getRewindAction())) {
                rewind();
            } else if (action.equals(ACTION_URL)) {
                loadUrl(intent);
            } else if (action.equals(ACTION_PAUSE_IF_PLAYING)) {
                pauseIfPlaying();
            } else if (action.equals(ACTION_PLAY_IF_PAUSED)) {
                playIfPaused(intent);
            }
        }
        // Not recreated by the system after being killed; the service stays down until started
        // again.
        return Service.START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the caller's playlist; plays its current item only with autoplay on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The player is left alone: without autoplay a track already loaded keeps playing, and
        // loadedIndex still refers to the previous list until the next playItem.
        if (autoplay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playItem(playlist.getCurrentIndex());
        }
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current item plays from the network, not from a bundled asset or a cached copy. */
    public boolean isStreaming() {
        // A bundled asset is not a stream, and a URL item with an existing cached file plays from
        // that file.
        return currentItem != null && currentItem.isStream() && localPath(currentItem) == null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** A prepared track is loaded, so duration and position are valid. */
    public boolean hasTrack() {
        return player != null && player.isPrepared();
    }

    public String getTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Moves the play position (before the track is prepared: its start position). */
    public void seekTo(int ms) {
        if (player != null && player.supports(PlayerCapability.SEEK_TO)) {
            // Live streams refuse SEEK_TO, so seeking them does nothing and broadcasts nothing.
            player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the shared playlist, so the screen sees it too.
            playlist.repeatMode = repeatMode;
        } else {
            defaultRepeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : defaultRepeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public String getNextAction() {
        // Next and previous send the skip and rewind actions, so they behave exactly like them.
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    /** Sent as the PLAYER_TYPE extra of STATE_CHANGED. */
    int getAudioType() {
        return 0;
    }

    /** The kind of service (0 = playlist player); subclasses tell theirs. */
    int getMode() {
        return 0;
    }

    /** Asks for the audio focus until it is granted. */
    void updateFocusState() {
        if (focusState != FocusState.Focused && focusRequester != null
                && focusRequester.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Plays the TRACK_INDEX item (missing or -1: the first). The item already loaded resumes when
     * paused and goes on when playing or preparing; any other item is prepared from its start.
     */
    void onPlayRequested(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // Example: an intent without TRACK_INDEX plays item 0.
        if (index == -1) {
            index = 0;
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            // An invalid index changes nothing, not even the playlist's current index.
            return;
        }
        // The current index moves before the check, so the screen shows the requested item even
        // when it is already loaded.
        playlist.setCurrentIndex(index);
        // Index, uri and title must all match; a playing or preparing track then continues
        // untouched.
        if (player != null && index == loadedIndex && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playItem(index);
    }

    /**
     * These hooks have empty bodies and are called at track start and completion, on errors, and
     * at session start, resume, pause and end; subclasses override what they need.
     */
    protected void onTrackEvent(String name, long trackId) {
    }

    protected void onMessage(String message) {
    }

    protected void onSessionStart() {
    }

    protected void onSessionResume() {
    }

    protected void onSessionPause() {
    }

    protected void onPlaybackEnded() {
    }

    /** Sets the state, broadcasts STATE_CHANGED and updates the notification. */
    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // Mirrored into the shared playlist so the screen can read the state without a
            // broadcast.
            playlist.playbackState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getAudioType());
        broadcast(intent);
        // Called on every state change, even to the same state, so the notification always matches
        // the state.
        updateNotification();
    }

    /** Title shown by the next {@link #updateNotification()}. */
    void setNotificationTitle(String title) {
        notificationTitle = title != null ? title : "";
    }

    /**
     * In the foreground with the notification while preparing or playing; while paused the
     * notification stays but can be swiped away; stopped removes it.
     */
    void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (state == PlaybackState.Stopped) {
            // Removes the notification together with the foreground status; cancel also clears one
            // posted while paused.
            stopForeground(true);
            foreground = false;
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        Notification notification = buildNotification();
        if (state == PlaybackState.Paused) {
            if (foreground) {
                // Leaves the foreground but keeps the notification, which notify then replaces
                // with the non-ongoing one that can be swiped away.
                stopForeground(false);
                foreground = false;
            }
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            // Called on every Preparing and Playing update; it also refreshes the shown
            // notification.
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
    }

    /** Pauses a playing track; a pause that the user did not ask for ends when the focus returns. */
    void pause(boolean userRequested) {
        // Only a Playing track pauses: a pause asked for while preparing is ignored and the track
        // starts when prepared.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            pausedByUser = userRequested;
            setState(PlaybackState.Paused);
            onSessionPause();
        }
    }

    /** Plays the next item (advance(MANUAL)); nothing at the end of a list that does not repeat. */
    void skip() {
        // When advance returns false the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentIndex());
        }
    }

    /** Stops and unloads the track and gives up the focus. */
    void stop() {
        endPlayback();
        // stopSelf ends the service once no screen is bound to it.
        stopSelf();
    }

    /** Restarts the track when more than 3 s in, else plays the previous item. */
    void rewind() {
        // Example: at 5000 ms the track restarts with seekTo(0), which broadcasts
        // POSITION_CHANGED; at 2000 ms, or on a live stream or an unprepared track, the previous
        // item plays.
        if (hasTrack() && player.supports(PlayerCapability.SEEK_TO)
                && player.getCurrentPosition() > RESTART_THRESHOLD) {
            seekTo(0);
        } else if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentIndex());
        }
    }

    /** Plays FROM_URI as a list of its own. */
    void loadUrl(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0) {
            playAlone(uri);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    /** Resumes a paused track, or plays the intent's TRACK_INDEX when it has one. */
    void playIfPaused(Intent intent) {
        if (isPaused()) {
            // Only a paused service acts; while playing or stopped the intent is ignored,
            // TRACK_INDEX included.
            if (intent != null && intent.hasExtra(EXTRA_TRACK_INDEX)) {
                onPlayRequested(intent);
            } else {
                resume();
            }
        }
    }

    /** The player has started the track: Playing, and the screens learn the new title. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called by AudioPlayer after it has started the track.
        setNotificationTitle(getTrackTitle());
        setState(PlaybackState.Playing);
        broadcastNowPlaying(getTrackTitle());
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        onTrackEvent("start", loadedIndex);
    }

    /** Loads the playlist item at index into a new player and prepares it. */
    private void playItem(int index) {
        AudioItem item = playlist.getItem(index);
        // A missing item leaves the current player as it is.
        if (item == null) {
            return;
        }
        // Read before releasePlayer and setState change things, so only a start from Stopped
        // counts as a new session.
        boolean sessionStart = state == PlaybackState.Stopped;
        releasePlayer();
        // Set after releasePlayer, which clears both fields.
        currentItem = item;
        loadedIndex = index;
        updateFocusState();
        // The error callback reports this item's title; returning true marks the error as handled,
        // so MediaPlayer does not also call the completion listener.
        player = new AudioPlayer(item, this, mp -> onTrackCompleted(), (mp, what, extra) -> {
            fail(item);
            return true;
        });
        // Set before setState, whose notification shows this title.
        setNotificationTitle(getTrackTitle());
        setState(PlaybackState.Preparing);
        if (sessionStart) {
            onSessionStart();
        }
        try {
            // A cached copy from cachedPaths is preferred over the asset or the uri.
            player.prepare(this, playlist.folder, localPath(item), startIndex);
            startIndex = 0;
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A source that cannot be opened ends like a player error: Stopped, then ERROR.
            fail(item);
        }
    }

    /** End of track: the next item by the repeat mode, or the end of playback. */
    private void onTrackCompleted() {
        // Reported before advance, while loadedIndex is still the finished track.
        onTrackEvent("complete", loadedIndex);
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentIndex());
        } else {
            // With no next item, playback stops and the focus is given back, then the subclass
            // hook runs.
            endPlayback();
            onPlaybackEnded();
        }
    }

    /** Unloads the track, gives up the focus and tells the screens: Stopped, no title. */
    private void endPlayback() {
        // Called by stop, fail and the end of the list; it leaves the playlist and its current
        // index as they are.
        releasePlayer();
        if (focusRequester != null) {
            focusRequester.abandonFocus();
        }
        focusState = FocusState.NoFocusNoDuck;
        setState(PlaybackState.Stopped);
        broadcastNowPlaying("");
    }

    /** Plays uri from the playlist when it is there, else as a list of its own. */
    private void playUri(String uri) {
        int index = playlist != null ? playlist.indexOfUri(uri) : -1;
        // An item found in the playlist plays there, keeping its title and its place for skip and
        // rewind.
        if (index != -1) {
            playlist.setCurrentIndex(index);
            playItem(index);
        } else {
            playAlone(uri);
        }
    }

    private void playAlone(String uri) {
        String title = Uri.parse(uri).getLastPathSegment();
        if (title == null) {
            title = uri;
        }
        // Builds a one-item list of type "url" with an empty description.
        Playlist single = new Playlist.PlaylistExpander(uri, title)
                .expand(new String[] {uri}, new String[] {title}, new String[] {""}, new String[] {"url"})
                .build();
        if (single != null) {
            // The service's playlist is replaced, so it no longer shares the screen's Playlist
            // instance.
            playlist = single;
            playItem(0);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused && player != null) {
            // The focus is asked for again, as it may have been lost while paused.
            updateFocusState();
            player.start();
            setState(PlaybackState.Playing);
            onSessionResume();
        }
    }

    /** The track cannot be played: Stopped, then ERROR with its title. */
    private void fail(AudioItem item) {
        // Stopped is broadcast before ERROR.
        endPlayback();
        String message = getString(R.string.audio_error_unable_to_play, item.title);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
        onMessage(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when no player exists.
        currentItem = null;
        loadedIndex = -1;
    }

    /** The cached copy of item when its file exists, else null. */
    private String localPath(AudioItem item) {
        // Keyed by the item's uri, as reported in FROM_URI.
        String path = cachedPaths.get(item.uri);
        return path != null && new File(path).exists() ? path : null;
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the broadcasts inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** Opens the screen that owns the playlist (Playlist.ownerName), else the launcher screen. */
    private Notification buildNotification() {
        // The launcher fallback can be null; the notification then has no content intent.
        Intent open = playlist != null && playlist.ownerName != null
                ? new Intent().setClassName(this, playlist.ownerName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(notificationTitle)
                .setContentText(getString(R.string.app_name))
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true);
        if (open != null) {
            // FLAG_IMMUTABLE exists from API 23.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }
}
