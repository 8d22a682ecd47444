/*
 * fetch chooses a data source for MediaMetadataRetriever by the uri's scheme, reads the three tags
 * through extract and always releases the retriever; onPostExecute then passes the result, null on
 * any failure, to the listener.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads artist, album and year from an audio file given by its uri: an http(s) URL, a file://
 * uri or a path. The listener gets the {@link TrackInfo}, or null if the file cannot be read, on
 * the UI thread; a cancelled task tells it nothing.
 */
public class AudioInfoFetcher extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public AudioInfoFetcher(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo fetch(String uri) {
        // An empty uri returns null without creating a retriever.
        if (uri == null || uri.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(uri).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // Remote files are read over the network, with no extra request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                String path = "file".equalsIgnoreCase(scheme) ? Uri.parse(uri).getPath() : uri;
                try (FileInputStream in = new FileInputStream(path)) {
                    retriever.setDataSource(in.getFD());
                }
            }
            return extract(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }

    /** The tags of the retriever's data source. */
    static TrackInfo extract(MediaMetadataRetriever retriever) {
        // A tag missing from the file comes back as null, so any TrackInfo field can be null.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Released as far as it goes; nothing more to do.
        }
    }
}
