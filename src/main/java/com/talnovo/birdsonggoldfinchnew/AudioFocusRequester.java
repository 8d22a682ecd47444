/*
 * Wraps AudioManager focus calls around one fixed listener, which has to be the same object for
 * the request and the release.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the system for audio focus on the music stream and gives it back, reporting focus changes
 * to one listener.
 */
public class AudioFocusRequester {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusRequester(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        // The application context keeps the requester from holding on to an Activity.
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * @param durationHint an AudioManager.AUDIOFOCUS_GAIN* constant
     * @return true if the focus was granted
     */
    public boolean requestFocus(int durationHint) {
        // Without an AudioManager the request counts as refused.
        return audioManager != null
                && audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** Gives the focus back; does nothing when it is not held. */
    public void abandonFocus() {
        if (audioManager != null) {
            // The listener identifies which focus request is given back.
            audioManager.abandonAudioFocus(listener);
        }
    }
}
