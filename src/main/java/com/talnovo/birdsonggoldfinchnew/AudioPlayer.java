/*
 * Wraps one MediaPlayer for one AudioItem through a single life: construction sets the listeners,
 * prepare picks the source and starts asynchronous preparation, the internal onPrepared seeks and
 * starts, and release ends it. The prepared and released flags guard every call, so controls given
 * before preparation or after release are ignored rather than reaching the MediaPlayer in a state
 * it rejects.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import playback.PlayerCapability;

/**
 * Plays one track with a {@link MediaPlayer}. The source is, in this order: a local copy of the
 * track (a cached download), a bundled asset (path = folder + "/" + uri, or the uri itself when
 * the folder is null or empty), or the uri as a URL or file path. Preparing is asynchronous; once
 * prepared the player moves to the start position, starts, and then tells the prepared listener.
 */
class AudioPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioItem item;
    private final MediaPlayer.OnPreparedListener preparedListener;
    private boolean prepared;
    private boolean released;

    /** Position in ms to seek to once prepared; a seek before that is remembered here. */
    private int startPosition;

    /**
     * @param item the track to play
     * @param preparedListener told after the prepared player has started
     * @param completionListener told at the end of the track
     * @param errorListener told when the player fails
     */
    AudioPlayer(AudioItem item, MediaPlayer.OnPreparedListener preparedListener,
                MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) {
        this.item = item;
        this.preparedListener = preparedListener;
        // The stream type has to be set before preparation.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The caller's listener is wrapped so the seek and start run before it is told.
        mediaPlayer.setOnPreparedListener(mp -> onPrepared());
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    /**
     * Opens the track and starts preparing it.
     *
     * @param context for the assets
     * @param folder the playlist's asset folder, may be null
     * @param localPath a local copy of the track, used when the file exists; may be null
     * @param startMs position to start at
     * @throws IOException if the source cannot be opened
     * @throws IllegalArgumentException if the player refuses the source
     */
    void prepare(Context context, String folder, String localPath, int startMs) throws IOException {
        // Stored before prepareAsync so onPrepared finds it; a seekTo called before prepare is
        // overwritten here.
        startPosition = startMs;
        // A local path whose file is gone falls through to the asset or the uri.
        if (localPath != null && new File(localPath).exists()) {
            mediaPlayer.setDataSource(localPath);
        } else if (item.isAsset()) {
            // Folder "birds" and uri "robin.mp3" give "birds/robin.mp3".
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = context.getAssets().openFd(path);
            try {
                // Offset and length select the asset inside the package file that the descriptor
                // opens.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                afd.close();
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
        mediaPlayer.prepareAsync();
    }

    private void onPrepared() {
        // A prepared callback that arrives after release is dropped.
        if (released) {
            return;
        }
        prepared = true;
        if (startPosition > 0 && supports(PlayerCapability.SEEK_TO)) {
            mediaPlayer.seekTo(startPosition);
        }
        // Cleared so the offset is used only once; later seeks go straight to the player.
        startPosition = 0;
        mediaPlayer.start();
        // Told after start, so the listener sees a playing track.
        preparedListener.onPrepared(mediaPlayer);
    }

    /** A live stream has no position to seek to; everything else supports every capability. */
    boolean supports(PlayerCapability capability) {
        // SEEK_TO is refused only for a LIVE source; a null source and every other capability
        // answer true.
        return capability != PlayerCapability.SEEK_TO || item.source == null || !item.source.isLive();
    }

    /** True once prepared, until released: duration and position are valid. */
    boolean isPrepared() {
        return prepared && !released;
    }

    /** Seeks now when prepared, else at the start. */
    void seekTo(int ms) {
        if (isPrepared()) {
            mediaPlayer.seekTo(ms);
        } else {
            // Before preparation the last seek wins and becomes the start offset.
            startPosition = ms;
        }
    }

    void start() {
        if (isPrepared()) {
            mediaPlayer.start();
        }
    }

    void pause() {
        if (isPrepared()) {
            mediaPlayer.pause();
        }
    }

    /** Volume of both channels, 0 to 1 (lowered while another app has the focus). */
    void setVolume(float volume) {
        if (!released) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Stops and frees the player; it cannot be used again. */
    void release() {
        if (!released) {
            released = true;
            // stop is called only once prepared; a player still preparing is released directly.
            if (prepared) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
    }

    /** In ms, -1 if unknown. */
    int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    /** In ms, -1 if unknown. */
    int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }
}
