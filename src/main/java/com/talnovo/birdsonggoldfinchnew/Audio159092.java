/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService. When
 * Audio159092_PlaylistManager is idle, onCreate either asks that service to load the saved
 * playlist file or builds the playlist directly from resource arrays. The manager replies with
 * broadcasts, and PlaylistManagerReceiver turns those into a refreshed list. onStart binds the
 * audio service and registers three receivers, and onStop undoes both, so service events reach the
 * UI only between those two calls. Playback commands go out as startService intents whose action
 * names come from the service, and AudioServiceReceiver mirrors the service's broadcasts in the
 * seek bar, time text, play/pause buttons and blinking clock. Shuffle and repeat modes live in
 * SharedPreferences and are copied onto both this activity's playlist and the service's playlist.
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
 * Acts as the click listener for the control bar and as the row click and row context-menu
 * callback for PlaylistAdapter; populateList passes this activity to the adapter in three argument
 * slots.
 */
public class Audio159092 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextMenuListener {

    //==============================================================================================
    // Constants
    //==============================================================================================

    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once and onPrepareDialog
     * refills it before every display; the progress dialog's onPrepareDialog branch is the place
     * where the track info lookup actually starts.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups

    private static final int TRACK_RINGTONE_MENU_ID = 1;
    /**
     * Context menu group ids. onContextItemSelected switches on the group id, while the item id
     * carries the row position. onCreateRowContextMenu adds only the info, ringtone, notification,
     * alarm and share groups; the other groups are handled when an item with that group id
     * arrives.
     */
    private static final int TRACK_NOTIFICATION_SOUND_MENU_ID = 2;
    private static final int TRACK_ALARM_SOUND_MENU_ID = 3;
    private static final int TRACK_SHARE_MENU_ID = 4;
    private static final int TRACK_INFO_MENU_ID = 6;
    private static final int TRACK_DOWNLOAD_AND_PLAY_MENU_ID = 11;
    private static final int TRACK_DOWNLOAD_MENU_ID = 12;
    private static final int TRACK_CANCEL_DOWNLOAD_MENU_ID = 13;
    private static final int TRACK_PLAY_MENU_ID = 14;
    private static final int TRACK_RESUME_MENU_ID = 15;
    private static final int TRACK_PAUSE_MENU_ID = 16;
    private static final int TRACK_STOP_MENU_ID = 17;
    private static final int TRACK_STOP_AND_PLAY_FROM_BEGINNING_MENU_ID = 18;
    private static final int TRACK_CACHE_MENU_ID = 19;

    // Permission request codes

    private static final int REQUEST_FROM_RINGTONE_MENU = 1;
    /**
     * The first three values are used both as runtime permission request codes and as
     * pendingPermissionType, so onRequestPermissionsResult can map each one back to a
     * RingtoneManager type. REQUEST_WRITE_SETTINGS_PERMISSION is the startActivityForResult code
     * for the system write-settings screen and sits apart from 1 to 3.
     */
    private static final int REQUEST_FROM_NOTIFICATION_SOUND_MENU = 2;
    private static final int REQUEST_FROM_ALARM_SOUND_MENU = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Shared preferences

    private static final String PREFERENCES = "com.talnovo.birdsonggoldfinchnew.AudioActivity";
    /**
     * Keys inside the PREFERENCES file. Each stores an enum constant name, written by
     * setShuffleMode and setRepeatMode and read back with valueOf, so a stored value must always
     * be a valid constant name.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    //==============================================================================================
    // Member variables
    //==============================================================================================

    // Set while showing an alert dialog for permission(s), used by onRequestPermissionsResult(...) & onActivityResult(...)
    private int pendingPermissionType = -1;
    /**
     * A value of -1 in either field means no ringtone request is pending. onActivityResult resumes
     * the flow only when both are set, and every cancel path, grant result and immediate success
     * resets both to -1.
     */
    private int pendingPermissionItem = -1;

    /**
     * Text fields of the track info dialog. applyTrackInfo fills them, onSaveInstanceState stores
     * them in the bundle, and onCreate restores them so onPrepareDialog can rebuild the dialog
     * after a configuration change.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info lookup is in progress. It is saved as a parcelable so a recreated activity
     * can restart the lookup, and it is cleared when the lookup finishes, fails to open an asset,
     * or is cancelled.
     */
    AudioItem pendingInfoItem;

    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single toast reused by showToast, so quick taps on shuffle or repeat replace the visible
     * text instead of queuing one toast per tap.
     */
    private Toast statusToast = null;

    /**
     * The list shown in the RecyclerView. It can be a different object from the service's
     * playlist; isSameAs decides whether the two count as the same list, and onServiceConnected
     * adopts the service's object when they do.
     */
    private Playlist playlist;

    int appNameId = -1;

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy, so it keeps its
     * last value after onStop unbinds.
     */
    private AudioService audioService;

    /**
     * Tint for play, pause, previous and next, and for the title and time text. This starting
     * value stays only when applyToolbarColors gets no details color and finds no toolbar theme.
     */
    private int primaryTint = -536870913;

    /**
     * Tint for the shuffle and repeat indicators in their off state; applyToolbarColors derives it
     * from primaryTint and the toolbar theme.
     */
    private int secondaryTint = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested keeps onStart from asking for a second bind while one is
     * outstanding; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * These four flags gate the ringtone, notification, alarm and share context-menu entries and
     * also the actions themselves in onContextItemSelected.
     */
    private boolean allowRingtone = true;

    private boolean allowNotificationSound = true;

    private boolean allowAlarmSound = true;

    private boolean allowShare = true;

    /**
     * When true, onCreateOptionsMenu keeps the toolbar share action and shows it always; when
     * false the share item is removed from the menu.
     */
    private boolean showShareAction = true;

    private static boolean sFirstLaunch = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sNavHelper = new AndromoActivity.ParentChecker();

    /**
     * Created when the activity is constructed, so its posts run on the main thread; used to
     * finish the track info flow from callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Set true by onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * True when the resource track lists can be expanded through Audio159092_PlaylistManager. It
     * decides whether the playlist is loaded and saved through the manager, whether onStop saves
     * it, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next onServiceConnected or populateList starts playback at track 0 and then
     * clears the flag. onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * The refresh toolbar item, or null when the menu has not been built or the refresh action was
     * removed. startProgressAnimation swaps its action view for a spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it once refreshMenuItem is known. It is also kept in the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist turns out to be
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be on screen. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the view only while it is set, and its saved value makes a recreated
     * activity ask for fresh metadata.
     */
    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog and onSaveInstanceState
     * look up the child views in it.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog. onSaveInstanceState records it while the dialog is
     * showing, and onPrepareDialog scrolls back to it after setting the description.
     */
    int trackInfoScrollY;

    /**
     * Last text passed to setTrackTitleText. It survives recreation through the saved state, and
     * the receiver compares it with the no-track string before blanking the title.
     */
    private String statusText;

    /**
     * isNewTrackHtml compares a live track's URI against this value; a match makes the info dialog
     * open with empty metadata instead of starting a fetch.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Background color of the control bar, taken from the toolbar swatch's dominant color.
     */
    private int accentColor;

    private AudioCache audioCache;

    /**
     * Set by cacheServiceConnection. While audioCacheService is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent, and cancel-download does
     * nothing.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    /**
     * Cancelled and set to null in onStop.
     */
    private CacheRefreshTask refreshTask;

    /**
     * Background lookup behind the progress dialog. Cancelling that dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingInfoTask;

    /**
     * Looked up again by refreshPlaybackUi and resetProgress, and set to null in onStop.
     */
    private SeekBar seekBar;

    /**
     * Looked up lazily by setCurrentTimeText; blinkHelper toggles its visibility while playback is
     * paused.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    /**
     * updatePlayPauseButtons shows one of these two buttons and hides the other, so they share one
     * spot in the control bar.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The visibility the blink runnable applies on its next tick; flipped after every tick.
     */
    private boolean blinkVisible = false;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Ringtone was set

            }
            else if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(action)) {

                // Ringtone was not set due to an error

            }

        }

    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Handles the manager service's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored shuffle and repeat modes; NOT_LOADED falls back to an expansion;
     * ERROR with ERROR_EXPANDING only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // The playlist was loaded from storage; get it from Audio159092_PlaylistManager and refresh the list

                boolean sameTrackList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes replace whatever modes the loaded playlist carried, so the
                // user's last choice is kept across loads.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio159092_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the current list and the service
                // untouched.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio159092.this, playlist);
                    populateList();
                    refreshMenuState(Audio159092.this);
                    savePlaylist();

                    // sameTrackList was computed before playlist was replaced: it is true when the
                    // service is set and holds either no playlist or one that isSameAs the old
                    // list. Only then is the service moved to the new object, with startIndex
                    // reset to 0.
                    if (sameTrackList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this list gets the blinking clock, matching what
                    // onServiceConnected does.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink(Audio159092.this);
                    }
                }

            }
            else if ("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist could not be loaded from storage; expand it from the static tracks instead

                expandPlaylist();

            }
            else if ("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The playlist was expanded from static tracks; get it from Audio159092_PlaylistManager and update the list

                boolean sameTrackList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio159092_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio159092.this, playlist);
                    populateList();
                    refreshMenuState(Audio159092.this);

                    // Same rule as the LOADED branch: the service is moved to the new list only if
                    // it held no playlist or the same list as before.
                    if (sameTrackList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner started by expandPlaylist stops here even when the manager returned
                // no playlist.
                stopProgressAnimation();

            }
            else if ("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // The playlist was saved to storage

            }
            else if ("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.ERROR".equals(action)) {

                // An error occurred

                String statusString = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    // valueOf throws if the STATUS extra is not the name of a PlaylistStatus
                    // constant, so the sender must always put a constant name there.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {

                        case ERROR_EXPANDING:

                            // We failed to expand the playlist

                            stopProgressAnimation();

                            break;

                        default:

                            break;

                    }

                }

            }

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors the service's broadcasts in the controls. Every event is dropped unless
     * isPlaybackActive, so a service playing a different playlist never moves this screen's seek
     * bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");
                intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {

                    // Preparing shows the new title, switches to the pause button and zeroes the
                    // seek bar and clock before a duration is known.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink(Audio159092.this);

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        break;

                    // After a stop the progress is zeroed, play is shown and the title is blanked,
                    // unless the current text is null or already the no-track string, which then
                    // stays.
                    case Stopped:

                        resetProgress(Audio159092.this);
                        updatePlayPauseButtons(false);
                        stopBlink(Audio159092.this);

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    // refreshPlaybackUi reads duration and position from the service and restarts
                    // the once-a-second progressUpdater.
                    case Playing:

                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink(Audio159092.this);

                        break;

                    // Paused shows the play button and blinks the clock until the next Preparing,
                    // Stopped or Playing state stops the blink.
                    case Paused:

                        updatePlayPauseButtons(false);
                        startBlink(Audio159092.this);

                        break;

                    default:

                        break;

                }

                // Update the adapter

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are redrawn after each state change so they can reflect the new
                // playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // The position is applied to the seek bar directly, whose maximum
                    // refreshPlaybackUi set from getDuration, so both values use the service's
                    // units.
                    int seekPosition = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));

                }

            }
            else if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String newText = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");

                // A null or empty text becomes the no-track string. A non-empty text that arrives
                // while the service is stopped is blanked, except when statusText is null or
                // already the no-track string.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }

                setTrackTitleText(newText);

            }
            else if ("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do

            }
            else if ("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action)) {

                // A null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }

            }

        }

    }

    /**
     * Reconciles playlists when the bind completes. A service with no playlist or an empty one
     * gets this list with autoplay off, so play works at once; a service already on the same list
     * makes this activity adopt the service's object and repoint the adapter to it. A service on
     * any other list is left as it is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            refreshPlaybackUi();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink(Audio159092.this);
            }

            // Refresh the playlist adapter

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {

                    // Initially populate the audio service so we can play immediately

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                }
                else if (playlist.isSameAs(servicePlaylist)) {

                    // Taking the service's object means index and playback state changes made by
                    // the service are seen directly by this screen and its adapter.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // A refresh requested before the bind finished starts playback at the first track
                // now.
                if (refreshPending) {

                    playTrackAt(0);

                    refreshPending = false;

                }

            }

            refreshMenuState(Audio159092.this);

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;

        }

    };

    /**
     * On connect, stores the cache service, sets the bound flag and calls playAudio with the fixed
     * cache file name. On disconnect, it drops the flag and audioCache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.playAudio("Audio159092_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheServiceBound = false;

            audioCache = null;

        }

    };

    // Blinks the current time while playback is not running
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            // Each tick shows or hides the clock according to blinkVisible and then flips it, so
            // the text alternates at the rate BlinkTimer ticks. A missing clock view makes the
            // tick do nothing.
            if (currentTimeView != null) {

                if (blinkVisible) {

                    currentTimeView.setVisibility(View.VISIBLE);

                }
                else {

                    currentTimeView.setVisibility(View.INVISIBLE);

                }

                blinkVisible = !blinkVisible;

            }

        }

    });

    //==============================================================================================
    // Runnables
    //==============================================================================================

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            // Copies the service position into the seek bar and clock, then posts itself again a
            // second later while the service is playing. When playback stops, the chain ends until
            // refreshPlaybackUi posts it again. A position of -1 shows 0:00 in the clock.
            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }

            }

        }

    };

    //==============================================================================================
    // Overrides
    //==============================================================================================

    private static void refreshMenuState(final Audio159092 activity) {

        // Reads both modes from preferences and redraws the shuffle and repeat indicators in the
        // control bar; the checked entries in the options menu are set separately by
        // onPrepareOptionsMenu.
        Playlist.ShuffleMode shuffleMode = activity.loadShuffleMode();
        activity.updateShuffleIcon(shuffleMode);

        Playlist.RepeatMode repeatMode = activity.loadRepeatMode();
        activity.updateRepeatIcon(repeatMode);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio159092_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout file, and a null inflate result hides the stub.
        final ViewStub frameStub = (ViewStub) findViewById(R.id.music_controls);
        if (frameStub != null) {
            frameStub.setLayoutResource(R.layout.music_controls);
            frameStub.setInflatedId(View.NO_ID);
            View layout = frameStub.inflate();
            if (layout == null) {
                frameStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if it is not already cached; all six controls send their
        // clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: recyclerView is used later in several places
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set. The value is later passed to AppHelper.getAppName for the share
        // fallback text.
        if (appNameId == -1) {
            appNameId = AppHelper.getAppNameId(this);
        }

        // True when the activity is recreated while a track info lookup or dialog was live; it
        // makes the playlist load below use a max age of 0 instead of DEFAULT_MAX_AGE.
        boolean refreshMetadata;

        if (savedInstanceState != null) {

            // Get the "showing track info dialog" status

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get any track info lookup that must be restarted

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            refreshMetadata = pendingInfoItem != null || showingTrackInfo;

            // Restore the info fields; they'll be used to redisplay the track info dialog

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Restore the scroll position

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status text

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Get toolbar/menu state

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else {

            refreshMetadata = false;

        }

        // Reset on every create, so a refresh flagged in an earlier instance is not carried over.
        refreshPending = false;

        // When the manager is neither loading nor expanding, this instance decides how to get its
        // list; otherwise it waits for the manager's broadcast and only restores flags and the
        // spinner.
        if (!Audio159092_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable lists go through the manager and the file Audio159092_playlist.json; any
            // other list is built right here from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159092_track_types, R.array.Audio159092_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // DEFAULT_MAX_AGE is 24 hours, the maximum age allowed for the saved playlist file on
                // a normal start.
                long maxAgeMillis;
                if (!showingTrackInfo && !refreshMetadata) {
                    maxAgeMillis = Audio159092_PlaylistManager.DEFAULT_MAX_AGE;
                }
                else {
                    // A max age of 0 is passed when the info dialog or its lookup must be
                    // restored, instead of the default age used on a normal start.
                    maxAgeMillis = 0L;
                }

                startPlaylistLoad(maxAgeMillis);

            }
            else {

                // Uses AUTOMATIC expansion, the stored modes and the same id string as
                // expandPlaylist, with this class's name as owner.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio159092/playlist_629224_633959_159092";
                Playlist.PlaylistExpander resourcesExpander = pe.withResources(this, R.array.Audio159092_track_files, R.array.Audio159092_track_titles, R.array.Audio159092_track_descriptions, R.array.Audio159092_track_types);
                resourcesExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourcesExpander.shuffleMode = loadShuffleMode();
                resourcesExpander.repeatMode = loadRepeatMode();
                resourcesExpander.ownerName = getClass().getName();
                playlist = resourcesExpander.build();

                // Show the new playlist

                populateList();

            }

        }
        else {

            // After a fresh start while the manager is busy, the expandable flag is recomputed
            // from the resource arrays; after recreation it already came from the saved state.
            if (savedInstanceState == null) {

                // Redo the check

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio159092_track_types, R.array.Audio159092_track_files);

            }

            // Only an expansion in progress shows the spinner; a plain load in progress does not.
            if (Audio159092_PlaylistManager.isExpanding(this)) {
                startProgressAnimation();
            }

        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the tints come from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // If we're getting track info, save the item so we can restart the lookup

        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        // Remember if we're showing track info

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise no TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and shown again through setTrackTitleText.
        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected arrives later on the
        // main thread, so code right after this call still sees the previous audioService value.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;
            Intent i = new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);

        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters it and sets the field to null, so a later onStart registers it again and
        // never twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls from whatever audioService the last connection left;
        // onServiceConnected refreshes again once a new bind completes.
        refreshPlaybackUi();

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the first fully visible row, plus the playlist's state and current track, to the
        // activity's own preferences; populateList reads the row index back.
        savePlaybackPosition();

        retainingConfig = false;

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is written on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio159092_PlaylistManager.isSavingOrExpanding(this)) {

            // Save the current playlist state

            savePlaylist();

        }

        if (refreshTask != null) {

            // Cancel any existing task

            refreshTask.cancel(true);
            refreshTask = null;

        }

        // Unbinding clears both flags so the next onStart binds again.
        if (serviceBound) {

            unbindService(audioServiceConnection);

            serviceBound = false;
            bindRequested = false;

        }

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

        // With titleView null, the next refreshPlaybackUi rewrites the title from the service, and
        // setTrackTitleText looks the view up again.
        titleView = null;

        seekBar = null;

        stopProgressAnimation();

        // The blink starts again in onServiceConnected after the rebind in onStart.
        stopBlink(this);

    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // On return to an expandable playlist, an EXPANDED status triggers a new expansion and
        // SAVED triggers a load of the saved file within the default age; any other status does
        // nothing.
        if (playlistExpandable) {

            // Make sure the playlist is updated

            AdManager.refresh();

            PlaylistStatus status = Audio159092_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                // Reexpand the playlist

                expandPlaylist();

            }
            else if (status == PlaylistStatus.SAVED) {

                startPlaylistLoad(Audio159092_PlaylistManager.DEFAULT_MAX_AGE);

            }

        }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For DIALOG_TRACK_INFO this copies the stored fields into the dialog and hides each
        // section whose text is null or empty. For DIALOG_GETTING_TRACK_INFO it starts the lookup
        // for pendingInfoItem.
        if (id == DIALOG_TRACK_INFO) {

            if (showingTrackInfo && trackInfoView != null) {

                // Track title

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows a placeholder string instead of hiding the title row.
                    if (trackInfoTitle != null && !trackInfoTitle.isEmpty()) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // A section's heading, divider line and text are shown or hidden together. The
                // same pattern repeats for album, year, stream info and description.
                if (trackInfoArtist != null && !trackInfoArtist.isEmpty()) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Album

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && !trackInfoAlbum.isEmpty()) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Year

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && !trackInfoYear.isEmpty()) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Shoutcast info

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && !trackInfoShoutcast.isEmpty()) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Description

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && !trackInfoDescription.isEmpty()) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out; the saved offset is reapplied only when there is a description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);

                                }

                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }

            }

        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Live tracks use MetadataFetchTask on the stream URI, unless the URI equals
            // lastBadHtml, in which case the info dialog opens at once with empty metadata. Other
            // tracks use AssetInfoTask for bundled assets and AudioInfoFetcher for everything
            // else.
            final AudioItem item = pendingInfoItem;

            if (item != null) {

                if (item.source.isLive()) {

                    // Live streams are looked up through their stream's status page

                    if (isNewTrackHtml(item.uri)) {

                        pendingInfoItem = item;
                        // The listener holds this activity and the item; the task is kept in
                        // pendingInfoTask so the progress dialog's cancel handler and onDestroy
                        // can stop it.
                        MetadataFetchTask.LookupListener callback = new Audio159092LookupListener(this, item);

                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        pendingInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });

                    }
                    else {
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }

                }
                else {

                    pendingInfoItem = item;
                    TrackInfoListener callback = new Audio159092TrackInfoListener(this, item);

                    if (item.isAsset()) {

                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path gets the playlist folder as a prefix when one is set.
                            // For example, folder "birds" and url "a.mp3" give "birds/a.mp3", and
                            // an empty folder leaves "a.mp3". A playlist not yet loaded counts as
                            // no folder.
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the pending task and item are
                            // cleared and Audio159092TrackInfoRunnable is posted with the item.
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio159092TrackInfoRunnable(this, item));
                            }
                        }

                    }
                    else {

                        // Get info for the track

                        AudioInfoFetcher fetchTask = new AudioInfoFetcher(callback);
                        pendingInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });

                    }

                }

            }
            else if (handler != null) {

                // No pending item: Audio159092ToastRunnable is posted instead of a lookup.
                handler.post(new Audio159092ToastRunnable(this));

            }

        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            // An indeterminate progress dialog. Cancelling it, including with the back button,
            // cancels the lookup, clears the pending state and removes the dialog, so the next
            // showDialog builds a new one.
            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (pendingInfoTask != null) {

                            // Cancel the background task

                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingInfoItem = null;

                            // Kill the dialog (we can be called from the back button)

                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                        }

                    }

                });

                break;

            case DIALOG_TRACK_INFO:

                // Inflated without a parent because the alert dialog supplies its own container;
                // kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).

                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // Both ways of closing the dialog clear the flag, so onSaveInstanceState
                        // no longer records it as showing.
                        showingTrackInfo = false;

                    }

                }).

                setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        showingTrackInfo = false;

                    }

                }).

                create();

                break;

            default:

                dialog = super.onCreateDialog(id);

        }

        return dialog;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {

            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }
        else {

            // Remove the share action if it's not configured

            menu.removeItem(R.id.share);

        }

        // The refresh item is kept only when needed. A spinner requested before the menu existed
        // starts now that refreshMenuItem is set.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {

                startProgressAnimation();

            }

        }
        else {

            // Remove the refresh button

            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem subItem;

        // Checks the submenu entry matching each stored mode. Any shuffle mode other than
        // SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                subItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The lookup task is cancelled and the pending item dropped; audioService is set to null
        // here rather than when unbinding.
        if (pendingInfoTask != null) {
            // Cancel the background task
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            // The share text is built from the service's track title, plus the URI for a stream.
            // With no track in the service, it uses the playlist's current item, and if both give
            // nothing it falls back to the app name. Example: title Dawn on a stream at uri u
            // gives the listening_to text for Dawn, then a space and u.
            case R.id.share:
            {
                String playingString = "";

                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingString = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (playingString.length() > 0) {
                            playingString += " ";
                        }
                        playingString += currentItem.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingString = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playingString.length() == 0) {
                    playingString = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingString);

                startActivity(intent);

            }
            break;

            case R.id.stop:
            {
                if (audioService != null) {
                    // The stop action name comes from the service itself, and the intent targets
                    // the service's own class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case R.id.refresh:

                // Save the current position

                savePlaybackPosition();

                // Start an expansion

                expandPlaylist();

                break;

            // Shuffle entries update the state and then report the item as not handled, so the
            // base class also receives it; repeat entries do that only when there is no playlist.
            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:

                String message = getString(R.string.no_current_track);

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                break;

            default:

                handled = false;

        }

        // The || short-circuits, so the base class handles the item only when this method left it
        // unhandled.
        return handled || super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        // Items carry the row position as their item id and the action as their group id; an id of
        // -1 means the item did not come from onCreateRowContextMenu and goes to the base class.
        final int position = item.getItemId();

        if (position == -1) {

            handled = super.onContextItemSelected(item);

        }
        else {

            AudioItem audioItem;

            switch (item.getGroupId()) {

                // Ringtone, notification and alarm actions first need write-settings access on API
                // 23 and later, and then storage permission. Both paths remember the request type
                // and row so the result callbacks can finish with setAsRingtone.
                case TRACK_RINGTONE_MENU_ID:

                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_FROM_RINGTONE_MENU, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_FROM_RINGTONE_MENU, position);
                        }
                    }

                    break;

                case TRACK_NOTIFICATION_SOUND_MENU_ID:

                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_FROM_NOTIFICATION_SOUND_MENU, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_FROM_NOTIFICATION_SOUND_MENU, position);
                        }
                    }

                    break;

                case TRACK_ALARM_SOUND_MENU_ID:

                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_FROM_ALARM_SOUND_MENU, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_FROM_ALARM_SOUND_MENU, position);
                        }
                    }

                    break;

                case TRACK_SHARE_MENU_ID:

                    if (allowShare) {

                        Intent intent = null;

                        if (playlist != null) {

                            // A missing item at the row gives an error toast and no share; a
                            // missing playlist gives a different error toast.
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {

                                String listeningToString = buildNowPlayingText(audioItem);

                                if (listeningToString.length() == 0) {
                                    listeningToString = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningToString);

                            }
                            else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            }

                        }
                        else {

                            Toast.makeText(Audio159092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                    }

                    break;

                case TRACK_INFO_MENU_ID:

                    if (playlist != null) {

                        AudioItem track = playlist.getItem(position);
                        if (track != null) {

                            track.source.isLive();

                            // pendingInfoItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the lookup.
                            pendingInfoItem = track;

                            showDialog(DIALOG_GETTING_TRACK_INFO);

                        }

                    }

                    break;

                case TRACK_DOWNLOAD_AND_PLAY_MENU_ID:

                    if (playlist != null) {

                        AudioItem track = playlist.getItem(position);
                        // Downloads are offered only for downloadable, non-live tracks. With the
                        // cache service bound the call is direct; otherwise an intent starts
                        // AudioCacheService with the URI and AUTOPLAY true. The plain download
                        // case differs only in its last argument and AUTOPLAY false.
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                        }

                    }

                    break;

                case TRACK_DOWNLOAD_MENU_ID:

                    if (playlist != null) {

                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {

                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
                                startService(intent);
                            }

                        }

                    }

                    break;

                case TRACK_CANCEL_DOWNLOAD_MENU_ID:

                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback for it.
                    if (playlist != null && audioCacheService != null) {

                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }

                    }

                    break;

                // Play and resume both call playTrackAt, which hands the position to the service.
                case TRACK_PLAY_MENU_ID:

                    playTrackAt(position);

                    break;

                case TRACK_RESUME_MENU_ID:

                    playTrackAt(position);

                    break;

                case TRACK_PAUSE_MENU_ID:

                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; startIndex and autoplay are reset before the command is
                    // sent.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        // Pause playback

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

                    }

                    break;

                case TRACK_STOP_MENU_ID:

                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        // Stop playback

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                    }

                    break;

                case TRACK_STOP_AND_PLAY_FROM_BEGINNING_MENU_ID:

                    if (audioService != null && playlist != null) {

                        boolean updateList;

                        // For the current track, the player seeks to 0 and the cached progress is
                        // zeroed if the cache service is bound. For any other row only the cached
                        // progress is zeroed, which needs the cache service. The list is redrawn
                        // only when one of these happened.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);

                            // Seek to the first position

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            updateList = true;

                        }
                        else if (audioCacheService != null) {

                            audioCacheService.setProgress(playlist.getUri(position), 0);

                            updateList = true;

                        }
                        else {

                            updateList = false;

                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }

                    break;

                case TRACK_CACHE_MENU_ID:

                    // Deletes the cached copy directly, or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {

                        AudioItem track = playlist.getItem(position);
                        if (track != null) {

                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                startService(intent);
                            }

                        }

                    }

                    break;

                default:

                    // Unknown groups return the base class result directly, bypassing handled.
                    return super.onContextItemSelected(item);

            }

        }

        return handled;

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int detailsColor) {

        // A dominant color of -1 leaves the control bar background unchanged. The details color is
        // passed on in both cases, and -1 there makes applyToolbarColors fall back to the toolbar
        // theme.
        if (dominantColor != -1) {
            accentColor = dominantColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(accentColor);
            }
        }

        applyToolbarColors(detailsColor);

    }

    @Override
    protected boolean isParentReachable() {
        return sNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {

        return false;

    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;

    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // requestCode is the pendingPermissionType used when asking, so each menu type maps back
        // to its RingtoneManager type, and pendingPermissionItem supplies the row. An empty
        // grantResults, as when the request is interrupted, counts as denied.
        switch (requestCode) {

            case REQUEST_FROM_RINGTONE_MENU:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_FROM_NOTIFICATION_SOUND_MENU:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_FROM_ALARM_SOUND_MENU:

                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }

        // The pending state is cleared after every result, whether it was granted, denied or
        // passed to the base class.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the write-settings screen, access is checked again with canWriteSettings
        // and resultCode is not used. If access is granted, the storage-permission step runs for
        // the remembered type and row; otherwise the pending state is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {

            if (canWriteSettings()) {

                if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionItem);
                }

            }
            else {

                pendingPermissionType = -1;
                pendingPermissionItem = -1;

            }

        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int id = view.getId();

            // Play hands this playlist to the service and asks it to play the playlist's current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);

                    startService(intent);

                }

            }
            else if (id == R.id.pause) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.stop) {

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.prev) {

                // While the service holds this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback; with no playlist a toast is shown.
                if (isPlaybackActive()) {

                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                }
                else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.next) {

                if (isPlaybackActive()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                }
                else if (playlist != null) {

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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

    @Override
    public final void onRowClick(int position) {

        // Make sure some row is selected

        if (position >= 0) {
            // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
            playTrackAt(position);
        }

    }

    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {

        // Items are added with the row position as their id. The info entry appears only when the
        // row has an item, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {

                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isPhoneCapable()) {
                menu.add(TRACK_RINGTONE_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(TRACK_NOTIFICATION_SOUND_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(TRACK_ALARM_SOUND_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(TRACK_SHARE_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }

        }

    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE reports the
     * device as having no phone.
     */
    private boolean isPhoneCapable() {

        boolean phone = true;

        TelephonyManager manager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        if (manager != null) {

            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phone = false;
            }

        }

        return phone;

    }

    /**
     * Replaces the refresh icon with an indeterminate spinner. When there is no menu item yet, it
     * sets startProgressWhenReady so onCreateOptionsMenu can show the spinner later.
     */
    private void startProgressAnimation() {

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);

            startProgressWhenReady = false;

        }
        else {

            startProgressWhenReady = true;

        }

    }

    /**
     * Removes the spinner, if any, and cancels a deferred start.
     */
    private void stopProgressAnimation() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;

    }

    /**
     * Static helper that takes the activity explicitly: it looks up the seek bar if needed, then
     * zeroes it and sets the clock to 0:00.
     */
    private static void resetProgress(final Audio159092 activity) {

        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTimeText("0:00");

    }

    /**
     * The view is left visible, so a blink stopped mid-cycle never leaves the time hidden.
     */
    private static void stopBlink(final Audio159092 activity) {

        if (activity.blinkHelper != null) {
            activity.blinkHelper.stop();
        }
        if (activity.currentTimeView != null) {
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Starts only when the clock view has already been looked up; otherwise the call does nothing.
     * The view is made visible at start, and with blinkVisible false the first tick hides it.
     */
    private static void startBlink(final Audio159092 activity) {

        if (activity.blinkHelper != null && activity.currentTimeView != null) {
            activity.blinkHelper.start();
            activity.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The manager service reads the playlist from its static slot, so setCurrentPlaylist must run
     * before startService. The file name is fixed.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.action.SAVE", null, this, Audio159092_PlaylistManager.class);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159092_playlist.json");

        // Set the playlist to save

        Audio159092_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    /**
     * Puts a freshly built AUTOMATIC playlist with the stored modes in the manager's slot and
     * passes the four resource array ids. The manager expands it, saves it to the playlist file,
     * and broadcasts EXPANDED or ERROR; the spinner runs until the receiver stops it.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio159092_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Audio159092/playlist_629224_633959_159092";
        pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pe.shuffleMode = loadShuffleMode();
        pe.repeatMode = loadRepeatMode();
        pe.ownerName = getClass().getName();

        // Set the playlist to expand

        Audio159092_PlaylistManager.setCurrentPlaylist(pe.build());

        // Provide resources for expanding the playlist

        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159092_track_files);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159092_track_titles);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159092_track_descriptions);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159092_track_types);

        // Set the file to be saved to after expansion is complete

        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159092_playlist.json");
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startProgressAnimation();

    }

    /**
     * With no metadata (null, or the shared empty instance compared by identity), the title is the
     * item's title and the stream section is blank. Otherwise a non-empty stream title is added
     * after a blank line, and the stream section lists status, listeners, peak, maximum and
     * bitrate one per line. Artist, album and year are cleared in every case, and the description
     * is copied from the item.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata info) {

        if ((info == null) || (info == TrackMetadata.empty())) {

            trackInfoTitle = item.title;
            trackInfoShoutcast = "";

        }
        else {

            String newLine = System.getProperty("line.separator");

            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // A non-zero online reads as online. The listener and bitrate lines follow, joined
            // by the platform line separator.
            trackInfoShoutcast = ((info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);

        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }

    /**
     * Clears the pending lookup at once, then on the main thread removes the progress dialog,
     * fills the fields, scrolls to the top and shows the info dialog. onPrepareDialog for
     * DIALOG_GETTING_TRACK_INFO calls it directly for a live track whose URI matches lastBadHtml.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata info) {

        pendingInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Close the "Getting track info" dialog

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Store the data to use in the track info dialog

                    applyTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);

                }

            });

        }

    }

    /**
     * Returns false for null and for a URI equal to lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewTrackHtml(String trackHtml) {

        return (trackHtml != null && !trackHtml.equals(lastBadHtml));

    }

    /**
     * Reads the stored name with SEQUENTIAL as the default. valueOf throws for a name that is not
     * a constant and never returns null, so the fallbacks below run only when getSharedPreferences
     * returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {

            // Fall back to the playlist's mode, then the service's mode

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }

            // ...Otherwise default to sequential

            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }

        }

        return shuffleMode;

    }

    /**
     * Same scheme as loadShuffleMode with OFF as the default: the playlist and service fallbacks
     * run only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }

            // ...Otherwise default to OFF

            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }

        }

        return repeatMode;

    }

    /**
     * A value of -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible
     * or the list is empty, is stored as 0. This uses getPreferences, the activity's private file,
     * not PREFERENCES, and commit writes it synchronously.
     */
    private void savePlaybackPosition() {

        if (layoutManager != null) {

            // Get the index of the first visible row so we can jump back to it

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {

                    // Save the scroll position so we can restore it later

                    prefsEditor.putInt("listIndex", index);

                    // Save the player state and current track number

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();

                }

            }

        }

    }

    /**
     * True only when the service is set and its playlist isSameAs this one; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlaybackActive() {

        boolean active = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                active = true;
            }
        }

        return active;

    }

    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    private void setTotalTimeText(String time) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    /**
     * Looks up the seek bar on each call. With the service on this playlist, it enables seeking,
     * sets the maximum to the duration, shows the position and total time (0:00 for -1), rewrites
     * the title only when titleView was cleared, and starts progressUpdater if the service is
     * playing. Otherwise the bar is disabled.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlaybackActive()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // Refresh progress

                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else {

                    seekBar.setProgress(0);

                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                        // Programmatic setProgress calls arrive with fromUser false and are
                        // ignored. The clock follows a drag whenever a service is set, but the
                        // service only seeks when it holds this playlist.
                        if (fromUser && (audioService != null)) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {

                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {

                seekBar.setEnabled(false);

            }

        }

    }

    /**
     * playing is forced to false when the service holds another list. Example: the service is
     * playing a different playlist and playing is true, so play is shown and pause is hidden.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Show play and pause buttons

        playing = playing && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * OFF and unknown modes use the plain icon with the muted tint; ONE_TRACK uses the repeat-one
     * icon, and ALL_TRACKS the plain icon, both ending with the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved with the
     * instance state.
     */
    private void setTrackTitleText(String text) {

        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }

    }

    /**
     * Needs mounted external storage, a playlist, a valid row and a non-live track; a plain
     * ringtone also needs a phone radio, and each failure gets its own toast. The item, the
     * playlist folder and the ringtone type go to SetRingtoneService, whose result actions
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            AudioItem item = null;

            if (playlist != null) {

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {

                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);

                    }

                }
                else {

                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }

            }
            else {

                Toast.makeText(Audio159092.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        }
        else {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

        }

    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {

        String result;

        switch (ringtoneType) {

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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }

        return result;
    }

    /**
     * Formats title (artist, album, year), leaving out empty parts, and leaves out the parentheses
     * when all three are empty; a stream item gets its URI appended. With no title, the URI alone
     * is used. Example: title Song, artist A, no album and year 1999 gives Song (A, 1999), wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {

        String playingString = "";

        if (audioItem != null) {

            playingString = audioItem.title;

            if (playingString != null && playingString.length() > 0) {

                // Track title content

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean trackHasArtist = (artist != null && artist.length() > 0);
                boolean trackHasAlbum = (album != null && album.length() > 0);
                boolean trackHasYear = (year != null && year.length() > 0);

                if (trackHasArtist || trackHasAlbum || trackHasYear) {

                    playingString += " (";

                    if (trackHasArtist) {

                        playingString += artist;

                        if (trackHasAlbum) {

                            playingString += ", " + album;

                        }

                        if (trackHasYear) {

                            playingString += ", " + year;

                        }

                    }
                    else if (trackHasAlbum) {

                        playingString += album;

                        if (trackHasYear) {

                            playingString += ", " + year;

                        }

                    }
                    else if (trackHasYear) {

                        playingString += year;

                    }

                    playingString += ")";

                }

                if (audioItem.isStream()) {
                    if (playingString.length() > 0) {
                        playingString += " ";
                    }
                    playingString += audioItem.uri;
                }

            }
            else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    playingString = audioItem.uri;
                }
                else {
                    playingString = "";
                }
            }

        }

        return getString(R.string.listening_to, playingString);

    }

    /**
     * primaryTint is the details color, or for -1 the contrast color of the toolbar theme's
     * primary color. secondaryTint starts equal to it and is muted against the theme's primary
     * color when a theme exists. The playback icons and the text get the primary tint; shuffle and
     * repeat get the secondary one.
     */
    private void applyToolbarColors(int detailsColor) {

        if (detailsColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme));
            }
        }
        else {
            primaryTint = detailsColor;
        }

        secondaryTint = primaryTint;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryTint = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), primaryTint);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryTint);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryTint);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(primaryTint);
        }

    }

    /**
     * Moves the playlist's current index, then reads the item from the adapter at the same
     * position. With an item and a service, it gives the playlist to the service and sends play
     * with TRACK_INDEX; without an adapter or a service, only the index moves.
     */
    private void playTrackAt(int position) {

        // Set the current index

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", position);

            startService(intent);

            // Clearing titleView makes the next refreshPlaybackUi rewrite the title from the
            // service. If the service is not bound, the same intent is used to bind; otherwise the
            // controls refresh at once.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }

        }

    }

    /**
     * Applies the mode to the service and to the playlist, redraws the icon, stores the enum name,
     * and shows a toast only for non-empty text; menu callers pass null to get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Set icons

        updateRepeatIcon(repeatMode);

        // Remember the setting

        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Display a toast

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        // Each switch to SHUFFLE reshuffles the local list; a switch to SEQUENTIAL only sets the
        // mode field on both lists.
        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();

            }

        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // Avoid double shuffling

                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }

            }

        }

        updateShuffleIcon(shuffleMode);

        // Remember the setting

        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Display a toast

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * Remembers the type and row, then asks in a dialog. OK opens the system write-settings screen
     * for this package, and onActivityResult continues from there; cancel or dismiss clears the
     * pending state.
     */
    private void requestWriteSettingsPermission(int type, int item) {

        pendingPermissionType = type;
        pendingPermissionItem = item;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        // Go to the write settings permission screen

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                    default:

                        // Cancel

                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;

                }

            }

        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {

                // Cancel

                pendingPermissionType = -1;
                pendingPermissionItem = -1;

            }

        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);

    }

    /**
     * Without storage permission, it either shows a rationale dialog first or requests the
     * permission directly, using the type as the request code, and onRequestPermissionsResult
     * finishes the job. With permission already granted, it calls setAsRingtone right away and
     * clears the pending state.
     */
    private void requestRingtonePermission(final int type, int item) {

        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:

                                // Request access to storage

                                ActivityCompat.requestPermissions(Audio159092.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                            default:

                                // Cancel

                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;

                        }

                    }

                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        // Cancel

                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;

                    }

                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);

            }
            else {

                // Request permission to save to external storage without explaining why

                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            }

        }
        else {

            // We already have permission; handle right away

            switch (type) {

                case REQUEST_FROM_RINGTONE_MENU:
                    setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_FROM_NOTIFICATION_SOUND_MENU:
                    setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_FROM_ALARM_SOUND_MENU:
                    setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;

            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;

        }

    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String label, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(label)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();

    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so access counts as
     * allowed.
     */
    private boolean canWriteSettings() {

        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;

    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {

        Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159092.PlaylistManager.action.LOAD", null, this, Audio159092_PlaylistManager.class);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159092_playlist.json");
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);

    }

    /**
     * Creates the adapter once and afterwards only repoints it to the current playlist. It then
     * scrolls to the index saved by savePlaybackPosition and runs a pending refresh, playing track
     * 0 when the service is stopped or is paused on another list.
     */
    private void populateList() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio159092));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            // Restore our position in the list

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int initialPosition = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(initialPosition);
                }
            }

            // If there is a refresh pending, handle it

            if (refreshPending && playlist != null && audioService != null) {

                // Start playing if the audio service is preparing, or paused on another playlist

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                refreshPending = false;

            }

        }

    }

    /**
     * Reuses one toast for every message; null or empty text shows nothing.
     */
    private void showToast(String statusTextString) {

        if (statusTextString != null && statusTextString.length() > 0) {

            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(statusTextString);
                statusToast.show();
            }

        }

    }

    /**
     * True only with a bound cache service, a non-empty URI, and an existing file at the path the
     * service gives for that URI.
     */
    private static boolean isCachedOnDisk(final Audio159092 activity, final String fromUri) {

        return activity.audioCacheService != null && fromUri != null && fromUri.length() > 0
                && new File(activity.audioCacheService.getPath(fromUri)).exists();

    }

    //==============================================================================================
    // Related to async track loading
    //==============================================================================================

    private static void applyPlaylist(final Audio159092 activity, Playlist newPlaylist) {

        // Apply the new playlist to the audio service

        if (activity.audioService != null && newPlaylist != null) {

            // A service with no playlist simply receives the new one. If the service holds a list
            // that is neither this activity's list nor the same list as the new one, the method
            // returns and leaves the service alone. Otherwise the new list takes over the
            // service's current track and playback state and becomes the service's playlist.
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.checkConsistency();

                if (!servicePlaylist.equals(activity.playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new list

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // Example: index 3 of the service's list holds a different item than
                    // getCurrentItem returns, so the current item is searched in the new list,
                    // first by item and then by URI. If both searches give -1, the new list's
                    // index is left unchanged.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // Set the current index of the new list

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }

                }

                newPlaylist.playbackState = activity.audioService.getPlaybackState();

            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startIndex = 0;

        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with disk
     * and playback. It clears downloaded flags when caching is off or the file is missing,
     * restarts queued downloads when auto-download is on, marks the service's current track
     * STREAMING, PLAYING or PAUSED, and sets stale playing states to STOPPED. It returns whether
     * anything changed, so onPostExecute can redraw the list.
     */
    final class CacheRefreshTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio159092 activity;

        @Override
        protected final Object doInBackground(Object... parameters) {

            boolean changed;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownload();

                if (activity.audioService != null) {

                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service is on another list, currentItem is AudioItem.empty();
                    // samePlaylist false also keeps the status block at the end of the loop from
                    // running.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    changed = false;

                    // isCancelled is checked for each row, so cancel(true) from onStop ends the
                    // pass early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean sameMediaItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.contains(fromUri)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // The downloaded flag is cleared unless caching is enabled and
                            // the file exists on disk.
                            if (cacheItem.downloaded && !(keepCached && isCachedOnDisk(activity, fromUri))) {
                                activity.audioCacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED track restarts its download only when auto-download is on
                            // and the track is downloadable and not live. Otherwise a PLAYING or
                            // STREAMING track that is not the service's current track on this list
                            // is set to STOPPED.
                            if (downloadQueued && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !sameMediaItem)) {

                                // Clear the state of a track that is no longer playing

                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }

                        }

                        // The current track is marked according to what the service reports; a
                        // stopped service leaves its status unchanged.
                        if (samePlaylist && sameMediaItem) {

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }

                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }

                        }

                    }

                }
                else {

                    // Without a service, only the downloaded flags are brought in line with
                    // caching and disk.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;

                        if (activity.audioCacheService.contains(fromUri)
                                && activity.audioCacheService.getItem(fromUri).downloaded
                                && !(keepCached && isCachedOnDisk(activity, fromUri))) {
                            activity.audioCacheService.setDownloaded(fromUri, false);
                            changed = true;
                        }

                    }

                }

            }
            else {

                changed = false;

            }

            return new Boolean(changed);

        }

        @Override
        protected final void onPostExecute(Object result) {

            // Redraws the list only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        }

        @Override
        protected final void onCancelled() {

        }

    }


}
