/*
 * Holds the cached path, download progress, downloaded flag and state of one audio URI, and
 * carries them across a Parcel. writeToParcel and CREATOR must stay in the same order: path,
 * progress, downloaded as an int, then the state's enum name, which valueOf turns back into the
 * constant.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: where the file of a remote URI is kept and how far it got.
 */
public class CacheItem implements Parcelable {
    /**
     * The status of a cache item. The names are persisted (cache index, STATUS extra), so keep
     * them stable.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String path = "";
    public int progress;
    public boolean downloaded;
    public CacheState state = CacheState.NONE;

    /**
     * Only code in this package can create a fresh item; other code gets one from empty() or
     * CREATOR.
     */
    CacheItem() {
    }

    /**
     * The shared placeholder returned for a URI that is not in the cache: no path, not
     * downloaded, status NONE. Read it, never change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeInt(progress);
        // The flag travels as 1 or 0 and is read back as true for any nonzero value.
        out.writeInt(downloaded ? 1 : 0);
        out.writeString(state.name());
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.path = in.readString();
            item.progress = in.readInt();
            item.downloaded = in.readInt() != 0;
            // valueOf throws IllegalArgumentException for a name that is not a CacheState
            // constant, so a parcel carrying a renamed state cannot be read.
            item.state = CacheState.valueOf(in.readString());
            return item;
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
