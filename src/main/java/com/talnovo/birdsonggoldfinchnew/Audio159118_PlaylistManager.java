/*
 * Runs playlist load, expand and save requests as an IntentService. onHandleIntent takes each
 * intent in turn on the worker thread and branches on its action, while onStartCommand acts on
 * CANCEL at once by flagging the running store or expander. The playlist being worked on is kept
 * in a static field: LOAD fills it, EXPAND rebuilds it from string-array resources, and SAVE
 * writes it out, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. Each step writes
 * its PlaylistStatus to a private SharedPreferences file, which getStatus and the static is*
 * helpers read back. Results go out as broadcasts carrying filename, status or playlist id extras.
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

public class Audio159118_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile. They hold the latest store and expander so a cancel can
	 * reach the one in progress.
	 */
	private volatile Playlist.PlaylistFile playlistStore = null; 
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio159118_PlaylistManager() {
		super("Audio159118_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	//loads the specified playlist, unless it is older than the maximum age
	private Playlist loadPlaylist(String f, long maxAge) {
		// Returns null when the file is missing, unreadable, not read or older than maxAge. A
		// maxAge of zero or less skips the age check.
		Playlist pl = null;
		// A new store for every load replaces the previous one in the field, so a later CANCEL
		// marks this load.
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the call.
				long now = System.currentTimeMillis();				
				playlistStore.load(this, f);				
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					boolean canLoad = true;
					long age = now - playlistStore.timestamp;
					if (maxAge > 0) {
						// A negative age, from a modification time ahead of the clock, counts as
						// stale. With the default maxAge of 86,400,000, a file changed 25 hours ago
						// (90,000,000 ms) is stale.
						if ((age < 0) || (age > maxAge)) {
				            setStatus(PlaylistStatus.STALE);
							canLoad = false;
						}
					}
					if (canLoad) {
						pl = playlistStore.read(this);
						// FRESH is set only after read returns. If the store ends cancelled or
						// failed without an exception, the status stays LOADING and pl stays null.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) { 
	            setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {  
	            ex.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	
	/**
	 * Reads the status persisted by setStatus, so any component with a context can query it
	 * without binding. With nothing stored yet, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper con) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = con.getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			if (p.contains("STATUS")) {
				// valueOf throws if the stored text is not an enum name. Only setStatus writes
				// this key, and it always writes ps.name().
				status = PlaylistStatus.valueOf(p.getString("STATUS", status.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

	//saves a playlist to the specified file location
	private void savePlaylist(Playlist pl, String f) {				
		// A null playlist, a null filename or an empty filename falls through to the ERROR_SAVING
		// path at the end.
		if ((pl != null) && (f != null))
		{
			if (!"".equals(f))
			{
				setStatus(PlaylistStatus.SAVING);
				playlistStore = new Playlist.PlaylistFile(pl); 
				if (playlistStore != null) {
					try {
						playlistStore.save(this, f);
						setStatus(PlaylistStatus.SAVED);
				        Intent saved = new Intent();
				        saved.setAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_SAVED");
				        saved.addCategory(Intent.CATEGORY_DEFAULT);		        
				        saved.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", f);
				        sendBroadcast(saved);	 
				        // The return skips the error status and broadcast below, which are reached
				        // only on bad input or an IOException.
				        return;	 
					}
					catch (IOException ex) { 
                        ex.printStackTrace(); 
					}
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(f, null);
	}

	/**
	 * Keeps the status both in the field, which broadcastError and the cancel checks read, and in
	 * preferences for the static readers. commit writes synchronously, so a reader sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		SharedPreferences sp = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", ps.name());
				e.commit();
			}
		}
	}

	/**
	 * Sends the current status with the filename and playlist id extras, each added only when not
	 * null.
	 */
	private void broadcastError(String f, String pid) {
        Intent err = new Intent();
        err.setAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.ERROR");
        err.addCategory(Intent.CATEGORY_DEFAULT);		        
        err.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
        if (f != null) { err.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", f ); }
        if (pid != null) { err.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", pid ); }
        sendBroadcast(err);		
	}
	
	static boolean isExpanding(ContextWrapper con) {
		PlaylistStatus ps = getStatus(con);
		return (ps == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper con) {
		PlaylistStatus ps = getStatus(con);
		// EXPANDING counts as both loading and saving, since an expand can end in a save.
		return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper con) {
		PlaylistStatus ps = getStatus(con);
		return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		//cancel running tasks
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) { playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED; }
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) { playlistExpander.cancel(); }
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i) { 
		if (i != null) {
			String action = i.getAction();
			if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.action.LOAD".equals(action)) { 
				setStatus(PlaylistStatus.LOADING);
				//start loading a playlist from the specified filename
				Playlist pl = null;
				String f = i.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME"); 
				// The default age is 1000*60*60*24 = 86,400,000 ms, one day, which still fits in
				// an int before it is widened to long.
				long maxAge = i.getLongExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000 * 60 * 60 * 24));
				if ((f == null) || ("".equals(f))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(f, null);
				} else {
					pl = loadPlaylist(f, maxAge);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING through the ERROR broadcast even if a playlist was read.
					if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(f, null);
					} else if (pl == null) {
                        Intent notLoaded = new Intent();
                        notLoaded.setAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);		        
                        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the store failed quietly.
                        notLoaded.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
                        notLoaded.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", f);
                        sendBroadcast(notLoaded);
					} else {
						if (pl != null) {
					        Intent loaded = new Intent();
					        loaded.setAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_LOADED");
					        loaded.addCategory(Intent.CATEGORY_DEFAULT);		        
					        // The static is set before the broadcast, so receivers can fetch it
					        // with getCurrentPlaylist.
					        currentPlaylist = pl;
					        loaded.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", f);
					        sendBroadcast(loaded);	 
						}
					}
				}
				//end: load **************************************************************************					
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.action.EXPAND".equals(action)) { 
				setStatus(PlaylistStatus.EXPANDING);
				//start playlist expand **************************************************************************
				Playlist pl = null;
				Playlist plsrc = currentPlaylist;
				if (plsrc != null) {
					String pid = plsrc.id;
					// Each id defaults to 0. All four must name string-array resources, because
					// getStringArray throws Resources.NotFoundException otherwise.
					int file_res_id = i.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", 0);
					int title_res_id = i.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", 0);
					int description_res_id = i.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int type_res_id = i.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String f = i.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "".equals(null) is false. If saving
					// is requested, savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(f); 
					saveAfterExpanding = saveAfterExpanding && i.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plsrc.id);											
					}
					else if (plsrc != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(plsrc.id, plsrc.title);								
							if (playlistExpander != null) {
								playlistExpander.ownerName = plsrc.ownerName;
								String[] files = res.getStringArray(file_res_id);
								String[] titles = res.getStringArray(title_res_id);
								String[] descriptions = res.getStringArray(description_res_id);
								String[] types = res.getStringArray(type_res_id);
								playlistExpander.folder = plsrc.folder;
								pl = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// status is the instance field, so this branch is taken only when the
					// cancelled check above set it.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the expansion was skipped.
					} else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);						
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
					        Intent expanded = new Intent();
					        expanded.setAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					        expanded.addCategory(Intent.CATEGORY_DEFAULT);		        
					        // The expanded playlist replaces the source before the broadcast and
					        // before any save, so a later SAVE intent writes the expanded one.
					        currentPlaylist = pl;
					        expanded.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", pl.id);
					        sendBroadcast(expanded);	 
						}
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(pl, f);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				//end: expand **************************************************************************
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.action.SAVE".equals(action)) { 
				// savePlaylist sets SAVING again itself when its input is valid. Setting it here
				// also covers the null-input path.
				setStatus(PlaylistStatus.SAVING);
				//start save **************************************************************************
				savePlaylist(currentPlaylist, i.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME"));
				//end: save **************************************************************************
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.action.CANCEL".equals(action)) { 
				//cancellation is handled in onStartCommand
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i != null) {			
			String action = i.getAction();
			if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.action.CANCEL".equals(action)) { 
				// The flag is never cleared in this instance, so every later LOAD or EXPAND
				// handled by it reports as cancelled.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
		// matches no work.
		return super.onStartCommand(i, flags, startId);
	}

}
