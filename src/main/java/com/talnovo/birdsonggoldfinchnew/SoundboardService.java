/*
 * Specializes AudioService for a soundboard. onStartCommand maps each incoming intent action to a
 * playback operation of the base class. A play request on a track that is already playing first
 * seeks back to the start. updateFocusState asks for transient audio focus that lets other audio
 * duck. The session, track-event, message and playback-ended hooks are overridden with empty
 * bodies.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import playback.PlayerCapability;

/**
 * The service that is responsible for media playback.
 */
public class SoundboardService extends AudioService {
    @Override
    final int getAudioType() {
        return 1;
    }

    @Override
    final int getMode() {
        return 2;
    }

    @Override
    protected final void onTrackEvent(String name, long trackId) {
        // leave empty
    }

    @Override
    protected final void onMessage(String message) {
        // leave empty
    }

    /**
     * Focus is requested only when it is not already held and a requester exists. If the request
     * is refused, focusState is left unchanged, so a later call tries again.
     */
    @Override
    final void updateFocusState() {
        // request audio focus
        if (focusState != FocusState.Focused && focusRequester != null && focusRequester.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    public final String getPlayAction() {
        return "com.talnovo.birdsonggoldfinchnew.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.talnovo.birdsonggoldfinchnew.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.talnovo.birdsonggoldfinchnew.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.talnovo.birdsonggoldfinchnew.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.talnovo.birdsonggoldfinchnew.soundboard.action.REWIND";
    }

    @Override
    protected final void onSessionStart() {
        // leave empty - soundboard does not act on this event
    }

    @Override
    protected final void onSessionResume() {
        // leave empty - soundboard does not act on this event
    }

    @Override
    protected final void onSessionPause() {
        // leave empty - soundboard does not act on this event
    }

    /**
     * When the track is playing and the player supports SEEK_TO, it is rewound to position 0
     * before the base handling runs. Paused or stopped tracks are passed on without seeking.
     */
    @Override
    final void onPlayRequested(Intent intent) {
        // seek to the start if the track is playing
        if (state == PlaybackState.Playing && player != null) {
            if (player.supports(PlayerCapability.SEEK_TO)) {
                player.seekTo(0);
            }
        }

        // play the track normally
        super.onPlayRequested(intent);
    }

    @Override
    protected final void onPlaybackEnded() {
        // soundboard does not act on this - leave empty
    }

    /**
     * Each bind creates a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The title is set before updateNotification so that the refreshed notification shows it,
        // for example "Title (playing text)".
        setState(PlaybackState.Playing);
        setNotificationTitle(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action or an unmatched action is ignored, and the service still
        // returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();

            // These literals repeat the strings returned by the get…Action methods, so a change to
            // one must be made in both. The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have
            // no getter here.
            if ("com.talnovo.birdsonggoldfinchnew.soundboard.action.PLAY".equals(action)) {
                onPlayRequested(intent);
            } else if ("com.talnovo.birdsonggoldfinchnew.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.talnovo.birdsonggoldfinchnew.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.talnovo.birdsonggoldfinchnew.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.talnovo.birdsonggoldfinchnew.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.talnovo.birdsonggoldfinchnew.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.talnovo.birdsonggoldfinchnew.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.talnovo.birdsonggoldfinchnew.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return Service.START_NOT_STICKY;
    }
}
