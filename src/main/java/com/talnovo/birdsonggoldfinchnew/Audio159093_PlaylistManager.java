package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous load, save or
 * expand requests in a service on a separate handler thread.
 */
public class Audio159093_PlaylistManager extends IntentService {
    /**
     * The current state of the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The playlist file loader/saver.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The object that expands a playlist file with track metadata.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Whether a cancellation has been requested.
     */
    private volatile boolean cancelRequested;
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService runs onHandleIntent for one queued intent at a time on a worker thread, while
     * onStartCommand and onDestroy run on the main thread. That is why the fields touched by
     * cancellation are volatile.
     */
    public Audio159093_PlaylistManager() {
        super("Audio159093_PlaylistManager");
    }

    /**
     * @return  the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // currentPlaylist is static and not volatile. LOAD and EXPAND replace it on the worker
        // thread, and EXPAND and SAVE read it, so it outlives any one service instance.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param value the new current playlist.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * Reads the status field from the shared preferences.
     *
     * @param context   The host activity.
     * @return          The status read from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The preferences name and the "STATUS" key must match those in setStatus. With no stored
        // value the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager",Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant, so only values written by setStatus belong under this key.
            result = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS", result.name()));
        }
        return result;
    }

    /**
     * @param context   The hosting Activity.
     * @return          True if the {@link Audio159093_PlaylistManager} is expanding a
     *                  playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context   The hosting Activity.
     * @return          True if the {@link Audio159093_PlaylistManager} is loading or
     *                  expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus activityStatus = readStatus(context);
        return (activityStatus == PlaylistStatus.LOADING ||
                activityStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context   The hosting Activity.
     * @return          True if the {@link Audio159093_PlaylistManager} is saving or
     *                  expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus activityStatus = readStatus(context);
        return (activityStatus == PlaylistStatus.SAVING ||
                activityStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the {@link #status} field and writes it to the shared preferences.
     */
    private void setStatus(PlaylistStatus value) {
        // The status lives in the field, which broadcasts read, and in shared preferences, so
        // readStatus can answer from any context without a reference to the service.
        status = value;
        SharedPreferences preferences = getSharedPreferences(
                "com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager",Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                // commit() writes synchronously, so a receiver calling readStatus after the
                // following broadcast sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error.
     *
     * If {@code filename} is not null, its value will be added to the intent as
     * a extra EXTRA_FILENAME. Likewise, if {@code playlistId} is not null,
     * its value will be added to the intent as a extra EXTRA_PLAYLIST_ID.
     *
     * @param filename      Optional; the name of the playlist file.
     * @param playlistId    Optional; the ID of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The intent carries the current status, so callers must set the failure status before
        // calling this method.
        localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(localIntent);
    }

    /**
     * Load the playlist from the given file name.
     *
     * If a positive {@code maxAgeMillisecs} value is specified, the playlist
     * file will be checked for age. If the file is less than
     * {@code maxAgeMillisecs} old, its contents will be read and returned;
     * otherwise, it will be ignored and the result set to null.
     *
     * @param filename          The name of the playlist file to load.
     * @param maxAgeMillisecs   The maximum age in milliseconds for the file
     *                          before it's considered to be stale.
     * @return                  The playlist loaded from file, or null if the
     *                          file could not be read or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist result = null;
        // Kept in a field so onStartCommand and onDestroy can mark the open or read as cancelled
        // from the main thread.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before opening, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                //  Open the playlist file.
                playlistFile.load(this, filename );
                // If open ends cancelled or failed without throwing, no status is set here. It
                // stays LOADING and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    //  Check the age of the file.
                    long age = now - playlistFile.timestamp;
                    // A non-positive limit disables the check. A modification time in the future
                    // gives a negative age and counts as stale. Example: with a limit of 86400000
                    // and a file modified 25 hours ago, the age is 90000000, so the result is
                    // STALE.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        //  Read.
                        result = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        //  Treat the file as a miss.
                        setStatus(PlaylistStatus.STALE);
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
     * Save the given playlist.
     *
     * This is a long-running operation, so it must be executed in its own service.
     *
     * @param playlist          The playlist to save.
     * @param filename          The name of the file to write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
        // an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                //  Broadcast the save completed event.
                Intent localIntent = new Intent();
                localIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(localIntent);
                // Returning here keeps a successful save out of the error path below. That path
                // also handles an IOException from write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so only reads or writes outside SAVING are marked
        // cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra(
                        "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, so a load cancelled part-way
                    // reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (!cancelRequested
                            && (playlistFile == null || !playlistFile.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled() )) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(
                                        "com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast so receivers calling
                                // getCurrentPlaylist see it.
                                currentPlaylist = playlist;
                                localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",filename);
                                sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();
                            localIntent.setAction(
                                    "com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: NOT_FOUND, STALE,
                            // ERROR_LOADING, or LOADING when open failed without an exception.
                            localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",filename);
                            sendBroadcast(localIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    //  The filename was invalid; broadcast the error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist from an earlier LOAD or setCurrentPlaylist. With
                // none, it ends in ERROR_EXPANDING with no playlist ID.
                Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    //  Get the resource IDs of the audio resource file lists, and the "save
                    //  playlist" flag and output file name, from the service request Intent.
                    final int filesResID = intent.getIntExtra(
                            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID",0);
                    final int titlesResID = intent.getIntExtra(
                            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID",0);
                    final int descriptionsResID = intent.getIntExtra(
                            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    final int trackTypesResID = intent.getIntExtra(
                            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    final String filename = intent.getStringExtra(
                            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving here. A null filename with the flag
                    // set reaches savePlaylist and ends in ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
                            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
                    // cancelRequested is never cleared, so once a CANCEL arrives, every later LOAD
                    // or EXPAND on this instance reports cancellation.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                playlistExpander.ownerName = playlist.ownerName;
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResID);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResID);
                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may be cancelled from onStartCommand while expand runs. This
                    // check takes priority over any playlist already built.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the expansion was skipped.
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers see the expanded
                            // playlist. The save that may follow overwrites EXPANDED with SAVING,
                            // then SAVED or ERROR_SAVING.
                            currentPlaylist = expanded;
                            localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID",expanded.id);
                            sendBroadcast(localIntent);
                        }
                        //  If the "save after expanding" flag is true, this call will
                        //  broadcast a PLAYLIST_SAVED event.
                        if (saveAfter) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    //  If the playlist is null, it's an error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before any work so onDestroy does not cancel the write.
                setStatus(PlaylistStatus.SAVING);
                //  Get the name of the file to save from the service request Intent.
                final String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.action.CANCEL".equals(action)) {
                //  Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread even while onHandleIntent is busy, which is why CANCEL is acted
     * on here rather than waiting in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  If the action is CANCEL, the service must stop!
        if (intent != null && "com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            //  Raise the cancel flag.
            cancelRequested = true;
            //  Cancel the file I/O, if there is one.
            if (playlistFile != null) {
                // The worker thread sees this through playlistFile.isCancelled() once the load
                // returns.
                playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
            }
            //  Cancel the playlist expander, if there is one.
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            //  Stop the service.
            stopSelf();
        }
        // CANCEL is still queued, and onHandleIntent ignores it there. stopSelf above leads to
        // onDestroy, which cancels whatever is still running.
        return super.onStartCommand(intent, flags, startId);
    }
}
