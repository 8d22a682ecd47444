package com.talnovo.birdsonggoldfinchnew;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and expanding playlists,
 * a potentially lengthy process - which is therefore run in a Service,
 * separately from the Activity that the user is interacting with.
 * 
 * To start the service with the action that the service will
 * perform, add the relevant extras in the Intent as follows:
 * 
 * **************************** Action.ACTION_LOAD_PLAYLIST ***********************************
 * **** (The loaded playlist will be set as the current playlist)
 * 
 * *** Extra.EXTRA_FILENAME required: ***
 * intent.putExtra( Extra.EXTRA_FILENAME, filename );
 * 
 * *** Extra.EXTRA_MAX_AGE_MILLISECS is optional (defaults to 24 hrs) ***
 * 
 * **************************** Action.ACTION_EXPAND_PLAYLIST ***********************************
 * **** (The expanded playlist will be set as the current playlist)
 * 
 * *** Extra.EXTRA_FILENAME required only if the expanded playlist is also to be saved to a file: ***
 * intent.putExtra( Extra.EXTRA_FILENAME, filename );
 * 
 * *** Extra.EXTRA_SAVE_AFTER_EXPANDING is optional - if true, the expanded playlist will be saved to the file specified in Extra.EXTRA_FILENAME ***
 * *** (defaults to false if not present in the intent's extras)                                                                       ***
 * intent.putExtra( Extra.EXTRA_SAVE_AFTER_EXPANDING, true_or_false );
 * 
 * *** Extra.EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID are the resource ids *** 
 * *** of the string arrays that contain, respectively, the URLs of the playlist's tracks, their titles, their descriptions and their types. *** 
 * intent.putExtra( Extra.EXTRA_FILES_RES_ID, R.array.resource_id_for_string_array_of_urls );
 * intent.putExtra( Extra.EXTRA_TITLES_RES_ID, R.array.resource_id_for_string_array_of_titles );
 * intent.putExtra( Extra.EXTRA_DESCRIPTIONS_RES_ID, R.array.resource_id_for_string_array_of_descriptions );
 * intent.putExtra( Extra.EXTRA_TRACK_TYPES_RES_ID, R.array.resource_id_for_string_array_of_track_types );
 * 
 * **************************** Action.ACTION_SAVE_PLAYLIST ***********************************
 * *** Saves the current playlist to the file specified in Extra.EXTRA_FILENAME ***
 * 
 * **************************** Action.ACTION_CANCEL_PLAYLIST ***********************************
 * *** Calling startService with the Intent specifying this action FOR THIS SERVICE CLASS will immediately cancel the current playlist processing *** 
 * *** There are no other extras to be specified.   ***
 * 
 */
public class Audio159100_PlaylistManager extends IntentService {
	
    /**
     * Both fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread. The main thread reads them to cancel whatever the
     * worker is doing.
     */
    private volatile Playlist.PlaylistFile playlistFile;		// Keep a reference to any PlaylistFile we're working with so we can cancel immediately if requested
    private volatile Playlist.PlaylistExpander expander;	// Keep a reference to any PlaylistExpander we're working with so we can cancel immediately if requested

    /**
     * This is static, so it is shared across service instances and read by clients through
     * getCurrentPlaylist. EXPAND uses it as its source, and a successful LOAD or EXPAND replaces
     * it.
     */
    private static Playlist currentPlaylist = null; // The Playlist we're currently working with (load / save / expand)
    
    // Actions handled by this service
    public static class Action {
    	/**
    	 * onStartCommand and onHandleIntent compare these with equals(). An intent with any other
    	 * action is queued and then ignored.
    	 */
    	private static final String ACTION_LOAD_PLAYLIST   = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.action.LOAD";
        private static final String ACTION_CANCEL_PLAYLIST = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.action.CANCEL";
        private static final String ACTION_EXPAND_PLAYLIST = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.action.EXPAND";
        private static final String ACTION_SAVE_PLAYLIST   = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.action.SAVE";
    }

    // Broadcasts sent by this service
    public static class Broadcast {
        /**
         * Every broadcast is sent with CATEGORY_DEFAULT, and receivers' filters match on these
         * action strings.
         */
        public static final String BROADCAST_ERROR            = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.broadcast.ERROR";
        public static final String BROADCAST_PLAYLIST_LOADED  = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_EXPANDED= "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_SAVED        = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }
    
    /**
     * Set by a CANCEL intent in onStartCommand. Nothing here sets it back to false, so it stays
     * true for the rest of this service instance's life.
     */
    private volatile boolean cancelled = false;    
    
    /**
     * In-memory copy of the persisted status. broadcastError and the NOT_LOADED reply read this
     * field, while the static helpers read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /*********************************************************************
	 * Constants
	 *********************************************************************/
	
	static final String APP_PREFERENCES_NAME = "com.talnovo.birdsonggoldfinchnew.Audio159100.PlaylistManager";
	
	// These are used by clients to obtain the keys for data values sent in Intents / Extras 
    public static class Extra {

    	/**
    	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This fits in an int, so the int multiplication does
    	 * not overflow before widening.
    	 */
    	static final long DEFAULT_EXPANDED_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hrs

    	// These extras are to be used as keys to add data to the Intents being sent to/from broadcasts by this service
        public static final String EXTRA_FILENAME 				= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME";
        public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String EXTRA_FILES_RES_ID 			= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID 			= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        /**
         * EXTRA_PLAYLIST_ID and EXTRA_STATUS are only put on replies sent by this service.
         */
        public static final String EXTRA_PLAYLIST_ID 			= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.PLAYLIST_ID";
        public static final String EXTRA_STATUS  				= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS";
        public static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * The status is stored under this key in the APP_PREFERENCES_NAME preferences as the enum
     * constant's name().
     */
    static class Key {

    	// These keys are to be used when interacting with the persistent store 
        static final String PLAYLIST_STATUS = "STATUS";
    	
    }
   
	/*********************************************************************
	 * Constructor
	 *********************************************************************/
	
    public Audio159100_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio159100_PlaylistManager");
    }

    /*********************************************************************
	 * Functions for EXTERNAL clients
	 *********************************************************************/
    
    static boolean isExpanding( ContextWrapper context ) {
    	
    	// Reads the persisted status, so it reflects the last setStatus even after the service has
    	// stopped.
    	return readStatus( context ) == PlaylistStatus.EXPANDING;
    	
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) {
    	
    	PlaylistStatus status = readStatus( context );
    	
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    	
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) {
    	
    	PlaylistStatus status = readStatus( context );
    	
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    	
    }
    
    static PlaylistStatus readStatus( ContextWrapper context ) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences( APP_PREFERENCES_NAME, MODE_PRIVATE );
    	if ( prefs != null ) {
    		if ( prefs.contains(Key.PLAYLIST_STATUS) ) {
    			// valueOf throws IllegalArgumentException if the stored string is not a
    			// PlaylistStatus name. The default is never used because contains() was checked
    			// first.
    			status = PlaylistStatus.valueOf(prefs.getString(Key.PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;     	
    	
    }

    static Playlist getCurrentPlaylist() {
    	
    	return currentPlaylist;
    	
    }
    
    /**
     * Also called on the worker thread after a successful load or expand.
     */
    static void setCurrentPlaylist( Playlist playlist ) {
    	
    	currentPlaylist = playlist;
    	
    }
    
	/*********************************************************************
	 * Functions for THIS SERVICE
	 *********************************************************************/
    
    @Override
    public void onCreate() {
    	
    	super.onCreate();
    	
    }
    
    @Override
    public void onDestroy() {
    	
    	// A busy or pending load is flagged CANCELLED, but a save underway is left alone.
    	if ( status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()) ) {
    		playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
    	}
    	
    	if ( expander != null && (expander.isRunning() || expander.isPending()) ) {
    		expander.cancel();
    	}

    	super.onDestroy();
    	
    }

    /**
     * Returns the playlist only when it was read and the status set to FRESH. Otherwise it returns
     * null, and the status is STALE, NOT_FOUND or ERROR_LOADING, or is left unchanged if the file
     * was still loading or saving.
     */
    private Playlist loadFromFile( String filename, long maxAgeRequiredInMillisecs ) {
    	
    	Playlist p = null;
    	
    	// Always create a NEW PlaylistFile instance
    	playlistFile = new Playlist.PlaylistFile();
    	if ( playlistFile != null ) {
        	
            try {
    			
				// The time is taken before load(), so age is measured from the start of the
				// request. Using a new PlaylistFile means a CANCELLED state from an earlier
				// request does not carry over.
				long currentTime = System.currentTimeMillis();
	            playlistFile.load( this, filename );
	            if ( !playlistFile.isCancelled() && !playlistFile.isFailed() ) {
	            	long age = currentTime - playlistFile.timestamp;
	            	// A maxAge of 0 or less turns off the age check. A negative age (file time in
	            	// the future) counts as stale. Example: with maxAge 86,400,000, a file
	            	// modified 25 h ago has age 90,000,000, which is too old, so the file is never
	            	// read.
	            	if ( maxAgeRequiredInMillisecs > 0 && (age < 0 || age > maxAgeRequiredInMillisecs) ) {
	    				setStatus( PlaylistStatus.STALE );
	    			} else {
		            	p = playlistFile.read( this );
			    		setStatus( PlaylistStatus.FRESH );
	    			}
	    		}
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return p;
    }
    
    
    /** 
     * 
     * Called with an Intent specifying the action required, and performs
     * the actions specified in the Intent. 
     * 
     * An IntentService processes the individual Intents received in 
     * ITS ONLY WORKER THREAD, IN THE ORDER THEY WERE RECEIVED, ONLY 
     * PROCESSING THE NEXT ONE ONCE THE ONE BEING PROCESSED IS COMPLETE.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
        // A null intent is ignored.
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( Action.ACTION_LOAD_PLAYLIST.equals( action ) ) {
    			// LOADING is persisted before any checks, so isLoadingOrExpanding is true while
    			// this request runs.
    			setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
                long maxAgeRequired = intent.getLongExtra(Extra.EXTRA_MAX_AGE_MILLISECS,Extra.DEFAULT_EXPANDED_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadFromFile( filename, maxAgeRequired );
		            // The load counts as cancelled if the flag is set, if the file is still
		            // loading after load() returned, or if an expander was cancelled.
		            if ( cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()) ) {
	                	// Playlist which was loading has been cancelled either directly or 
	                	// by the expander
	        			setStatus( PlaylistStatus.CANCELLED_LOADING );
	    		        this.broadcastError(filename,null);
		            } else {
	                	// Playlist has finished being loaded successfully or not
		                if (playlist != null) {
		            		if (playlist != null) {
		        		        // Send the load complete broadcast
		            			Intent reply = new Intent();
		            			reply.setAction( Broadcast.BROADCAST_PLAYLIST_LOADED );
		            			reply.addCategory( Intent.CATEGORY_DEFAULT );
		            			// The current playlist is replaced before the broadcast, so
		            			// receivers can call getCurrentPlaylist straight away.
		            			setCurrentPlaylist( playlist );
		            			reply.putExtra(Extra.EXTRA_FILENAME, filename);
		            			sendBroadcast( reply );
		            		}
		                } else {
	                		// Playlist failed to load or couldn't be found
		        			Intent reply = new Intent();
	            			reply.setAction( Broadcast.BROADCAST_PLAYLIST_NOT_LOADED );
		                	reply.addCategory( Intent.CATEGORY_DEFAULT );
		            		// Carries whatever status loadFromFile left, so receivers can tell
		            		// stale from missing or unreadable.
		            		reply.putExtra(Extra.EXTRA_STATUS,status.name());
		            		reply.putExtra(Extra.EXTRA_FILENAME,filename);
	            			sendBroadcast( reply );		                	
		                }
		            }
	            } else {
	            	// Didn't even start - no filename was given
	    			setStatus( PlaylistStatus.ERROR_LOADING );
	    	        // filename may be null or empty here, and the error broadcast omits it when it
	    	        // is null.
	    	        this.broadcastError(filename,null);
	            }
            } else if ( Action.ACTION_EXPAND_PLAYLIST.equals( action ) ) {
    			setStatus( PlaylistStatus.EXPANDING );
            	// Snapshot of the static playlist, so the rest of this request works on one
            	// instance.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
            		final String playlistId = sourcePlaylist.id;
	                // The default of 0 is not a valid resource id, and getStringArray(0) throws
	                // Resources.NotFoundException. In effect, all four ids are required.
	                final int filesResId  = intent.getIntExtra(Extra.EXTRA_FILES_RES_ID, 0);
	                final int titlesResId  = intent.getIntExtra(Extra.EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResId  = intent.getIntExtra(Extra.EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResId  = intent.getIntExtra(Extra.EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
	                // Saves only when the flag is true and the filename is not empty. A null
	                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveExpandedPlaylist = !"".equals(filename) && intent.getBooleanExtra(Extra.EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist playlist = null;
	            	if (this.cancelled) {
	        			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	    		        this.broadcastError(null,sourcePlaylist.id);
	            	} else {
		            	if (sourcePlaylist != null) {
		            		Resources r = getResources();
			                if (r != null) {
			                	// A new expander is built for each intent and stored in the field
			                	// before expand(), so a CANCEL arriving on the main thread can
			                	// reach it.
			                	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
			                	if ( expander != null ) {
			    	                expander.ownerName = sourcePlaylist.ownerName;
			    	                String[] fileUrls = r.getStringArray(filesResId);
			    	                String[] titles = r.getStringArray(titlesResId);
			    	                String[] descriptions = r.getStringArray(descriptionsResId);
			    	                String[] trackTypes = r.getStringArray(trackTypesResId);
			    	                // Only the id and title carry over from the source playlist.
			    	                // expand() runs synchronously on the worker thread, and a null
			    	                // result is treated as an expansion error.
			    	                playlist = expander
			    	                	.expand(fileUrls, titles, descriptions, trackTypes)
			    	                	.build();
			                	}
			            	}
		            	}
	            	}
	                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	                	// Already reported when the expansion was skipped.
	                } else if (expander != null && expander.isCancelled() ) {
	                	setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	    		        this.broadcastError(null,playlistId);
	                } else {
		                if (playlist != null ) {
		                	setStatus( PlaylistStatus.EXPANDED );
		            		if (playlist != null) {
			        	        // Send the expand complete broadcast
								Intent reply = new Intent();
		            			reply.setAction( Broadcast.BROADCAST_PLAYLIST_EXPANDED );
		            			reply.addCategory( Intent.CATEGORY_DEFAULT );
		            			// The current playlist is replaced before the broadcast, for the
		            			// same reason as in LOAD.
		            			setCurrentPlaylist( playlist );
		            			reply.putExtra(Extra.EXTRA_PLAYLIST_ID, playlist.id);
		            			sendBroadcast( reply );
			            	}
	                	// The save runs after the EXPANDED broadcast, so the status then moves on
	                	// to SAVING and then SAVED or ERROR_SAVING.
	                	if ( saveExpandedPlaylist ) {
	                		savePlaylist(playlist, filename);
	                	}
		                } else {
		                	setStatus( PlaylistStatus.ERROR_EXPANDING );
		    		        this.broadcastError(null,playlistId);
		                }
	                }
            	} else {
            		// currentPlaylist was null
                	setStatus( PlaylistStatus.ERROR_EXPANDING );
    		        this.broadcastError(null,null);
            	}
            } else if ( Action.ACTION_SAVE_PLAYLIST.equals( action ) ) {
    			// With no current playlist or no filename, savePlaylist sets ERROR_SAVING.
    			setStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra(Extra.EXTRA_FILENAME);
            	savePlaylist(getCurrentPlaylist(), filename);
            } else if ( Action.ACTION_CANCEL_PLAYLIST.equals( action ) ) {
            	// Do nothing - this is handled in overridden onStartCommand() 
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
    	
    	if ( intent != null ) {
	    	String action = intent.getAction();
	        // This is handled here, on the main thread, before the intent reaches the queue. That
	        // lets work already running in onHandleIntent see the cancel.
	        if ( Action.ACTION_CANCEL_PLAYLIST.equals(action) ) {
	        	// Handled here, rather than queued for onHandleIntent, so that work in progress is cancelled immediately
	        	this.cancelled = true;
	        	if ( playlistFile != null ) {
	        		playlistFile.state = Playlist.PlaylistFile.StoreState.CANCELLED;
	        	}
	        	if ( expander != null ) {
	        		expander.cancel();
	        	}
	        	// The worker finishes its current onHandleIntent call. When the service is
	        	// destroyed, IntentService discards the intents still waiting in its queue.
	        	stopSelf();
	        }
    	}
    	// The CANCEL intent is still queued by this call, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    	
    }

    /*********************************************************************
     * Saving
     *********************************************************************/
    
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING.
    	if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus( PlaylistStatus.SAVING );
        	// Stored in the field so that a cancel can flag it while save() runs.
        	playlistFile = new Playlist.PlaylistFile(playlist);            	
        	if ( playlistFile == null ) {
        		return;
        	}
        	try {
	            playlistFile.save( this, filename );
	    		setStatus( PlaylistStatus.SAVED );
        	    // Send the save complete broadcast
				Intent reply = new Intent();
    			reply.setAction( Broadcast.BROADCAST_PLAYLIST_SAVED );
    			reply.addCategory( Intent.CATEGORY_DEFAULT );
    			reply.putExtra(Extra.EXTRA_FILENAME, filename);
    			sendBroadcast( reply );
    			// Return so the success path skips the error handling below. An IOException falls
    			// through to ERROR_SAVING.
    			return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus( PlaylistStatus.ERROR_SAVING );
        this.broadcastError(filename,null);
    	
    }
    
    /*************************************************************************************
     *  Functions to MODIFY STATE (all must be private) 
     *************************************************************************************/

    private void setStatus(PlaylistStatus status) {

    	// The field is set first, then persisted. commit() writes synchronously on the worker
    	// thread, so the static readers see the new value once this returns.
    	this.status = status;
    	SharedPreferences prefs = this.getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);
    	if ( prefs != null ) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if ( editor != null ) {
    			editor.putString(Key.PLAYLIST_STATUS, status.name());
    			editor.commit();
    		}
    	}
    	
    }
    

    /**
     * The status comes from the field, so setStatus must be called before this.
     */
    private void broadcastError( String filename, String playlistId ) {
    
    	// Send the error broadcast
    	Intent reply = new Intent();
        reply.setAction( Broadcast.BROADCAST_ERROR );
        reply.addCategory( Intent.CATEGORY_DEFAULT );
        reply.putExtra(Extra.EXTRA_STATUS, status.name());
        if (filename != null) {
        	reply.putExtra(Extra.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	reply.putExtra(Extra.EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast( reply );
    }    
    
}
