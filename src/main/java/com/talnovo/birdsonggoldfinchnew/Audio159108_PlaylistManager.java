/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one request
 * intent at a time, and reports each outcome by broadcast. A load stores its result in the static
 * lastPlaylist; an expand reads that playlist, replaces it with the expanded one and can save it;
 * a save writes whatever lastPlaylist holds. So a load, or a call to setLastPlaylist, must come
 * before an expand or a save. Each step's status is kept in a volatile field and in shared
 * preferences, where the static getters read it. A cancel request is acted on in onStartCommand on
 * the main thread, which sets a flag and cancels the loader or expander in use.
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
* An {@link IntentService} subclass for handling asynchronous task requests in
* a service on a separate handler thread.
*/
public class Audio159108_PlaylistManager extends IntentService {

	/**
	 * incoming Action - load a playlist
	 */
	public static final String ACTION_LOAD = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.action.LOAD";
	/**
	 * incoming Action - expand a playlist
	 */
	public static final String ACTION_EXPAND = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.action.EXPAND";
	/**
	 * incoming Action - save a playlist
	 */
	public static final String ACTION_SAVE = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.action.SAVE";
	/**
	 * incoming Action - cancel current operation
	 */
	public static final String ACTION_CANCEL = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.action.CANCEL";

	/**
	 * Read from request intents, and also copied into the loaded, not-loaded, saved and error
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME";

	/**
	 * Resource ids of string arrays for expansion; a missing extra reads as 0 and is still passed
	 * to getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * outgoing Extra
	 */
	public static final String EXTRA_STATUS = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS";
	/**
	 * outgoing Extra
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Staleness limit for a load; when absent, onHandleIntent uses 86400000 ms (24 × 60 × 60 ×
	 * 1000, one day).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * broadcast Action - playlist loaded successfully
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * broadcast Action - playlist saved successfully
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * broadcast Action - playlist expanded successfully
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * broadcast Action - playlist not loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * broadcast Action - playlist manager error
	 */
	public static final String BROADCAST_ERROR = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared-preferences file that holds the persisted status under the PREFNAME_STATUS key, as
	 * the enum constant's name.
	 */
	private static final String PREFNAME = "com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager";

	private static final String PREFNAME_STATUS = "STATUS";

	/**
	** Playlist object returned by the last playlist load or expand operation
	*/
	private static Playlist lastPlaylist;

	/**
	** status of play status
	*/
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	** cancelled flag - set when a cancel action is received
	*/
	private volatile boolean cancelled;

	/**
	** the Playlist Loader object - used for play status save or load operations
	*/
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	** the Playlist Expander object - used while play status expansion in progress
	*/
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * The string names the worker thread that runs onHandleIntent.
	 */
	public Audio159108_PlaylistManager() {
		super("Audio159108_PlaylistManager");
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Creates a new loader and keeps it in a field so that onStartCommand and onDestroy can cancel
	 * it mid-load. Returns null when the playlist is stale, missing, unreadable, cancelled or
	 * failed; for cancelled or failed, status is left unchanged by this method.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				final long curtime = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// The current time is taken before load() runs, so age is measured from the
					// start of the request. With maxAge 86400000 and a timestamp two days old, age
					// is 172800000 > maxAge, giving STALE and null. A future timestamp gives a
					// negative age, which is also stale. A maxAge of 0 or less skips the check.
					final long age = (curtime - playlistLoader.timestamp);
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// timestamp check failed - playlist is stale, disregard it
						setStatus(PlaylistStatus.STALE);
					} else {
						// timestamp check O.K. or timestamp check disabled
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(final FileNotFoundException e) { // file doesn't exist
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	//// STATIC METHODS ////

	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Returns UNKNOWN until some status has been written; otherwise it maps the stored name
		// back through PlaylistStatus.valueOf.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFNAME_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFNAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Lets other code seed the playlist that later expand and save requests work on.
	 */
	static void setLastPlaylist(final Playlist result) {
		lastPlaylist = result;
	}

	/**
	 * Saves only when there is a playlist and a non-empty name; success broadcasts and returns
	 * early. A null playlist, a null or empty name, or an IOException falls through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist result, final String fileName) {
		if (result != null && fileName != null && !"".equals(fileName)) {
			// save the playlist to specified file
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(result);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(playlistSavedIntent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Writes both the in-memory value, which broadcastError reads, and the preference. commit()
	 * writes synchronously on the worker thread, so getStatus callers see the new value once this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = this.getSharedPreferences(PREFNAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null) {
				prefEdit.putString(PREFNAME_STATUS, status.name());
				prefEdit.commit();
			}
		}
	}

	/**
	 * Reports the current status name, so callers must set the failure status before calling. Null
	 * file names or ids are left out of the intent.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading, since an expansion builds a new playlist.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving, since an expansion may save its result when it finishes.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//// NON-STATIC METHODS ////

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not marked cancelled here, so a save under way is left to
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default staleness limit is one day in milliseconds.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation can arrive from the main thread during the load, so the flag
					// and both workers are checked before any success or not-loaded result is
					// reported.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								playlistLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so receivers that call
								// getLastPlaylist get the new playlist.
								lastPlaylist = playlist;
								playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND, ERROR_LOADING or FRESH, or still
							// LOADING when the loader failed without throwing.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(playlistNotLoadedIntent);		
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else { // play status file name empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the playlist of the last load or expand; with none,
				// it ends in ERROR_EXPANDING with no id.
				final Playlist playlist = lastPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean doSave = false;
					// An empty name turns saving off. A null name still reads the flag, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if (!"".equals(fileName)) {
						doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist = null;
					if (cancelled) { // cancelled the entire expansion operation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						// Each of the four ids is looked up as a string array and passed to
						// expand() together with the others.
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) { // instantiated PlaylistExpander object
								playlistExpander.ownerName = playlist.ownerName;
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked in this order: an early cancel already reported, then a cancel
					// during expand(), then success, then failure. The second case needs
					// playlistExpander, which is only set when expand() was reached.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the expansion was skipped.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						// the PlaylistExpander operation was cancelled in the middle
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) { // the expand operation succeeded
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers and a later save request
							// use the expanded playlist.
							lastPlaylist = expandedPlaylist;
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						// Saves to the same file name given in the expand request, after the
						// expanded broadcast has been sent.
						if (doSave) {
							savePlaylist(expandedPlaylist, fileName);
						}
					} else { // the expand operation failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // the pre-existing Playlist object is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves lastPlaylist, so the result of the most recent load or expand is what gets
				// written.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(lastPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing here - the real processing is in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, while the worker may still be busy with an
	 * earlier one. This lets a cancel take effect at once. The cancel intent still goes to super,
	 * which queues it for onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset in this instance, so any load or expand handled later by the same
				// instance is reported as cancelled.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service, which calls onDestroy and its cancellation of the expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
