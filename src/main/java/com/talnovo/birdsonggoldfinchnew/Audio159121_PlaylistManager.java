/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. The most recent loaded or expanded playlist is kept in
 * a static field. EXPAND and SAVE work on that playlist, so EXPAND needs an earlier successful
 * LOAD. Every status change is written to the status field and to SharedPreferences, so other
 * components can poll progress through readStatus and the is... helpers. CANCEL is handled on the
 * main thread in onStartCommand, and the worker checks the flags it sets after loading or
 * expanding.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//Service that loads, expands and saves playlists on its worker thread, and then broadcasts the results.
public class Audio159121_PlaylistManager extends IntentService 
{
    // Actions this intent can have:	
	public static final String ACTION_LOAD = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.action.CANCEL";
    
    // Broadcasts sent back.
    public static final String BROADCAST_PLAYLIST_LOADED = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.ERROR";
    
    // Extra elements this Intent can use:
    public static final String EXTRA_INT_FILES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_INT_TITLES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_INT_DESCRIPTIONS_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_INT_TRACK_TYPES_RES_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_BOOL_SAVE_AFTER_EXPANDING = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_LONG_MAX_AGE_MILLISECS = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_STRING_FILENAME = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STRING_STATUS = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS";
    public static final String EXTRA_STRING_PLAYLIST_ID = "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms, so by default a playlist file older than one
     * day counts as stale.
     */
    public static final long EXPIRED_PLAYLIST_THRESHOLD_MILLISECS_DEFAULT = 86400000L;
    
    //Reads and writes playlist files.
    private volatile Playlist.PlaylistFile loader;
    
    //Builds an expanded playlist from resource arrays.
    private volatile Playlist.PlaylistExpander expander;
    
    //Playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;
    
	/**
	 * Written by the worker through setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelRequested;
	
	public Audio159121_PlaylistManager() 
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio159121_PlaylistManager");
	}
	
	/**
	 * Static, so the playlist outlives this service instance for as long as the process lives, and
	 * callers can fetch it after a LOADED or EXPANDED broadcast.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist; 
	}
	
	static void setCurrentPlaylist(final Playlist playlist) 
	{
		currentPlaylist = playlist; 
	}
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    }
    
    //Cancel unfinished loader work (unless a save is under way) and any running expansion.
    @Override
    public void onDestroy() 
    {
    	// The loader is not marked cancelled while status is SAVING, so a save that is under way
    	// runs on.
    	if (status != PlaylistStatus.SAVING  
    		 && loader != null && (loader.isPending() || loader.isRunning())) 
    	{
    		// Cancels the loader by setting its state field directly; the worker's isCancelled
    		// checks then see it.
    		loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) 
    	{
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }
    
    //Handles LOAD, EXPAND and SAVE requests and broadcasts the outcome.
    @Override
    protected void onHandleIntent(final Intent f_intent) 
    {
        String action;
        
        // A null intent is ignored.
        if (f_intent != null) 
        {
        	action = f_intent.getAction();
        	Playlist playlistLoaded = null;
        	if (ACTION_LOAD.equals(action)) 
        	{
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = f_intent.getStringExtra(EXTRA_STRING_FILENAME);
        		//Maximum age of a playlist file that will be loaded; zero or less disables the age check.
        		final long expiredPlaylistThresholdMillisecs = f_intent.getLongExtra(EXTRA_LONG_MAX_AGE_MILLISECS, 
        										EXPIRED_PLAYLIST_THRESHOLD_MILLISECS_DEFAULT);
        		// A missing filename yields an ERROR broadcast without a filename extra. An empty
        		// one is sent with the extra, because broadcastError only skips nulls.
        		if (filename == null || "".equals(filename)) 
        		{
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {        		
        			playlistLoaded = loadPlaylist(filename, expiredPlaylistThresholdMillisecs);
        			// An expander left over from an earlier EXPAND is checked as well, so a
        			// cancelled expansion also marks this load cancelled.
        			if (cancelRequested == true || (loader != null && loader.isCancelled()) || 
        												(expander != null && expander.isCancelled())) 
        			{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else if (playlistLoaded != null) {
    					if (playlistLoaded != null) {
    						final Intent broadcastLoaded = new Intent();
    						broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
    						broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        					// Stored before the broadcast, so receivers that call
        					// getCurrentPlaylist already get the new playlist.
        					currentPlaylist = playlistLoaded;
        					broadcastLoaded.putExtra(EXTRA_STRING_FILENAME, filename);
							this.sendBroadcast(broadcastLoaded);
    					}
        			} else {
        				final Intent broadcastNotLoaded = new Intent();
        				broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING, or
        				// still LOADING if the loader failed without throwing.
        				broadcastNotLoaded.putExtra(EXTRA_STRING_STATUS, status.name());
						broadcastNotLoaded.putExtra(EXTRA_STRING_FILENAME, filename);
        				this.sendBroadcast(broadcastNotLoaded);
        			}
        		}
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// The static field is read once, so the whole expansion works on one playlist.
        		final Playlist playlist = currentPlaylist;
        		Playlist playlistExpanded = null;
        		if (playlist != null) 
        		{
        			final String playlistId = playlist.id;
        			
        			// A missing extra yields 0.
        			final int FILES_RES_ID = f_intent.getIntExtra(EXTRA_INT_FILES_RES_ID, 0);
        			final int TITLES_RES_ID = f_intent.getIntExtra(EXTRA_INT_TITLES_RES_ID, 0);
        			final int DESCRIPTIONS_RES_ID = f_intent.getIntExtra(EXTRA_INT_DESCRIPTIONS_RES_ID, 0);
        			final int TRACK_TYPES_RES_ID = f_intent.getIntExtra(EXTRA_INT_TRACK_TYPES_RES_ID, 0);
    				
					final String filename = 
									f_intent.getStringExtra(EXTRA_STRING_FILENAME);                    				
					// A null filename passes the empty-string test. In that case the flag alone
					// decides, and savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && 
							f_intent.getBooleanExtra(EXTRA_BOOL_SAVE_AFTER_EXPANDING, false);
                    
                    // After this early cancel, the result block below finds CANCELLED_EXPANDING
                    // and sends nothing more.
                    if (cancelRequested) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                    	final Resources resources = getResources();
                        if (resources != null) {
                        	// Kept in a field so that onStartCommand and onDestroy can cancel it
                        	// while expand runs.
                        	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                	        if (expander != null) {
                    	        expander.ownerName = playlist.ownerName;
                    	        final String[] playlistFiles = resources.getStringArray(FILES_RES_ID);
                        	    final String[] playlistTitles = resources.getStringArray(TITLES_RES_ID);
                    	        final String[] playlistDescriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
                    	        final String[] playlistTrackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);
                        	    expander.folder = playlist.folder;
                    	        playlistExpanded = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                	        }
                        }
                    }
                    
                    //Broadcast back a result.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported when the expansion was skipped.
					}
					else if ((expander != null && expander.isCancelled()))
					{
						// The expander was cancelled while it ran.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistExpanded != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlistExpanded != null) 
						{
							final Intent broadcastExpanded = new Intent();
							broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
        					// The expanded playlist replaces the loaded one, so a later SAVE
        					// writes the expanded version.
        					currentPlaylist = playlistExpanded;
							broadcastExpanded.putExtra(EXTRA_STRING_PLAYLIST_ID, playlistExpanded.id);
							this.sendBroadcast(broadcastExpanded);
						}
                		
                		//Save the playlist under the filename given, if indicated and successfully expanded.
                		if (saveAfterExpanding) {
                    		// Runs after the EXPANDED broadcast, so receivers get EXPANDED before
                    		// SAVED or ERROR.
                    		savePlaylist(playlistExpanded, filename);
                		}
					} else {
						// Expansion returned no playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
        		} else {
        			// Nothing has been loaded or expanded yet, so there is no playlist to expand.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		final String filename = 
        				f_intent.getStringExtra(EXTRA_STRING_FILENAME);
        		// A null current playlist or a missing filename ends in an ERROR broadcast with
        		// status ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
        		//Any needed action happens in onStartCommand().
        		;
        	}
        }
    }

    //Returns null if the file is stale, missing or could not be read.
    private Playlist loadPlaylist(final String filename, final long expiredPlaylistThresholdMillisecs) 
    {
    	Playlist playlistLoaded = null;
    	// Kept in a field so that CANCEL and onDestroy can mark it cancelled.
    	loader = new Playlist.PlaylistFile();
        if (loader != null) 
        {
			try 
			{
				// The time is taken before load runs, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
        		loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) 
				{
					final long elapsedMillisecs = now - loader.timestamp;
					// Example with the default threshold of 86,400,000: a file timestamped
					// 90,000,000 ms before now is STALE. A timestamp in the future gives a
					// negative elapsed time and is also STALE. A threshold of zero or less skips
					// the check.
					if (expiredPlaylistThresholdMillisecs > 0 && (elapsedMillisecs < 0 || 
							elapsedMillisecs > expiredPlaylistThresholdMillisecs)) 
					{
						setStatus(PlaylistStatus.STALE);
					} else {
		        		// load only yields the header with its timestamp; read then builds the
		        		// Playlist, and it is called only for a fresh file.
		        		playlistLoaded = loader.read(this);
				    	setStatus(PlaylistStatus.FRESH);
					}
        		}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so it has to be caught first to get
				// its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlistLoaded;
    }
	
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value. valueOf throws if the stored name
	 * matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes.
		final SharedPreferences sp = ctx.getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager", MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, as after an IOException, it
     * ends with ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if (playlistToSave != null &&
				(filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so later cancel requests reach this save.
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
			    if (false) {
					throw new IOException();
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastSaved = new Intent();
				broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastSaved.putExtra(EXTRA_STRING_FILENAME, filename);
				this.sendBroadcast(broadcastSaved);
				// Success returns here and skips the error tail.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }	
	
	/**
	 * Keeps the in-memory status and the persisted copy in step. broadcastError reads the field,
	 * so callers set the status before broadcasting.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager", 
				MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
			    edit.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				edit.commit();
			}
		}
	}
	

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastError = new Intent();
		broadcastError.setAction(BROADCAST_ERROR);
		broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, which is why each caller sets an error status
		// first.
		broadcastError.putExtra(EXTRA_STRING_STATUS, status.name());
		if (filename != null) {
			broadcastError.putExtra(EXTRA_STRING_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastError.putExtra(EXTRA_STRING_PLAYLIST_ID, playlistId);
		}
        this.sendBroadcast(broadcastError);
	}

	
	//Return true if expanding is still in progress, false if it isn't or if it's not known.
	static boolean isExpanding(final ContextWrapper ctx) 
	{
		// Reads the persisted status, so it also works from components that do not hold this
		// service.
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	
	//Return true if loading or expanding is still in progress, false if it isn't or if that isn't known.
	static boolean isLoadingOrExpanding(final ContextWrapper ctx) 
	{
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	
	//Return true if saving or expanding is still in progress, false if it isn't or if that isn't known.
	static boolean isSavingOrExpanding(final ContextWrapper ctx) 
	{
		final PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
    //A cancel request is handled here, so it takes effect while earlier work is still running.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) 
    {
    	if (intent != null) 
    	{
        	final String action = intent.getAction();
			
    		// onStartCommand runs on the main thread before the intent is queued, so cancel takes
    		// effect while the worker is still busy with earlier requests.
    		if (ACTION_CANCEL.equals(action)) {
			    cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancellation for work that is
                // pending or running.
                stopSelf();
            }
    	}
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
            
}
