/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. Progress is kept in two places: the volatile status
 * field, and the status name stored under "STATUS" in a private SharedPreferences file. The static
 * getStatus helpers read the stored copy from any ContextWrapper, without the service instance.
 * The playlist produced by a load or an expansion is held in a static field shared with callers;
 * expand and save read that field, so a load or setPlaylist call must come first. A cancel request
 * is acted on in onStartCommand, on the main thread before queueing, and the worker checks for
 * cancellation once its current step returns.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio159128_PlaylistManager extends IntentService {

    /**
     * Shared by every caller through getPlaylist and setPlaylist. It is replaced after a
     * successful load or expansion, and the expand and save actions read it.
     */
    private static Playlist playlist;
    /**
     * Mirrored into preferences by setStatus. onDestroy and the broadcasts read this in-memory
     * copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** If cancel has been hit, we will set this variable to true and stop all loading, expanding and saving */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the current load, or of the current save. It is volatile because
     * onStartCommand and onDestroy use it on the main thread while the worker is running.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set per expansion and left in place afterwards, so later load requests also consult its
     * cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Used to name the worker thread, important only for debugging.
    public Audio159128_PlaylistManager() {
        super("Audio159128_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist(Playlist playlist) {
        Audio159128_PlaylistManager.playlist = playlist;
    }

    /**
     * Like the other status helpers, this reads the persisted value on each call, so it reflects
     * the last setStatus from any instance of the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currStatus = getStatus(contextWrapper);
        return currStatus == PlaylistStatus.SAVING || currStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currStatus = getStatus(contextWrapper);
        return currStatus == PlaylistStatus.LOADING || currStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences name must match the one in setStatus, or reads fall back to UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains("STATUS")) {
            // setStatus stores the enum's name(), which valueOf maps back. A stored string that is
            // not a constant name would make valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }// else we do nothing and just return the default
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled when the service dies. A PlaylistFile that is saving is left
        // alone, so a save is not cut short.
        if(status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        if(expander != null
                && (expander.isPending() || expander.isRunning())) {
            // Only a pending or running expander is cancelled; a finished one is left untouched.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so getStatus callers see
                // loading as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                final long maxAgeMilliseconds =
                        intent.getLongExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null filename produces an ERROR broadcast without a FILENAME extra, because
                // broadcastError skips null values. An empty filename is included as an empty
                // extra.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // we know filename is okay at this point
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked only after loadPlaylist returns. Any one of these
                // counts: the flag set in onStartCommand, a cancelled loader, or a cancelled
                // expander still held in the field.
                if(cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // This overrides whatever loadPlaylist recorded, even FRESH, so receivers see
                    // the cancel.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is set before the broadcast, so receivers calling
                        // getPlaylist get the new playlist. The status stays as loadPlaylist left
                        // it.
                        playlist = loadedPlaylist;
                        sendIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(sendIntent);
                    }
                } else { // loadedPlaylist was null
                    // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reports failure without
                    // throwing.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
                    sendIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(sendIntent);
                }
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // This local shadows the static field for the rest of the action.
                Playlist playlist = Audio159128_PlaylistManager.getPlaylist();
                String playlistID = null;
                final int filesRes;
                final int titlesRes;
                final int descriptionsRes;
                final int trackTypesRes;
                final String filename;
                final boolean savePlaylist;
                if(playlist != null) {
                    playlistID = playlist.id;
                    // A missing extra gives id 0, which names no resource, so getStringArray below
                    // would throw Resources.NotFoundException.
                    filesRes = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesRes = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsRes = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesRes =
                            intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    savePlaylist =
                            !"".equals(filename)
                                    && intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                } else { // playlist == null
                    // With no playlist to expand, the error broadcast carries neither a filename
                    // nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // we know Playlist isn't null at this point
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if(playlist != null) {
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander starts from the current playlist's id, title and owner. It
                        // combines the four resource arrays and builds a new Playlist, leaving the
                        // static one in place until success.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if(expander != null) {
                            expander.ownerName = playlist.ownerName;
                            String[] files =
                                    resources.getStringArray(filesRes);
                            String[] titles =
                                    resources.getStringArray(titlesRes);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsRes);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesRes);
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                if(status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported when the expansion was skipped.
                } else if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                } else if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if(expandedPlaylist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast,
                        // which carries only its id.
                        Audio159128_PlaylistManager.playlist = expandedPlaylist;
                        sendIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(sendIntent);
                    }
                    // The save runs after the EXPANDED broadcast and moves the status on to
                    // SAVING, then to SAVED or ERROR_SAVING.
                    if(savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is currently shared. If none is loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
                savePlaylist(getPlaylist(), filename);
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.action.CANCEL".equals(action)) {
                // This runs on the main thread while the worker may be mid-load or mid-expansion;
                // the volatile fields make these marks visible to it. stopSelf leads to onDestroy,
                // which checks the loader and expander again.
                cancelled = true;
                if(loader != null)
                    loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent, and CANCEL is queued too, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename,
            final long maxAgeMilliseconds) {

        Playlist loadedPlaylist = null;
        // The new loader is stored in the field before load starts, so a cancel arriving meanwhile
        // can mark it.
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                // The time is taken before loading, so the measured age does not include time
                // spent loading.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long ageMilliseconds = currentTime - loader.timestamp;
                    // Example: with a limit of 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit, so the status is STALE and null is returned without
                    // reading. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    if(maxAgeMilliseconds > 0
                            && (ageMilliseconds < 0
                            || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The contents are read only for a fresh file. A read that returns null
                        // still records FRESH.
                        loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                // else leave default of null for loadedPlaylist or handle stopping of load operation
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, skips saving and reports ERROR_SAVING.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving PlaylistFile. Together with the SAVING status, this
            // keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistFile(playlist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    // SAVED and its broadcast are reached only if save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(sendIntent);
                } catch(IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first, then preferences. commit writes synchronously on the worker
        // thread, so getStatus readers see the value once this returns.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename,
                                final String playlistID) {
        // The STATUS extra comes from the current field, which is why each caller runs setStatus
        // before broadcastError.
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159128.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            sendIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistID != null) {
            sendIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(sendIntent);
    }
}
