package com.talnovo.birdsonggoldfinchnew;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that listens to its own control buttons and to row clicks and row context menu requests
 * from PlaylistAdapter, so the adapter calls back into onRowClick and onCreateRowContextMenu.
 */
public class Audio159108 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextMenuListener {
	/**
	 * Context menu group ids; onContextItemSelected chooses the action from the group id alone,
	 * because every menu item uses the list row index as its item id.
	 */
	static final int MENU_GROUP_RINGTONES = 1;
	static final int MENU_GROUP_NOTIFICATIONS = 2;
	static final int MENU_GROUP_ALARMS = 3;
	static final int MENU_GROUP_SHARE = 4;
	static final int MENU_GROUP_INFO = 6;
	static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int MENU_GROUP_DOWNLOAD = 12;
	static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	static final int MENU_GROUP_PLAY = 14;
	static final int MENU_GROUP_RESTART = 15;
	static final int MENU_GROUP_PAUSE = 16;
	static final int MENU_GROUP_STOP = 17;
	static final int MENU_GROUP_RESET_PROGRESS = 18;
	static final int MENU_GROUP_DELETE_CACHE = 19;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
	 * waiting dialog starts a metadata task that later opens the track info dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WAITING_FOR_METADATA = 3;

	/**
	 * Used as the permission request code, stored in pendingRequestCode while a dialog or settings
	 * screen is open, and mapped to a RingtoneManager type in requestStoragePermissionFor and
	 * onRequestPermissionsResult.
	 */
	static final int REQUEST_CODE_SET_RINGTONE = 1;
	static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	static final int REQUEST_CODE_SET_ALARM = 3;

	/**
	 * Milliseconds between seek bar refreshes; progressUpdater reposts itself with this delay as
	 * long as the service reports playing.
	 */
	static final long NOTIFY_DELAY = 1000L;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();

	private static boolean sFirstLaunch = true;

	/**
	 * Cancelled and cleared in onStop so a background pass cannot outlive the visible activity.
	 */
	private Audio159108.CacheSyncTask cacheTask;

	// app name id
	int appNameId = -1;

	// operation to perform after storage permission check, operation and permission constants
	private int pendingRequestCode = -1;
	/**
	 * Row index paired with pendingRequestCode; -1 in either one means no pending operation, and
	 * every exit path resets both together.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// toolbar color stuff
	private int primaryColor = 0xdfffffff;
	/**
	 * Background of the playback controls area, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Color for the shuffle and repeat indicators when their mode is off; an active mode switches
	 * the icon to primaryColor instead.
	 */
	private int toolbarIconColor = 0xdfffffff;

	// playlist associated with this activity instance
	private Playlist playlist;

	// app status
	private String statusText;

	// service bound flag and connections
	private boolean serviceBound = false;
	/**
	 * Set before bindService and cleared only on unbind in onStop, so onStart does not issue a
	 * second bind while the first connection is still pending.
	 */
	private boolean serviceStarting = false;
	/**
	 * On connect the activity and service agree on one playlist: if the service already holds an
	 * equivalent playlist, that instance replaces the activity's own so both see the same current
	 * index and state; if it holds none, the activity's playlist is handed to it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through serviceReference; the cast assumes the bound
			// service is an AudioService.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();
			// onStop stops the blink, so a rebind to a paused service restarts it here.
			if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinkTask != null))
				blinkTask.start();

			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// the service has a playlist: if it is the same as this activity's one, use the service's instance
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoplay(false);
						// The adapter must be pointed at the adopted instance too, or the rows
						// would keep drawing the discarded playlist.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// the service has NO playlist, set this activity's playlist as its playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}

				// A refresh that was waiting for the service starts playback of the first row as
				// soon as the connection exists, then the flag is cleared so it runs once.
				if (pendingPlaylistRefresh) {
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}

			// Indicators follow the stored preferences, not the service's own modes.
			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	// cache service bound flag and connection
	private boolean cacheServiceBound;
	/**
	 * Null whenever the cache service is not bound; the download and delete menu actions then fall
	 * back to start intents for AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Connection for the cache service; when bound it immediately calls playAudio with this
	 * activity's cache data file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			cacheService.playAudio("Audio159108_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;

			// audioCache is dropped together with the connection.
			audioCache = null;
		}
	};
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCache audioCache;

	// view stuff
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;

	// blink flag
	private boolean labelVisible = false;

	// other stuff
	boolean showingTrackInfo;
	/**
	 * Text shown by the track info dialog; onPrepareDialog hides each section whose string is null
	 * or empty, and all of them survive recreation through the saved state bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
	 * after the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * trackInfoItem is the item whose details are being fetched and trackInfoTask the task
	 * fetching them; both are cleared together when a result arrives, on cancel and in onDestroy.
	 * lastTrackInfoHtml is compared with an item URI in isNewTrackInfo.
	 */
	AudioItem trackInfoItem; TrackInfoTask trackInfoTask; volatile String lastTrackInfoHtml;

	// custom context menu setup
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;

	// options menu setup
	private boolean showShareMenu = true;
	/**
	 * Null until the options menu exists or when the refresh action was removed;
	 * showRefreshProgress then records progressPending so the spinner starts when the menu is
	 * built.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction, progressPending;
	/**
	 * True when the playlist comes from the playlist manager; it decides whether onStop saves the
	 * playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * Set to true when a configuration change retains the instance and back to false in every
	 * onPause.
	 */
	private boolean pendingPlaylistRefresh, retainingInstance;

	// receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * One reused toast, so a fast series of shuffle or repeat changes replaces the text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Background pass that reconciles the cache service's per-URI flags with files on disk and
	 * with what the service is playing. It returns a Boolean that is true only if some flag
	 * changed, and onPostExecute then redraws the list once.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean result = false;

			if ((playlist != null) && (cacheService != null)) {
				// Both preferences are read once per pass, so a change made while the pass runs
				// takes effect on the next one.
				boolean keepCached = CachePreferences.isCacheEnabled(), resumeQueued = CachePreferences.isAutoDownload();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean changed = false;
					// When the service plays another playlist, a placeholder item stands in for
					// the playing one so the same per-row comparison can run for every row.
					AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					// The loop checks isCancelled on each row; a cancelled pass may leave some
					// rows updated, and AsyncTask then calls onCancelled instead of onPostExecute,
					// so no redraw follows.
					for (int i = 0, n = playlist.size(); (i < n) && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean same = item.isSameAs(playingItem);

							// check if we need to mark cached files as not downloaded
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// A cached file is marked not downloaded whenever caching is off or
								// no file exists at its cache path.
								if (cacheItem.downloaded)
									if (!keepCached || !hasCachedFile(Audio159108.this, uri)) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}

								// check if we need to resume any queued download
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only with automatic downloads on, and
								// only for downloadable items that are not live.
								if (resumeQueued && (state == CacheItem.CacheState.QUEUED)) {
									// A queued item is resumed only if it can be downloaded and is
									// not a live source; otherwise it stays queued.
									if (item.isDownloadable() && !item.source.isLive())
										cacheService.download(item.uri, false, false);
								}

								// check if any items are marked as playing, but are not playing anymore
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !same)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// check if we need to update the cache status of the currently playing item
							if (samePlaylist && same) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else
									if (audioService.isPaused()) {
										cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
							}
						}
					}
					result = changed;
				}
				else {
					boolean changed = false;
					for (int i = 0, n = playlist.size(); (i < n) && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.downloaded)
									if (!keepCached || !hasCachedFile(Audio159108.this, uri)) {
										cacheService.setDownloaded(uri, false);
										changed = true;
									}
							}
						}
					}
					result = changed;
				}
			}

			// The raw AsyncTask returns Object, so the result is boxed and unboxed again in
			// onPostExecute.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean value = (Boolean)result;
			// The redraw is skipped after cancellation, when nothing changed, or once the list
			// view is gone.
			if (!isCancelled() && value && (recyclerView != null)) {
				RecyclerView.Adapter ad = recyclerView.getAdapter();
				if (ad != null)
					ad.notifyDataSetChanged();
			}
		}
	}

	/**
	 * False when no cache service is bound or the URI is null or empty; otherwise true only if a
	 * file exists at the path the cache service reports for that URI.
	 */
	static boolean hasCachedFile(Audio159108 activity, String uri) {
		return (activity.cacheService != null) && (uri != null) && (uri.length() > 0) && new File(activity.cacheService.getPath(uri)).exists();
	}

	// GUI-related update task for play/pause operations
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio159108.this.audioService != null)
				if (Audio159108.this.seekBar != null) {
					int position = Audio159108.this.audioService.getCurrentPosition();
					// A position of -1 still goes to the seek bar, but the label shows 0:00 rather
					// than a formatted negative time.
					if (position != -1) {
						Audio159108.this.seekBar.setProgress(position); Audio159108.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio159108.this.seekBar.setProgress(position); Audio159108.this.setCurrentTimeText("0:00");
					}

					// if playback is ongoing, schedule the next update
					if (Audio159108.this.audioService.isPlaying())
						Audio159108.this.seekBar.postDelayed(Audio159108.this.progressUpdater, NOTIFY_DELAY);
				}
		}
	};

	/**
	 * Second step of setting a sound, after the write-settings check. The request is stored first
	 * so it survives the asynchronous permission dialog; with the permission already granted it
	 * runs at once, for example REQUEST_CODE_SET_RINGTONE with row 3 calls setTrackAsSound(3,
	 * TYPE_RINGTONE) and clears the pair.
	 */
	private void requestStoragePermissionFor(int requestCode, final int what) {
		// save operation
		Audio159108.this.pendingRequestCode = requestCode;
		Audio159108.this.pendingTrackIndex = what;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog comes first and only its OK
			// button triggers the system request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// show explanation with the possibility of asking the permission
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1; pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// just ask the permission
								ActivityCompat.requestPermissions(Audio159108.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1; pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1; pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
		else {
			// send intent to service
			switch (requestCode) {
				case REQUEST_CODE_SET_RINGTONE:
					setTrackAsSound(what, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_SET_NOTIFICATION:
					setTrackAsSound(what, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_SET_ALARM:
					setTrackAsSound(what, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1; pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by the button constant, while
	 * dismissing the dialog goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private int displayRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs the superclass setup first, which sets the content view, so the lookups below find
		// the layout's views.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio159108_activity_title);

		// we initialize playback controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// With the stub present, the controls layout is inflated in its place; without it, the
		// buttons are looked up directly in the current layout.
		if (stub != null) {
			// bind the playback controls
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		// bind previous/next track controls
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// we initialize the recycler
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows cannot change the list's own size, which lets the RecyclerView skip relayout on
		// item changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an app name id not read yet.
		if (appNameId == -1)
			appNameId = AppHelper.getAppNameId(this);

		// True when a details fetch was running or the details dialog was open before recreation;
		// the playlist load below then passes a maximum age of 0 instead of one day.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			// recreating activity, so get some basic values
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys must match those written in onSaveInstanceState; they are used exactly as
			// spelled there.
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitleText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		pendingPlaylistRefresh = false;

		// If the manager is already loading, its broadcast will deliver the playlist, so only
		// flags and the spinner are set here; otherwise the playlist is either requested from the
		// manager or built on the spot.
		if (!Audio159108_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio159108_track_types, R.array.Audio159108_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, passed to the manager as the largest age of a saved
				// playlist it may reuse.
				loadPlaylistTrigger(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				// initialize playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PlaylistIdentity.PLAYLIST_ID;
				Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio159108_track_files, R.array.Audio159108_track_titles, R.array.Audio159108_track_descriptions, R.array.Audio159108_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = loadPlaylistMode();
				tracks.repeatMode = loadRepeatMode();
				tracks.ownerName = getClass().getName();
				playlist = tracks.build();

				// refresh playlist
				refreshList();
			}
		}
		else {
			// Chained assignment: on a fresh start both flags get the expandable result; after
			// recreation both keep their restored values.
			if (savedInstanceState == null)
				needRefreshAction =
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio159108_track_types, R.array.Audio159108_track_files);

			// A running expansion gets its spinner back after recreation.
			if (Audio159108_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// we apply volume controls to MUSIC stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// we initialize list ad
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation at creation time is kept in displayRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// apply colors
		applyThemeColors(-1);
	}

	/**
	 * A color of -1 derives primaryColor as the contrast color of the toolbar theme's primary
	 * color, and any other value is used as given; the indicators get a muted mix of the theme
	 * color and primaryColor when a theme exists, else primaryColor itself.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0)
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, themeResource));
		}
		else
			primaryColor = color;

		// initialize toolbar icon color
		toolbarIconColor = primaryColor;
		// Looks the theme up again because the muted indicator color is needed on both paths,
		// including when a color was passed in.
		int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0)
			toolbarIconColor = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, themeResource), primaryColor);

		// apply main color
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(primaryColor);
		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(primaryColor);

		// apply toolbar-related colors
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

		// Reuses the title-color step for the total time label, which also takes primaryColor.
		time = (TextView)findViewById(R.id.time_total);
		if (time != null)
			time.setTextColor(primaryColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// get menu inflater
		MenuInflater inflater = getMenuInflater();

		// set menu layout
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar when shown; with sharing off the item is removed from the
		// inflated menu.
		if (showShareMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh action exists only for expandable playlists; a spinner requested before the
		// menu existed is started now from progressPending.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// we need action refresh
			if (progressPending)
				showRefreshProgress();
		}
		else {
			// no need for playlist reloading, remove action
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		// call superclass to complete options menu creation
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always match the
	 * stored preferences even if the service changed modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// initialize playlist menu
		MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
		if (playlistMode != null) {
			SubMenu subMenu = playlistMode.getSubMenu();
			if (subMenu != null) {
				MenuItem selectedShuffleItem = subMenu.findItem(loadPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
																R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedShuffleItem != null)
					selectedShuffleItem.setChecked(true);
			}
		}

		// initialize loop menu
		MenuItem loopItem = menu.findItem(R.id.repeat_mode);
		if (loopItem != null) {
			SubMenu subMenu = loopItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = loadRepeatMode();

				int id = 0;
				// Any mode other than the three known ones shows as off.
				switch (mode) {
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: id = R.id.repeat_mode_off; break;
				}

				MenuItem selectedMode = subMenu.findItem(id);
				if (selectedMode != null)
					selectedMode.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The playlist itself goes to the manager through its static last-playlist slot, and only the
	 * target file name travels in the intent; the reply is PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.action.SAVE", null, this, Audio159108_PlaylistManager.class);
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", PlaylistIdentity.PLAYLIST_FILE);
		Audio159108_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The first call creates the adapter with this activity as row and context menu listener;
	 * later calls only swap the playlist. The scroll position saved by savePosition under
	 * listIndex is then restored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
				// first initialization
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio159108));
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// we restore the last item index
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			// if a playlist refresh is pending, start playback from the first track
			if (pendingPlaylistRefresh && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: with the service stopped, or paused on a different playlist, the first
				// row starts playing; if it is playing or paused on this playlist, nothing starts.
				// The flag is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
				pendingPlaylistRefresh = false;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// pendingTrackIndex holds the row index stored by requestStoragePermissionFor. A
		// denial or an empty result does nothing, and the pending pair is cleared for every code.
		switch (requestCode) {
			case REQUEST_CODE_SET_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CODE_SET_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_CODE_SET_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// called after the write settings screen is closed
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// if we've been checking WRITE_SETTINGS permission, check its new status and take necessary steps
		if (requestCode == REQUEST_CODE_WRITE_PERMISSIONS) {
			// Only a returning write-settings screen counts; if access was granted and a request
			// is pending, the flow continues with the storage permission step using the saved code
			// and row.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
			}
			else {
				// cancel
				pendingRequestCode = -1; pendingTrackIndex = -1;
			}
		}

		// call superclass
		super.onActivityResult(requestCode, resultCode, data);
	}

	// fill the context menu of a list row
	@Override
	public void onCreateRowContextMenu(ContextMenu menu, int index) {
		// An invalid row index adds nothing; a null item gets a generic header and no info entry,
		// but still the sound and share entries.
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry needs telephony, which hasTelephony also assumes when no
			// TelephonyManager is available.
			if (showRingtoneOption && hasTelephony())
				menu.add(MENU_GROUP_RINGTONES, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (showNotificationOption)
				menu.add(MENU_GROUP_NOTIFICATIONS, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (showAlarmOption)
				menu.add(MENU_GROUP_ALARMS, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (showShareOption)
				menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int which = item.getItemId();
		// Items carry the row index as id, so -1 marks an item that does not belong to a row and
		// goes straight to the superclass.
		if (which != -1) {
			// NOTE: the item ID is the index of the list row the context menu was shown for
			switch (item.getGroupId()) {
				// Each sound type first needs write-settings access and then the storage
				// permission; without write access the settings prompt stores the request and
				// onActivityResult resumes it.
				case MENU_GROUP_RINGTONES:
					if (showRingtoneOption)
						if (canWriteSettings())
							requestStoragePermissionFor(REQUEST_CODE_SET_RINGTONE, which);
						else
							requestWriteSettingsFor(REQUEST_CODE_SET_RINGTONE, which);
					break;

				case MENU_GROUP_NOTIFICATIONS:
					if (showNotificationOption)
						if (canWriteSettings())
							requestStoragePermissionFor(REQUEST_CODE_SET_NOTIFICATION, which);
						else
							requestWriteSettingsFor(REQUEST_CODE_SET_NOTIFICATION, which);
					break;

				case MENU_GROUP_ALARMS:
					if (showAlarmOption)
						if (canWriteSettings())
							requestStoragePermissionFor(REQUEST_CODE_SET_ALARM, which);
						else
							requestWriteSettingsFor(REQUEST_CODE_SET_ALARM, which);
					break;

				case MENU_GROUP_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if (selectedItem != null) {
							selectedItem.source.isLive();
							// onPrepareDialog for the waiting dialog reads this field to decide
							// which item to fetch details for.
							trackInfoItem = selectedItem;
							showDialog(DIALOG_WAITING_FOR_METADATA);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (showShareOption) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(which);
							if (selectedItem != null) {
								// An empty built text falls back to a listening message naming the
								// app.
								String text = buildNowPlayingText(selectedItem);
								if (text.length() == 0)
									text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;

				case MENU_GROUP_PLAY:
					playTrackAt(which);
					break;

				case MENU_GROUP_RESTART:
					playTrackAt(which);
					break;

				case MENU_GROUP_PAUSE:
					// Pause and stop apply only when the row is the current item of the playlist
					// the service is holding; other rows are ignored.
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
						audioService.startIndex = 0;
						audioService.setAutoplay(false);

						// to pause service
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio159108.this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case MENU_GROUP_STOP:
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
						audioService.startIndex = 0;
						audioService.setAutoplay(false);

						// to stop service
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio159108.this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// The current row of the service's playlist is also rewound in the player; for any
				// other row only the stored cache progress is reset, and with no cache service
				// nothing changes and no redraw happens.
				case MENU_GROUP_RESET_PROGRESS:
					if ((audioService != null) && (playlist != null)) {
						boolean updated;
						boolean same = playlist.isSameAs(audioService.getPlaylist());
						if (same && playlist.isCurrentIndex(which)) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(which), 0);
							updated = true;
						}
						else
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(which), 0);
								updated = true;
							}
							else
								updated = false;

						// update adapter
						if (updated) {
							RecyclerView.Adapter ad = recyclerView.getAdapter();
							if (ad != null)
								ad.notifyDataSetChanged();
						}
					}
					break;

				// Downloads with autoplay through the bound cache service, or through a start
				// intent to AudioCacheService carrying the URI and AUTOPLAY true when unbound;
				// live or non-downloadable items are skipped.
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
							if (cacheService != null)
								cacheService.download(selectedItem.uri, false, true);
							else {
								Intent downloadIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, Audio159108.this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; there is no intent fallback here.
				case MENU_GROUP_CANCEL_DOWNLOAD:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem selectedItem = playlist.getItem(which);
						if (selectedItem != null)
							cacheService.cancelDownload(selectedItem.uri);
					}
					break;

				// Same as download-and-play but with autoplay off on both paths.
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
							if (cacheService != null)
								cacheService.download(selectedItem.uri, false, false);
							else {
								Intent downloadIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, Audio159108.this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				// Deletes the row's cached file directly or through a DELETE start intent when the
				// cache service is not bound.
				case MENU_GROUP_DELETE_CACHE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(which);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(selectedItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE", null, Audio159108.this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				default:
					// Unknown groups return the superclass result directly; every handled group
					// falls through to handled = true.
					return super.onContextItemSelected(item);
			}

			handled = true;
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	protected void setContentView() {
		// load content view
		setContentView(R.layout.audio_main);
	}

	/**
	 * A background of -1 leaves the controls area as it is; the text color still goes to
	 * applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			// we apply colors to playback controls area
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Cancels a running details task and drops the service reference after the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// cancel and free task if not null
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// free activity-dependent objects, so activity can be destroyed
		audioService = null;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Keys mirror those read in onCreate; the dialog's scroll offset is captured only while the
	 * details dialog is showing and its view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Each receiver is created and registered only when its field is null, and onStop unregisters
	 * and nulls all three, so each onStart/onStop pair registers exactly once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// update player type
		playerType = PodcastPreferences.getPlayerType(this);

		// bind playback service
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the connection callback then aligns
			// playlists and refreshes the controls.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// create service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		// initialize SetRingtoneReceiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		// create playlist manager service receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// If the service is not bound yet, this disables the seek bar; onServiceConnected calls it
		// again once bound.
		updateSeekBar();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and the playlist's state and current track before the
		// activity may be stopped.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		// For expandable playlists only: an already expanded playlist is expanded again, and a
		// saved one is reloaded if no more than a day old.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio159108_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
				if (status == PlaylistStatus.SAVED)
					loadPlaylistTrigger(86400000L);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Tears down in order: saves an expandable playlist unless a save is already running, cancels
	 * the cache pass, unbinds the player, unregisters the three receivers and drops view
	 * references.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save playlist if needed
		if (playlistExpandable && !Audio159108_PlaylistManager.isSaving(this))
			savePlaylist();

		// stop cache task
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// unbind playback service
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// close service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// close SetRingtoneService receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// close playlist manager receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// free views
		trackTitleView = null;
		// With the seek bar gone, progressUpdater stops reposting itself on its next run.
		seekBar = null;

		hideRefreshProgress();

		// The blink starts again in onServiceConnected after the rebind in onStart.
		if ((blinkTask != null) && (currentTimeView != null)) {
			// The label is forced visible so it is not left hidden by a half-finished blink.
			blinkTask.stop(); currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share text example: the service playing a stream titled "Song" gives the listening text for
	 * "Song" followed by a space and the stream URI. Without a service track, the playlist's
	 * current item is described instead, and an empty result falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case R.id.share:
				String text = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitleText = audioService.getTrackTitle();
					if ((trackTitleText != null) && (trackTitleText.length() > 0) && !trackTitleText.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, trackTitleText);

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isStream()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				}
				else
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
						text = buildNowPlayingText(playlist.getCurrentItem());
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				break;

			case R.id.stop:
				if (audioService != null) {
					// to stop service
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio159108.this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// The scroll position is saved before the expansion replaces the list.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				break;

			// playlist mode
			case R.id.shuffle_mode_on:
				// Shuffle entries report unhandled so the superclass also sees the item after the
				// mode is set.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat entries need a playlist; without one they fall through to the superclass
			// unhandled.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	static final int REQUEST_CODE_WRITE_PERMISSIONS = 50;

	/**
	 * First step of setting a sound when the app may not change system settings. The request is
	 * stored, a confirm dialog explains why, and OK opens the system write-settings screen for
	 * this package; onActivityResult then continues with the storage step.
	 */
	private void requestWriteSettingsFor(int requestCode, final int what) {
		// save operation
		Audio159108.this.pendingRequestCode = requestCode;
		Audio159108.this.pendingTrackIndex = what;

		// show explanation with the possibility of asking the WRITE_SETTINGS permission
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1; pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionsIntent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
						startActivityForResult(permissionsIntent, REQUEST_CODE_WRITE_PERMISSIONS);
						break;

					default:
						pendingRequestCode = -1; pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1; pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), okListener, cancelListener);
	}

	/**
	 * For the details dialog, each of artist, album, year, stream data and description shows its
	 * heading, divider and text when the string is non-empty and hides all three otherwise. For
	 * the waiting dialog, it starts the task that fetches details for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The managed dialog can be prepared again after recreation, so it is filled only
			// while showingTrackInfo says it should be visible.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						titleView.setText(trackInfoTitle);
					else
						// track has no title, so we say it
						titleView.setText(getString(R.string.track_has_no_title));


				// set track artist
				View separator = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					// track has no artist, so we hide it and the related separator
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				// set track album
				separator = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					// track has no album, so we hide it and the related separator
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				// set track year
				separator = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					// track has no year, so we hide it and the related separator
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}


				// set shoutcast data
				separator = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					// item has no shoutcast metadata, so we hide them
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				// set description
				separator = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// we use a saved value for scrolling the track description view
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() { @Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
					}
				}
				else {
					// track has no description, so we hide it and the related separator
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAITING_FOR_METADATA) {
			final AudioItem item = trackInfoItem;
			// With no pending item, the waiting dialog is removed and a failure toast is shown
			// through a post that runs after showDialog has returned.
			if (item != null) {
				// Live sources fetch remote metadata only when isNewTrackInfo is true; otherwise
				// the item's own title and description are shown with empty metadata.
				if (item.source.isLive()) {
					boolean newInfo = isNewTrackInfo(item.uri);
					if (newInfo) {
						// remember item we're getting metadata for
						trackInfoItem = item;

						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio159108LookupListener(this, item));
						trackInfoTask = fetchTask;

						// start the download
						fetchTask.execute(new String[] { item.uri });
					}
					else
						showTrackInfo(item, TrackMetadata.empty());
				}
				else {
					// start up background task for local metadata reading
					trackInfoItem = item;

					final TrackInfoListener localListener = new Audio159108TrackInfoListener(this, item);
					// Assets are opened relative to the playlist folder, for example folder
					// "sounds" and URI "a.mp3" open "sounds/a.mp3"; an empty or null folder uses
					// the URI alone.
					if (item.isAsset()) {
						// we have an asset, so we read it through its AssetFileDescriptor
						AssetInfoTask assetTask = new AssetInfoTask(localListener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetName = folder != null && !"".equals(folder) ? (folder + "/" + uri) : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
						}
						catch (IOException e) {
							// When the open fails, a fallback is posted that shows the item's own
							// title and description.
							e.printStackTrace();

							// reset task state
							trackInfoTask = null;
							trackInfoItem = null;

							// on error here, we bail out
							if (handler != null)
								handler.post(new Audio159108TrackInfoRunnable(this, item));
						}
					}
					else {
						// Any other local item is read by AudioInfoFetcher from its URI.
						AudioInfoFetcher localTask = new AudioInfoFetcher(localListener);
						trackInfoTask = localTask;
						localTask.execute(new String[] { item.uri });
					}
				}
			}
			else
				if (handler != null)
					handler.post(new Audio159108ToastRunnable(this));
		}
	}

	/**
	 * Managed dialogs are created once per id and reused by showDialog until removeDialog discards
	 * them, so the details view inflated here is the one onPrepareDialog fills later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// we set dialog behavior based on requested id
		if (id == DIALOG_TRACK_INFO) {
			// we inflate the track info view
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			// create dialog
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int code) {
					// Both OK and cancel clear the flag, so a recreated activity does not reopen
					// the dialog.
					Audio159108.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audio159108.this.showingTrackInfo = false;
				}
			}).create();
		}
		else
			if (id == DIALOG_WAITING_FOR_METADATA) {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				// we prepare an indeterminate progress dialog with a cancel listener
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the waiting dialog stops the running task and removes the
						// dialog so the next request builds a fresh one; with no task running it
						// only closes.
						if (Audio159108.this.trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_WAITING_FOR_METADATA);
						}
					}
				});
			}
			else
				dialog = super.onCreateDialog(id);

		return dialog;
	}

	// audio service
	private AudioService audioService;

	// blinks the current time label while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio159108.this.currentTimeView != null) {
				if (Audio159108.this.labelVisible)
					Audio159108.this.currentTimeView.setVisibility(View.VISIBLE);
				else
					Audio159108.this.currentTimeView.setVisibility(View.INVISIBLE);
				Audio159108.this.labelVisible = !Audio159108.this.labelVisible;
			}
		}
	});

	// audio service stuff
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				// the service is playing this activity's playlist, so the seek bar reflects its position
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitleText(audioService.getTrackTitle());
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position); setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0); setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// schedule a progress update task if playback is ongoing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, NOTIFY_DELAY);
				}
				else
					seekBar.setProgress(0);

				// we set up seek bar to control playback
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser)
							if (audioService != null) {
								// The player seeks only while it holds this playlist; the label
								// follows the drag in every case.
								if (isPlayingThisPlaylist())
									audioService.seekTo(progress);
								Audio159108.this.setCurrentTimeText(TimeFormatter.format(progress));
							}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
				});

				// we correspondingly update the play/pause buttons' visibility
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
				// the service is not playing this activity's playlist, so we disable seek bar
				seekBar.setEnabled(false);
		}
	}

	/**
	 * Called from background task listeners, so the work is posted to the main thread handler.
	 * Example: with metadata and a stream title, the title becomes the item title, two line
	 * breaks, then the stream title, and the stream section lists status, listeners, peak, maximum
	 * and bitrate on separate lines.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		// reset task state
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// dismiss ongoing dialog before showing metadata
					removeDialog(DIALOG_WAITING_FOR_METADATA);

					// no shoutcast info
					if ((result == null) || (result == TrackMetadata.empty())) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
						// set shoutcast info text
						{
						String separator = System.getProperty("line.separator");
						if (result.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + separator + separator + result.getStreamTitle();
						else
							trackInfoTitle = item.title;
						trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
												getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
												getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
												getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
												getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// enable info dialog and show it
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewTrackInfo(item.uri);
				}
			});
	}

	/**
	 * True for a non-null URI that differs from lastTrackInfoHtml; a null URI always counts as not
	 * new.
	 */
	private boolean isNewTrackInfo(String currUri) {
		return (currUri != null) && !currUri.equals(lastTrackInfoHtml);
	}

	/**
	 * Example: title "Song" with artist "Band" and album "Live" gives "Song (Band, Live)", and a
	 * stream then gets a space and its URI appended. An empty title falls back to the URI, and if
	 * that is empty too the text is empty; the result is always wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			String separator = ", ";
			text = item.title;
			if ((text != null) && (text.length() > 0)) {
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0), hasAlbum = (album != null) && (album.length() > 0), hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum)
							details += separator + album;
						if (hasYear)
							details += separator + year;
					}
					else
						if (hasAlbum) {
							details += album;
							if (hasYear)
								details += separator + year;
						}
						else
							if (hasYear)
								details += year;
					text = details + ")";
				}

				// if item is a stream, add its URI
				if (item.isStream()) {
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
				if ((item.uri != null) && (item.uri.length() > 0))
					text = item.uri;
				else
					text = "";
		}
		else
			text = "";

		return getString(R.string.listening_to, text);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The id is stamped on every playlist this activity builds, and the file name names the saved
	 * playlist for load, save and expand requests.
	 */
	static class PlaylistIdentity {
		// playlist
		static final String PLAYLIST_ID = "Audio159108/playlist_629224_633959_159108";
		static final String PLAYLIST_FILE = "Audio159108_playlist.json";
	}

	/**
	 * Play hands this playlist and its current index to the service; previous and next go to the
	 * service only while it holds this playlist, and otherwise move the playlist's own cursor and
	 * redraw the rows. Shuffle toggles, and repeat cycles off, one track, all tracks, then off
	 * again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// to play service
					Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio159108.this, audioService.getClass());

					// we supply the service with the necessary parameters
					playIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);

					startService(playIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					// to pause service
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio159108.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					// to stop service
					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio159108.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio159108.this, audioService.getClass());
					startService(prevIntent);
				}
				else
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio159108.this, audioService.getClass());
					startService(nextIntent);
				}
				else
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = loadPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	// synchronizes a newly loaded playlist with the service's current track and hands it to the service
	private void setPlaylistTrack(Playlist playlist) {
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// When the service's playlist does not equal this one, it must at least be the
				// same playlist, or the method returns without handing anything over.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSameAs(playlist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if it points at the item the service
					// is playing; otherwise that item is searched in the new playlist, first as an
					// item and then by URI, and -1 is left if neither finds it.
					if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1)
								index = playlist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state, so rows show the right
				// playing or paused marker.
				playlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Looks the label up on first use; onStop keeps this reference, unlike the seek bar.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The pause button shows only while the service is playing this playlist; every other case
	 * shows the play button, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// the pause button is shown if the service is playing this activity's playlist, otherwise the play button
		boolean displayPauseButton = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (displayPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (displayPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Created with the activity, so posted runnables run on the activity's main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Also records the text in statusText, which is saved across recreation and compared with the
	 * no-track string by the receivers.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
	 * state name and current index when a playlist exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// we save the first completely visible item
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// we save the activity state through a prefs editor object
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					// we save the list scroll index
					editor.putInt("listIndex", index);

					// we also save playlist properties, such as current track
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// we commit data
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return sActivityHelper.isReachable(this, "material"); }

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row index, a non-live item,
	 * and telephony when a ringtone is asked for; each failure shows its own toast. Passing all
	 * checks hands the item, playlist folder and sound type to SetRingtoneService.
	 */
	private void setTrackAsSound(int index, int rtype) {
		// we check the external storage state and save track accordingly
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// we get needed data
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				// if item exists, set it as the selected sound now
				if (item != null) {
					if (item.source.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(rtype)), Toast.LENGTH_LONG).show();
					else
						if (!hasTelephony() && (rtype == RingtoneManager.TYPE_RINGTONE))
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else {
							// we start up the SetRingtoneService service for handling the file saving
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", rtype);

							// we handle everything else through the service
							startService(ringtoneIntent);
						}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(rtype)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by this activity are accepted; any other value
	 * throws.
	 */
	private String getSoundTypeName(int type) {
		String result;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onRowClick(int position) {
		if (position >= 0)
			playTrackAt(position);
	}

	/**
	 * Moves the playlist to the row, then starts playback only if both the adapter item and the
	 * service exist; when the service is not bound, the same play intent is also used to bind.
	 */
	private void playTrackAt(int index) {
		// update playlist properties to selected index
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem current = adapter != null ? adapter.getItem(index) : null;
		if ((current != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio159108.this, audioService.getClass());
			intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the title view makes the next updateSeekBar look it up again and rewrite it
			// from the service's track title.
			trackTitleView = null;

			// if audio service is not bound, bind to it
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	// we load desired playlist mode from preferences, defaulting to sequential mode
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		// we get the activity's preferences
		SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			// we get the mode stored by name, with a default of sequential mode
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (mode == null)
			if (playlist != null)
				mode = playlist.shuffleMode;
			else
				if (audioService != null)
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;

		return mode;
	}

	// we similarly load desired repeat mode from preferences, defaulting to no repeat
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;

		// we get the activity's preferences
		SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			// we get the mode stored by name, with a default of no repeat
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		if (mode == null)
			if (playlist != null)
				mode = playlist.repeatMode;
			else
				if (audioService != null)
					mode = audioService.getRepeatMode();
				else
					mode = Playlist.RepeatMode.OFF;

		return mode;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers a
	 * fresh expansion.
	 */
	private void loadPlaylistTrigger(long maxAge) {
		Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.action.LOAD", null, this, Audio159108_PlaylistManager.class);
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", PlaylistIdentity.PLAYLIST_FILE);
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast is updated and shown again.
	 */
	private void showToast(String text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the indicator and stores
	 * the mode; message may be null or empty, as the options menu passes, to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// we set the repeat mode and we save it as preference
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		// we save the activity state through a prefs editor object
		SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// we save the preferences
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Sets the mode on both playlists; the service's playlist is shuffled as well only when it
	 * holds different tracks, so a shared playlist is not shuffled twice. The mode is then stored
	 * and optionally announced.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		// we set the playlist mode and we save it as preference
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameTracks(playlist)))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		// we save the activity state through a prefs editor object
		SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// we save the preferences
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}

	/**
	 * Sequential resets the icon and uses the muted color; shuffle keeps the current icon and only
	 * switches to primaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One-track repeat uses its own icon; all-tracks uses the normal icon in primaryColor, and off
	 * uses it in the muted color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * True whenever the service holds a playlist matching this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime check exists for system settings, so access is assumed.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * Reports telephony unless a TelephonyManager exists and says the phone type is none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Replaces the refresh action with an indeterminate progress view; before the menu exists the
	 * request is remembered and replayed in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.talnovo.birdsonggoldfinchnew.R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			// start progress animation when menu is created
			progressPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed will not
	 * appear later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View)null);

		progressPending = false;
	}

	/**
	 * Stores an empty template playlist with this activity's id, modes and owner in the manager's
	 * last-playlist slot, then sends the resource array ids so the manager can fill and save it;
	 * the result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio159108_PlaylistManager.class);

		// initialize a new playlist expander
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// we set expander properties
		expander.id = PlaylistIdentity.PLAYLIST_ID;
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerName = getClass().getName();

		Audio159108_PlaylistManager.setLastPlaylist(expander.build());

		// we populate the intent with the resources needed for playlist expansion
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159108_track_files);
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159108_track_titles);
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159108_track_descriptions);
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159108_track_types);
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", PlaylistIdentity.PLAYLIST_FILE);
		intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// we start the service
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Same lazy lookup as setCurrentTimeText, for the total duration label.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();

			if (!"com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Adopts a playlist the manager delivers. Loaded and expanded playlists both replace this
	 * activity's playlist with the stored modes, realign it with the service and redraw; a loaded
	 * one is also saved and refreshes the seek bar and blink. A failed load falls back to
	 * expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();

			if ("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service holds no
				// playlist or one matching the old playlist, so the service follows the new list;
				// false with no service at all.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Audio159108.this.playlist));

				// restore repeat mode
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// restore shuffle mode
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				// set playlist in activity and in the service if they share the same playlist
				Playlist playlist = Audio159108_PlaylistManager.getLastPlaylist();
				if (playlist != null) {
					Audio159108.this.playlist = playlist;
					Audio159108.this.playlist.repeatMode = repeatMode;
					Audio159108.this.playlist.shuffleMode = shuffleMode;
					setPlaylistTrack(Audio159108.this.playlist);
					refreshList();

					// refresh indicators state
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					// save playlist
					savePlaylist();

					// Hands the new playlist to the service again when it followed the old one;
					// setPlaylistTrack has already done so when the service held a playlist.
					if (samePlaylist) {
						audioService.setPlaylist(Audio159108.this.playlist);
						audioService.startIndex = 0;
					}

					// update seek bar
					updateSeekBar();

					// A paused service on this playlist restarts the blink, since the new list
					// replaced the state the old one showed.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			}
			else if ("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for a loaded playlist, made before the expanded one replaces it.
				boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(Audio159108.this.playlist));

				// restore repeat mode
				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// restore shuffle mode
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();

				// set playlist in activity and in the service if they share the same playlist
				Playlist playlist = Audio159108_PlaylistManager.getLastPlaylist();
				if (playlist != null) {
					Audio159108.this.playlist = playlist;
					Audio159108.this.playlist.repeatMode = repeatMode;
					Audio159108.this.playlist.shuffleMode = shuffleMode;
					setPlaylistTrack(Audio159108.this.playlist);
					refreshList();

					// refresh indicators state
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(Audio159108.this.playlist);
						audioService.startIndex = 0;
					}
				}

				// hide progress animation
				hideRefreshProgress();
			}
			else if ("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.talnovo.birdsonggoldfinchnew.Audio159108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
				if (value != null) {
					// Enum.valueOf throws for a status name that is not a PlaylistStatus constant;
					// only an expansion error changes the view.
					PlaylistStatus status = PlaylistStatus.valueOf(value);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcasts are acted on only while the service holds this activity's playlist, so a service
	 * playing another playlist cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get action
			String action = intent.getAction();

			// check if service is currently playing this activity's playlist
			if (isPlayingThisPlaylist()) {
				if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");
					intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
					// Enum.valueOf throws if the state extra is missing or not a PlaybackState
					// name.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
					switch (playerState) {
						case Preparing: {
							// update views
							if (audioService != null)
								setTrackTitleText(audioService.getTrackTitle());
							updatePlayPauseButtons(true);
							if ((blinkTask != null) && (currentTimeView != null)) {
								blinkTask.stop();

								// position the time label back into front
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// we reset seek bar and current time position
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}

						// The seek bar may have been nulled by onStop, so it is looked up again
						// before the reset.
						case Stopped:
							// reset the seek bar's progress value and the current time
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);

							// stop blink and reposition the time label
							if ((blinkTask != null) && (currentTimeView != null)) {
								blinkTask.stop(); currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared on stop unless it already shows the no-track
							// text.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
								setTrackTitleText("");
							break;

						// Paused shows the play button and starts blinking the time label.
						case Paused:
							updatePlayPauseButtons(false);

							if (blinkTask != null)
								blinkTask.start();
							break;

						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);

							// stop blink and reposition the time label
							if ((blinkTask != null) && (currentTimeView != null)) {
								blinkTask.stop();

								// position the time label back into front
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						default:
							break;
					}

					// update list view
					RecyclerView.Adapter ad = recyclerView.getAdapter();
					if (ad != null)
						ad.notifyDataSetChanged();
				}
				else
					if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action)) {
						// update views
						if (seekBar != null) {
							int position = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
							seekBar.setProgress(position);
							Audio159108.this.setCurrentTimeText(TimeFormatter.format(position));
						}
					}
					else
						if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							String trackTitle = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");
							// An empty text becomes the no-track string; a real title arriving
							// while the service is stopped clears the title, unless it currently
							// shows the no-track string.
							if ((trackTitle == null) || (trackTitle.length() == 0))
								trackTitle = getString(R.string.no_track);
							else
								if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
									trackTitle = "";
							setTrackTitleText(trackTitle);
						}
						else
							if (!"com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action)
									&& "com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action)) {
								// show message to the user
								String message = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
								if (message != null)
									setTrackTitleText(message);
							}
			}
		}
	}
}
