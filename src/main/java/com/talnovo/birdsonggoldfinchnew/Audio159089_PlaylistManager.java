/*
 * Runs playlist jobs on a background worker, one intent at a time, and reports each outcome by
 * broadcast. LOAD reads a stored list if it is young enough, EXPAND rebuilds the current list from
 * resource string arrays and can then save it, and SAVE writes the current list to a file. The
 * static current playlist carries a list from one action to the next and to callers. Each status
 * change is also committed to shared preferences, so other components can read progress through
 * the static helpers. CANCEL is caught in onStartCommand so that it can reach work already in
 * progress.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio159089_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. A successful LOAD or EXPAND sets it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the file object of the latest load or save so that main-thread callbacks
     * (onStartCommand, onDestroy) can mark it cancelled while the worker thread uses it. Volatile
     * makes that write visible across threads.
     */
    private volatile Playlist.PlaylistFile fileStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Mirrors the last value passed to setStatus. onDestroy reads it to decide whether the file
     * object may be cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the file object is left alone, so a save runs to the end.
        // Otherwise a pending or running file job is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.action.CANCEL".equals(action)) {
                // The LOAD branch checks this flag after loading, and the EXPAND branch checks it
                // before expanding.
                this.cancelled = true;
                // cancel right away, since onHandleIntent() only gets this intent after the running one has finished
                if (fileStore != null) { fileStore.state = Playlist.PlaylistFile.StoreState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the superclass to be queued. The CANCEL
        // branch of onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio159089_PlaylistManager() {
        // The name is passed to the IntentService superclass for its worker thread.
        super("Audio159089_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a list only when the header loads, is neither cancelled nor failed, and is within
     * the age limit. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING. A cancelled or failed
     * header returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
        Playlist result = null;
        // A new file object replaces the field, so a CANCEL or onDestroy reaches this load.
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // The time is taken before loading, so the time spent reading does not add to the
                // list's age.
                long now = System.currentTimeMillis();
                // read the header first, so that a stale list is not loaded in full
                fileStore.load(this, playlistFileName);
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long ageMillis = now - fileStore.timestamp;
                    // With the default limit of 86400000 ms, a header written 90000000 ms earlier
                    // gives an age over the limit, so the result is STALE and null. A future
                    // timestamp gives a negative age and also counts as stale. A limit of zero or
                    // below turns the check off.
                    if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
                        // stored list is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the value written by setStatus and returns UNKNOWN when none is stored. Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences dataStore = activity.getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager", Context.MODE_PRIVATE);
        if (dataStore != null && dataStore.contains("STATUS")) {
            statusValue = PlaylistStatus.valueOf(dataStore.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusValue;
    }

    static void setCurrentPlaylist(Playlist newList) {
        currentPlaylist = newList;
    }

    /**
     * A null list or a null or empty file name ends in ERROR_SAVING plus an error broadcast, as
     * does an IOException from save(). Success broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist list, String playlistFileName) {
        // SAVING is set here as well as by the SAVE branch because EXPAND also calls this method
        // after expanding.
        if (list != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFile(list);
            if (fileStore == null) { return; }
            try {
                fileStore.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", playlistFileName);
                // The early return keeps success away from the error path below.
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or after an IOException from save().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
     }

    /**
     * The field is set first. commit() then writes the preferences synchronously on the worker
     * thread, so the value is stored before the broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences dataStore = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager", Context.MODE_PRIVATE);
        if (dataStore != null) {
            SharedPreferences.Editor editor = dataStore.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the current status, so every caller sets the status before calling. A
     * null name or id adds no extra.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) { errorIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", playlistFileName); }
        if (playlistId != null) { errorIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
        sendBroadcast(errorIntent);
    }

    private volatile boolean cancelled = false;

    /**
     * These helpers go by the last stored status, not by whether the service is running now.
     */
    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fileName;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                // default maximum age is one day
                long maxAgeMillisecs = intent.getLongExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty name fails at once. broadcastError then adds no FILENAME extra
                // for a null name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING whatever loadPlaylist returned.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The list is stored before the broadcast, so receivers can fetch it
                            // with getCurrentPlaylist.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached when the load returned null without a cancel. The STATUS extra
                        // says why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the header
                        // load failed.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                String plid = null;
                if (pl != null) {
                    plid = pl.id;
                    // Each resource id defaults to 0. Resources.getStringArray throws
                    // NotFoundException for an id that does not exist.
                    int filesId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    fileName = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                    // An empty name turns off the save after expanding. A null name with the flag
                    // set passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpand = (!("".equals(fileName)) && intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                        // pl becomes null, but the status test below finds CANCELLED_EXPANDING
                        // first, so no second error goes out.
                        pl = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is built from the id and title only; the tracks come
                            // from the resource arrays.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                expander.ownerName = pl.ownerName;
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] types = res.getStringArray(typesId);
                                // The expanded list replaces pl, and its id is used in the success
                                // broadcast.
                                pl = expander.expand(files, titles, descriptions, types).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }
                    // The checks run in this order: a skipped expansion, then a cancel during
                    // expansion, then success, then failure.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the expansion was skipped.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plid);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            expandedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving starts after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) { savePlaylist(pl, fileName); }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plid);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                // If there is no current playlist or no file name, savePlaylist changes this
                // SAVING status to ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.action.CANCEL".equals(action)) {
                // handled by onStartCommand()
            }
        }
    }
}
