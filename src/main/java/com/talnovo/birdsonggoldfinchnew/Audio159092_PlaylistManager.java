/*
 * Runs playlist jobs from intents one at a time on the IntentService worker thread. A load reads a
 * named file and checks its age. An expand rebuilds the current in-memory playlist from four
 * string-array resources and may then save it. A save writes the current playlist to a file. Each
 * step records a PlaylistStatus in a volatile field and in private shared preferences, so the
 * static helpers can read progress from any context, and results go out as broadcasts. A cancel
 * intent is handled in onStartCommand on the main thread, so it can flag a job that is already
 * running.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * An IntentService that loads, expands and saves a playlist on a background
 * thread and reports the outcome by broadcast.
 */
public class Audio159092_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD_PLAYLIST = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.action.LOAD";

	public static final String ACTION_CANCEL_LOADING = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = 
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME";

	public static final String ACTION_SAVE_PLAYLIST = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.action.SAVE";	

	public static final String ACTION_EXPAND_PLAYLIST = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.action.EXPAND";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILES_RES_ID = 
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = 
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries PlaylistStatus.name() of the status at the time the broadcast is sent.
	 */
	public static final String EXTRA_STATUS = 
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS";

	/**
	 * Value is in milliseconds; zero or a negative value turns off the staleness check in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE =
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_PLAYLIST_ID = 
		"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID";

	public static final String PLAYLIST_LOADED_INTENT = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED_INTENT = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED_INTENT = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED_INTENT = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ERROR_INTENT = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preferences file that holds the STATUS key written by setStatus.
	 */
	public static final String PREFS_NAME = 
		"com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager";

	public static final String STATUS = "STATUS";

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, one day.
	 */
	public static final long DEFAULT_MAX_AGE = 24l * 3600l * 1000l;
	
	/**
	 * Read on the main thread by onDestroy and broadcastError's callers while the worker thread
	 * writes it, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and checked by the load and expand handling on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, and kept so onStartCommand and onDestroy can reach the one in
	 * progress.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile	Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives any one service instance. Load and expand replace it, expand reads it
	 * as its source, and save writes it.
	 */
	private static Playlist currentPlaylist = null;

	public Audio159092_PlaylistManager() {
		super("Audio159092_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(STATUS)) {
				final String status = 
					pref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				ret = PlaylistStatus.valueOf(status); 
			}
		}
		return ret;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || 
		       (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || 
		       (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the error status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_INTENT);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);

	}

	/**
	 * A null playlist or a null or empty name fails at once with ERROR_SAVING and no loader is
	 * built. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING
	 * on IOException. The SAVING status also keeps onDestroy from cancelling the write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(PLAYLIST_SAVED_INTENT);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(savedIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Returns null for stale, cancelled, failed, missing or unreadable files, and the status field
	 * tells which. A cancelled or failed load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before load so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!(playlistLoader.isCancelled()) &&
						!(playlistLoader.isFailed())) {
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
					// age 90,000,000, which is greater than maxAge, so the status becomes STALE
					// and nothing is read. A timestamp in the future gives a negative age, which
					// is also stale.
					final long age = now - playlistLoader.timestamp;
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistLoader.read(this);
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
		return newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// cancel any running threads if not saving			
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
			&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		}
		if ((playlistExpander != null)) {
			final boolean running = playlistExpander.isRunning();
			final boolean waiting = playlistExpander.isPending();
			if (running || waiting ) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = 
					intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if ((fileName != null) && (!"".equals(fileName))) {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and currentPlaylist is kept.
					if (cancelled || 
							((playlistLoader != null) && playlistLoader.isCancelled()) ||
							((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(PLAYLIST_LOADED_INTENT);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist
							// already see the new playlist.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(loadedIntent);
						}
					} else {
						// The status extra here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when the loader reported a failure.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(notLoadedIntent);
					}
				} else {
					// A missing or empty file name fails without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				String playlistId = null;
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the whole expansion works from one playlist
				// even if the field changes.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
				    // Each id defaults to 0 when absent, and all four must name string-array
				    // resources for the getStringArray calls below to succeed.
				    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = 
				    	intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = 
				    	intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				    // Only an empty name turns saving off here. A null name passes this test, and
				    // savePlaylist then reports ERROR_SAVING.
				    final boolean saveAfterExpanding =               
				    	(("".equals(playlistFileName) ? false : true) && 
				    	   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before this point skips building the expander
					// altogether.
					if (cancelled) {					
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = 
					  		  new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								playlistExpander.ownerName = oldPlaylist.ownerName;
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = 
									resources.getStringArray(descriptionsResId);
								final String[] types = 
									resources.getStringArray(trackTypesResId);
								// The expander is built from id and title only; the tracks come from
								// the resource arrays.
								playlist = playlistExpander.expand(
										filenames, titles, descriptions, types).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the expansion was skipped.
					} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_INTENT);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedIntent);						
						}
						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {					
							savePlaylist(playlist, playlistFileName);							
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}						
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever the static currentPlaylist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);			
			} else if (ACTION_CANCEL_LOADING.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach a job that is
		// already running on the worker thread. The intent is still passed to super, and
		// onHandleIntent does nothing with it.
		if ((intent != null) && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}		
			// Asks the service to stop, which leads to onDestroy and its own cancel checks.
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}				

}
