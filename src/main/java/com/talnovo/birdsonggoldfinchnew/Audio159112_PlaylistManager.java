/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast intent. The playlist they act on is held in a static
 * field, so it outlives each service instance: expand and save use whatever a prior load, expand
 * or setCurrentPlaylist left there. Each step records its status in a volatile field and in
 * private shared preferences, so the static query helpers can report progress to other components.
 * A cancel request is caught in onStartCommand on the main thread, ahead of the queue. It sets
 * flags that the worker checks after its load or expand returns.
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

public class Audio159112_PlaylistManager extends IntentService {

	
	/**
	 * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand on this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives after the service stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the most recent load or save, so cancel and onDestroy can mark it cancelled while it
	 * is still in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	public Audio159112_PlaylistManager() {
		super("Audio159112_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			
			if("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxAgeMilliSecs = intent.getLongExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is checked only after the load returns, so a cancel that
					// arrives during the load discards the playlist it produced.
					if(cancelled || ((playlistFile != null) && playlistFile.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if(playlist != null) {
						if(playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared playlist is replaced only when a load succeeds without a
							// cancel.
							currentPlaylist = playlist;
							
							localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(localIntent);
						}
					} else {
						// The load failed without a cancel, and loadPlaylist has set a status such
						// as STALE or NOT_FOUND, which goes out in the STATUS extra.
						Intent localIntent = new Intent();
						localIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
						if(filename != null) localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(localIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// With no playlist loaded, the expand request goes straight to ERROR_EXPANDING and
				// is broadcast without any ids.
				Playlist playlist = getCurrentPlaylist();
				
				String playlistId = null;
				if(playlist != null) {
					playlistId = playlist.id;
				
					int filesResId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A missing extra yields null, which is not equal to "", so the flag is still
					// read; savePlaylist then rejects the null filename.
					if(!"".equals(filename)) {
						// Save after expanding is only available if we can set a filename
						saveAfterExpanding = intent.getBooleanExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if(cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if(playlist != null) {
						
						Resources res = getResources();
						if(res != null) {
							// The expander is stored in the field before expand runs, so a cancel
							// arriving mid-expansion can reach it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(playlistExpander != null) {
								playlistExpander.ownerName = playlist.ownerName;
								
								String[] files = res.getStringArray(filesResId),
										titles = res.getStringArray(titlesResId),
										descriptions = res.getStringArray(descriptionsResId),
										trackTypeStrings = res.getStringArray(trackTypesResId);
								
								// Only the id and title carry over.
								
								// Expand.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings)
										.build();
							} else playlist = null;
						} else playlist = null;
					}
					
					// Testing the status first stops a skipped expansion from being broadcast as
					// cancelled a second time.
					if(status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the expansion was skipped.
					} else if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							
							localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							sendBroadcast(localIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion before the save result or the save error.
						if(saveAfterExpanding) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(Audio159112_PlaylistManager.currentPlaylist, filename);
				
			} else if("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
		    if("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
		    	cancelled = true;
		    	if(playlistFile != null) playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		    	if(playlistExpander != null) playlistExpander.cancel();
		    	this.stopSelf();
		    }
		}
	    // The superclass queues the intent for onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Ask a pending or running load to stop, unless a save is in progress.
		if(status != PlaylistStatus.SAVING && playlistFile != null 
				&& (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
		
		// ...and ditto for playlistExpander.
		if(playlistExpander != null && (playlistExpander.isPending()
				|| playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Returns null unless the file loads and is fresh. Example: with a maximum of 86400000 and a
	 * timestamp 90000000 ms before the load started, the age exceeds the maximum and the status is
	 * STALE. A timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		// Assigned to the field before loading so a cancel or onDestroy can mark it cancelled.
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// The time is taken before the load, so the time the load itself takes does not
				// add to the age.
				long currentTimeMilliSecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
				// If the load is cancelled or fails without throwing, the status stays LOADING and
				// null is returned.
				if(!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long ageMilliSecs = (currentTimeMilliSecs - playlistFile.timestamp);
					// A non-positive maximum age disables the staleness check.
					if(maxAgeMilliSecs > 0 && (ageMilliSecs < 0
						|| ageMilliSecs > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						
					} else {
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				
			} catch(FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field makes a later cancel or onDestroy act on this save rather than
			// on an earlier load.
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if(playlistFile == null) return;
			
			boolean fileSaved = false;
			
				try {
					playlistFile.save(this, filename);
					fileSaved = true;
				} catch(IOException ex) {
					ex.printStackTrace();
				}
			
			if(fileSaved) {
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(localIntent);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
			
		} else {
			// Reached for a null playlist or a null or empty filename; the error broadcast still
			// carries the filename if there is one.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// The status is also kept in the shared preferences so other components can query it.
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so the stored status is current before any broadcast that
		// follows.
		this.status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(
				"com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS",
						newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Reads the status written by setStatus from any context, returning UNKNOWN when none has been
	 * stored yet. setStatus stores enum names, so valueOf can parse them.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager",
				Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				returnVal = PlaylistStatus.valueOf(
						prefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return returnVal;
	}
	
	/**
	 * True while a load or an expansion is recorded as running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts here because an expansion can end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio159112_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio159112_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Carries the current status, and adds the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.ERROR");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS", status.name());
			if(filename != null) localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", filename);
			if(playlistId != null) localIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			
			sendBroadcast(localIntent);
	}
	
}
