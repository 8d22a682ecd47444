package com.talnovo.birdsonggoldfinchnew;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from a bundled audio file, given as the AssetFileDescriptor of
 * <code>getAssets().openFd(path)</code> (the task closes it). The listener gets the
 * {@link TrackInfo}, or null if the file cannot be read, on the UI thread; a cancelled task tells
 * it nothing.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo fetch(AssetFileDescriptor file) {
        if (file == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return AudioInfoFetcher.extract(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AudioInfoFetcher.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
