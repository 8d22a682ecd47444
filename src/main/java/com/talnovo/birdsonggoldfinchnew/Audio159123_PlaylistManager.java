/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught in onStartCommand on the main thread and flags the running
 * loader or expander. Each step records its status in private SharedPreferences, so other
 * components can poll it through the static getStatus helpers without binding to the service. A
 * successful load or expand stores its result in the static loadedPlaylist, which later EXPAND and
 * SAVE requests read. Outcomes go out as default-category broadcasts carrying the filename,
 * playlist id or status name.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio159123_PlaylistManager extends IntentService {
    /**
     * Shared by load and save and read from the main thread by onDestroy and onStartCommand, hence
     * volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL request and read on the worker thread between steps.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written to preferences; broadcastError and the not-loaded
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so one playlist is shared by every instance in the process and outlives a destroyed
	 * service.
	 */
	private static Playlist loadedPlaylist;
	

    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Returns null on cancel, loader failure, staleness, missing file or I/O error. Cancel and
     * failure set no status here, so LOADING stays in place for the caller to handle.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	// Kept in a field so that a cancel request can reach it.
    	loader = new Playlist.PlaylistFile();
    	if (loader != null) {
    		try {
    			long startTime = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				// Example with the default limit of 86,400,000 ms: a file stamped 25 hours
    				// before startTime gives 90,000,000, which is over the limit and marks it
    				// STALE. A timestamp later than startTime gives a negative age, which is also
    				// STALE.
    				long ageMillis = startTime - loader.timestamp;
    				// A maxAgeMillisecs of zero or less skips the age check, so any successfully
    				// loaded file is read.
    				if (maxAgeMillisecs > 0L && (ageMillis < 0L || ageMillis > maxAgeMillisecs)) {
			        	setStatus(PlaylistStatus.STALE);
    	    		} else {
		    			playlist = loader.read(this);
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
	 * Returns UNKNOWN when nothing has been stored yet; a stored value must be an exact enum
	 * constant name for valueOf to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or no playlist, is reported as ERROR_SAVING at once; otherwise the
	 * status moves SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
	    	// Kept in a field so that a cancel request can reach it.
	    	loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		            Intent intent = new Intent();
		            intent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
		            sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor prefsedit = prefs.edit();
	        if (prefsedit != null) {
	            prefsedit.putString("STATUS", status.name());
	            prefsedit.commit();
	        }
    	}
	}
	
	/**
	 * Sends the current status name, so setStatus must be called first for receivers to learn
	 * which failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
	}
	
    static boolean isExpanding(ContextWrapper cw) {
    	return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	
    public Audio159123_PlaylistManager() {
        super("Audio159123_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
        // A loader that is saving is left running; only a pending or running load is marked
        // cancelled when the service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread; requests queued behind this one wait until it returns.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
				// Default age limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
				if (filename == null || "".equals(filename)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading, because a CANCEL may have arrived on the main thread
					// while load was blocking.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
					            loadedIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_LOADED");
					            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            // Stored before the broadcast so a receiver that calls
					            // getLoadedPlaylist gets this playlist.
					            loadedPlaylist = playlist;
					            loadedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
					            sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
				            notLoadedIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
				            // ERROR_LOADING, or still LOADING when the loader failed without
				            // throwing.
				            notLoadedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
				            notLoadedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
				            sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works only on a playlist set by an earlier LOAD or by setLoadedPlaylist; with
				// none, the request ends in ERROR_EXPANDING with no id.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// The four ids default to 0 and are passed straight to getStringArray, so
					// callers must supply real string-array resources.
					final int files_resid = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_resid = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_resid = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_resid = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so a save can be requested without one;
					// savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
		            if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
		            } else if (playlist != null) {
	    	        	Resources resources = getResources();
	    	        	if (resources != null) {
		    	        	// The expander copies id, title, owner and repeat mode from the loaded
		    	        	// playlist and fills the tracks from the four resource arrays.
		    	        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    	        	if (expander != null) {
		    	        		expander.ownerName = playlist.ownerName;
		    	        		String[] files = resources.getStringArray(files_resid);
		    	        		String[] titles = resources.getStringArray(titles_resid);
		    	        		String[] descriptions = resources.getStringArray(descriptions_resid);
		    	        		String[] track_types = resources.getStringArray(track_types_resid);
		    	        		expander.repeatMode = playlist.repeatMode;
		    	        		expanded = expander.expand(files, titles, descriptions, track_types).build();
		    	        	}
	    	        	}
		            }
		            // Already reported when the expansion was skipped.
		            if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the expansion was skipped.
		            } else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
		            } else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
				            expandedIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist replaces the loaded one before the broadcast,
				            // so receivers and a following SAVE see the expanded version.
				            loadedPlaylist = expanded;
				            expandedIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				            sendBroadcast(expandedIntent);
						}
						if (save) {
							// Saving happens in the same request after the EXPANDED broadcast, so
							// status moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
		            } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlist.id);
		            }
				} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, playlistId);
				}
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever loadedPlaylist holds at this point; savePlaylist sets SAVING
				// again itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
    		}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
		        	loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
		        if (expander != null) {
			        expander.cancel();
		        }
				// super.onStartCommand still queues the CANCEL intent; onHandleIntent ignores that
				// action.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
