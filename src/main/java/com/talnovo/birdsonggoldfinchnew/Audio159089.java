/*
 * Shows one playlist of audio tracks in a RecyclerView above a play, pause and seek bar, and
 * drives a bound AudioService by sending it start intents while also reading its state directly
 * and through broadcasts. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio159089_PlaylistManager, whose
 * broadcasts replace the playlist field, redraw the adapter and hand the list to the service.
 * onStart binds the service and registers the receivers; onStop saves, unbinds and unregisters
 * them. Track details pass through a progress dialog (id 3), whose preparation starts the fetch,
 * and then an info dialog (id 2).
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
 * Implements the row click and row context menu callbacks of PlaylistAdapter, which refreshList
 * hands this activity for, and View.OnClickListener for the control bar buttons wired in onCreate.
 */
public class Audio159089 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextMenuListener {

    /**
     * -1 until onCreate resolves the app name id.
     */
    int appNameId = -1;

    // Menu item ids for context menu:
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * GROUP_ID_RINGTONE, GROUP_ID_NOTIFICATION and GROUP_ID_ALARM map to request codes 1, 2 and 3
     * in onContextItemSelected, and the same codes serve as runtime permission request codes that
     * onRequestPermissionsResult decodes.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * The cache, play, pause, stop and progress groups are handled in onContextItemSelected, but
     * onCreateRowContextMenu adds only the track info, ringtone, notification, alarm and share
     * items.
     */
    private static final int GROUP_ID_CACHE_TRACK = 11;
    private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_CACHE_STATUS_TAPPED = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_PROGRESS_TAPPED = 18;
    private static final int GROUP_ID_CACHE_DELETE_TAPPED = 19;

    /**
     * Background colour of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady
     * and assigned only when that swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Tints for enabled and muted controls; the initial values last only until applyColorScheme
     * runs at the end of onCreate and recomputes both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * True while the info dialog (id 2) should be on screen. It is saved in the instance state, so
     * a recreated onCreate knows track info was showing and requests the playlist with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    private TextView titleView;
    private String statusText;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemId (row position)
     * carry a sound assignment across the write-settings screen and the storage permission prompt;
     * -1 in either means nothing is pending, and the handlers reset both to -1 when a request
     * ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each
     * newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Section texts for the info dialog: fillTrackInfo writes them, onPrepareDialog shows a
     * section only when its text is non-empty, and all of them survive recreation through the
     * instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch started by dialog 3, kept so that cancelling the dialog or destroying
     * the activity can cancel it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * URI of the last live stream whose metadata fetch failed with code -1 or -3;
     * differsFromLastHtml compares against it so a repeat request skips the fetch. It is written
     * from the fetch callback and kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand; it enables the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRestore;
    private CacheSyncTask cacheTask;
    /**
     * Track whose info dialog 3 fetches when it is prepared; it is saved as a parcelable so a
     * recreated activity resumes the fetch, and it is cleared once info is shown or the fetch is
     * cancelled.
     */
    AudioItem pendingTrack;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    /**
     * Set when showRefreshProgress runs before the options menu exists, so onCreateOptionsMenu can
     * put the spinner on refreshItem once it is found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh action; onCreate sets it to true only for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;
    /**
     * The list the adapter shows. It is replaced wholesale by the playlist manager broadcasts, or
     * by the service's own instance when onServiceConnected finds the two match, so code re-reads
     * the field rather than holding an old reference.
     */
    private Playlist playlist;
    private View trackInfoView;

    private AudioCache audioCache;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Keeps onStart from binding twice: it is set before bindService in onStart and playTrack and
     * cleared together with serviceBound in onStop, while serviceBound only becomes true when
     * onServiceConnected runs.
     */
    private boolean serviceStarting = false;
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;
    private boolean showShareMenu = true;

    private boolean indicatorVisible = false;

    /**
     * Created while the activity object is constructed on the main thread, so runnables posted to
     * it run there; showTrackInfo and onPrepareDialog use it to move dialog changes out of fetch
     * callbacks and out of a dialog's own preparation.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Binding callback for AudioService: the binder is a ServiceBinder whose serviceReference
     * yields the service instance that most of this activity then calls directly.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceBound is set before updateSeekBar; the seek bar and play and pause buttons
            // only come alive when the service is playing this activity's playlist.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Blink the current time while paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // When the service already holds a non-empty playlist that isSameAs this one, the
            // service's instance is adopted so the list shows its current index and state; when
            // the service has no tracks it receives this playlist. A non-empty service playlist
            // that does not match is left alone, so another list keeps playing.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // Use the current playlist from the audio service
                        playlist = p;

                        // Start at position 0
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        // The adapter exists only after refreshList has run, so it may still be
                        // null if the service connects first.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // If we're restoring the playlist state, start the first track
                if (pendingRestore) {
                    playTrack(0);
                    pendingRestore = false;
                }
            }

            // Set shuffle and repeat icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.playAudio("Audio159089_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks
     * while playback is paused; the tick timing belongs to BlinkTimer, and stopBlinking forces the
     * view visible again.
     */
    private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (indicatorVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second: it reposts itself with a 1000 ms delay only
     * while isPlaying is true, so it stops by itself after a pause or stop and updateSeekBar
     * starts it again. A position of -1 resets the time text to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    // Reset
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A swatchColor of -1 means no swatch, so the controls bar keeps its background; textColor
     * goes on to applyColorScheme, where -1 makes it derive the colours from the toolbar theme
     * instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout ll;
            ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyColorScheme(textColor);
    }

    /**
     * Inflates the controls bar from its ViewStub, wires the buttons, restores saved dialog and
     * menu state, then takes one of three paths to a playlist; the receivers and the service
     * binding are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio159089_activity_title);

        // View.NO_ID keeps the id of the inflated layout's root instead of giving it the stub's
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // Inflate the controls
            View inflated = stub.inflate();
            // Hide the view stub if unable to inflate
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // The button fields are looked up only while still null; updatePlayPauseButtons uses the
        // same lazy lookup.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton b;
        b = (ImageButton)findViewById(R.id.prev);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.next);
        if (b != null)
            b.setOnClickListener(this);

        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null)
            b.setOnClickListener(this);
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null)
            b.setOnClickListener(this);

        // recyclerView is used without a null check here and in later handlers, so the layout must
        // contain R.id.recycler. setHasFixedSize tells it that adapter changes do not alter its
        // own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppHelper.getAppNameId(this);

        // Becomes true when a track info fetch or dialog was live before recreation, which makes
        // the playlist load below use a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, or the value silently
            // comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrack != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The last title text is put back into the title view, so the bar is not blank until
            // the service reports again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRestore = false;

        // Three paths: if the manager is already loading or expanding, only the flags are set
        // (from the resource arrays on a fresh start, otherwise kept from the bundle) and a
        // spinner shows while it expands; an expandable playlist is requested from the manager;
        // any other playlist is built here from the resource arrays and shown at once.
        if (Audio159089_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Audio159089_track_types,
                                R.array.Audio159089_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio159089_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio159089_track_types,
                    R.array.Audio159089_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the playlist
                long maxAge = 24 * 60 * 60 * 1000;
                // The manager gets a one-day maximum age (24 * 60 * 60 * 1000 = 86,400,000 ms), or
                // 0 when track info was in progress before recreation; its answer returns as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                if (showingTrackInfo || gettingTrackInfo)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                // The expander gets the same id string, AUTOMATIC mode and owner name that
                // startPlaylistExpansion uses, plus the four track resource arrays and the stored
                // shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio159089/playlist_629224_633959_159089";
                Playlist.PlaylistExpander withTracks = expander.withResources(
                        this,
                        R.array.Audio159089_track_files,
                        R.array.Audio159089_track_titles,
                        R.array.Audio159089_track_descriptions,
                        R.array.Audio159089_track_types);
                withTracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        }

        // Give control to the volume rocker for music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null)
            displayRotation = d.getRotation();

        // -1 makes applyColorScheme derive the colours from the toolbar theme;
        // onToolbarSwatchReady may replace them later.
        applyColorScheme(-1);
    }

    /**
     * Asks Audio159089_PlaylistManager to load the saved file Audio159089_playlist.json if it is
     * no older than maxAgeMilli; the result is delivered to PlaylistManagerReceiver, which onStart
     * registers.
     */
    private void loadPlaylist(long maxAgeMilli) {
        Intent loaderIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.action.LOAD", null,
                this, Audio159089_PlaylistManager.class);
        loaderIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
                "Audio159089_playlist.json");
        loaderIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(loaderIntent);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the result
     * stays true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean r = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            r = Settings.System.canWrite(this);
        }

        return r;
    }

    /**
     * Stores the pending action, then on OK opens the system screen that grants this package
     * write-settings access, with request code 50 for onActivityResult; Cancel or dismissal drops
     * the pending action.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            i.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
                            startActivityForResult(i, 50);
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen. The result code is ignored because the grant is
        // checked again with canWriteSettings, and a grant moves on to the storage permission step
        // with the stored action.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Permission granted; continue with the storage permission
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setAsWithStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from setAsWithStoragePermission and select ringtone,
        // notification or alarm, and the row position comes from pendingItemId, which was set
        // before the prompt. A denial does nothing beyond clearing the pending fields below.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed on to the superclass.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Binds the service unless already bound or binding, registers each receiver once, then
     * refreshes the seek bar from a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start audio service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with BIND_AUTO_CREATE creates the service if needed, and
            // onServiceConnected completes the setup; PLAYER_TYPE is 0 here as in the play button
            // intent.
            Intent serviceIntent = new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // A null field marks an unregistered receiver; onStop unregisters and nulls each one, so
        // each is registered at most once at a time.
        if (audioServiceReceiver == null) {
            // Register broadcast receiver for state changed messages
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

        if (setRingtoneReceiver == null) {
            // Register broadcast receiver for ringtone messages
            IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Register broadcast receiver for playlist manager messages
            IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Check to see if player is playing one of our tracks
        updateSeekBar();
    }

    /**
     * Runs only when the activity returns from being stopped. For expandable playlists the
     * manager's saved status decides whether to expand again (EXPANDED) or reload the saved file
     * with a one-day age (SAVED); other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio159089_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpansion();
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Scroll position and current track are written to preferences on every pause, so refreshList
     * can scroll back after recreation or after a new load.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Undoes onStart: the playlist is saved unless the manager is already saving or expanding,
     * pending cache work is cancelled, the service is unbound and the receivers are unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio159089_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear text title and SeekBar view references (re-acquire later)
        titleView = null;
        seekBar = null;

        // Removes any spinner from the refresh item and clears progressPending, so no spinner
        // waits for the next menu.
        hideRefreshProgress();

    // The blink starts again in onServiceConnected after the rebind in onStart.
    stopBlinking();
    }

    /**
     * The share item is forced into the action bar when showShareMenu is true, and the refresh
     * item is kept only when refreshNeeded. refreshItem is stored so showRefreshProgress can put a
     * spinner on it, including a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
			menu.removeItem(R.id.share);
		}

        if (refreshNeeded) {
            // Get refresh action item
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the modes stored in preferences, so the radio state
     * follows changes made with the shuffle and repeat buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int childId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(childId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int childId;
                // default falls through to OFF, so any other mode shows as off.
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        childId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        childId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        childId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(childId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here go to the superclass. The shuffle entries leave handled false, so
     * they reach the superclass after changing the mode; the repeat entries count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                // Stop is sent as a start intent carrying the service's stop action, the same way
                // the other controls talk to the service.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                // Scroll and track state are saved first, so the list can return to them when the
                // expanded playlist arrives.
                savePlaylistState();

                startPlaylistExpansion();
                handled = true;
                break;
            }
            // Share text comes from the service's current track when it has one, else from this
            // list's current item through buildTrackLabel, else from the app name.
            case R.id.share: {
                String artistTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle;
                    currentTitle = audioService.getTrackTitle();

                    if (currentTitle != null) {
                        // The no_track placeholder is not shared as a title; a null or empty title
                        // adds nothing.
                        if (currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                            artistTitle += getString(R.string.listening_to, currentTitle);
                        }
                    }

                    // Append URL of current item if it came from the web
                    AudioItem current = audioService.getCurrentItem();
                    // Only streamed items append their URI, separated by a space when a title is
                    // already present.
                    if (current != null && current.isStream()) {
                        if (artistTitle.length() > 0)
                            artistTitle += " ";
                        artistTitle += current.uri;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        artistTitle = buildTrackLabel(current);
                    }
                }

                // Use theme name if no artist or title
                if (artistTitle.length() == 0)
                    artistTitle = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, artistTitle);

                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The menu item id carries the list position and the group id selects the action, as set up by
     * menu.add in onCreateRowContextMenu. An id of -1 or an unknown group is passed to the
     * superclass without being marked handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case GROUP_ID_RINGTONE: {
                    // Each sound action first needs write-settings access; without it the settings
                    // dialog opens and the action resumes from onActivityResult.
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(1, position);
                        } else {
                            // Show dialog to open settings screen
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case GROUP_ID_NOTIFICATION: {
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(2, position);
                        } else {
                            // Show dialog to open settings screen
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case GROUP_ID_ALARM: {
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(3, position);
                        } else {
                            // Show dialog to open settings screen
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case GROUP_ID_SHARE: {
                    if (allowShare) {
                        // A missing playlist or row shows an error toast and no share sheet; an
                        // untitled row still shares the listening_to text built from its URI.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String entryTitle = buildTrackLabel(track);

                                if (entryTitle.length() == 0)
                                    entryTitle = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, entryTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }
                case GROUP_ID_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            track.source.isLive();
                            // onPrepareDialog for dialog 3 reads pendingTrack, so it must be set
                            // before showDialog.
                            pendingTrack = track;
                            // The track info is fetched when the progress dialog is prepared
                            showDialog(3);
                        }
                    }
                    break;
                }
                case GROUP_ID_CACHE_TRACK: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        // Live sources and items that are not downloadable are skipped. With the
                        // cache service bound the download starts directly; otherwise an intent to
                        // AudioCacheService carries the URI and an AUTOPLAY flag, true here and
                        // false in GROUP_ID_CACHE_DOWNLOAD.
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case GROUP_ID_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case GROUP_ID_CACHE_CANCEL: {
                    // Cancel download of the tapped item
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Tapping the cache status plays the row just as GROUP_ID_PLAY and a row click do.
                case GROUP_ID_CACHE_STATUS_TAPPED: {
                    playTrack(position);
                    break;
                }
                case GROUP_ID_PLAY: {
                    playTrack(position);
                    break;
                }
                case GROUP_ID_PAUSE: {
                    // Pause and stop act only when the service is playing this playlist and the
                    // tapped row is its current index; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_ID_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case GROUP_ID_PROGRESS_TAPPED: {
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // For the current track the service seeks to 0 and the cached progress is
                        // reset as well; for any other track only the cache's stored progress is
                        // reset, which needs the cache service. The list is redrawn only when
                        // something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case GROUP_ID_CACHE_DELETE_TAPPED: {
                    // Delete the tapped item from the cache
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            } else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass result directly, skipping handled = true
                // below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Aligns a newly loaded playlist p with what the service plays, then hands p to the service.
     * Example: the service list's current index 3 holds X but the service plays Y, so p is
     * searched; indexOf(Y) gives 5 and p's index becomes 5, with indexOfUri tried when indexOf
     * finds nothing. If the service plays a list that isSameAs rejects, the method returns without
     * touching the service.
     */
    private void restoreTrackIndex(Playlist p) {
        // Use the known index of the current item from the playlist used by the audio service
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service list equals the activity's current playlist the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Prefer match by title and URL if possible
                            newIndex = p.indexOf(currentTrack);
                            // Try matching only by URL
                            if (newIndex == -1)
                                newIndex = p.indexOfUri(currentTrack.uri);
                        } else {
                            newIndex = -1;
                        }
                    }

                    if (p.isValidIndex(newIndex)) {
                        p.setCurrentIndex(newIndex);
                    }
                }
                // Update the known playback state
                p.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, which gives it p.
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stores in this activity's private preferences the first fully visible row (0 when none is,
     * since the layout manager reports -1), and when a playlist exists its playback state name and
     * current index; commit writes synchronously on the calling thread.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key is read back in onCreate under the same name; the saved pendingTrack lets a
     * recreated dialog 3 restart its fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // If we're getting track info, save the track being fetched
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        // TrackInfoScrollY is written only while the info dialog is showing; onCreate reads it
        // with a default of 0.
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Re-finds the seek bar. Only when the service plays this activity's playlist is it enabled,
     * its max set to the track duration and its progress to the current position, progressUpdater
     * started while playing and a listener installed that seeks on user drags; otherwise the bar
     * is disabled.
     */
    private void updateSeekBar() {
        // Update the seek bar position and player state
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only while titleView is null, which
                    // playTrack and onStop arrange, so the title is refreshed after those points.
                    if (titleView == null)
                        setTitleText(audioService.getTrackTitle());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // Reset
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The first poll is posted 1000 ms out, matching the interval at which
                        // progressUpdater reposts itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, since progress set from code arrives with fromUser
                        // false; a drag while another playlist plays only moves the time label.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignored
                    }
                });

                // Update play/pause indicators
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkScheduler != null)
            blinkScheduler.start();
    }

    /**
     * Does nothing until currentTimeView has been looked up, because it must restore that view to
     * visible after the timer stops.
     */
    private void stopBlinking() {
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Shows one of play and pause: pause while playing and the service holds this playlist, play
     * in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingOurPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the listening_to text for an item. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; a streamed item then appends a space and its URI. An item
     * without a title falls back to its URI or an empty string, and a null item yields an empty
     * title.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                trackTitle = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackTitle += " (";
                    if (haveArtist) {
                        trackTitle += artist;
                        if (haveAlbum)
                            trackTitle += ", " + album;
                        if (haveYear)
                            trackTitle += ", " + year;
                    } else if (haveAlbum) {
                        trackTitle += album;
                        if (haveYear)
                            trackTitle += ", " + year;
                    } else if (haveYear)
                        trackTitle += year;
                    trackTitle += ")";
                }

                if (item.isStream()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
            } else {
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0)
                    trackTitle = "";
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Dialog ids: 2 is the info alert built around trackInfoView, 3 the indeterminate progress
     * dialog shown while info is fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // views; it is inflated without a parent because the alert dialog attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling stops the fetch and removes the managed dialog, so the next
                // showDialog(3) builds a fresh one; without a running task the cancel does nothing
                // more.
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time showDialog is called for a managed dialog. For id 2 it fills the sections
     * from the trackInfo fields; for id 3 it starts the fetch for pendingTrack, so showing dialog
     * 3 is what begins the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the five optional sections (artist, album, year, stream status, description)
            // shows its heading, divider and text only when its value is non-empty; fillTrackInfo
            // sets artist, album and year to empty strings, so those stay hidden for tracks shown
            // through it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view;

                view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        view.setText(trackInfoTitle);
                    else
                        view.setText(getString(R.string.track_has_no_title));
                }

                View heading;
                View line;

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after layout, when the ScrollView
                        // has content to scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrack;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream is fetched only if its URI is not the last one that failed;
                    // otherwise the dialog goes straight to empty metadata.
                    if (differsFromLastHtml(item.uri)) {
                        pendingTrack = item;
                        // A failed fetch reports onError and then empty metadata. The URI of an
                        // unusable response (-1) or a bad HTTP status (-3) is remembered, so the
                        // next request for it skips the fetch; an I/O error (-2) may pass.
                        MetadataFetchTask.LookupListener callback = new MetadataFetchTask.LookupListener() {
                            @Override
                            public void onMetadataFound(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                if (code == -1 || code == -3)
                                    lastBadHtml = uri;
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrack = item;

                    // Local and asset tracks show only their playlist fields; the callback does
                    // not use the task's result, which is null on failure.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;

                        try {
                            String uri = item.uri;
                            // Assets are opened relative to the playlist folder when one is set:
                            // folder "audio" and uri "track1.mp3" give "audio/track1.mp3"; a null
                            // or empty folder uses the URI as it is.
                            String audioFolder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When openFd throws, the fetch state is cleared and the info dialog
                            // is still shown with the playlist fields, posted so it runs after
                            // this preparation returns.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        AudioInfoFetcher task = new AudioInfoFetcher(callback);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending track the progress dialog is removed through the handler rather
                // than from inside its own preparation.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Cancels any fetch still running and drops the service reference, so later callbacks see a
     * null audioService.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onRowClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Item ids carry the row position and group ids the action, which onContextItemSelected
     * decodes; the ringtone entry appears only when telephony is available, and an invalid
     * position adds nothing.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item;
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isTelephonyAvailable())
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (allowNotification)
                menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarm)
                menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE rules out setting a
     * ringtone.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Records the pending action, then either performs it at once when WRITE_EXTERNAL_STORAGE is
     * granted or requests the permission with requestCode, whose answer onRequestPermissionsResult
     * maps back to the sound type.
     */
    private void setAsWithStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemId = position;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so an
            // explanation dialog comes first and its OK makes the actual request with the stored
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio159089.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1: {
                    setAsSoundType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSoundType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSoundType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * source is not live and, for ringtones, that telephony exists; each failure shows a toast. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type,
     * and its answer is broadcast to SetRingtoneReceiver.
     */
    private void setAsSoundType(int position, int type) {
        // Need WRITE_EXTERNAL_STORAGE permission
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        t.show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks index as current, then needs both the adapter's item at index and a connected service.
     * The service gets the whole playlist and a play intent carrying TRACK_INDEX; if it is not yet
     * bound, the same intent is used to bind so onServiceConnected refreshes the controls,
     * otherwise updateSeekBar does it now.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Start at specified position; don't autoplay
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", index);
            startService(intent);

            // Re-acquire the title view later
            titleView = null;

            // Bind the service so that we can track player state and current track
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Publishes a playlist built from an expander with this list's id, owner and modes, but no
     * track arrays, as the manager's current playlist, then asks the manager to expand it from the
     * four resource arrays and save the result to Audio159089_playlist.json. A PLAYLIST_EXPANDED
     * broadcast, or an ERROR with status ERROR_EXPANDING, ends the spinner started here.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio159089_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio159089/playlist_629224_633959_159089";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        Audio159089_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio159089_track_files);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio159089_track_titles);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio159089_track_descriptions);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio159089_track_types);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
                "Audio159089_playlist.json");
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * SEQUENTIAL, and any other mode but SHUFFLE, resets the drawable and uses the muted
     * inactiveColor; SHUFFLE only switches the tint to activeColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton b;
        b = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (b != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    b.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    b.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, shuffling on the way into SHUFFLE,
     * except that the service list is not reshuffled when it holds the same tracks as this one.
     * The mode is stored under PLAYLIST_MODE in the preferences file that getShuffleMode reads,
     * and a non-empty reason is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String reason) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameTracks = playlist != null ? p.hasSameTracks(playlist) : false;
                if (!sameTracks)
                    p.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // Remember the shuffle mode for this playlist
        SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (reason != null && reason.length() > 0)
            showToast(reason);
    }

    /**
     * OFF shows the plain repeat drawable in the muted colour, ONE_TRACK the repeat-one drawable
     * and ALL_TRACKS the plain drawable, the last two tinted with activeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on this playlist, updates the icon and stores the mode
     * under REPEAT_MODE for getRepeatMode; a non-empty reason is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String reason) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        // Remember the repeat mode for this playlist
        SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (reason != null && reason.length() > 0)
            showToast(reason);
    }

    /**
     * The stored name, defaulting to SEQUENTIAL, goes through valueOf, which throws
     * IllegalArgumentException for a name that is not a constant, so the fallback chain below runs
     * only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        // Restore the shuffle mode used for this playlist
        SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name())
            );

        // Use playlist if we can't find a shuffle mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the stored default and as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Restore the repeat mode used for this playlist
        SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name())
            );

        // Use playlist if we can't find a repeat mode
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The test most controls use to decide whether the service's state belongs to this list; false
     * with no service or no playlist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With the refresh item present the spinner replaces its icon now; otherwise progressPending
     * asks onCreateOptionsMenu to do it.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

        progressPending = false;
    }

    /**
     * Control bar clicks: play, pause and stop go to the service as start intents, previous and
     * next depend on whether the service plays this list, and the indicators cycle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        // Start at specified position
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        // Play resumes at the playlist's current index, or 0 without a playlist.
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays another list or none, previous and next only move
                    // this list's current index and redraw the rows; playback is not touched.
                    if (isPlayingOurPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingOurPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode
                    // each time.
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
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * A textColor of -1 derives activeColor as the contrast colour of the toolbar theme's primary;
     * any other value is used as it is. inactiveColor is a muted mix of that primary and
     * activeColor, or equals activeColor when the theme attribute is missing (resId 0). Shuffle
     * and repeat get the muted tint here, and the icon updaters switch them to active when a mode
     * is on.
     */
    private void applyColorScheme(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, resId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, resId), activeColor);
        }

        // Set text colors
        ImageView v;
        v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t;
        t = (TextView)findViewById(R.id.track_title);
        if (t != null)
            t.setTextColor(activeColor);
        t = (TextView)findViewById(R.id.time_current);
        if (t != null)
            t.setTextColor(activeColor);
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        t = (TextView)findViewById(R.id.time_total);
        if (t != null)
            t.setTextColor(activeColor);
    }

    /**
     * True for a non-null URI that is not the last failed one; a null URI gives false, so such a
     * live item goes straight to empty metadata.
     */
    private boolean differsFromLastHtml(String lastHtml) {
        return lastHtml != null && !lastHtml.equals(lastBadHtml);
    }

    /**
     * Records text as statusText even when the view is missing, so it can be saved and shown again
     * by onCreate.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Needs the cache service to map the URI to a path; the file must exist at that path.
     */
    private boolean isCachedFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getPath(filePath)).exists();
    }

    /**
     * Reuses a single Toast instance, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * On a background thread, reconciles the cache service's per-track records with the playlist
     * and the audio service: downloaded flags are cleared for files that are not kept, queued
     * items start downloading when auto-download is on, stale PLAYING or STREAMING states become
     * STOPPED, and the service's current track gets STREAMING, PLAYING or PAUSED. The boolean
     * result tells onPostExecute whether to redraw; activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio159089 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepAfterPlaying = CachePreferences.isCacheEnabled();
                boolean downloadAll = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared against
                    // AudioItem.empty(), so no row is treated as the current track.
                    AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentTrack = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.contains(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filePath);
                                // A downloaded flag survives only when caching is enabled and the
                                // file exists on disk; with caching off every downloaded entry in
                                // the list is reset.
                                if (cacheItem.downloaded && !(keepAfterPlaying && activity.isCachedFile(filePath))) {
                                    activity.audioCacheService.setDownloaded(filePath, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only with auto-download on and
                                // only for downloadable, non-live items; otherwise a PLAYING or
                                // STREAMING record that is not the service's current track becomes
                                // STOPPED.
                                if (downloadAll && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused, whether or not the cache already had
                            // a record for it.
                            if (sameList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag sweep runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.audioCacheService.contains(filePath)
                                    && activity.audioCacheService.getItem(filePath).downloaded
                                    && !(keepAfterPlaying && activity.isCachedFile(filePath))) {
                                activity.audioCacheService.setDownloaded(filePath, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean)o;
            // A cancelled task leaves the list alone even if its loop finished.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Turns an item and its stream metadata into the dialog fields; metadata that is null or is
     * the same object as TrackMetadata.empty() leaves only the title and description.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty stream title follows the item title after two line separators, so title
            // "Morning" and stream title "Song X" show as "Morning", a blank line, then "Song X".
            if (metadata.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }

            String value = "";
            // A non-zero online value counts as online; the listener, peak, maximum and bitrate
            // lines follow, one per line separator.
            if (metadata.online != 0)
                value += getString(R.string.metadata_status_online);
            else
                value += getString(R.string.metadata_status_offline);
            value += newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            value += newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            value += newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners);
            value += newLine + getString(R.string.metadata_bitrate, metadata.bitrate);

            trackInfoShoutcast = value;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always set to empty strings here, so onPrepareDialog hides
        // those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then posts the UI work to the handler so it runs on the main
     * thread: dialog 3 is removed, the fields filled, the scroll reset and dialog 2 shown, whose
     * preparation reads those fields.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by its which argument; the
     * cancel listener covers dismissal by back press.
     */
    private void showPermissionDialog(String message,
                      DialogInterface.OnClickListener listener,
                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's events do not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingOurPlaylist()) {
                if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action)) {
                    // Current playback state
                    String state = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");
                    intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to be a PlaybackState name. Preparing shows
                    // the new title, the pause button and a reset time before playback begins.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null)
                                setTitleText(audioService.getTrackTitle());

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the seek bar and shows the play button.
                        case Stopped: {
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // Clear the title unless it already says there is no track
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused shows the play button and starts the time blink, which Preparing,
                        // Stopped and Playing all stop.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default:
                            break;
                    }
                    // Update the list in case the status changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and label only after updateSeekBar has found
                    // the seek bar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Set player status, or empty string if player is not playing
                    String newText = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes the no_track string; a non-empty text is blanked while
                    // the service is stopped and the title does not already read no_track.
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }

                    setTitleText(newText);
                } else if (!"com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action)
                        && "com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action)) {
                    // Errors show their message in the title; TRACK_CHANGED falls through this
                    // chain without any action.
                    String errorMessage = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither broadcast is acted upon
            if (!"com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces this one, keeps the
     * stored modes, is aligned with the service and redrawn; a missing saved playlist starts an
     * expansion; an expansion error ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // restartService is computed before playlist is replaced, so it compares the service
            // with the list shown until now; the service is given the new list only if it had none
            // or was playing that one.
            if ("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the service playlist if it is not playing a different playlist
                boolean restartService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio159089_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Maintain the previous shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreTrackIndex(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist also makes this list the manager's current playlist again
                    // before the save request.
                    savePlaylist();
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // The blink restarts here because updateSeekBar does not start it for a paused
                    // track.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start playlist expansion if none saved
                startPlaylistExpansion();
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only update the service playlist if it is not playing a different playlist
                boolean restartService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio159089_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // Maintain the previous shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreTrackIndex(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (restartService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // hideRefreshProgress runs even when the manager has no playlist, so the spinner
                // ends with this broadcast; no save is requested because the expand intent asked
                // for one.
                hideRefreshProgress();
            } else if (!"com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything, by hiding the spinner.
                String errorMessage = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    PlaylistStatus err = PlaylistStatus.valueOf(errorMessage);
                    switch (err) {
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
     * Creates the adapter on first use, with this activity as row click and context menu listener,
     * and later only swaps its playlist; it then scrolls to the row saved by savePlaylistState, or
     * 0 when none was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio159089));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to previous saved location
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (pendingRestore && playlist != null && audioService != null) {
                boolean tracksAreSame =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !tracksAreSame)) {
                    playTrack(0);
                }
                pendingRestore = false;
            }
        }
    }

    /**
     * Makes this list the manager's current playlist, then asks the manager to write it to
     * Audio159089_playlist.json, which loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent saverIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159089.PlaylistManager.action.SAVE", null,
                Audio159089.this, Audio159089_PlaylistManager.class);
        saverIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
                "Audio159089_playlist.json");
        Audio159089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverIntent);
    }
}
