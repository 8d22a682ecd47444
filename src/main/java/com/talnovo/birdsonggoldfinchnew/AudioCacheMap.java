/*
 * Keeps the cache entries in an insertion-ordered map and answers every AudioCache call from it.
 * The setters that may add an entry go through obtain, and only setStatus notifies the listener.
 * generatePath derives a stable file name from the URI with hash and extension. toJson, fromJson
 * and the Parcelable members carry the same entries between the app and the loader and saver
 * services.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index: one {@link CacheItem} per remote URI. It travels to {@link AudioCacheSaver} and
 * back from {@link AudioCacheLoader} as a Parcelable extra, and is stored by them as JSON. The
 * status listener is not parcelled.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /** Stands for "no cache loaded"; AudioCacheService replaces it with a new map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String CACHE_PATH = "Android/data/com.talnovo.birdsonggoldfinchnew/cache/audio";

    /**
     * Insertion order is kept, so JSON and parcels list the entries in the order they were added
     * and read back in that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI is not added; the caller gets CacheItem.empty() instead of null.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The cache lives on external storage, in the app's folder under Android/data; the map has
     * no Context, so the path is built from {@link Environment#getExternalStorageDirectory()}.
     */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_PATH).getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /** Only an item already in the cache is changed. */
    @Override
    public void setProgress(String fromUri, int progress) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setItem(String fromUri, int progress, CacheItem.CacheState status) {
        // Progress is written before setStatus, so a listener that reads the item when told of the
        // change sees the new progress.
        obtain(fromUri).progress = progress;
        setStatus(fromUri, status);
    }

    /** The listener is told when the status really changes. */
    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        CacheItem item = obtain(fromUri);
        // An equal status gives no callback, so repeating a status is silent; so is a new item
        // whose initial state already equals it.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setPath(String fromUri, String path) {
        // A null path is stored as "", so getFileName never gets null from a path set here.
        obtain(fromUri).path = path != null ? path : "";
    }

    /** Only an item already in the cache is changed. */
    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getPath(String fromUri) {
        String path = getItem(fromUri).path;
        return path != null ? path : "";
    }

    @Override
    public String getFileName(String fromUri) {
        String path = getPath(fromUri);
        // With no '/' lastIndexOf gives -1 and the whole path is returned; "/sdcard/audio/ab.mp3"
        // gives "ab.mp3".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The cache directory plus the hex SHA-1 of the URI and the extension of its last path
     * segment, e.g. ".../cache/audio/3f786850e387550fdab836ed7e6dc881de23001b.mp3".
     */
    @Override
    public String generatePath(String fromUri) {
        // The item is not changed; the same URI always gives the same path, and a URI whose last
        // segment has no extension gives a name without one.
        return getCacheDirectory() + "/" + hash(fromUri) + extension(fromUri);
    }

    /**
     * Returns the item of the URI, creating and storing an empty CacheItem on first use; setItem,
     * setStatus, setPath and fromJson add items only through here.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask keeps negative bytes positive and %02x pads to two digits: the byte -1
                // becomes "ff" and 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Without SHA-1 the name falls back to the hex of String.hashCode, at most 8 digits.
            return Integer.toHexString(text.hashCode());
        }
    }

    /** ".mp3" for "http://host/a/b.mp3?x=1"; "" when the last segment has no short extension. */
    private static String extension(String uri) {
        String path = uri;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) end = query;
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        path = path.substring(0, end);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The text after the last dot must be 1 to 8 letters or digits: "x.tar.gz" gives ".gz",
        // while "track" and "b.longextension" give "".
        if (dot >= 0 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) {
            return name.substring(dot);
        }
        return "";
    }

    /**
     * The index as JSON: {"items":[{"uri":…,"path":…,"progress":…,"downloaded":…,"state":…}]}.
     */
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("path", item.path);
            json.put("progress", item.progress);
            json.put("downloaded", item.downloaded);
            json.put("state", item.state.name());
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /** Reads what {@link #toJson()} wrote; an unknown state name reads as NONE. */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing "items" array or an entry without "uri" throws JSONException, which fails the
        // whole load.
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // A URI listed twice reuses the same item, so the later entry's values win.
            CacheItem item = map.obtain(entry.getString("uri"));
            item.path = entry.optString("path", "");
            item.progress = entry.optInt("progress");
            item.downloaded = entry.optBoolean("downloaded");
            try {
                // A missing state reads as "", which valueOf also rejects, so it becomes NONE.
                item.state = CacheItem.CacheState.valueOf(entry.optString("state"));
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.CacheState.NONE;
            }
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so createFromParcel knows how many URI and item pairs to read;
        // both sides must keep this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeString(entry.getKey());
            entry.getValue().writeToParcel(out, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                String uri = in.readString();
                // Items are put directly, not through the setters, so no listener is called, and
                // the new map has none until setListener.
                map.items.put(uri, CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
