/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * file into the shared static playlist, EXPAND rebuilds that playlist from resource string arrays
 * and may then save it, and SAVE writes it to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static readStatus and isLoading/isExpanding/isSaving helpers. Results go out as broadcasts.
 * EXPAND and SAVE work on whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must
 * come first. CANCEL is handled on the main thread in onStartCommand, which flags the loader or
 * expander of the job that is running.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talnovo.birdsonggoldfinchnew.Playlist.PlaylistExpander;
import com.talnovo.birdsonggoldfinchnew.Playlist.PlaylistFile;
import com.talnovo.birdsonggoldfinchnew.Playlist.PlaylistFile.StoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio159117_PlaylistManager extends IntentService {
	
	/**
	 * The key under which setStatus stores the status name, inside the preferences file named
	 * below.
	 */
	private static final String STATUS_KEY = "STATUS";
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager";
	
	/**
	 * Sent after a successful save and carries EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Carries EXTRA_STATUS with the status at the time of sending, plus EXTRA_FILENAME and
	 * EXTRA_PLAYLIST_ID when they are known.
	 */
	public static final String BROADCAST_ERROR =
			"com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD =
			"com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.action.LOAD";
	
	public static final String ACTION_SAVE =
			"com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.action.SAVE";
	
	public static final String ACTION_EXPAND =
			"com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL =
			"com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_STATUS =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILENAME =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives any one service instance for the life of the process and is shared
	 * with callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio159117_PlaylistManager() {
		super("Audio159117_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads and is fresh enough; the reason for a null result is left
	 * in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist newPlaylist = null;
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load so the time spent loading does not add to the file's age.
				final long NOW = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed or cancelled load sets no status here, so status keeps the value the
				// caller set, LOADING.
				if (!loader.isFailed() && !loader.isCancelled()) {
					final long AGE_MILLISECONDS = NOW - loader.timestamp;
					// A max age of zero or less turns the check off. A timestamp in the future
					// counts as stale. Example: with a max age of 86400000 and a file written 25
					// hours ago, the age is 90000000, which is over the limit, so the status
					// becomes STALE and nothing is read.
					if (maxAgeMilliseconds > 0L && (AGE_MILLISECONDS < 0L || AGE_MILLISECONDS > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.read(this);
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
	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * PlaylistStatus constant; the default passed to getString is never used, because contains was
	 * checked first.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips the write and falls through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the arguments are invalid or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences =
				getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, and in isSaving it counts as saving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus STATUS = readStatus(contextWrapper);
		return STATUS == PlaylistStatus.LOADING || STATUS == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus STATUS = readStatus(contextWrapper);
		return STATUS == PlaylistStatus.SAVING || STATUS == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save that is under way is left to finish, so the file is not cut off; a load that is
		// running or pending is cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = StoreState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String ACTION = intent.getAction();
			if (ACTION_LOAD.equals(ACTION)) {
				setStatus(PlaylistStatus.LOADING);
				final String FILENAME =
						intent.getStringExtra(EXTRA_FILENAME);
				final long MAX_AGE_MILLISECONDS =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (FILENAME != null && !"".equals(FILENAME)) {
					Playlist newPlaylist = loadPlaylist(FILENAME, MAX_AGE_MILLISECONDS);
					// The expander checked here can only come from an earlier EXPAND handled by
					// this instance.
					if (!cancelled && (loader == null || !loader.isFailed()) && (expander == null || !expander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								Intent broadcast = new Intent();
								// The loaded and not-loaded actions exist only as literals, so
								// receivers must match these strings exactly.
								broadcast.setAction("com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so a receiver calling
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = newPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, FILENAME);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, FILENAME);
							sendBroadcast(broadcast);
						}
					} else {
						// Once set, cancelled is never cleared, so every later LOAD or EXPAND
						// handled by this instance takes its cancelled branch.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(FILENAME, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(FILENAME, null);
				}
			} else if (ACTION_EXPAND.equals(ACTION)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Taken as a snapshot so that a concurrent setCurrentPlaylist cannot change the
				// playlist in the middle of the job.
				final Playlist OLD_PLAYLIST = currentPlaylist;
				if (OLD_PLAYLIST != null) {
					final String OLD_PLAYLIST_ID = OLD_PLAYLIST.id;
					final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean SAVE = !"".equals(FILENAME)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, OLD_PLAYLIST.id);
					} else if (OLD_PLAYLIST != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the old id and title; its tracks come
							// from the resource arrays.
							expander = new PlaylistExpander(OLD_PLAYLIST.id, OLD_PLAYLIST.title);
							if (expander != null) {
								expander.ownerName = OLD_PLAYLIST.ownerName;
								final String[] FILES =
										resources.getStringArray(FILES_RES_ID);
								final String[] TITLES =
										resources.getStringArray(TITLES_RES_ID);
								final String[] DESCRIPTIONS =
										resources.getStringArray(DESCRIPTIONS_RES_ID);
								final String[] TRACK_TYPES =
										resources.getStringArray(TRACK_TYPES_RES_ID);
								newPlaylist = expander.expand(FILES, TITLES, DESCRIPTIONS, TRACK_TYPES).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the expansion was skipped.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, OLD_PLAYLIST.id);
					} else if (newPlaylist != null) {
						// If SAVE is set, savePlaylist then replaces EXPANDED with SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.talnovo.birdsonggoldfinchnew.Audio159117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (SAVE) {
							savePlaylist(newPlaylist, FILENAME);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, OLD_PLAYLIST_ID);
					}
				} else {
					// There is no playlist to expand, so the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(ACTION)) {
				// When currentPlaylist is null, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(ACTION)) {
				//	Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String ACTION = intent.getAction();
			if (ACTION_CANCEL.equals(ACTION)) {
				cancelled = true;
				if (loader != null) {
					loader.state = StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any loader or expander that is
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
