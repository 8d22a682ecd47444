/*
 * Holds one track's uri, display texts and TrackType; the type decides which handling applies
 * (asset, download, stream), and isSameTrack decides whether two items name the same track by uri
 * and title. writeToParcel and CREATOR must write and read the fields in the same order.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a Playlist. The uri is an asset path (see Playlist.folder) or a network URL,
 * depending on the source. Parcelable, so it can travel as an Intent extra (for example to
 * SetRingtoneService).
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from. The track type strings of the screens' R.array.*_track_types are
     * parsed with parse().
     */
    public enum TrackType {
        /** a file bundled in the app's assets */
        ASSET,
        /** a remote audio file, streamed or downloaded */
        URL,
        /** a live stream; it is neither downloaded nor used as a ringtone */
        LIVE,
        /** an .m3u list, replaced by its entries when the playlist is expanded */
        M3U;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * "asset", "url", "live" or "m3u" (case and surrounding blanks ignored). Anything else,
         * null included, is taken as a URL.
         */
        public static TrackType parse(String type) {
            if (type != null) {
                // Locale.ROOT keeps the upper-casing independent of the device language: " Live "
                // becomes "LIVE".
                String name = type.trim().toUpperCase(Locale.ROOT);
                for (TrackType t : values()) {
                    if (t.name().equals(name)) {
                        return t;
                    }
                }
            }
            // For example "mp3" gives URL.
            return URL;
        }
    }

    /**
     * Matched by reference in isSameTrack; an item built separately with the same empty fields is
     * compared like any other.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * Not set by the constructor; null until assigned, as the parcel creator does after
     * construction.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType source;

    AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null source becomes URL, as parse does for unknown text.
        this.source = source != null ? source : TrackType.URL;
    }

    /**
     * A placeholder that stands for "no track": it matches no item, not even itself.
     */
    public static AudioItem empty() {
        // Always the same instance, so its public fields are shared by every caller.
        return EMPTY;
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /**
     * A remote file that can be saved to the audio cache. Live streams are not downloadable.
     */
    public boolean isDownloadable() {
        // ASSET, LIVE and M3U items are not downloadable.
        return source == TrackType.URL;
    }

    /**
     * A network item (remote file or live stream): its uri is shown with the title and shared.
     */
    public boolean isStream() {
        // An M3U item answers false.
        return source == TrackType.URL || source == TrackType.LIVE;
    }

    public boolean isSameAs(AudioItem other) {
        return isSameTrack(this, other);
    }

    /**
     * True when both are real items (non-null, not empty()) with equal uri and title.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a == EMPTY || b == EMPTY) {
            return false;
        }
        // Description, tags and source are ignored: an asset and a URL item with the same uri and
        // title match.
        return equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        // Two null strings count as equal.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        // For example "Robin <robin.mp3>".
        return title + " <" + uri + ">";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The source goes last, by name; the creator reads it last and passes it to valueOf.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The constructor does not take the tags, so they are set after it; a source name that
            // is not a TrackType constant throws IllegalArgumentException.
            AudioItem item = new AudioItem(uri, title, description, TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
