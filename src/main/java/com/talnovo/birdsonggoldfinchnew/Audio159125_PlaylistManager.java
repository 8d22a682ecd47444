/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Every step records a PlaylistStatus both in the status
 * field and in private SharedPreferences, so other components can poll it through readStatus and
 * the is… helpers without reaching the service. The static currentPlaylist is what LOAD and EXPAND
 * publish and what EXPAND and SAVE consume, so EXPAND or SAVE needs an earlier LOAD, EXPAND or
 * setCurrentPlaylist. CANCEL acts on the main thread in onStartCommand, flagging the store and
 * expander the worker may be using.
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

public class Audio159125_PlaylistManager extends IntentService {

    /**
     * The store and expander in use by the worker thread are held in fields, volatile because
     * onStartCommand and onDestroy read and cancel them from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND this instance handles
     * afterwards is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value written by setStatus; broadcasts read it to tell receivers
     * why an operation ended.
     */
    private volatile com.talnovo.birdsonggoldfinchnew.PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and stays reachable through
     * getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    public Audio159125_PlaylistManager() {
        super("Audio159125_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the file loads and is young enough, else null with status
     * STALE, NOT_FOUND or ERROR_LOADING; if the store reports cancelled or failed without
     * throwing, the caller's status stays. Example: maxAgeMillis 86,400,000 and a timestamp 25
     * hours back give ageMillis 90,000,000, so STALE and nothing is read. A maxAgeMillis of 0 or
     * less turns the age check off, and a future timestamp (negative age) counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a CANCEL arriving on the main thread can mark
        // this store cancelled mid-load.
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The clock is read before loading, so the age is measured against when the
                // request began.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long ageMillis = (now - playlistStore.timestamp);
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so callers outside the service can follow progress; with no saved
     * value the result is UNKNOWN.
     */
    static com.talnovo.birdsonggoldfinchnew.PlaylistStatus readStatus(ContextWrapper context) {
        com.talnovo.birdsonggoldfinchnew.PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename and announces PLAYLIST_SAVED with that filename; a null
     * playlist, a null or empty filename, or an IOException from save instead sets ERROR_SAVING
     * and sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Held in the field so onDestroy sees it; onDestroy leaves the store alone while status is
        // SAVING.
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null) return;

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so the value is stored before the following
     * broadcast and readStatus elsewhere sees it at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so setStatus must run first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status, not the field, so they work from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * When the service stops, a pending or running load and any active expansion are cancelled,
     * but a store is left untouched while status is SAVING so a save in progress can finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p = null;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any file access so pollers see the load has started.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                // Default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 or less
                // accepts any age.
                long maxAgeMillis = intent.getLongExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, since CANCEL may arrive while load
                    // runs; a cancelled load reports CANCELLED_LOADING even if a playlist was
                    // read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            if (p != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = p;
                                broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example STALE or
                            // NOT_FOUND.
                            broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; without one the request ends with ERROR_EXPANDING.
                Playlist incompletePlaylist = Audio159125_PlaylistManager.currentPlaylist;
                if (incompletePlaylist != null) {
                    String id = incompletePlaylist.id;
                    // Four string-array resource ids supply file names, titles, descriptions and
                    // track types, handed to expand in that order; each extra defaults to 0 when
                    // absent.
                    int fileListResourceId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleListResourceId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descListResourceId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeListResourceId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                    // Saving follows only when the flag is true and filename is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        p = null;
                    } else if (incompletePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand or onDestroy can cancel the
                            // expansion while expand runs.
                            expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
                            if (expander != null) {
                                expander.ownerName = incompletePlaylist.ownerName;
                                String[] fileList = res.getStringArray(fileListResourceId);
                                String[] titleList = res.getStringArray(titleListResourceId);
                                String[] descList = res.getStringArray(descListResourceId);
                                String[] typeList = res.getStringArray(typeListResourceId);
                                p = expander.expand(fileList, titleList, descList, typeList).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the expansion was skipped.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Runs after PLAYLIST_EXPANDED, so receivers first see the expansion and
                        // then a separate PLAYLIST_SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null &&
                "com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
