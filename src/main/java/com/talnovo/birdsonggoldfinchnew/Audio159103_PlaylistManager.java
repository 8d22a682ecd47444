/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the current playlist in a static field that other code reads and replaces through
 * getPlaylist and setPlaylist. Each step records its status in a volatile field and in private
 * SharedPreferences under "STATUS", so the static helpers can query progress from any context.
 * Outcomes go out as broadcasts (loaded, not loaded, expanded, saved or error), each with
 * CATEGORY_DEFAULT. A cancel request is handled in onStartCommand on the main thread, where it can
 * flag the loader or expander that the worker is using. An expand request can chain straight into
 * a save.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio159103_PlaylistManager extends IntentService
{
    /**
     * Matched against intent.getAction() in onHandleIntent; CANCEL is also checked in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.action.CANCEL";

    /**
     * Result actions; the error broadcast carries the status name so receivers can tell a cancel
     * from a failure.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

    /**
     * Static, so the playlist outlives any single service instance and stays visible to the static
     * accessors.
     */
    private static Playlist playlist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared, so later intents handled by the same instance
     * also see it; a new instance starts at false.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read this field, not the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio159103_PlaylistManager()
    {
        super("Audio159103_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setPlaylist(Playlist pl)
    {
        playlist = pl;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Runs for every start request before the intent reaches the worker queue, so it can mark the
     * active loader or expander while onHandleIntent is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null) {loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;}
            if (expander != null) {expander.cancel();}
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is not cancelled, so a save already in progress can
        // run to completion.
        if (!(status == PlaylistStatus.SAVING) && (loader != null && (loader.isRunning() || loader.isPending())))
        {
            loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING
                // through the error broadcast.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // After loading, any of three cancel sources (the flag, the loader or the
                    // expander) turns the result into CANCELLED_LOADING.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null, for example STALE,
                            // NOT_FOUND or ERROR_LOADING; the status set there is sent so
                            // receivers know why.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getPlaylist();
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // The extras default to 0, so a caller must supply all four array resource ids
                    // for getStringArray to find them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The empty-string test lets a null filename through, so saveAfterExpanding
                    // can be true with no filename; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this intent was handled skips expansion and
                    // reports CANCELLED_EXPANDING.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Kept in a field so a cancel request can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                expander.ownerName = playlist.ownerName;
                                String[] fileEntries = res.getStringArray(filesResId);
                                String[] titleEntries = res.getStringArray(titlesResId);
                                String[] descriptionEntries = res.getStringArray(descriptionsResId);
                                String[] trackTypeEntries = res.getStringArray(trackTypesResId);
                                // Only the id and title come from the current playlist; the
                                // tracks come from the intent's arrays.
                                expandedPlaylist = expander.expand(fileEntries, titleEntries, descriptionEntries, trackTypeEntries).build();
                            }
                        }
                    }

                    // Keeps the early-cancel path from sending a second error broadcast.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING)
                    {
                        // Already reported when the expansion was skipped.
                    }
                    else if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // The expanded playlist replaces the shared one before the broadcast goes
                        // out, so receivers that call getPlaylist see the new tracks.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Moves status from EXPANDED on to SAVING and then to SAVED or
                            // ERROR_SAVING, and sends that broadcast as well.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        // Reached when no playlist was built, for example when getResources
                        // returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Setting SAVING here means onDestroy will not cancel the loader that savePlaylist
                // creates.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough; otherwise it
     * returns null and the reason is left in status. A new PlaylistFile goes into the loader field
     * so a cancel can mark it.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // Taken before load, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // With the default maxAge of 86400000, a file changed 90000000 ms before now
                    // is STALE.
                    long ageMillis = now - loader.timestamp;
                    // A maxAge of 0 or less disables the age check, so maxAge 0 accepts a file of
                    // any age. A timestamp later than now gives a negative age, which counts as
                    // STALE.
                    if (maxAge <= 0 || (ageMillis >= 0 && ageMillis <= maxAge))
                    {
                        // The file is read only once it is known to be fresh; a stale file is
                        // never read, and the method returns null.
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its arguments first, reporting ERROR_SAVING for a null playlist or a null or empty
     * filename. Otherwise it wraps the playlist in a new PlaylistFile, held in loader, and
     * broadcasts SAVED with the filename on success.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so each caller sets the matching status first; the filename and
     * playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {broadcastIntent.putExtra(EXTRA_FILENAME, filename);}
        if (playlistId != null) {broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
        sendBroadcast(broadcastIntent);
    }
}
