/*
 * Keeps an ordered list of tracks with a current index and steps forward or back through it under
 * shuffle and repeat rules. The constructor is private, so Playlists come only from
 * PlaylistExpander.build(), which copies items gathered from string arrays and from .m3u lists,
 * and from PlaylistFile, which saves a list as a timestamp line plus a JSON line and reads it back
 * in two calls, load() then read(). A static application Context, stored by isExpandable() and the
 * expander, is what lets a worker thread open bundled .m3u assets. Shuffled play is a permutation
 * of item indices in playOrder, and indexAt() and positionOf() translate between positions and
 * indices.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current track, a shuffle mode and a repeat mode. Built by a
 * PlaylistExpander (from the screens' resource arrays, expanding .m3u lists), stored by a
 * PlaylistFile. A Playlist is shared by reference (the PlaylistManagers' statics, AudioService)
 * and never put in an Intent. equals() is the inherited identity test; isSameAs() compares ids.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /**
     * Why advance() is called: MANUAL for a skip by the user, COMPLETED when a track has played to
     * its end (only then does ONE_TRACK repeat the track).
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The application Context kept from isExpandable() or PlaylistExpander(Context), so that a
     * PlaylistManager's expander (which gets no Context) can open a bundled .m3u.
     */
    private static volatile Context appContext = null;

    /**
     * One generator shared by every shuffle() call.
     */
    private static final Random random = new Random();

    /** e.g. "Audio159089/playlist_629224_633959_159089"; compared by isSameAs() */
    public String id;
    public String title;
    /** asset sub-folder: an asset's path is uri, or folder + "/" + uri when folder is set */
    public String folder;
    /** class name of the owning activity */
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    /** written by the activities before they hand the list to AudioService */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Item indices are positions in this list; currentIndex, playOrder and the saved currentIndex
     * all refer to them.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** item indices in shuffled play order; used while shuffleMode is SHUFFLE */
    private int[] playOrder = new int[0];
    /**
     * -1 means no current track; build() and fromJson() set it to 0 whenever there is at least one
     * item, and setCurrentIndex() never moves it out of range.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * True when one of the track types is "m3u": the list must then be expanded in the background
     * by the screen's PlaylistManager. Keeps the application Context for that expansion.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // The Context is stored even when no M3U type is found, so a later expand() that gets no
        // Context can still open assets.
        keepContext(context);
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        // Only indices present in both arrays are checked, so a type past the end of the files
        // array is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen compares its list with the service's. Playlists hold no state that
     * needs checking, so this does nothing.
     */
    public static void checkConsistency() {
    }

    private static void keepContext(Context context) {
        // A null Context leaves the stored one unchanged; when getApplicationContext() yields
        // null, the given Context itself is kept.
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    /**
     * -1 when there is no current track (an empty list).
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range is ignored.
     */
    public void setCurrentIndex(int i) {
        if (isValidIndex(i)) {
            currentIndex = i;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    /**
     * True when i is the index of the current track.
     */
    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    /**
     * Index of the first item with the same uri and title, -1 if none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item with this uri, -1 if none.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The item's uri, null for an index out of range.
     */
    public String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * "The same playlist": p is not null and has an equal id (both null counts as equal).
     */
    public boolean isSameAs(Playlist p) {
        if (p == null) {
            return false;
        }
        return id == null ? p.id == null : id.equals(p.id);
    }

    /**
     * True for the same object, or when both lists play the same uris in the same order.
     */
    public boolean hasSameTracks(Playlist p) {
        if (p == this) {
            return true;
        }
        if (p == null || p.size() != size()) {
            return false;
        }
        // Tracks are compared in play order, so the same items under two different shuffles count
        // as different. indexAt() on either list may first draw a play order if that list has
        // none.
        for (int n = 0; n < size(); n++) {
            String a = items.get(indexAt(n)).uri;
            String b = p.items.get(p.indexAt(n)).uri;
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random play order that starts with the current track. The item indices do not
     * change; the order is followed by advance() and previous() while shuffleMode is SHUFFLE.
     */
    public void shuffle() {
        // Every index except the current one is shuffled, then the current one is put in front.
        // With items 0..3 and current 2, the order may be [2, 0, 3, 1]. With no current track, all
        // indices are shuffled.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        int[] newOrder = new int[order.size()];
        for (int n = 0; n < newOrder.length; n++) {
            newOrder[n] = order.get(n);
        }
        playOrder = newOrder;
    }

    /**
     * Moves to the next track in play order. A COMPLETED track is repeated under ONE_TRACK; a MANUAL
     * skip ignores ONE_TRACK. At the end, ALL_TRACKS wraps to the first track; otherwise the
     * current track stays and false is returned. With no current track, the first one is chosen.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, position 0 of the play order becomes current; under shuffle that
        // is a random item, because the order was drawn with no track to put first.
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        // The index stays where it is and true is still returned.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example: a sequential list of 3 with current 2 gives position 3, past the end, so OFF
        // and ONE_TRACK return false and ALL_TRACKS wraps to index 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. At the start, ALL_TRACKS wraps to the last track;
     * otherwise the current track stays and false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = indexAt(0);
            return true;
        }
        // Under shuffle this walks playOrder backward; with order [2, 0, 3, 1] and current 0, the
        // track moves to index 2.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * True while shuffleMode is SHUFFLE. A play order is drawn here when there is none for the
     * current items, as when the mode was set on the field after loading.
     */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // A playOrder whose length differs from the item count, such as the empty initial one, is
        // replaced by a new shuffle that keeps the current track first.
        if (playOrder.length != items.size()) {
            shuffle();
        }
        return true;
    }

    /** item index at a position of the play order */
    private int indexAt(int position) {
        return isShuffled() ? playOrder[position] : position;
    }

    /** position of an item index in the play order */
    private int positionOf(int index) {
        if (isShuffled()) {
            // playOrder is a permutation of 0..size-1, so every valid index is found by this
            // linear search.
            for (int n = 0; n < playOrder.length; n++) {
                if (playOrder[n] == index) {
                    return n;
                }
            }
        }
        return index;
    }

    /**
     * Builds a Playlist. Activities create it with a Context and fill it from their resource arrays
     * (withResources); PlaylistManagers create it with an id and title and expand the arrays on
     * their worker thread (expand), where an .m3u entry is read and replaced by its entries.
     */
    public static class PlaylistExpander {
        /**
         * progress moves from PENDING to RUNNING to DONE within one expand().
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;

        public String id;
        public String title;
        public String folder;
        public String ownerName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * cancelled and progress are volatile because cancel() and the status queries may run on a
         * thread other than expand(); failed and items are written by expand() and read by
         * build().
         */
        private volatile boolean cancelled = false;
        private volatile int progress = PENDING;
        private boolean failed = false;

        /**
         * Keeps the Context only; id and title stay null unless the public fields are set.
         */
        public PlaylistExpander(Context context) {
            keepContext(context);
        }

        /**
         * Takes no Context, so an .m3u asset is opened through the one stored by an earlier
         * isExpandable() or PlaylistExpander(Context).
         */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the four parallel string arrays (files, titles, descriptions, track types) and
         * expands them.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            keepContext(context);
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one AudioItem per index. An "m3u" entry is read (a bundled list from the assets,
         * an http(s) one with a GET) and replaced by its entries. Runs synchronously and stops
         * between entries once cancel() is called. A list that cannot be read makes build()
         * return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            progress = RUNNING;
            try {
                // The arrays are parallel by index and may differ in length: files decides the
                // count, and valueAt() gives null for a missing title, description or type.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    String title = valueAt(titles, i);
                    String description = valueAt(descriptions, i);
                    AudioItem.TrackType type = AudioItem.TrackType.parse(valueAt(types, i));
                    if (type == AudioItem.TrackType.M3U) {
                        try {
                            // A failed list sets failed but does not stop the loop, so later
                            // entries are still added, although build() then returns null.
                            addM3uEntries(files[i], description);
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        // A plain entry keeps its own title. For an .m3u entry, titles[i] is not
                        // used: each expanded entry takes its #EXTINF title or its file name, and
                        // all share the list's description.
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                // DONE is set even when an unchecked exception leaves the loop, so isRunning()
                // cannot stay true afterwards.
                progress = DONE;
            }
            return this;
        }

        /**
         * A new Playlist with this expander's fields and items; its current track is the first
         * one. Null if an .m3u list could not be read or the expansion was cancelled.
         */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.folder = folder;
            p.ownerName = ownerName;
            p.expansionMode = expansionMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            // The item references are copied into the Playlist's own list, so entries added to the
            // expander later do not reach it.
            p.items.addAll(items);
            p.currentIndex = items.isEmpty() ? -1 : 0;
            return p;
        }

        /**
         * Asks a running expand() to stop; safe to call from another thread.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** created, expand() not started */
        public boolean isPending() {
            return progress == PENDING;
        }

        /** inside expand() */
        public boolean isRunning() {
            return progress == RUNNING;
        }

        private static String valueAt(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /**
         * Reads an .m3u list and adds its entries. "#EXTINF:duration,title" gives the next entry's
         * title; a duration of -1 marks a live stream. An http(s) entry is a URL, a relative entry
         * of a remote list is resolved against the list's URL, anything else is an asset path.
         */
        private void addM3uEntries(String uri, String description) throws IOException {
            boolean remote = isHttp(uri);
            // The location of the list decides how it is read: a remote list is downloaded,
            // anything else goes through readAsset() with the static Context and folder.
            String text = remote ? download(uri) : readAsset(uri);
            String extTitle = null;
            boolean live = false;
            // Lines may end in CRLF, CR or LF.
            for (String rawLine : text.split("\r\n|\r|\n")) {
                if (cancelled) {
                    return;
                }
                String line = rawLine.trim();
                // A byte order mark survives trim(), because it is above the space character, so
                // it is removed here before the '#' tests.
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1).trim();
                }
                if (line.isEmpty()) {
                    continue;
                }
                // Example: "#EXTINF:-1 tvg-id=x,Radio" gives the duration "-1" once it is cut at
                // the first space, so live is true, and the title "Radio".
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    String duration = (comma >= 0 ? info.substring(0, comma) : info).trim();
                    int attributes = duration.indexOf(' ');
                    if (attributes >= 0) {
                        duration = duration.substring(0, attributes);
                    }
                    live = duration.equals("-1");
                    extTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    continue;
                }
                // Other '#' lines, such as #EXTM3U, are skipped, and a pending #EXTINF title
                // carries over to the next entry.
                if (line.startsWith("#")) {
                    continue;
                }
                String entry = line;
                if (remote && !isHttp(entry)) {
                    entry = new URL(new URL(uri), entry).toString();
                }
                AudioItem.TrackType type;
                // The live marker wins over the URL type; a non-http entry in a bundled list is
                // taken as an asset path.
                if (live) {
                    type = AudioItem.TrackType.LIVE;
                } else if (isHttp(entry)) {
                    type = AudioItem.TrackType.URL;
                } else {
                    type = AudioItem.TrackType.ASSET;
                }
                String entryTitle = extTitle != null && !extTitle.isEmpty() ? extTitle : fileName(entry);
                items.add(new AudioItem(entry, entryTitle, description, type));
                // An #EXTINF title and live flag apply to the one entry that follows and are
                // cleared after it.
                extTitle = null;
                live = false;
            }
        }

        private static boolean isHttp(String uri) {
            if (uri == null) {
                return false;
            }
            String lower = uri.toLowerCase(Locale.ROOT);
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        private static String fileName(String entry) {
            String path = entry;
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return path.substring(path.lastIndexOf('/') + 1);
        }

        private String readAsset(String uri) throws IOException {
            Context context = appContext;
            if (context == null) {
                // Raised as an IOException, so expand() treats a missing Context like an
                // unreadable list and marks the expansion failed.
                throw new IOException("no Context to open asset " + uri);
            }
            // The expander's own folder is used, the same one that build() copies into the
            // Playlist.
            String path = folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
            try (InputStream in = context.getAssets().open(path)) {
                return readText(in);
            }
        }

        private static String download(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // Any answer other than 200 becomes an IOException, which expand() records as
                // failed.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                try (InputStream in = connection.getInputStream()) {
                    return readText(in);
                }
            } finally {
                connection.disconnect();
            }
        }
    }

    /**
     * A playlist saved in the app's private files directory: line 1 holds the save time in ms
     * since the epoch, line 2 the playlist as JSON. A load reads the header first (load()), so
     * that a stale list need not be parsed, then the list (read()). The state may be set to
     * CANCELLED from another thread; read() and save() then stop.
     */
    public static class PlaylistFile {
        /**
         * The state is PENDING until the first call; each call sets RUNNING, then READY or FAILED.
         * finish() and fail() leave CANCELLED in place, so a cancel set from outside stays
         * visible.
         */
        public enum StoreState { PENDING, RUNNING, READY, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /** save time of the loaded file, ms since the epoch */
        public long timestamp;

        /**
         * Null on a load instance; save() there fails with IOException.
         */
        private final Playlist playlist;
        /**
         * Set by load() and used again by read(), so read() needs a prior load() on the same
         * instance.
         */
        private String fileName;

        /** for a load */
        public PlaylistFile() {
            this.playlist = null;
        }

        /** for a save */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header (the timestamp). A missing file throws FileNotFoundException and
         * leaves the state READY (there is simply no saved list); any other IOException leaves it
         * FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!begin()) {
                return;
            }
            this.fileName = fileName;
            try (BufferedReader reader = open(context, fileName)) {
                String header = reader.readLine();
                if (header == null) {
                    throw new IOException("empty playlist file " + fileName);
                }
                // A header that is not a decimal long throws NumberFormatException, which the
                // catch below turns into FAILED and an IOException.
                timestamp = Long.parseLong(header.trim());
            } catch (FileNotFoundException e) {
                // no saved list: not a failure of the store
                finish();
                // FileNotFoundException is also an IOException, so it must be caught before the
                // general catch to keep the state READY.
                throw e;
            } catch (NumberFormatException e) {
                fail();
                throw new IOException("bad playlist header in " + fileName, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            finish();
        }

        /**
         * Parses the playlist of the file opened by load(). Null once cancelled.
         */
        public Playlist read(Context context) throws IOException {
            // Without load() there is no file name, and that counts as a failure of the store.
            if (fileName == null) {
                fail();
                throw new IOException("load() has not been called");
            }
            if (!begin()) {
                return null;
            }
            Playlist result;
            try (BufferedReader reader = open(context, fileName)) {
                // Skips the header that load() has already read; the rest is joined with newlines,
                // so JSON spread over several lines still parses.
                reader.readLine();
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line).append('\n');
                }
                result = fromJson(new JSONObject(json.toString()));
            } catch (JSONException e) {
                fail();
                throw new IOException("bad playlist in " + fileName, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            finish();
            // A cancel during parsing lets the work finish but discards its result.
            return isCancelled() ? null : result;
        }

        /**
         * Writes the header (now) and the playlist. The file is replaced only when complete; once
         * cancelled nothing is written and an InterruptedIOException is thrown.
         */
        public void save(Context context, String fileName) throws IOException {
            if (!begin()) {
                throw new InterruptedIOException("save of " + fileName + " cancelled");
            }
            // getFileStreamPath resolves names in the same private files directory that
            // openFileInput() reads from.
            File target = context.getFileStreamPath(fileName);
            File temp = context.getFileStreamPath(fileName + ".tmp");
            try {
                if (playlist == null) {
                    throw new IOException("no playlist to save");
                }
                // The whole text is built in memory first, so a JSON error comes before any file
                // is touched.
                String text = System.currentTimeMillis() + "\n" + toJson(playlist).toString() + "\n";
                if (isCancelled()) {
                    throw new InterruptedIOException("save of " + fileName + " cancelled");
                }
                // Writing to fileName.tmp and renaming at the end leaves the previous file as it
                // was if writing fails or is cancelled.
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
                if (isCancelled()) {
                    throw new InterruptedIOException("save of " + fileName + " cancelled");
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
            } catch (JSONException e) {
                fail();
                throw new IOException("cannot save playlist " + fileName, e);
            } catch (IOException e) {
                // The cancel exceptions are InterruptedIOExceptions, so they also pass here and a
                // partly written or unrenamed temp file is deleted.
                temp.delete();
                fail();
                throw e;
            }
            finish();
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        /** RUNNING unless cancelled; false when cancelled */
        private boolean begin() {
            // Returns false without touching the state when already cancelled, so a cancelled
            // store refuses any further call.
            if (isCancelled()) {
                return false;
            }
            state = StoreState.RUNNING;
            return !isCancelled();
        }

        private void finish() {
            if (!isCancelled()) {
                state = StoreState.READY;
            }
        }

        private void fail() {
            if (!isCancelled()) {
                state = StoreState.FAILED;
            }
        }

        private static BufferedReader open(Context context, String fileName) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8));
        }

        /**
         * playOrder, expansionMode and playbackState are not saved; a reloaded list has their
         * defaults and draws a new shuffle order on first use. The type is stored as the
         * lower-cased name of item.source and is given back to TrackType.parse() on reading.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("folder", p.folder);
            o.put("ownerName", p.ownerName);
            o.put("shuffleMode", p.shuffleMode.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("uri", item.uri);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("type", item.source.name().toLowerCase(Locale.ROOT));
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                items.put(i);
            }
            o.put("items", items);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(o, "id");
            p.title = text(o, "title");
            p.folder = text(o, "folder");
            p.ownerName = text(o, "ownerName");
            // A missing mode falls back to SEQUENTIAL or OFF.
            p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray items = o.getJSONArray("items");
            for (int n = 0; n < items.length(); n++) {
                JSONObject i = items.getJSONObject(n);
                AudioItem item = new AudioItem(text(i, "uri"), text(i, "title"), text(i, "description"),
                        AudioItem.TrackType.parse(text(i, "type")));
                item.artist = text(i, "artist");
                item.album = text(i, "album");
                item.year = text(i, "year");
                p.items.add(item);
            }
            // The index is first 0 (or -1 if there are no items), and the saved index replaces it
            // only when it is in range; a saved 5 in a 3-item list leaves 0.
            p.currentIndex = p.items.isEmpty() ? -1 : 0;
            p.setCurrentIndex(o.optInt("currentIndex", 0));
            return p;
        }

        private static String text(JSONObject o, String key) {
            // isNull is true both for a missing key and for a JSON null, and both become a Java
            // null.
            return o.isNull(key) ? null : o.optString(key);
        }
    }

    private static String readText(InputStream in) throws IOException {
        // Always decodes as UTF-8, for bundled and downloaded lists alike; the loop stops when
        // read() reports the end of the stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) > 0) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }
}
