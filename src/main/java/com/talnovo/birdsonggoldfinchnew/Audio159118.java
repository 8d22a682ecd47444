/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives a bound AudioService,
 * mirroring its state in the play and pause buttons, the seek bar, the time labels and the title.
 * The playlist is either built at once from resource arrays or loaded and expanded by
 * Audio159118_PlaylistManager, whose answers arrive as broadcasts that replace playlist and sync
 * it into the service. Track info goes through two managed dialogs: preparing dialog 3 starts a
 * fetch, and dialog 2 shows the fields the result fills. Context menu actions set system sounds
 * after permission checks, share text, control playback and manage cached downloads.
 */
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is the click listener for the playback buttons, and also the row listener and row
 * context menu listener handed to the PlaylistAdapter that refreshPlaylistView creates.
 */
public class Audio159118 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextMenuListener {
	/**
	 * These preference key names are stored on the device. Renaming them drops the saved shuffle
	 * and repeat choices.
	 */
	private static final String PREFS = "com.talnovo.birdsonggoldfinchnew.AudioActivity";

	/**
	 * The file name shared by load, save and expand requests to the playlist manager.
	 */
	private static final String PLAYLIST_FILE = "Audio159118_playlist.json";
	/**
	 * Name passed to the cache service's playAudio when cacheServiceConnection connects.
	 */
	private static final String CACHE_FILE = "Audio159118_cache.dat";

	/**
	 * These preference keys in PREFS hold the ShuffleMode and RepeatMode names. The getters read
	 * them back with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle key for the AudioItem whose info fetch was still pending at save time. On restore its
	 * presence counts as a track info restore.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

	/**
	 * Bundle key for statusText, the text last passed to setTrackTitle.
	 */
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Bundle key for refreshPending, a spinner request still waiting for the options menu to
	 * exist.
	 */
	private static final String REFRESH_PENDING = "StartProgressWhenActionReady";

	/**
	 * Bundle key for needsRefreshAction, which decides whether the refresh item stays in the
	 * options menu.
	 */
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

	/**
	 * Bundle key for playlistExpandable. onCreate can overwrite the restored value when it
	 * re-evaluates the resource arrays.
	 */
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Bundle key for lastBadHtml, read by isNewHtml when deciding whether a live stream is
	 * fetched.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";

	/**
	 * This key and those down to TRACK_INFO_SCROLL_Y save dialog 2's visibility flag, its text
	 * fields and its scroll offset.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static boolean isFirstLaunch = true;

	/**
	 * A single checker is shared by every instance. isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	protected RecyclerView recyclerView = null;

	protected LinearLayoutManager layoutManager = null;

	/**
	 * Stays -1 until onCreate looks up the app name resource. The share fallbacks pass it to
	 * AppHelper.getAppName.
	 */
	int appNameId = -1;

	/**
	 * The list the adapter shows. Manager broadcasts replace it, and onServiceConnected may swap
	 * it for the service's own instance so both hold one object.
	 */
	private Playlist playlist = null;

	private AudioCache cacheLoader = null;

	/**
	 * The ringtone request waiting for a permission: the action code (1, 2 or 3) and the track
	 * index. Both are -1 when nothing is pending, and every refusal or final result resets both.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * True when showRefreshProgress ran before refreshMenuItem existed. onCreateOptionsMenu then
	 * shows the spinner, and hideRefreshProgress clears the flag.
	 */
	private boolean refreshPending = false;

	/**
	 * onCreateOptionsMenu reads this to keep or remove the refresh item. It is set whenever the
	 * playlist is expandable.
	 */
	private boolean needsRefreshAction = false;

	/**
	 * True when the resource arrays need the playlist manager to build the list. It chooses the
	 * load path in onCreate, gates the file save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable = false;

	private boolean retainingInstance = false;

	/**
	 * When true, the next refreshPlaylistView or service connection starts playback at track 0 and
	 * then clears the flag. onCreate resets it to false on every creation.
	 */
	private boolean needsPlaylistRefresh = false;

	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * These views are looked up lazily on first use. onStop sets titleView and seekBar back to
	 * null so they are found again after a restart.
	 */
	private TextView titleView = null;

	private TextView currentTimeView = null;

	private TextView totalTimeView = null;

	private Toast toast = null;

	/**
	 * Placeholder tints, used until applyToolbarColors replaces them.
	 */
	private int activeTint = 0xDFFFFFFF;

	private int inactiveTint = 0xDFFFFFFF;

	/**
	 * The swatch color last applied to the music controls background. It is set only when the
	 * swatch supplied a color.
	 */
	private int toolbarColor;

	/**
	 * onPrepareDialog fills dialog 2 only while this is true. Dialog 2's OK button and its cancel
	 * both clear it, and the Bundle carries it across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The content view of dialog 2. onCreateDialog replaces it whenever the dialog is rebuilt, and
	 * onPrepareDialog and onSaveInstanceState search it for child views.
	 */
	private View trackInfoView = null;

	/**
	 * Vertical offset of dialog 2's scroll view. onSaveInstanceState reads it from the view, and
	 * onPrepareDialog posts it back after the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * The text shown in dialog 2's rows. A null or empty field hides its row, except the title,
	 * which falls back to the no-title string.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It must be set before showDialog(3), is written to the
	 * Bundle while non-null, and is cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;

	/**
	 * The running fetch. Cancelling dialog 3 and onDestroy both cancel it through this field.
	 */
	TrackInfoTask metadataTask;

	/**
	 * This is the uri of the live stream whose info fetch failed last. It is kept across
	 * recreation through the Bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string when the service stops.
	 */
	private String statusText = null;

	/**
	 * Set in onCreateOptionsMenu only while needsRefreshAction is true. A null value makes
	 * showRefreshProgress defer the spinner through refreshPending.
	 */
	private MenuItem refreshMenuItem = null;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It keeps its reference
	 * after an unbind or disconnect.
	 */
	private AudioService audioService = null;

	/**
	 * Only one of these two buttons is visible at a time. updatePlayPauseButtons switches them and
	 * looks them up if they are still null.
	 */
	private ImageButton playButton = null;

	private ImageButton pauseButton = null;

	/**
	 * The receivers are created and registered in onStart, and unregistered and set to null in
	 * onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver = null;

	private SetRingtoneReceiver setRingtoneReceiver = null;

	private PlaylistManagerReceiver playlistManagerReceiver = null;

	/**
	 * Set when cacheServiceConnection connects. The download and delete actions fall back to
	 * intents while it is null, but cancelling a download and resetting progress need it.
	 */
	private AudioCacheService audioCacheService = null;

	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding marks that a bindService call
	 * was made, and both are cleared in onStop.
	 */
	private boolean serviceBound = false;

	private boolean serviceBinding = false;

	private boolean cacheServiceBound = false;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask = null;

	/**
	 * Decides whether the share action is pinned to the toolbar or removed from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Switches for the context menu entries. A false value hides the entry, and an action selected
	 * anyway does nothing.
	 */
	private boolean allowRingtone = true;

	private boolean allowNotificationSound = true;

	private boolean allowAlarmSound = true;

	private boolean allowShare = true;

	private boolean blinkVisible = false;

	/**
	 * Used to post dialog work so it runs after the current callback, such as onPrepareDialog, has
	 * returned.
	 */
	private final Handler handler = new Handler();

	/**
	 * Visibility flips on each tick. blinkVisible starts false, so the first tick hides the
	 * current time and the next shows it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing toggles until setCurrentTimeText has looked up currentTimeView.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Looked up again on every updateSeekBar call. A null value stops seekUpdater from reposting.
	 */
	private SeekBar seekBar = null;

	private int displayRotation = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds the controls, restores the saved state and starts either a manager load or a direct
	 * build of the playlist. The order matters: the restored track info state decides the maximum
	 * cache age passed to loadPlaylist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean restoredTrackInfo = false;

		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio159118_activity_title);

		// The controls are inflated before the button lookups below, which search the activity's
		// whole view tree.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);

			// -1 leaves the inflated root with the id from its own layout rather than replacing
			// it.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons use this activity as their click listener. onClick tells them apart by view
		// id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Later methods call recyclerView.getAdapter() directly, so the layout is expected to
		// provide R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
		// size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not looked up yet.
		if (appNameId == -1) {
			appNameId = AppHelper.getAppNameId(this);
		}

		// Everything restored here mirrors what onSaveInstanceState writes. A key added there
		// needs a matching read here.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			// The screen counts as restoring track info when the dialog was open or a metadata
			// fetch was still pending.
			restoredTrackInfo = showingTrackInfo;

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				restoredTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);

			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);

			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);

			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);

			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);

			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// The saved status text is shown again straight away, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING);

			needsRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Cleared on every creation, so a recreated screen does not restart playback at track 0 by
		// itself.
		needsPlaylistRefresh = false;

		// While the manager is still loading, no second load is started. The result arrives later
		// as a PLAYLIST_LOADED broadcast.
		if (!Audio159118_PlaylistManager.isLoading(this)) {

			// Expandability is decided from the track types and files arrays. This overwrites any
			// value restored from the Bundle.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio159118_track_types, R.array.Audio159118_track_files);

			if (playlistExpandable) {
				// An expandable list always keeps the refresh item in the options menu.
				needsRefreshAction = true;

				// a freshly opened screen accepts a cached playlist up to one day old
				long maxAgeMilliSecs = 0;
				// A screen that is restoring a track info dialog or fetch passes 0 rather than the
				// one-day limit.
				if (!showingTrackInfo && !restoredTrackInfo) {
					// 86400000 ms = 24 h × 60 min × 60 s × 1000 ms.
					maxAgeMilliSecs = 86400000L;
				}

				// The answer comes back through playlistManagerReceiver, which onStart registers
				// after this call has already been made.
				this.loadPlaylist(maxAgeMilliSecs);
			} else {

				// Non-expandable playlists are built directly from the four resource arrays, with
				// no manager round trip.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// The same id string is used by expandPlaylist.
				pe.id = "Audio159118/playlist_629224_633959_159118";
				Playlist.PlaylistExpander expander = pe.withResources(this,
						R.array.Audio159118_track_files, R.array.Audio159118_track_titles,
						R.array.Audio159118_track_descriptions, R.array.Audio159118_track_types);
				// The modes come from the saved preferences, so a directly built list starts with
				// the user's last shuffle and repeat choices.
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerName = this.getClass().getName();
				playlist = expander.build();

				// This creates the adapter or hands it the new list, and then restores the saved
				// scroll row.
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// The chained assignment sets both flags. It runs only on a cold start, because a
				// restored Bundle already carried them.
				needsRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio159118_track_types, R.array.Audio159118_track_files);
			}

			// The refresh spinner is requested now. If the menu is not built yet,
			// showRefreshProgress defers it through refreshPending.
			if (Audio159118_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means "take the tint from the toolbar theme" rather than from a swatch.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two managed dialogs: 2 shows the track info view and 3 is an indeterminate wait
	 * shown during a fetch. Their contents are set in onPrepareDialog, which runs before every
	 * showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: {
			LayoutInflater factory = LayoutInflater.from(this);
			// The view is inflated without a parent because the dialog builder attaches it.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Both dismissing and cancelling clear the flag, so the dialog is not
						// reopened after the screen is recreated.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
		}
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running fetch and removes dialog 3.
					// The next request then builds a fresh one. Nothing happens if no task is
					// running.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Called before each showing of a managed dialog. For 2 it copies the trackInfo fields into
	 * the views, and for 3 it starts the fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Each optional field below is shown with its heading and divider only when non-empty.
			// Otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to the no-title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// The views are looked up from trackInfoView on each prepare, since onCreateDialog
				// replaces that view whenever dialog 2 is rebuilt.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the scroll position the dialog had before
						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// A final copy is needed so the anonymous Runnable can capture the
							// view.
							final ScrollView scrollView2 = scrollView;
							// The scroll is posted so it runs after the text just set has been
							// laid out. Scrolling earlier could be clamped to the old content
							// height.
							scrollView2.post(new Runnable() {
								@Override
								public void run() {
									// trackInfoScrollY is read when the runnable runs, not when it
									// is posted.
									scrollView2.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
		case 3: {
			// Dialog 3 starts the fetch while it is being prepared. Callers must set
			// pendingTrackItem before showDialog(3), otherwise the dialog just removes itself.
			final AudioItem item = pendingTrackItem;
			// item is a local copy because showTrackInfo, called on the live path below, sets
			// pendingTrackItem to null.
			if (item != null) {

				// Live items get stream metadata through MetadataFetchTask. Other items get tags
				// read from a bundled asset or a remote uri.
				if (item.source.isLive()) {
					// Live streams whose uri matches the last failed one skip the network fetch
					// and go straight to an empty info dialog.
					if (isNewHtml(item.uri)) {
						// Set again so the Bundle still carries the item if the screen is
						// recreated while the fetch runs.
						pendingTrackItem = item;

						// The listener gets this activity and the item, and receives the lookup
						// outcome.
						MetadataFetchTask.LookupListener listener = new AudioLookupListener(this, item);

						MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
						metadataTask = fetchTask;
						fetchTask.execute(new String[] { item.uri });
					} else {
						// This path opens dialog 2 without any fetch. With the empty metadata,
						// showTrackInfo leaves the stream lines blank.
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;

					TrackInfoListener listener = new TrackInfoCallback(this, item);

					// A bundled asset is handed over as a file descriptor from the AssetManager.
					// Any other uri goes to AudioInfoFetcher as a string.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;

						try {
							String filePath = item.uri;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "a" and uri "b.mp3" open "a/b.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filePath = folder + "/" + filePath;
							}
							// openFd throws an IOException when the asset cannot be opened this
							// way, which leads to the catch below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (IOException e) {
							// openFd failed. The pending fetch is dropped, and an empty info
							// dialog is shown from a posted runnable rather than inside
							// onPrepareDialog.
							e.printStackTrace();

							metadataTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								handler.post(new PlainTrackInfoRunnable(this, item));
							}
						}

					} else {
						AudioInfoFetcher fetcher = new AudioInfoFetcher(listener);
						metadataTask = fetcher;
						fetcher.execute(new String[] { item.uri });
					}

				}
			} else {
				// Nothing to fetch, for example after the fetch was cancelled. The dialog is
				// removed from a posted runnable, after preparation returns.
				if (handler != null) {
					handler.post(new LookupFailedRunnable(this));
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		// A vibrantColor of -1 means no swatch color was found. The controls keep their
		// background, and only the tints are reapplied.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// The tints are reapplied on both paths. A textColor of -1 sends applyToolbarColors back
		// to the toolbar theme.
		applyToolbarColors(textColor);
	}

	private void applyToolbarColors(int color) {
		// Active tint comes from the toolbar theme when color is -1, otherwise from color.
		// Inactive tint is a muted form of the active one, or equals it when no toolbar theme
		// resolves.
		if (color == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			// A theme id of 0 means the attribute did not resolve, so activeTint keeps its
			// previous value.
			if (toolbarThemeId != 0) {
				activeTint = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, toolbarThemeId));
			}
		} else {
			activeTint = color;
		}

		// Example: with no toolbar theme both tints end up equal, so the shuffle and repeat
		// indicators look the same on and off.
		inactiveTint = activeTint;
		// The theme id is looked up a second time because the first lookup runs only on the -1
		// path.
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, toolbarThemeId),
					activeTint);
		}

		// SRC_IN keeps each icon's shape and replaces its color with the tint.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// These locals shadow the fields of the same name, so the cached title and time views are
		// not changed here.
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeTint);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeTint);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint. updateShuffleIndicator and
		// updateRepeatIndicator raise them to active for an enabled mode.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeTint);
		}
	}

	/**
	 * Binds to AudioService, registers the three receivers and refreshes the seek bar. onStop
	 * undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding covers the gap between bindService and onServiceConnected, so a second
		// onStart in that gap does not bind twice. onStop clears both flags.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The intent names AudioService explicitly, and BIND_AUTO_CREATE creates the service
			// if it is not running yet.
			Intent serviceIntent = new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created here and set back to null in onStop. A null field is the sign that
		// registration is needed again.
		if (audioServiceReceiver == null) {
			// Only these five service broadcasts reach AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// With no service connected yet this only disables the bar. onServiceConnected calls
		// updateSeekBar again once the bind completes.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist, stops background work, unbinds, unregisters the receivers and
	 * forgets cached views, so that onStart can redo each step.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The playlist file is written only for expandable playlists, and only when the manager is
		// not already saving. This avoids queuing a second save.
		if (playlistExpandable && !Audio159118_PlaylistManager.isSaving(this)) {
			this.savePlaylistFile();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			this.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These are cleared so the next updateSeekBar and setTrackTitle look the views up again.
		// updateSeekBar also sets the title only while titleView is null.
		titleView = null;
		seekBar = null;

		// The spinner and any deferred spinner request are dropped while the screen is hidden.
		hideRefreshProgress();

		// The blink starts again in onServiceConnected after the rebind in onStart.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, the outcome of a manager job that finished while the screen was hidden is
		// picked up. EXPANDED runs the expansion again, and SAVED reloads with a one-day limit.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio159118_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The list position and the playback state are written to the activity's preferences each time
	 * the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		this.savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * The running fetch is cancelled and the pending item dropped, so that neither outlives the
	 * screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets retainingInstance before returning the superclass's retained object. The next onPause
	 * clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item is written only while a fetch is pending. On restore, its absence means no
		// fetch was running.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the dialog is showing. Otherwise the last stored
		// trackInfoScrollY is not written under this key.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		// The text fields are written even while the dialog is closed, so the values from the last
		// fetch survive recreation.
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(REFRESH_PENDING, refreshPending);

		outState.putBoolean(NEED_REFRESH_ACTION, needsRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Preferences are the main source for the repeat mode, defaulting to OFF. The playlist and the
	 * service serve only as fallbacks.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences stateSettings = this.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (stateSettings != null) {
			String listRepeat = stateSettings.getString(REPEAT_MODE, null);
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode. A
			// missing key gives OFF.
			repeatMode = Playlist.RepeatMode.valueOf(
					(listRepeat != null ? listRepeat : Playlist.RepeatMode.OFF.name()));
		}

		// Reached only if getSharedPreferences returned null, because a missing key already yields
		// OFF above.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
	 * and the preferences. message is shown as a toast when it is non-empty, and callers pass null
	 * to skip it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service is updated first, so playback follows the new mode even when there is no
		// local playlist.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences stateSettings = this.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (stateSettings != null) {
			SharedPreferences.Editor editor = stateSettings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				// commit writes synchronously, so the next getRepeatMode sees the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Uses the same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences stateSettings = this.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (stateSettings != null) {
			String listMode = stateSettings.getString(PLAYLIST_MODE, null);
			// valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode.
			// A missing key gives SEQUENTIAL.
			shuffleMode = Playlist.ShuffleMode.valueOf(
					(listMode != null ? listMode : Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// As in getRepeatMode, this fallback runs only when getSharedPreferences returns null.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
	 * saves the mode name and optionally shows message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Turning shuffle on reorders at once. Turning it off only changes the mode.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when it does not hold the same tracks as
				// this playlist, which was shuffled above. With no local playlist it is always
				// reshuffled.
				if (playlist != null ? (!servicePlaylist.hasSameTracks(playlist)) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences stateSettings = this.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (stateSettings != null) {
			SharedPreferences.Editor editor = stateSettings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of stacking.
			if (this.toast == null) {
				toast = Toast.makeText(Audio159118.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean canWriteSettings() {
		boolean canWrite = false;

		// From API 23 writing system settings needs a runtime check. Before that it was always
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	private boolean hasCellularPhone() {
		// With no TelephonyManager the device is assumed to have a phone.
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			// getPhoneType returns PHONE_TYPE_NONE on devices without a phone radio.
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * This returns false when the cache service is not bound, or when the uri is null or empty.
	 */
	private boolean hasCachedFile(String uri) {
		// Only the file at getPath(uri) is checked. Whether the cache service holds an entry for
		// the uri is not.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Code 50 ties the settings screen to onActivityResult. That method re-checks the permission
	 * and then continues with the storage permission, using the stored pending values.
	 */
	private void requestSettingsPermissionFor(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// The system settings screen is opened for this app's package, where
							// the user can grant the write-settings permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining or cancelling forgets the pending request.
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling with back or an outside tap clears the pending request, just
						// as the negative button does.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Codes 1, 2 and 3 mean ringtone, notification and alarm. They are used both as context menu
	 * groups and as permission request codes. The pending fields hold the track until the
	 * permission result arrives.
	 */
	private void requestStoragePermissionFor(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal, a rationale dialog is shown first. Its positive button
			// sends the request with the stored pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is used because this click arrives after
									// the method has returned. It still holds the code stored
									// above unless another request replaced it.
									ActivityCompat.requestPermissions(Audio159118.this,
											new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// With no rationale needed, the system prompt is requested directly, and
				// onRequestPermissionsResult receives requestCode.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission is already granted, so the sound is set at once and the pending request
			// cleared.
			switch (requestCode) {
			// Example: code 2 sets the track at pendingTrackIndex as the notification sound.
			case 1:
				setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Negative indices are ignored. Any other index starts playback of that row.
	 */
	@Override
	public final void onRowClick(int trackIndex) {
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
	}

	/**
	 * Builds the long-press menu for one row. An invalid index adds nothing, and an item that
	 * cannot be read gets a generic header and no track info entry.
	 */
	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int trackIndex) {
		// isValidIndex guards getItem, so a stale index from a changed list builds no menu.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				// The group id is the action code and the item id is the track index.
				// onContextItemSelected reads them back that way, so the numbers must stay in
				// step.
				menu.add(6, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone radio.
			if (allowRingtone && hasCellularPhone()) {
				menu.add(1, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			// The notification, alarm and share entries depend only on their switches.
			if (allowNotificationSound) {
				menu.add(2, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarmSound) {
				menu.add(3, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, using the item id as the track index. Groups
	 * 1–3 start the system sound permission chain, 4 shares, 6 shows track info, 14–18 control
	 * playback, and 11–13 and 19 manage the cache.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// handled starts true, so every known group reports the event as consumed even when it
		// does nothing.
		boolean handled = true;

		// The item id holds the track index set when the menu was built. -1 goes to the
		// superclass.
		int index = item.getItemId();
		int group = item.getGroupId();

		if (index != -1) {
			switch (group) {
			case 1:
				// An action that is disabled does nothing but still counts as handled.
				if (!allowRingtone) {
				} else if (canWriteSettings()) {
					// When settings can be written, the storage step runs next. Otherwise the
					// settings screen comes first, and onActivityResult resumes with the storage
					// step.
					this.requestStoragePermissionFor(1, index);
				} else {
					this.requestSettingsPermissionFor(1, index);
				}
				break;
			case 2:
				if (!allowNotificationSound) {
				} else if (canWriteSettings()) {
					this.requestStoragePermissionFor(2, index);
				} else {
					this.requestSettingsPermissionFor(2, index);
				}
				break;
			case 3:
				if (!allowAlarmSound) {
				} else if (canWriteSettings()) {
					this.requestStoragePermissionFor(3, index);
				} else {
					this.requestSettingsPermissionFor(3, index);
				}
				break;
			case 4:
				if (!allowShare) {
					break;
				}
				// The share text is built from the selected row, not from what the service is
				// playing.
				Intent intent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						String message = getListeningToText(selectedItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									AppHelper.getAppName(Audio159118.this, appNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(Audio159118.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio159118.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			// pendingTrackItem must be set before showDialog(3). That dialog's preparation reads
			// it to start the fetch.
			case 6: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);

					if (trackItem != null) {
						trackItem.source.isLive();

						pendingTrackItem = trackItem;

						showDialog(3);
					}
				}
				break;
			}
			// Groups 14 and 15 both start the chosen row through playTrack.
			case 14:
				this.playTrack(index);
				break;
			case 15:
				this.playTrack(index);
				break;
			case 16: {
				// Pause, stop and rewind act on the service only when this index is the service's
				// current track in this same playlist.
				if (audioService != null && playlist != null) {
					// isCurTrack needs both the same playlist and this row as its current index.
					// Any other row of the same list is ignored.
					boolean isCurTrack = ((playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)));
					if (isCurTrack) {
						audioService.startIndex = 0;
						audioService.setAutoplay(false);

						Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					boolean isCurTrack = ((playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)));
					if (isCurTrack) {
						audioService.startIndex = 0;
						audioService.setAutoplay(false);

						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			}
			case 18: {
				// rewind the track and forget its saved position
				if (audioService != null && playlist != null) {
					boolean isCurTrack = ((playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)));
					boolean cacheUpdated = false;
					// For the current track, playback is rewound and its stored progress zeroed.
					// For any other track, only the stored progress is zeroed.
					if (isCurTrack) {
						audioService.startIndex = 0;
						audioService.setAutoplay(false);

						// seekTo(0) rewinds only the service's player. The stored progress is
						// reset separately just below.
						audioService.seekTo(0);

						cacheUpdated = true;
						if (audioCacheService != null) {
							String uri = playlist.getUri(index);
							audioCacheService.setProgress(uri, 0);
						}
					} else if (audioCacheService != null) {
						cacheUpdated = true;
						String uri = playlist.getUri(index);
						audioCacheService.setProgress(uri, 0);
					}
					// Rows are redrawn only when a stored progress was changed.
					if (cacheUpdated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					// Downloads apply only to remote, non-live items. Group 11 requests autoplay
					// after downloading and group 12 does not.
					if (trackItem != null && trackItem.isDownloadable()) {
						boolean isEmbeddedStream = trackItem.source.isLive();
						if (!isEmbeddedStream) {
							// With the cache service bound it is called directly. Otherwise the
							// same request goes out as an intent that starts the service.
							if (audioCacheService != null) {
								// The third download argument matches the AUTOPLAY extra sent when
								// the service is not bound: false here, and true for group 11.
								audioCacheService.download(trackItem.uri, false, false);
							} else {
								Intent cacheIntent = new Intent(
										"com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
										"com.talnovo.birdsonggoldfinchnew.extra.FROM_URI",
										trackItem.uri);
								cacheIntent.putExtra(
										"com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
								// startService creates the cache service if needed and delivers
								// the request to it.
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable()) {
						boolean isEmbeddedStream = trackItem.source.isLive();
						if (!isEmbeddedStream) {
							if (audioCacheService != null) {
								audioCacheService.download(trackItem.uri, false, true);
							} else {
								Intent cacheIntent = new Intent(
										"com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(
										"com.talnovo.birdsonggoldfinchnew.extra.FROM_URI",
										trackItem.uri);
								cacheIntent.putExtra(
										"com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service. There is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						String downloadUri = trackItem.uri;
						audioCacheService.cancelDownload(downloadUri);
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (audioCacheService != null) {
							// deleteCache is the bound-service form of the DELETE intent below.
							audioCacheService.deleteCache(trackItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI",
									trackItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass, and its answer becomes the result.
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Inflates the options menu, pins or removes share, keeps or removes refresh, and remembers
	 * refreshMenuItem for the spinner. It returns whatever the superclass's three-argument
	 * onCreateOptionsMenu returns.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if (needsRefreshAction) {
			// refreshMenuItem is taken from each newly built menu, so a rebuilt menu gets a fresh
			// reference.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending) {
				showRefreshProgress();
			}
		} else {

			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// Any mode other than SEQUENTIAL checks the on entry.
				int menuItemId = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem child = submenu.findItem(menuItemId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				// Any unlisted mode falls back to checking the off entry.
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					menuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem child = submenu.findItem(menuItemId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles share, stop, refresh and the mode entries. Anything this method does not mark as
	 * handled goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.share: {
			String text = "";

			// The service's current track is preferred. The local list's current item is used only
			// when no service track exists.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getTrackTitle();
				// A title equal to the no-track text is not shared. With nothing to say, the
				// app name is used.
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// A current index of -1 on the local list means it has no current track, so
				// nothing is taken from it.
				text = getListeningToText(playlist.getCurrentItem());
			}

			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						AppHelper.getAppName(Audio159118.this, appNameId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.stop: {
			// Stop is sent only when a service is bound, but the action counts as handled either
			// way.
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		}
		case R.id.refresh:
			// The scroll position is saved first, so refreshPlaylistView can restore it when the
			// expanded list arrives.
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		// Shuffle items leave handled false, so they also reach the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// This entry always shows the no-current-track message.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		default:
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean isNewHtml(String uri) {
		// A null uri never counts as new. Any other uri is new unless it is the one that failed
		// last.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing is true and the service is playing this screen's
		// playlist.
		playing = (playing && this.isServicePlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the active tint. Every other mode
	 * resets the shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		final ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicatorView != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(
						this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView.setImageDrawable(
						this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		final ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorView != null) {
			switch (mode) {
			case OFF:
				indicatorView.setImageDrawable(
						this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(
						this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(
						this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
				indicatorView.setColorFilter(colorPrimary);
				indicatorView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView.setImageDrawable(
						this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * title is recorded as statusText even when the view is missing, so it is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Extras go in brackets in the order artist, album, year. For example, title "Song", artist
	 * "A" and album "B" give "Song (A, B)". With no extras the result is just "Song", and with no
	 * title the uri alone is used.
	 */
	private String getListeningToText(AudioItem item) {
		String trackName = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Example: title "Song", album "B", year "Y" and no artist give "Song (B, Y)".
				if (haveArtist || haveAlbum || haveYear) {
					trackName = item.title + " (";
					if (haveArtist) {
						trackName = trackName + artist;
						if (haveAlbum) {
							trackName = trackName + ", " + album;
						}
						if (haveYear) {
							trackName = trackName + ", " + year;
						}
					} else if (haveAlbum) {
						trackName = trackName + album;
						if (haveYear) {
							trackName = trackName + ", " + year;
						}
					} else if (haveYear) {
						trackName = trackName + year;
					}
					trackName = trackName + ")";
				} else {
					trackName = item.title;
				}
				// When the item asks for it, the uri is appended after a space.
				if (item.isStream()) {
					trackName = (trackName.length() > 0 ? trackName + " " : trackName);
					trackName = trackName + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackName = item.uri;
			}
		}

		// The name is wrapped in the listening_to string, so an item with neither title nor uri
		// yields that string with an empty name.
		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Looks the seek bar up again. While the service plays this playlist, it fills the range,
	 * position and time labels, starts the per-second updater, attaches the drag listener and sets
	 * the play or pause button.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is live only while the service plays this playlist. Otherwise it is disabled
			// and keeps its last values.
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);

				// With no track loaded only the progress is reset, and max, labels and title keep
				// their old values.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled in only after titleView was cleared, for example by
					// playTrack or onStop.
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}

					int seekPosition = audioService.getCurrentPosition();
					// -1 means the position is unknown and is shown as 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);

						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// getDuration is asked again rather than reusing the max set above. A result
					// of -1 shows 0:00.
					final int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// This starts the once-a-second seekUpdater chain, which reposts itself while
					// the service keeps playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Each call sets a new listener, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only when this screen's playlist is the one
						// playing. The time label follows the thumb either way.
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlayingPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Routes the control buttons by view id. Each playback action is sent to the service as an
	 * explicit intent through startService.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			// Play hands the service this playlist and starts at its current index, or at 0 when
			// there is no playlist.
			if (viewId == R.id.play) {
				// Nothing happens until the service is bound, and the tap is not queued.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn.
				if (this.isServicePlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					// previous and advance move only the local current index, and the redraw shows
					// the new selection.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio159118.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (this.isServicePlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio159118.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Each tap toggles between SEQUENTIAL and SHUFFLE and shows which one is now on.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step: OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				// Any other mode leaves the repeat mode unchanged and shows nothing.
				default:
					break;
				}
			}
		}
	}

	/**
	 * The adapter is created once and afterwards only given the new playlist. The list then
	 * scrolls to the first row saved by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {

			// The adapter gets this activity as its context, row listener and context menu
			// listener, along with the audio159118 row layout.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(Audio159118.this, this,
						Audio159118.this, playlist, R.layout.audio_list_row_audio159118));
			} else {

				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences opens a file private to this activity, separate from the PREFS file
			// that holds the modes.
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				int firstVisibleItem = state.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(firstVisibleItem);
				}
			}

			// needsPlaylistRefresh is cleared whether or not playback restarts, so the check runs
			// only once.
			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Computed up front but consulted only when the service is paused.
				boolean servicePlaylistIsPlaylist = playlist.isSameAs(servicePlaylist);

				// Playback restarts from track 0 when the service asks for a restart, or when it
				// is paused on some other playlist.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !servicePlaylistIsPlaylist)) {
					this.playTrack(0);
				}
				needsPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Asks the playlist manager to write the current list to PLAYLIST_FILE.
	 */
	private void savePlaylistFile() {
		Intent serviceIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.action.SAVE",
				null, this, Audio159118_PlaylistManager.class);
		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist is handed over through a static field before the service is started. The
		// intent carries only the file name.
		Audio159118_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(serviceIntent);
	}

	/**
	 * Writes the first fully visible row and, when a playlist exists, its playback state name and
	 * current index to the activity's preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, so 0 is stored. refreshPlaylistView reads the
			// value back under "listIndex".
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor stateEditor = state.edit();
				if (stateEditor != null) {
					stateEditor.putInt("listIndex", firstVisibleItem);

					if (playlist != null) {
						stateEditor.putString("playerState",
								playlist.playbackState.name());
						stateEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the screen goes
					// to the background.
					stateEditor.commit();
				}
			}
		}
	}

	/**
	 * isSameAs compares the local list with the service's list. The result is false whenever
	 * either one is missing.
	 */
	private boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * This runs every 1000 ms while playing and stops reposting once the service is no longer
	 * playing or seekBar is cleared.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Completes a bind started in onStart or playTrack. It stores the service, refreshes the
	 * controls, starts the pause blink and reconciles the service's playlist with this screen's.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder, and the service comes from its reference. Any
			// other binder type throws ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// serviceBinding stays true here. Only onStop clears both flags.
			serviceBound = true;
			updateSeekBar();

			// A service that is already paused at connection time starts the blinking time at
			// once, as a Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks adopts this screen's playlist. When it already holds
				// the same playlist, the screen adopts the service's instance instead. Both then
				// share one object, so the index the service advances shows up in the list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;

					audioService.startIndex = 0;
					audioService.setAutoplay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A refresh requested before the bind completed now plays track 0.
				if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}
			// Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
			// to the service's defaults once it is bound.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is reset. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the context menu actions and CacheSyncTask call the cache service directly
	 * instead of sending intents.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The cache index is opened from CACHE_FILE as soon as the service binds.
			audioCacheService.playAudio(CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * The local index is set first. The item is then taken from the adapter, and nothing is sent
	 * without both an item and a bound service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter. An index the adapter cannot resolve sends nothing, even
		// though the playlist's index was already moved.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoplay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", trackIndex);
			this.startService(playIntent);

			// titleView is cleared so the following updateSeekBar refreshes the title.
			titleView = null;
			// If not bound yet, the play intent is reused to bind. updateSeekBar then runs from
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The time label is looked up on first use and kept. onStop does not clear it.
	 */
	private void setCurrentTimeText(String newText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newText);
		}
	}

	private void setTotalTimeText(String newText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newText);
		}
	}

	/**
	 * An empty template with the current modes is handed to the manager. The manager fills it from
	 * the four resource arrays and saves it after expanding. The result returns as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio159118_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.id = "Audio159118/playlist_629224_633959_159118";
		pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		pe.shuffleMode = this.getShuffleMode();
		pe.repeatMode = this.getRepeatMode();
		pe.ownerName = this.getClass().getName();
		// The template is set before startService, so the request and its playlist go out
		// together.
		Audio159118_PlaylistManager.setCurrentPlaylist(pe.build());
		// The manager receives resource ids rather than arrays and reads the resources itself.
		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio159118_track_files);
		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio159118_track_titles);
		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio159118_track_descriptions);
		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio159118_track_types);

		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(serviceIntent);

		// The spinner stays up until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it,
		// or until onStop does.
		showRefreshProgress();
	}

	/**
	 * Replaces the refresh item's view with the indeterminate progress layout.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			// The spinner is showing, so no deferred request is needed.
			refreshPending = false;
		} else {
			// the menu is not built yet; show the progress once it is
			refreshPending = true;
		}
	}

	/**
	 * A null action view gives the refresh item back its normal icon.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshPending = false;
	}

	/**
	 * maxAge limits how old a saved file may be. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.action.LOAD",
				null, this, Audio159118_PlaylistManager.class);
		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		this.startService(serviceIntent);
	}

	/**
	 * Hands a reloaded or re-expanded playlist to the service. If the service is on a different
	 * playlist from both the old and the new one, it returns early and the service is left alone.
	 * Otherwise the service's current track is carried over into the new list.
	 */
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		// Nothing is done without both a bound service and a new list.
		if (audioService != null && updatedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// In both receiver paths playlist has already been set to updatedPlaylist, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.equals(playlist)) {
					// The service is playing some other playlist, so neither the service's list
					// nor updatedPlaylist's index is touched.
					if (!servicePlaylist.isSameAs(updatedPlaylist)) {
						return;
					}
					// keep the track the service is on selected in the new playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index counts only if the item at that index is the same
					// track the service reports as current. Otherwise the track is looked up in
					// the new list, first by item and then by uri.
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// indexOf is tried before indexOfUri, so an exact item match wins over
							// a match on uri alone.
							trackIndex = updatedPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = updatedPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					// A track missing from the new list (index -1) leaves updatedPlaylist's
					// current index as it was.
					if (updatedPlaylist.isValidIndex(trackIndex)) {
						updatedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new list takes the service's playback state only when the service already
				// had a playlist. With no service playlist this step is skipped, and the new list
				// is still installed below.
				updatedPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Reached on every path except the early return, so the service ends up with the new
			// list unless it plays another playlist.
			audioService.setPlaylist(updatedPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Fills the trackInfo fields from the item and the optional stream metadata, then opens dialog
	 * 2. onPrepareDialog calls it with TrackMetadata.empty() to skip the fetch.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
		// The task and pending item are cleared at once, so a rotation no longer re-runs the
		// fetch. All UI work is posted to the handler, which belongs to the thread that created
		// the activity.
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The wait dialog is discarded, so the next showDialog(3) builds a new one and
					// prepares it again.
					removeDialog(3);

					// The platform line separator joins the title with the stream title and
					// separates the stream lines.
					final String lineSep = System.getProperty("line.separator");
					// Metadata is compared by reference with TrackMetadata.empty(). Only a
					// non-empty result fills the stream lines.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						// A stream title is appended after a blank line. For example, "Title", two
						// separators, then the stream title.
						if (metadata.getStreamTitle().length() > 0) {
							trackInfoTitle = trackItem.title + lineSep + lineSep + metadata.getStreamTitle();
						} else {
							trackInfoTitle = trackItem.title;
						}

						// Example: any result that is not the empty one yields five lines from the
						// matching string resources, in the order status, current and unique
						// listeners, peak, max and bitrate.
						StringBuilder shoutcastText = new StringBuilder();
						// A non-zero online value shows as online. Listener counts and bitrate
						// follow, one per line.
						shoutcastText.append((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSep);
						shoutcastText.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(lineSep);
						shoutcastText.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep);
						shoutcastText.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep);
						shoutcastText.append(getString(R.string.metadata_bitrate, metadata.bitrate));

						trackInfoShoutcast = shoutcastText.toString();
					} else {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always blanked here, so their rows stay hidden in
					// dialog 2.
					trackInfoArtist = "";

					trackInfoAlbum = "";

					trackInfoYear = "";

					// The description always comes from the item itself, never from the metadata.
					trackInfoDescription = trackItem.description;

					// A fresh dialog starts at the top. Only a restored dialog reuses a saved
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Checks that the track can become the chosen system sound and hands the work to
	 * SetRingtoneService. Each refusal is reported with a long toast instead.
	 */
	private void setAsMediaTone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();

		// External storage must be mounted. Live streams cannot be used, and ringtones need a
		// phone radio.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (playlist != null) {
				// An out-of-range index leaves item null and leads to the could-not-get-item
				// toast.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(
								Audio159118.this,
								getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						// A ringtone on a device without a phone radio is refused. Notification
						// and alarm sounds are not affected by this check.
						Toast.makeText(
								Audio159118.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent soundIntent = new Intent(Audio159118.this,
								SetRingtoneService.class);
						// The item and the playlist folder go to SetRingtoneService, which
						// resolves the file.
						soundIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", item);
						// playlist.folder may be null or empty, and it is passed on unchanged.
						soundIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						soundIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", type);
						startService(soundIntent);
					}
				} else {
					Toast.makeText(Audio159118.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio159118.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					Audio159118.this,
					getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Gives the localized sound type name used in the failure toasts.
	 */
	private String getMediaTypeName(int mediaType) {
		String name = null;

		switch (mediaType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types above are valid. Any other value throws.
			throw new IllegalArgumentException(
					"Invalid type: " + mediaType);

		}

		return name;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		// The same click listener serves both buttons and tells them apart by which.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel)
				.create().show();
	}

	/**
	 * Finishes the storage permission step for codes 1–3. When the first result is granted, it
	 * sets the pending track as the ringtone, notification or alarm sound.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// An empty grantResults array is treated as a refusal.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// pendingTrackIndex is read here, before the fields are reset at the end of this
				// method.
				setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsMediaTone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		}

		// The pending request is cleared whatever the outcome, including for codes this screen
		// does not own.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only code 50, the write-settings screen, is handled here. The permission is read again with
	 * canWriteSettings rather than taken from resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				// -1 in either field means no request is pending, for example after it was
				// declined.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					this.requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// If the permission is still missing, the pending request is dropped and nothing
				// further happens.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass is called for every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Mirrors service broadcasts in the controls. Errors and now-playing text go to the title,
	 * positions to the seek bar, and state changes switch the buttons, the blink and the list
	 * markers.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();

			// Every service broadcast is ignored unless the service is playing this screen's
			// playlist.
			if (isServicePlayingPlaylist()) {
				if ("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(broadcastAction)) {
					String message = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				} else if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
					String nowPlaying = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");
					// An empty now-playing text shows the no-track string. While stopped, a real
					// title is cleared rather than replaced.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else if (audioService != null) {
						// Example: a stopped service sends a non-empty text while statusText holds
						// a real title, so the title becomes empty. If statusText already equals
						// the no-track text, the new text is shown.
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				} else if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
					if (seekBar != null) {
						// A missing position extra reads as 0.
						int position = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);

						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
				} else if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(broadcastAction)) {
					String stateName = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");

					intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);

					// valueOf throws when the state extra is missing or not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						// The current time blinks only on Paused; Playing, Preparing and Stopped
						// stop the timer and leave the time visible.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing takes the service's title and resets the progress and the time
					// label to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						// Paused leaves the seek bar where it is and starts blinking the current
						// time.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A real title is blanked on stop, and the no-track text is left as it is.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}

					// After any state change, rows are redrawn so their play markers follow the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces playlist, takes
	 * the saved modes, is synced into the service and shown. A failed load triggers
	 * expandPlaylist, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();

			if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction)) {
				// This must be worked out before playlist is replaced. Afterwards isSameAs would
				// compare against the new list. It is true only when a service is bound and either
				// has no playlist or holds this screen's playlist.
				boolean updateService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						updateService = true;
					}
				}

				// Modes are read from preferences before the swap and written onto the loaded
				// list. The user's choices therefore win over whatever the file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the list back through the same static slot that
				// savePlaylistFile and expandPlaylist fill.
				Playlist loadedPlaylist = Audio159118_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// A null result leaves the current playlist and all controls unchanged.
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the load path writes the file back. The expand path below skips this
					// because the expand request already asks the manager to save after expanding.
					savePlaylistFile();

					if (updateService) {
						// updateService can only be true when audioService was non-null above, so
						// this call has a bound service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// updateSeekBar runs after the service has the new list, so
					// isServicePlayingPlaylist already sees it.
					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction)) {
				// No usable saved playlist (missing, or older than the requested max age), so the
				// list is rebuilt from resources instead.
				Audio159118.this.expandPlaylist();
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction)) {
				// The same steps as the load path, except that no file is saved and no seek bar or
				// blink update follows.
				boolean updateService = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						updateService = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio159118_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is cleared even when the manager returned no playlist. Otherwise it
				// would stay up.
				hideRefreshProgress();
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)) {
			} else if ("com.talnovo.birdsonggoldfinchnew.Audio159118.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
				String statusString = intent
						.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a status name this enum lacks.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Only ERROR_EXPANDING hides the spinner. Other error statuses change
						// nothing on screen.
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcastAction = intent.getAction();

			if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)
					|| "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(broadcastAction)) {
			}
		}
	}

	/**
	 * The cache entries are reconciled with the playlist off the UI thread. The activity field
	 * must be set before execute, because doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio159118 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both preferences are read once per run, so a change made mid-run applies from
				// the next run.
				final boolean keepCached = CachePreferences.isCacheEnabled();
				final boolean useAutomaticDownloads = CachePreferences
						.isAutoDownload();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, the current track is a placeholder, and
					// isCurrentTrack is decided by item.isSameAs against it.
					AudioItem currentTrack = (playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int numTracks = activity.playlist.size();

					int i = 0;
					// The loop checks for cancellation on every track, so a cancel from onStop
					// ends it early.
					while (i < numTracks && !this.isCancelled()) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded flag survives only when caching is enabled and the
								// cached file exists. Otherwise it is cleared.
								if (cacheItem.downloaded
										&& !(keepCached && activity.hasCachedFile(uri))) {
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded automatically only if that
								// preference is on and the item is remote and not live.
								if (useAutomaticDownloads && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										boolean isLiveStream = item.source.isLive();
										if (!isLiveStream) {
											activity.audioCacheService.download(item.uri,
													false, false);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on a track that is no
									// longer current is reset to STOPPED.
									if (!playingCurrentPlaylist || !isCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (playingCurrentPlaylist && isCurrentTrack) {
								// A service that is neither playing nor paused leaves the current
								// track's mark as it was.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					}
				} else {
					// Without a bound audio service only stale downloaded flags are cleared, and
					// no play state is changed.
					final int numTracks = activity.playlist.size();

					int i = 0;
					while (i < numTracks && !this.isCancelled()) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).downloaded
									&& !(keepCached && activity.hasCachedFile(uri))) {
								activity.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
						i++;
					}
				}
			}

			// The result says whether any entry changed, so the list is redrawn only when needed.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object changed) {
			// doInBackground always returns a Boolean, so this cast holds.
			boolean updated = ((Boolean) changed).booleanValue();

			// A cancelled task does not touch the list.
			if (!this.isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
