/*
 * An IntentService that loads, expands and saves one process-wide current playlist, one queued
 * request at a time on its worker thread, driven by LOAD, EXPAND, SAVE and CANCEL actions. Results
 * go out as broadcasts, and every status change is also written to SharedPreferences so that other
 * components can poll it through the static helpers. EXPAND and SAVE work on the static current
 * playlist, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on
 * the main thread, so it can reach the worker's file and expander objects while they run.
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

public class Audio159126_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; volatile because the main thread reads it in
	 * onDestroy while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives each service instance and is shared by every later request
	 * in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL in onStartCommand and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last file and expander in use so that the main thread can mark them cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio159126_PlaylistManager() {
		super("Audio159126_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * Returns a playlist only when the stored file is fresh, and sets FRESH. Otherwise it returns
     * null with STALE, NOT_FOUND or ERROR_LOADING set. If the file reports cancelled or failed,
     * the status stays LOADING.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before the load, so time spent reading is not counted toward
				// the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.isFailed()) {
					// For example, with maxAge 86400000 a file stamped 90000000 ms ago is STALE. A
					// negative age means the timestamp lies in the future, and that file is also
					// STALE.
					final long age = now - playlistFile.timestamp;
					// a non-positive maxAge means the stored playlist never goes stale
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.read(this);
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
		return playlist;
	}

	/**
	 * Reads the name that setStatus persisted and returns UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				"com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null
				&& sp.contains("STATUS")) {
			String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

  
    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE works on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

    /**
     * Rejects a null or empty playlist or filename with ERROR_SAVING and an ERROR broadcast.
     * Otherwise it moves through SAVING to SAVED and broadcasts PLAYLIST_SAVED with the filename.
     * An IOException ends as ERROR_SAVING.
     */
    private void savePlaylistFile(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field and the preferences together. commit writes synchronously, so a readStatus
	 * right after sees the new value. The preferences name must match the one in readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = this.getSharedPreferences(
				"com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

    /**
     * The STATUS extra comes from the current field, which is why each caller sets the status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			errorIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(errorIntent);
    }

	/**
	 * The three checks read the persisted status, so other components can query the service
	 * without binding to it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A file operation is left running while SAVING, so a write in progress is not marked
	 * cancelled. A running expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING) {
			if (playlistFile != null
					&& (playlistFile.isPending()
					|| playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending()
				|| playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, in the order they were queued.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
				// With no extra, the default maximum age is 86400000 ms, which is 24 × 60 × 60 ×
				// 1000, one day.
				long maxAge = intent.getLongExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null
						|| "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylistFile(filename, maxAge);
					// Cancellation is checked after the load and takes priority over its result.
					// The expander check also covers an expander left from an earlier EXPAND.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load, and
							// before the broadcast goes out.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				boolean savePlaylistAfterExpanding = false;
				Playlist expandedPlaylist = null;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
				// partway through expansion.
				Playlist currentPlaylist = Audio159126_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// The four extras must name string-array resources. Each array is fetched by
					// its id below.
					int filesResId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");

					// A null filename passes this test, so the save flag is still read. The later
					// save with a null name then ends as ERROR_SAVING.
					if (!"".equals(filename))
						savePlaylistAfterExpanding = intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// If a CANCEL arrived before this point, expansion is skipped entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (currentPlaylist != null) {
						Resources rs = getResources();
						if (rs != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									playlistId,
									currentPlaylist.title
							);
							if (playlistExpander != null) {
								playlistExpander.ownerName = currentPlaylist.ownerName;
								String[] files = rs.getStringArray(filesResId);
								String[] titles = rs.getStringArray(titlesResId);
								String[] descriptions = rs.getStringArray(descriptionsResId);
								String[] trackTypes = rs.getStringArray(trackTypesResId);
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The outcome is decided in a fixed order: cancelled before expanding and
					// already reported, cancelled during expansion, success, and otherwise an
					// error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the expansion was skipped.
					} else if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is swapped in before the broadcast, so receivers
							// that react to it read the expanded version.
							Audio159126_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs only after the EXPANDED broadcast, so the status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding)
							savePlaylistFile(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is shared at that moment. A null playlist leads to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
				savePlaylistFile(playlist, filename);
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect at once instead of waiting behind queued
	 * work. The intent is still passed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				this.cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
