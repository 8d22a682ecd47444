/*
 * An activity that shows one playlist in a RecyclerView above a bar of transport controls, and
 * drives playback through a bound AudioService. onStart binds the service and registers receivers
 * for player, ringtone and playlist-manager broadcasts; onStop reverses each step. When the
 * service connects, onServiceConnected reconciles the activity's playlist with the service's. The
 * playlist is either built at once from resource arrays, or loaded, expanded and saved by
 * Audio159125_PlaylistManager, which reports back through PlaylistManagerReceiver. Row context
 * menus lead to track-info dialogs filled by background tasks, ringtone setting behind a
 * settings-then-storage permission chain, and cache actions; shuffle and repeat modes persist in
 * shared preferences.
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
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls
 * back into it for row clicks and row context menus. Playlist data and playback state are held by
 * the bound services. The activity keeps its own playlist reference and the dialog and refresh
 * flags below, and the flags are carried across recreation through the instance-state Bundle.
 */
public class Audio159125 extends AndromoActivity
   implements View.OnClickListener,
              PlaylistAdapter.AudioRowListener,
              PlaylistAdapter.AudioRowContextMenuListener {

   /**
    * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id and
    * onPrepareDialog fills it. DIALOG_TRACK_INFO shows the gathered fields, and
    * DIALOG_GETTING_TRACK_INFO is the indeterminate progress dialog shown while those fields are
    * being fetched.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;
   /**
    * Key in the activity's private preferences under which saveListState stores the first fully
    * visible row and refreshList reads it back to restore the scroll position.
    */
   private static final String LIST_INDEX = "listIndex";

   // Static members
   private static boolean firstRun = true;
   /**
    * Static, so one resolver is shared by every instance of this activity; isParentReachable asks
    * it about this activity with the "material" argument.
    */
   private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

   // Instance configuration
   int appNameId = -1;
   private int toolbarColor;

   // Instance members
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * A ringtone request waiting on a permission round trip: the request type (1 ringtone, 2
    * notification, 3 alarm) and the playlist row. -1 in either field means nothing is pending.
    * They must survive until onActivityResult or onRequestPermissionsResult, which read them and
    * then reset them.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;
   /**
    * The text last shown in the track title view; it is saved in the Bundle so onCreate can put
    * the same text back after recreation.
    */
   private String statusText;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null; // for showing a single toast that can be used over and over without queuing
   private AudioService audioService;
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Feature switches checked both when building a row's context menu and again when one of its
    * items is chosen; all start enabled.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuVisible = true;
   /**
    * Flipped on every blinker tick, so the elapsed-time view alternates between visible and
    * invisible while playback is paused.
    */
   private boolean blinkOn = false;
   /**
    * Tint colors for the control bar; both are recomputed in applyToolbarTheme, and inactiveColor
    * marks the shuffle and repeat indicators when their mode is off.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   private CacheSyncTask cacheSyncTask;
   /**
    * Created with the activity on the main thread, so runnables posted to it run on the UI thread;
    * the track-info code uses it to change dialogs after a task reports back.
    */
   private final Handler handler = new Handler();
   private AudioCacheService cacheService;
   private AudioCache audioCache;
   private boolean cacheBound;
   private View trackInfoView;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView timeCurrentView;
   private TextView timeTotalView;
   /**
    * The playlist this screen shows. It may be a different object from the service's playlist
    * while representing the same list, so comparisons go through isSameAs rather than reference
    * equality.
    */
   private Playlist playlist;

   private int lastRotation = -1;

   /**
    * playlistExpandable says whether the track resources must go through the playlist manager.
    * refreshPending, when true, makes the next service connection or refreshList start playing row
    * 0. configRetained is set when a non-configuration instance is retained and cleared in
    * onPause.
    */
   private boolean playlistExpandable;
   private boolean refreshPending;
   private boolean configRetained;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   // Refresh menu item management
   private MenuItem refreshItem;
   /**
    * progressPending records that a refresh spinner was wanted before the refresh menu item
    * existed, so onCreateOptionsMenu can start it later. needRefreshAction decides whether the
    * refresh item stays in the menu at all.
    */
   private boolean progressPending;
   private boolean needRefreshAction;

   /**
    * Used during state save and restore
    */
   boolean showingTrackInfo;
   /**
    * The track-info dialog is rebuilt from these fields after recreation. pendingItem is the track
    * whose info is being fetched; it is non-null only while the progress dialog is meant to be up.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem pendingItem;

   /**
    * The running info task, kept so a cancelled progress dialog or onDestroy can cancel it.
    * lastBadHtml is volatile, so a write from any thread is seen by the main-thread check in
    * isNewHtml.
    */
   TrackInfoTask currentTask;
   volatile String lastBadHtml;

   /**
    * Runs on each successful bind. It stores the service, sets up the seek bar, resumes blinking
    * if playback is paused, and then reconciles playlists: it adopts the service's instance when
    * both represent the same list, and otherwise gives the service this one.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {

      // Called when the connection with the service is established
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {

         // Get the service instance
         audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
         serviceBound = true;

         // setupSeekBar reads audioService, so it can only take effect after the assignment above.
         setupSeekBar();

         // Paused playback means the elapsed time should blink. onStop stopped the blinker, so it
         // is restarted here after the rebind.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
               blinker.start();
            }
         }

         if (playlist != null && audioService != null) {
            // It's possible that the service was started after a playlist state save,
            // or there is a new playlist to use
            Playlist servicePlaylist = audioService.getPlaylist();
            // A null or empty service playlist falls to the else branch, so a freshly started
            // service always receives this activity's playlist.
            if (servicePlaylist != null &&
               servicePlaylist.size() != 0) {

               // When both represent the same list, the service's instance is adopted so the
               // current index and playback state shown here follow the service, and the adapter
               // is pointed at that same instance.
               if (playlist.isSameAs(servicePlaylist)) {

                  // The globally loaded playlist is a different instance from the service playlist,
                  // although it represents the same playlist
                  playlist = servicePlaylist;
                  // Resetting startIndex to 0 and turning autoplay off is the same hand-over step
                  // that every other playlist hand-over in this class performs.
                  audioService.startIndex = 0;
                  audioService.setAutoplay(false);

                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {

               // Give the service this playlist
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoplay(false);
            }

            // A refresh that finished before the service connected is completed here by playing
            // the first row, and the flag is cleared so it fires only once.
            if (refreshPending) {
               playTrackAt(0);
               refreshPending = false;
            }
         }
         // Icons are drawn from the stored preferences, which hold the same values that were just
         // applied to the playlists.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {

         // Only the flag is cleared; audioService keeps its reference until onDestroy, so calls
         // guarded by a null check on it can still reach the old service object.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
         // Same unwrapping as in playerConnection. Once the cache service is connected it loads
         // this activity's cache file by name.
         cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
         cacheBound = true;
         cacheService.loadCache("Audio159125_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         // Dropping audioCache along with the binding keeps stale cache data from outliving the
         // service.
         audioCache = null;
      }
   };

   // Toggles the elapsed time view each time the timer fires
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // Each run swaps the elapsed-time view between visible and invisible. Because it shows
         // the view when blinkOn is true and then inverts the flag, consecutive ticks alternate.
         if (timeCurrentView != null) {

            if (blinkOn) {
               timeCurrentView.setVisibility(View.VISIBLE);
            }
            else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });

   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         // Reads the current position from the service and moves the seek bar and elapsed-time
         // text to it. -1 means the service has no position, and the text then shows 0:00.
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

               // The runnable re-posts itself one second later only while the service is playing,
               // so pausing or stopping ends the loop; setupSeekBar starts it again on the next
               // play.
               if (audioService.isPlaying()) {

                  // Move the seek bar every second
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState) {

      // The base class sets the content view and toolbar before this point, so the findViewById
      // calls below can find the layout's views.
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio159125_activity_title);

      // Inflate the music controls layout and configure the state buttons
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      // Inflates the control bar into the stub. With NO_ID as the inflated id, the inflated root
      // keeps whatever id its own layout gives it; if inflation returns null, the stub is hidden
      // instead.
      if (viewStub != null) {

         boolean layoutInflated = false;
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(ViewStub.NO_ID);
         View view = viewStub.inflate();
         if (view != null) {
            layoutInflated = true;
         }

         if (!layoutInflated) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Configure the state buttons
      if (playButton == null) {
         // Looked up once and cached; updatePlayPauseButtons and onClick rely on the same cached
         // buttons.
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

      // Configure the prev and next buttons
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton)findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      // Configure the indicator buttons
      ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicatorView != null) {
         shuffleIndicatorView.setOnClickListener(this);
      }
      ImageButton repeatIndicatorView = (ImageButton)findViewById(R.id.indicator_repeat);
      if (repeatIndicatorView != null) {
         repeatIndicatorView.setOnClickListener(this);
      }

      // recyclerView is dereferenced without a null check here and in several later methods, so
      // the audio_main layout must contain the recycler view.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // appNameId stays -1 until resolved here. It is used later to build the app-name fallback text
      // for sharing.
      if (appNameId == -1) {
         // Resolved once per instance; the -1 guard keeps a second onCreate call from looking it
         // up again.
         appNameId = AppHelper.getAppNameId(this);
      }

      // Read previous instance state into member variables
      boolean trackInfoPending;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_IS_SHOWING);
         lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML);
         pendingItem = (AudioItem)savedInstanceState.getParcelable(TRACK_INFO_GETTING_TRACK_INFO);
         // A fetch in progress or a visible info dialog at save time both count as pending track
         // info. This changes how stale a loaded playlist may be, as chosen below.
         trackInfoPending = pendingItem != null || showingTrackInfo;
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null) {
            // The title view is filled immediately, before the service connects and replaces the
            // text.
            setStatusText(statusText);
         }
         progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_BUTTON_READY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      else {
         trackInfoPending = false;
      }

      refreshPending = false;
      // Only starts a playlist action if the manager is idle. An expandable list is loaded from
      // its saved JSON with a maximum age of 86400000 ms (24 hours), or 0 when track info is
      // pending or showing.
      if (!Audio159125_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio159125_track_types,
            R.array.Audio159125_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            long maxAge = 86400000L;
            if (showingTrackInfo || trackInfoPending) {
               maxAge = 0L;
            }
            loadPlaylist(maxAge);
         }
         else {
            // A list that needs no expansion is built directly from the four resource arrays. It
            // uses the same id literal as expandPlaylist, and the current shuffle and repeat
            // preferences, then goes straight to the adapter.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.id = "Audio159125/playlist_629224_633959_159125";
            expander = expander.withResources(this,
               R.array.Audio159125_track_files,
               R.array.Audio159125_track_titles,
               R.array.Audio159125_track_descriptions,
               R.array.Audio159125_track_types);
            expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.ownerName = this.getClass().getName();
            playlist = expander.build();
            refreshList();
         }
      }
      else {
         // The manager is already busy, so its result will arrive through PlaylistManagerReceiver.
         // On a fresh start the flags are computed here, because no Bundle supplies them; an
         // expansion in progress also shows the spinner.
         if (savedInstanceState == null) {
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio159125_track_types, R.array.Audio159125_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio159125_PlaylistManager.isExpanding(this)) {
            startRefreshing();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
      AdManager.load(this, contentAdLayout);

      // Remember the current screen rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // Recorded at creation; lastRotation stays -1 if no default display is returned.
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 asks applyToolbarTheme to derive colors from the theme until a swatch color arrives in
      // onToolbarSwatchReady.
      applyToolbarTheme(-1);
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
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentResolver.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      // -1 means no swatch color, and the control bar keeps its background. The text color is
      // passed on in either case, and applyToolbarTheme falls back to theme colors when it is -1.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
         if (controlsLayout != null) {
            controlsLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarTheme(textColor);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater inflater = getMenuInflater();
      // Share is pinned to the action bar when visible. The refresh item survives only for
      // expandable playlists, and a spinner requested before the menu existed (progressPending) is
      // started now that the item is available.
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      MenuItem shareItem;
      if (shareMenuVisible) {
         shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         }
      }
      else {
         menu.removeItem(R.id.share);
         shareItem = null;
      }
      if (shareItem != null) {
         shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
         shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }

      if (needRefreshAction) {
         // Store reference to progress item so it can be updated later when refresh completes
         refreshItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            startRefreshing();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {

      // Only one check mark is set per submenu. Any shuffle mode other than SEQUENTIAL checks the
      // on item, and an unknown repeat mode checks off.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            // Set checkbox
            int newShuffleModeResId =
               getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                  R.id.shuffle_mode_off :
                  R.id.shuffle_mode_on;

            MenuItem newShuffleModeItem = shuffleMenu.findItem(newShuffleModeResId);
            if (newShuffleModeItem != null) {
               newShuffleModeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            // Set checkbox
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int newRepeatModeResId;
            switch(repeatMode) {

               case OFF:
                  newRepeatModeResId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  newRepeatModeResId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  newRepeatModeResId = R.id.repeat_mode_all;
                  break;

               default:
                  newRepeatModeResId = R.id.repeat_mode_off;
            }

            MenuItem newRepeatModeItem = repeatMenu.findItem(newRepeatModeResId);
            if (newRepeatModeItem != null) {
               newRepeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      boolean result = false;
      String text;

      switch (item.getItemId()) {

         // Share text comes from the service's track first: the title unless it is the no-track
         // placeholder, followed by the stream URI for streams. For a title T and a stream URI U
         // this gives listening_to(T) + " " + U. Without a service track, the playlist's current
         // item is used; if the text is still empty, the app name is used.
         case R.id.share:
            // Create share intent
            text = "";
            if (audioService != null && audioService.hasTrack()) {

               String trackName = audioService.getTrackTitle();
               if (trackName != null) {
                  if (trackName.length() > 0 &&
                     !trackName.equals(getString(R.string.no_track))) {
                     text = getString(R.string.listening_to, trackName);
                  }
               }

               AudioItem currentTrack = audioService.getCurrentItem();
               if (currentTrack != null && currentTrack.isStream()) {
                  if (text.length() > 0) {
                     text += " ";
                  }
                  text += currentTrack.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem currentItem = playlist.getCurrentItem();
               text = buildNowPlayingText(currentItem);
            }

            // If no text is present, add the name of the app instead
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);

            result = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            result = true;
            break;

         // The list position is saved before expanding so refreshList can scroll back to it once
         // the expanded playlist arrives.
         case R.id.refresh:

            // Save current list position
            saveListState();

            // Start refreshing
            expandPlaylist();
            result = true;
            break;

         // The shuffle cases leave result false, so the base class also sees these selections; the
         // repeat cases report them handled only when a playlist exists.
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               result = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               result = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               result = true;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText(
               Audio159125.this,
               R.string.no_current_track,
               Toast.LENGTH_LONG).
               show();

            result = true;
            break;

      }

      // Unhandled ids, and handled ones that left result false, fall through to the base
      // implementation.
      return result || super.onOptionsItemSelected(item);
   }

   /**
    * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only would
    * silently drop that value on restore.
    */
   static final String TRACK_INFO_GETTING_TRACK_INFO = "GettingTrackInfo";
   static final String TRACK_INFO_LAST_BAD_HTML = "LastBad7Html";
   static final String TRACK_INFO_IS_SHOWING = "ShowingTrackInfo";
   static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   static final String TRACK_INFO_YEAR = "TrackInfoYear";
   static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   static final String START_PROGRESS_WHEN_ACTION_BUTTON_READY = "StartProgressWhenActionReady";
   static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   static final String STATUS_TEXT = "StatusText";

   @Override
   public void onSaveInstanceState(Bundle outState) {

      super.onSaveInstanceState(outState);

      // pendingItem is stored only when non-null, so onCreate's getParcelable yields null and no
      // fetch is considered pending.
      if (pendingItem != null) {
         outState.putParcelable(TRACK_INFO_GETTING_TRACK_INFO, pendingItem);
      }
      outState.putString(TRACK_INFO_LAST_BAD_HTML, lastBadHtml);
      outState.putBoolean(TRACK_INFO_IS_SHOWING, showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise the key
      // is absent and onCreate restores 0.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
               trackInfoScrollY = scrollView.getScrollY();
               outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
         }
      }
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      outState.putBoolean(START_PROGRESS_WHEN_ACTION_BUTTON_READY, progressPending);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(STATUS_TEXT, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent result) {
      // 50 is the request code passed to startActivityForResult in requestWriteSettingsThenSet. If
      // the permission is now granted and a request is pending, the chain continues to the
      // storage-permission step; otherwise the pending request is dropped.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (this.pendingRequestType != -1 && pendingTrackIndex != -1) {
               requestStoragePermissionThenSet(pendingRequestType, pendingTrackIndex);
            }
         }
         else {
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, result);
   }

   /**
    * Saves the list view state for later restoration
    */
   @Override
   protected void onPause() {

      // The scroll position is saved on every pause, so refreshList can restore it when the list
      // is next filled.
      super.onPause();

      // Save scroll position
      saveListState();

      configRetained = false;
   }

   @Override
   protected void onRestart() {

      super.onRestart();

      // After the activity returns from being stopped, an expandable playlist is re-synced from
      // the manager's recorded status: EXPANDED leads to a new expansion, and SAVED to a load
      // allowing 86400000 ms (24 hours) of age; other statuses do nothing.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio159125_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set just before the base implementation returns its retained object; onPause clears it
      // again.
      configRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onStart() {

      super.onStart();

      // The preferred player type is re-read on each start.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to AudioService when starting the app
      if (!serviceBound && !bindRequested) {
         // BIND_AUTO_CREATE creates the service if it is not running. The bind intent carries the
         // START action and player type 0.
         bindRequested = true;
         Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
         bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }

      // Subscribe to service change events
      if (audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            registerReceiver(audioReceiver, filter);
         }
      }

      // Subscribe to set ringtone service events
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver, filter);
         }
      }

      // Subscribe to playlist service events
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }

      // audioService is not cleared in onStop, so on a restart this can configure the seek bar
      // from the previous service object before the new connection arrives.
      setupSeekBar();
   }

   @Override
   protected void onStop() {

      super.onStop();

      // Save playlist
      if (playlistExpandable) {
         // The playlist is written out only if the manager is not already saving or expanding; an
         // expansion started with SAVE_AFTER_EXPANDING saves on its own.
         if (!Audio159125_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // Stop the cache task
      if (cacheSyncTask != null) {
         // Passing true interrupts the background loop, which checks isCancelled on each row.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from AudioService
      if (serviceBound) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // Unsubscribe from AudioService events
      if (audioReceiver != null) {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      // Unsubscribe from set ringtone service events
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      // Unsubscribe from playlist service events
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // The cached views are dropped so they are looked up again after restart; setupSeekBar
      // re-reads the title only when trackTitleView is null.
      trackTitleView = null;
      seekBar = null;
      stopRefreshing();

      // The blinker is started again by onServiceConnected after the rebind in onStart.
      if (blinker != null && timeCurrentView != null) {
         // Leaves the elapsed time visible, since a stop could otherwise freeze the blink in its
         // invisible phase.
         blinker.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // Cancels an unfinished info fetch so it cannot report to a destroyed activity; pendingItem
      // is cleared along with it.
      if (currentTask != null) {
         currentTask.cancel(true);
         currentTask = null;
      }
      pendingItem = null;
      audioService = null;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {

         // Request codes 1, 2 and 3 are the ringtone request types passed to requestPermissions; a
         // grant carries on with the stored row. Every code, including the default one, ends by
         // clearing the pending request.
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   private void setCurrentTimeText(String newValue) {
      // Looks the view up lazily and caches it; calls made before the layout exists do nothing.
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(newValue);
      }
   }

   private void setTotalTimeText(String newValue) {
      if (timeTotalView == null) {
         timeTotalView = (TextView)findViewById(R.id.time_total);
      }
      if (timeTotalView != null) {
         timeTotalView.setText(newValue);
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {

      // The buttons reflect the service only when it is playing this playlist; otherwise play is
      // shown. Exactly one of the two buttons is visible after any call.
      isPlaying = isPlaying && isPlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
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
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Called by the system when a view id clicked.
    *
    * @param v the clicked View
    */
   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         // Play hands this playlist to the service and sends the play action with the playlist's
         // current index, or 0 when there is no playlist.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", trackIndex);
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
            // Prev and Next go to the service only when it is playing this playlist. Otherwise
            // they move the local cursor and redraw the rows, and with no playlist a toast reports
            // the error.
            if (isPlayingThisPlaylist()) {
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
               Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).
                  show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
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
               Toast.makeText(
                  this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).
                  show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
            // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each time announcing the new mode
            // in a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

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
   public final void onCreateRowContextMenu(ContextMenu menu, int audioIndex) {

      // Each entry's group id encodes the action and its item id carries the row index;
      // onContextItemSelected decodes both. The track-info entry (group 6) is added only when the
      // row's item exists.
      if (playlist != null && playlist.isValidIndex(audioIndex)) {

         AudioItem item = playlist.getItem(audioIndex);
         if (item != null) {

            menu.setHeaderTitle(item.title);
            menu.add(6, audioIndex, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // A ringtone needs a phone radio, so devices without one do not get that entry.
         if (ringtoneEnabled && hasPhoneRadio()) {
            menu.add(1, audioIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(2, audioIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(3, audioIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(4, audioIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {

      int listIndex = item.getItemId();
      boolean done = false;
      Intent intent;
      // The item id is the row index, so -1 is rejected before any group is handled.
      if (listIndex != -1) {

         switch (item.getGroupId()) {
            case 1:
               if (ringtoneEnabled) {
                  // Setting a sound is a chain: system write-settings permission first, then
                  // storage permission, then setRingtoneOfType. The group number (1, 2 or 3)
                  // becomes the request type carried through every step.
                  if (canWriteSettings()) {
                     requestStoragePermissionThenSet(1, listIndex);
                  } else {
                     requestWriteSettingsThenSet(1, listIndex);
                  }
               }
               done = true;
               break;

            case 2:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermissionThenSet(2, listIndex);
                  } else {
                     requestWriteSettingsThenSet(2, listIndex);
                  }
               }
               done = true;
               break;

            case 3:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     requestStoragePermissionThenSet(3, listIndex);
                  } else {
                     requestWriteSettingsThenSet(3, listIndex);
                  }
               }
               done = true;
               break;

            case 4:
               // Shares the selected row rather than the playing track; empty text falls back to
               // the app name, as in the options-menu share.
               if (shareEnabled) {
                  intent = null;
                  if (playlist != null) {
                     AudioItem selectedItem = playlist.getItem(listIndex);
                     if (selectedItem != null) {
                        String text = buildNowPlayingText(selectedItem);

                        // If no text is present, add the name of the app instead
                        if (text.length() == 0) {
                           text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else {
                        Toast.makeText(
                           Audio159125.this,
                           R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).
                           show();
                     }
                  }
                  else {
                     Toast.makeText(
                        Audio159125.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               done = true;
               break;

            case 6:
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(listIndex);
                  if (selectedItem != null) {
                     selectedItem.source.isLive();
                     // Only records the item and opens the progress dialog; onPrepareDialog for
                     // that dialog starts the actual fetch.
                     pendingItem = selectedItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               done = true;
               break;

            case 11:
               if (playlist != null) {
                  AudioItem currentAudioItem = playlist.getItem(listIndex);
                  // Groups 11 and 12 download the same way, differing only in the autoplay flag
                  // (true, then false). A bound cache service is called directly; otherwise a
                  // DOWNLOAD intent starts it. Live sources and non-downloadable items are
                  // skipped.
                  if (currentAudioItem != null && currentAudioItem.isDownloadable() && !currentAudioItem.source.isLive()) {
                     if (cacheService != null) {
                        cacheService.download(currentAudioItem.uri, false, true);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", currentAudioItem.uri);
                        downloadIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
                        startService(downloadIntent);
                     }
                  }
               }
               done = true;
               break;

            case 12:
               if (playlist != null) {
                  AudioItem currentAudioItem = playlist.getItem(listIndex);
                  if (currentAudioItem != null && currentAudioItem.isDownloadable() && !currentAudioItem.source.isLive()) {
                     if (cacheService != null) {
                        cacheService.download(currentAudioItem.uri, false, false);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", currentAudioItem.uri);
                        downloadIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                     }
                  }
               }
               done = true;
               break;

            case 13:
               // Cancelling a download needs the bound cache service; with no binding nothing
               // happens.
               if (playlist != null && cacheService != null) {
                  AudioItem currentAudioItem = playlist.getItem(listIndex);
                  if (currentAudioItem != null) {
                     cacheService.cancelDownload(currentAudioItem.uri);
                  }
               }
               done = true;
               break;

            case 14:
               playTrackAt(listIndex);
               done = true;
               break;

            case 15:
               playTrackAt(listIndex);
               done = true;
               break;

            case 16:

               // Pause and stop act only when the chosen row is the current track of the playlist
               // the service is playing; otherwise the entry is ignored but still reported
               // handled.
               if (audioService != null &&
                  playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(listIndex)) {

                  audioService.startIndex = 0;

                  audioService.setAutoplay(false);

                  // Start service
                  intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               done = true;
               break;

            case 17:

               if (audioService != null &&
                  playlist != null &&
                  playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(listIndex)) {

                  audioService.startIndex = 0;
                  audioService.setAutoplay(false);

                  // Start service
                  intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               done = true;
               break;

            case 18:

               if (audioService != null &&
                  playlist != null) {

                  boolean notifyAdapter = false;

                  final int trackIndex = listIndex;
                  // For the row the service is playing, the player is rewound to 0 and the cached
                  // progress reset. For any other row only the cached progress is reset, which
                  // needs the bound cache service. The rows are redrawn only when something
                  // changed.
                  if (playlist.isSameAs(audioService.getPlaylist()) &&
                     playlist.isCurrentIndex(trackIndex)) {

                     audioService.startIndex = 0;
                     audioService.setAutoplay(false);

                     // Rewind the track
                     audioService.seekTo(0);

                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                     }

                     notifyAdapter = true;
                  }
                  else {
                     if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        notifyAdapter = true;
                     }
                  }

                  if (notifyAdapter) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               done = true;
               break;

            case 19:
               // Deletes the cached copy through the bound service if present, otherwise through a
               // DELETE intent that starts the service.
               if (playlist != null) {
                  AudioItem selectedItem = playlist.getItem(listIndex);
                  if (selectedItem != null) {
                     if (cacheService != null) {
                        cacheService.deleteCache(selectedItem.uri);
                     }
                     else {
                        Intent deleteIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               done = true;
               break;
         }
      }

      return done || super.onContextItemSelected(item);
   }

   /**
    * Raised when the current list row is clicked
    *
    * @param listIndex index of the clicked row
    **/
   @Override
   public final void onRowClick(int listIndex) {

      // Negative indices are ignored; playTrackAt handles the rest.
      if (listIndex >= 0) {

         playTrackAt(listIndex);
      }
   }

   /**
    * Prepares the dialog for display
    *
    * @param id     the id of the dialog
    * @param dialog the object representing the dialog
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Fills the info dialog from the saved fields. Each of the artist, album, year, stream and
      // description sections is hidden (heading, divider and text) when its field is null or
      // empty, while an empty title shows the no-title string.
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView tv;
            { // Title
               tv = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                     tv.setText(trackInfoTitle);
                  }
                  else {
                     tv.setText(getString(R.string.track_has_no_title));
                  }
               }
            }
            { // Artist
               View head = trackInfoView.findViewById(R.id.artist_heading);
               View line = trackInfoView.findViewById(R.id.artist_line);
               tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (head != null) {
                     head.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (head != null) {
                     head.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
            { // Album
               View head = trackInfoView.findViewById(R.id.album_heading);
               View line = trackInfoView.findViewById(R.id.album_line);
               tv = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (head != null) {
                     head.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (head != null) {
                     head.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
            { // Year
               View head = trackInfoView.findViewById(R.id.year_heading);
               View line = trackInfoView.findViewById(R.id.year_line);
               tv = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (head != null) {
                     head.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (head != null) {
                     head.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
            { // Shoutcast
               View head = trackInfoView.findViewById(R.id.shoutcast_heading);
               View line = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (head != null) {
                     head.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (head != null) {
                     head.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
            { // Description
               View head = trackInfoView.findViewById(R.id.description_heading);
               View line = trackInfoView.findViewById(R.id.description_line);
               tv = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (head != null) {
                     head.setVisibility(View.VISIBLE);
                  }
                  if (line != null) {
                     line.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);

                     // Set scroll to current value
                     final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                  if (head != null) {
                     head.setVisibility(View.GONE);
                  }
                  if (line != null) {
                     line.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {
         // The fetch is chosen by source. A live stream gets a metadata task, unless its URI
         // equals lastBadHtml, in which case the dialog opens with empty metadata. A packaged
         // asset gets an asset-info task, and anything else gets a URI info fetcher.
         final AudioItem itemToGetInfo = pendingItem;
         if (itemToGetInfo != null) {

            if (itemToGetInfo.source.isLive()) {
               boolean startNewTask = isNewHtml(itemToGetInfo.uri);

               if (startNewTask) {

                  // Fetch stream metadata
                  pendingItem = itemToGetInfo;

                  MetadataFetchTask.LookupListener lookupListener = new Audio159125LookupListener(this, itemToGetInfo);

                  // Start the task
                  MetadataFetchTask metadataTask = new MetadataFetchTask(lookupListener);
                  currentTask = metadataTask;
                  metadataTask.execute(new String[]{itemToGetInfo.uri});
               }
               else {
                  showTrackInfo(itemToGetInfo, TrackMetadata.empty());
               }
            }
            else {
               pendingItem = itemToGetInfo;

               TrackInfoListener infoListener = new Audio159125TrackInfoListener(this, itemToGetInfo);

               if (itemToGetInfo.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                  currentTask = assetTask;
                  try {
                     String fileUri = itemToGetInfo.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // The asset path is prefixed with the playlist folder when that folder is
                     // non-null and non-empty. For example, folder "sounds" with URI "a.mp3" opens
                     // "sounds/a.mp3", while a null or "" folder opens "a.mp3".
                     String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  }
                  catch (IOException e) {
                     // When the asset cannot be opened, the task never starts, so state is cleared
                     // here and a runnable is posted to report the item.
                     e.printStackTrace();
                     currentTask = null;
                     pendingItem = null;
                     if (handler != null) {
                        handler.post(new Audio159125TrackInfoRunnable(this, itemToGetInfo));
                     }
                  }
               }
               else {
                  AudioInfoFetcher infoTask = new AudioInfoFetcher(infoListener);
                  currentTask = infoTask;
                  infoTask.execute(new String[]{itemToGetInfo.uri});
               }
            }
         }
         else {
            // With no pending item there is nothing to fetch. The progress dialog is removed in a
            // posted runnable so it is not removed while still being prepared, and a toast reports the failure.
            if (handler != null) {
               handler.post(new Audio159125ToastRunnable(this));
            }
         }
      }
   }

   /**
    * Raised when it's time to create a dialog
    *
    * @param dialogId dialog id
    * @return new dialog object
    */
   @Override
   protected Dialog onCreateDialog(int dialogId) {
      Dialog dialog;
      switch (dialogId) {

         case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(Audio159125.this).inflate(R.layout.audio_track_info, null);
            // Both OK and cancel clear showingTrackInfo, so a later save does not restore a closed
            // dialog.
            dialog = new android.support.v7.app.AlertDialog.Builder(Audio159125.this).
               setView(trackInfoView).
               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                  }
               }).
               setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               }).
               create();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(Audio159125.this);
            dialog = progressDialog;
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the task and removes the dialog so the next showDialog builds
                  // a fresh one; if no task is running, the cancel changes no state.
                  if (currentTask != null) {
                     currentTask.cancel(true);
                     currentTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            break;

         default:
            dialog = super.onCreateDialog(dialogId);
            break;
      }

      return dialog;
   }

   private boolean hasPhoneRadio() {
      TelephonyManager telephony =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      boolean hasPhoneRadio;
      // A missing telephony manager is treated as having a radio, so only a reported
      // PHONE_TYPE_NONE disables ringtone actions.
      if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
         hasPhoneRadio = true;
      }
      else {
         hasPhoneRadio = false;
      }
      return hasPhoneRadio;
   }

   /**
    * Shows track info in dialog
    *
    * @param item the file
    * @param info track meta data if available
    */
   void showTrackInfo(final AudioItem item, final TrackMetadata info) {

      // Cleared at once so the progress dialog's cancel handler finds no task. The dialog work is
      // posted to the handler, so callers on any thread end up on the UI thread.
      currentTask = null;
      pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String nl = System.getProperty("line.separator");
               // Both null and TrackMetadata.empty() mean no stream metadata. The title is used
               // alone and the stream section is emptied, so it is hidden.
               if (info == null || info == TrackMetadata.empty()) {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else {
                  if (info.getStreamTitle().length() > 0) {
                     trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }
                  trackInfoShoutcast =
                     (info.online != 0 ?
                        getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline)) + nl +
                     getString(
                        R.string.metadata_current_listeners,
                        info.currentListeners,
                        info.uniqueListeners) + nl +
                     getString(
                        R.string.metadata_peak_listeners,
                        info.peakListeners) + nl +
                     getString(
                        R.string.metadata_max_listeners,
                        info.maxListeners) + nl +
                     getString(
                        R.string.metadata_bitrate,
                        info.bitrate);
               }
               // Artist, album and year are always blanked here, so those sections are hidden. The
               // description comes from the item, and scroll starts at the top before the dialog
               // is shown.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(item.uri);
            }
         });
      }
   }

   /**
    * Builds a String used for now playing text
    *
    * @return String text that was built up
    */
   private String buildNowPlayingText(AudioItem item) {

      // A missing title falls back to the URI, without details. Otherwise album, artist and year
      // are appended in brackets, joined by ", " and skipping empty ones: title "Song", album "A",
      // artist "B" and no year give "Song (A, B)". Streams then get their URI after a space.
      String text = "";
      if (item != null) {
         text = item.title;
         if (text == null || text.length() <= 0) {
            if (item.uri != null && item.uri.length() > 0) {
               text = item.uri;
            }
            else {
               text = "";
            }
         }
         else {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
               text += " (";
               if (hasAlbum) {
                  text += album;
                  if (hasArtist) {
                     text += ", " + artist;
                  }
                  if (hasYear) {
                     text += ", " + year;
                  }
               }
               else if (hasArtist) {
                  text += artist;
                  if (hasYear) {
                     text += ", " + year;
                  }
               }
               else if (hasYear) {
                  text += year;
               }
               text += ")";
            }

            // Append the track URI if it should be shared
            if (item.isStream()) {
               if (text.length() > 0) {
                  text += " ";
               }
               text += item.uri;
            }
         }
      }

      // return the text
      return getString(R.string.listening_to, text);
   }

   /**
    * Asks the playlist manager to load the saved playlist if it is not older than the given age
    */
   private void loadPlaylist(long maxAgeMillisecs) {

      // The manager reports back by broadcast. PLAYLIST_LOADED delivers the list through
      // getCurrentPlaylist, and PLAYLIST_NOT_LOADED makes the receiver expand the playlist
      // instead.
      Intent intent = new Intent(
         "com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.action.LOAD",
         null,
         this,
         Audio159125_PlaylistManager.class);

      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159125_playlist.json");
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

      // Start service
      startService(intent);
   }

   private void savePlaylist() {

      Intent intent = new Intent(
         "com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.action.SAVE",
         null,
         this,
         Audio159125_PlaylistManager.class);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159125_playlist.json");
      // The list is handed over through the manager's static holder before the service is started,
      // so it is in place when the SAVE action runs.
      Audio159125_PlaylistManager.setCurrentPlaylist(playlist);

      // Start service
      startService(intent);
   }

   private void expandPlaylist() {

      Intent intent = new Intent(
         "com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Audio159125_PlaylistManager.class);

      // A bare playlist with the shared id and current modes is placed in the manager first. The
      // resource-array ids sent in the intent are what it expands from, and the result is saved to
      // the same JSON file afterwards.
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.id = "Audio159125/playlist_629224_633959_159125";
      expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerName = this.getClass().getName();
      Audio159125_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159125_track_files);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159125_track_titles);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159125_track_descriptions);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159125_track_types);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159125_playlist.json");
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      // Start service
      startService(intent);
      // Shows the spinner now, or defers it until the menu exists; a PLAYLIST_EXPANDED or
      // ERROR_EXPANDING broadcast stops it.
      startRefreshing();
   }

   /**
    * Refreshes the list
    */
   private void refreshList() {
      if (recyclerView != null) {
         // The first call creates the adapter and later calls swap the playlist into it, so the
         // adapter, along with its listeners, is built only once.
         if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
               this,
               this,
               this,
               playlist,
               R.layout.audio_list_row_audio159125);
            recyclerView.setAdapter(adapter);
         }
         else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         // Restore saved list position
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            // Scrolls to the row saved by saveListState, defaulting to 0 when nothing was saved.
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }

         // See if we are refreshing
         if (refreshPending &&
            playlist != null &&
            audioService != null) {
            // A pending refresh starts row 0 if the service is stopped, or if it is paused on a
            // different list; it then clears the flag whether or not playback started.
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
               playTrackAt(0);
            }
            else if (audioService.isPaused() && !isSameList) {
               playTrackAt(0);
            }
            refreshPending = false;
         }
      }
   }

   private void saveListState() {

      // Save current position in list
      if (layoutManager != null) {
         // -1 means no row is fully visible, and 0 is stored instead. commit writes synchronously,
         // so the value is on disk before onPause returns.
         int firstVisibleListIndex =
            layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleListIndex == -1) {
            firstVisibleListIndex = 0;
         }
         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_INDEX, firstVisibleListIndex);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Plays a track in the list
    */
   void playTrackAt(int listIndex) {

      if (playlist != null) {
         // The index is set even when playback cannot start, so the list cursor always moves to
         // the tapped row.
         playlist.setCurrentIndex(listIndex);
      }
      // The track comes from the adapter, so playback needs both an adapter (created by
      // refreshList) and a bound service object.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem track = adapter != null ? adapter.getItem(listIndex) : null;
      if (track != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoplay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", listIndex);
         startService(intent);
         // Clearing the cached title view makes setupSeekBar re-read the new track's title through
         // setStatusText.
         trackTitleView = null;
         // If the connection is gone, the play intent is reused to bind; onServiceConnected then
         // sets up the seek bar.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
         }
         else {
            setupSeekBar();
         }
      }
   }

   /**
    * Hands a newly loaded playlist to the audio service, keeping the current track selected
    *
    * @param newPlaylist the loaded playlist
    */
   private void updatePlaylistState(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         // When the service holds a different list object, the new list is handed over only if it
         // represents the same list. Its current index is kept if it still points at the playing
         // item; otherwise that item is searched for by identity and then by URI, and an index of
         // -1 leaves the current index unset.
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkConsistency();
            if (!servicePlaylist.equals(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentTrack = audioService.getCurrentItem();
                  if (currentTrack != null) {
                     index = newPlaylist.indexOf(currentTrack);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentTrack.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The playback state is copied from the service, so the adapter's row indicator
            // matches what is actually playing after the swap.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Checks whether the cached copy of a track exists on disk
    */
   private boolean cachedFileExists(String url) {
      // Needs the bound cache service to map the URL to a path; null or empty URLs count as absent
      // without touching the disk.
      return cacheService != null &&
         url != null &&
         url.length() > 0 &&
         new File(cacheService.getPath(url)).exists();
   }

   /**
    * Gets the repeat mode
    *
    * @return Playlist.RepeatMode current repeat mode
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      // Shuffle and repeat share one preferences file. A stored name that matches no constant
      // makes valueOf throw IllegalArgumentException, and the later fallbacks apply only when no
      // preferences object is returned.
      SharedPreferences prefs =
         getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
            "REPEAT_MODE",
            Playlist.RepeatMode.OFF.name()));
      }
      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Sets the repeat mode
    *
    * @param newMode new RepeatMode to store
    * @param message message to send to user if app status is indicating current mode
    */
   private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

      // The new mode is applied to the service, the local playlist, the icon and preferences. The
      // toast appears only for a non-empty message, and the menu passes null.
      if (audioService != null) {
         audioService.setRepeatMode(newMode);
      }

      if (playlist != null) {
         playlist.repeatMode = newMode;
      }

      updateRepeatIcon(newMode);

      // Store the new mode for later
      SharedPreferences prefs =
         getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Gets the shuffle mode
    *
    * @return Playlist.ShuffleMode current shuffle mode
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      // Stored under "PLAYLIST_MODE" with SEQUENTIAL as the default; the fallbacks after it follow
      // the same rule as in getRepeatMode.
      SharedPreferences prefs =
         getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
            "PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Sets the shuffle mode
    *
    * @param newMode new ShuffleMode to store
    * @param message message to send to user if app status is indicating current mode
    */
   private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

      // The local list is reshuffled each time SHUFFLE is chosen. The service's list is reshuffled
      // only when there is no local playlist or the two lists do not hold the same tracks.
      if (playlist != null) {
         playlist.shuffleMode = newMode;
         if (newMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      if (audioService != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
               ((playlist == null) || !serviceList.hasSameTracks(playlist))) {
               serviceList.shuffle();
            }
         }
      }

      updateShuffleIcon(newMode);

      // Store the new mode for later
      SharedPreferences prefs =
         getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void applyToolbarTheme(int swatchColor) {
      // -1 derives the active color as the contrast of the toolbar theme's primary color. With no
      // toolbar theme, activeColor keeps its previous value, which on the first call is the
      // field's initial value.
      if (swatchColor == -1) {
         int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme));
         }
      }
      else {
         activeColor = swatchColor;
      }

      // inactiveColor starts equal to activeColor and becomes a muted blend of the theme primary
      // color and the active color only when a toolbar theme exists. It tints the shuffle and
      // repeat indicators, and everything else gets activeColor.
      inactiveColor = activeColor;
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         inactiveColor = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, toolbarTheme), activeColor);
      }

      ImageView iv = (ImageView)findViewById(R.id.play);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.pause);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView tv = (TextView)findViewById(R.id.track_title);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
      tv = (TextView)findViewById(R.id.time_current);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
      iv = (ImageView)findViewById(R.id.prev);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.next);
      if (iv != null) {
         iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.indicator_shuffle);
      if (iv != null) {
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      iv = (ImageView)findViewById(R.id.indicator_repeat);
      if (iv != null) {
         iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      tv = (TextView)findViewById(R.id.time_total);
      if (tv != null) {
         tv.setTextColor(activeColor);
      }
   }

   /**
    * Updates the shuffle mode icon
    *
    * @param shuffleMode ShuffleMode of audio service
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleIndicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);

      if (shuffleIndicatorButton != null) {

         // Only SHUFFLE is drawn in the active color; SEQUENTIAL and any other value reset the
         // drawable and use the inactive tint.
         switch (shuffleMode) {

            case SEQUENTIAL:
               shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   /**
    * Updates the repeat mode icon
    *
    * @param repeatMode RepeatMode to set image for
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicatorButton = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicatorButton != null) {

         // ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK end with the
         // active tint, and OFF and the default use the inactive tint.
         switch (repeatMode) {
            case OFF:
               repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
         }
      }
   }

   private boolean canWriteSettings() {
      boolean canWrite = true;
      // Before Android M no runtime check exists, so writing settings is treated as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      }

      return canWrite;
   }

   private void requestWriteSettingsThenSet(final int requestType, final int pendingTrackIndex) {
      // The request is stored before the dialog opens. OK opens the system write-settings screen
      // for this package with request code 50, which onActivityResult handles; Cancel or
      // dismissing the dialog clears the request.
      this.pendingRequestType = requestType;
      this.pendingTrackIndex = pendingTrackIndex;

      String message = getString(R.string.write_settings_permission_request);

      DialogInterface.OnClickListener listener =
         new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

               switch (whichButton) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
                     Audio159125.this.startActivityForResult(intent, 50);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     Audio159125.this.pendingRequestType = -1;
                     Audio159125.this.pendingTrackIndex = -1;
               }
            }
         };

      DialogInterface.OnCancelListener cancelListener =
         new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface anInterface) {
               Audio159125.this.pendingRequestType = -1;
               Audio159125.this.pendingTrackIndex = -1;
            }
         };

      showPermissionDialog(message, listener, cancelListener);
   }

   private void requestStoragePermissionThenSet(final int requestType, final int pendingTrackIndex) {
      // The fields are stored first because the permission callbacks read them later.
      this.pendingRequestType = requestType;
      this.pendingTrackIndex = pendingTrackIndex;

      int permissionState =
         ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

      // With storage already granted, the sound is set at once and the request cleared; request
      // types outside 1 to 3 set nothing.
      if (permissionState == PackageManager.PERMISSION_GRANTED) {
         switch (requestType) {

            case 1:
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               break;

            case 2:
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case 3:
               setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
               break;
         }
         this.pendingRequestType = -1;
         this.pendingTrackIndex = -1;
      }
      else {
         // When a rationale is due, the explanation dialog asks first. Its OK button reads the
         // request code from the field at click time, so a request cleared in the meantime would
         // request with -1.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String message = getString(R.string.file_save_permission_request);

            DialogInterface.OnClickListener listener =
               new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {

                     switch (whichButton) {

                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions(Audio159125.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              Audio159125.this.pendingRequestType);
                           break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           Audio159125.this.pendingRequestType = -1;
                           Audio159125.this.pendingTrackIndex = -1;
                     }
                  }
               };

            DialogInterface.OnCancelListener cancelListener =
               new DialogInterface.OnCancelListener() {

                  @Override
                  public void onCancel(DialogInterface interface1) {

                     Audio159125.this.pendingRequestType = -1;
                     Audio159125.this.pendingTrackIndex = -1;
                  }
               };

            showPermissionDialog(message, listener, cancelListener);
         }
         else {

            // The request type is used as the permission request code, so
            // onRequestPermissionsResult can tell the three sound kinds apart.
            ActivityCompat.requestPermissions(this,
               new String[]{
                  Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestType);
         }
      }
   }

   private void showPermissionDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {

      // One listener serves both buttons, so it must tell them apart by whichButton.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private void setRingtoneOfType(int listIndex, int ringtoneType) {
      AudioItem track = null;
      // Setting a sound needs mounted external storage. Live streams, and ringtones on a device
      // without a radio, are refused with a toast. Otherwise SetRingtoneService receives the item,
      // the playlist folder and the RingtoneManager type.
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
               track = playlist.getItem(listIndex);
            }
            if (track != null) {
               if (track.source.isLive()) {
                  Toast.makeText(
                     Audio159125.this,
                     this.getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                     Toast.LENGTH_LONG).
                     show();
               }
               else if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(
                     Audio159125.this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).
                     show();
               }
               else {

                  Intent intent = new Intent(Audio159125.this, SetRingtoneService.class);
                  intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", track);
                  intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
               }
            }
            else {
               Toast.makeText(
                  Audio159125.this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).
                  show();
            }
         }
         else {
            Toast.makeText(Audio159125.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {

         Toast.makeText(
            Audio159125.this,
            this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).
            show();
      }
   }

   private String getRingtoneTypeName(int ringtoneType) {

      String name;
      switch (ringtoneType) {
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
            // Only the three RingtoneManager types reach this method from the shown callers; any
            // other value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   private void showToast(String message) {
      if (message != null && message.length() > 0) {

         // The Toast is created on first use with empty text, then reused with new text for each
         // message.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast  != null) {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private void startRefreshing() {
      if (refreshItem != null) {
         // Replaces the refresh item with an indeterminate progress view. Without the item,
         // progressPending defers this to onCreateOptionsMenu.
         MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
         progressPending = false;
      }
      else {
         progressPending = true;
      }
   }

   private void stopRefreshing() {
      if (refreshItem != null) {
         // Clears the action view and the deferred flag, so a later menu creation does not restart
         // the spinner.
         MenuItemCompat.setActionView(refreshItem, (View)null);
      }
      progressPending = false;
   }

   private void setStatusText(String newValue) {

      // The field is updated even when the view cannot be found, so the text is saved and can be
      // shown again later.
      statusText = newValue;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(newValue);
      }
   }

   private void setupSeekBar() {

      // Implement a SeekBar listener
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {

         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {

               // The maximum is the track duration, so progress and seeks use the same units as
               // getCurrentPosition and seekTo.
               seekBar.setMax(audioService.getDuration());

               if (trackTitleView == null) {
                  setStatusText(audioService.getTrackTitle());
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

               // Start seek bar animation if specified
               if (audioService.isPlaying()) {

                  // Move the seek bar every second
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek the player, and only when this playlist is the one
                  // playing; progress set by code changes nothing here.
                  if (fromUser) {
                     if (audioService != null) {

                        // Move the playing track to the new position,
                        // but only if this playlist is the one playing
                        if (isPlayingThisPlaylist()) {
                           audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                     }
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar sb) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar sb) {
               }
            });

            // Runs after the listener is installed, so the play or pause button matches the
            // service state on every setup.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
         }
      }
   }

   private boolean isNewHtml(String html) {

      // A null URI is never new; otherwise any URI different from lastBadHtml is new and gets a
      // metadata fetch.
      boolean isNew = html != null && !html.equals(lastBadHtml);
      return isNew;
   }

   private boolean isPlayingThisPlaylist() {

      // True when the service exists and its playlist represents the same list as this screen;
      // most player broadcasts and controls are ignored when it is false.
      return audioService != null &&
         playlist != null &&
         playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * Listens for the ringtone service's set and error broadcasts registered in onStart; neither
    * action changes the UI here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         if ("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // New playlist is now loaded from disk
            boolean isSameAudioService = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newList = Audio159125_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               // The loaded list takes the stored modes, is reconciled with the service, and is
               // shown. It is then saved back, so the next load within the age limit finds a fresh
               // file.
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updatePlaylistState(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Store playlist
               savePlaylist();

               // Inform audio service of playlist change
               if (isSameAudioService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               setupSeekBar();

               // Restarts blinking when the newly adopted list is paused in the service.
               if (audioService != null && isPlayingThisPlaylist() &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }
         }
         else if ("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

            // Playlist could not be loaded
            expandPlaylist();
         }
         else if ("com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            // Same sequence as the loaded case, but without saving (the expand request already
            // asked for it) or seek-bar setup; the spinner is stopped whether or not a list
            // arrived.
            boolean isSameAudioService = audioService != null &&
               (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist newList = Audio159125_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updatePlaylistState(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               // Inform audio service of playlist change
               if (isSameAudioService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }

            stopRefreshing();
         }
         else if (!"com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
            "com.talnovo.birdsonggoldfinchnew.Audio159125.PlaylistManager.broadcast.ERROR".equals(action)) {

            String statusName = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by stopping the
               // spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {

                  case ERROR_EXPANDING:
                     stopRefreshing();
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

   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {

         String action = intent.getAction();
         // Broadcasts are ignored unless the service is playing this activity's playlist, so
         // another list's playback never changes these controls.
         if (isPlayingThisPlaylist()) {

            if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action)) {

               String stateIntentValue =
                  intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");
               intent.getIntExtra(
                  "com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE",
                  0);

               // The state extra must name an AudioService.PlaybackState constant; a missing or
               // unknown name makes valueOf throw.
               AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateIntentValue);
               switch (state) {

                  // Preparing shows the pause button, stops blinking with the time visible, and
                  // resets the bar and the time to 0:00.
                  case Preparing:
                     if (audioService != null) {
                        setStatusText(audioService.getTrackTitle());
                     }
                     updatePlayPauseButtons(true);
                     if (blinker != null) {
                        if (timeCurrentView != null) {
                           blinker.stop();
                           timeCurrentView.setVisibility(View.VISIBLE);
                        }
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;

                  case Stopped:
                     if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     updatePlayPauseButtons(false);
                     if (blinker != null) {
                        if (timeCurrentView != null) {
                           blinker.stop();
                           timeCurrentView.setVisibility(View.VISIBLE);
                        }
                     }

                     // Remove status text while audio has no content
                     if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setStatusText("");
                     }
                     break;

                  // Playing rebuilds the seek bar, which also restarts the progress loop; Paused
                  // starts the blinker.
                  case Playing:
                     setupSeekBar();
                     updatePlayPauseButtons(true);
                     if (blinker != null) {
                        if (timeCurrentView != null) {
                           blinker.stop();
                           timeCurrentView.setVisibility(View.VISIBLE);
                        }
                     }
                     break;

                  case Paused:
                     updatePlayPauseButtons(false);
                     // Blink the elapsed time while paused
                     if (blinker != null) {
                        blinker.start();
                     }
                     break;

                  default:
                     break;
               }

               // Rows are redrawn after every state change so the playing indicator follows the
               // service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action)) {

               if (seekBar != null) {
                  int position = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
            }
            else if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

               String value = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");
               // An empty now-playing text becomes the no-track placeholder. When the service is
               // stopped and the title is not the placeholder, the title is blanked instead,
               // matching the Stopped handling.
               if (value == null || value.length() == 0) {
                  value = getString(R.string.no_track);
               }
               else if (audioService != null &&
                  audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                  statusText != null &&
                  ! statusText.equals(getString(R.string.no_track))) {
                  value = "";
               }
               setStatusText(value);

            }
            else if (!"com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action) &&
               "com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action)) {
               // Error broadcasts replace the title with the error message when one is supplied.
               String errorText = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
               if (errorText != null) {
                  setStatusText(errorText);
               }
            }
         }
      }
   }

   /**
    * Reconciles the cache service's records with the playlist off the UI thread. It reads the
    * owner's playlist and services, returns whether any record changed, and onPostExecute then
    * redraws the rows.
    */
   final class CacheSyncTask extends AsyncTask {

      Audio159125 owner;

      @Override
      protected final Object doInBackground(Object[] params) {

         boolean playerRefreshNeeded;

         // Without a playlist or a bound cache service nothing is checked and no refresh is
         // requested.
         if (owner.playlist != null &&
            owner.cacheService != null) {

            boolean keepCachedFiles = CachePreferences.isCacheEnabled();
            boolean resume = CachePreferences.isAutoDownload();

            if (owner.audioService != null) {
               boolean isSameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
               // When the service plays a different list, comparisons use the empty item, so no
               // row counts as current.
               AudioItem currentTrack =
                  isSameList ?
                     owner.audioService.getCurrentItem() :
                     AudioItem.empty();
               int size = owner.playlist.size();
               playerRefreshNeeded = false;
               for (int listIndex = 0; listIndex < size && !isCancelled(); listIndex++) {

                  AudioItem currentListItem = owner.playlist.getItem(listIndex);
                  if (currentListItem != null) {

                     String url = currentListItem.uri;
                     boolean isCurrentItem = currentListItem.isSameAs(currentTrack);
                     if (owner.cacheService.contains(url)) {
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        // A record marked downloaded loses that mark unless caching is enabled and
                        // the file still exists. With caching disabled, every downloaded record is
                        // cleared.
                        if (cacheItem.downloaded && !(keepCachedFiles && owner.cachedFileExists(url))) {
                           owner.cacheService.setDownloaded(url, false);
                           playerRefreshNeeded = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads resume when auto-download is on and the item is
                        // downloadable and not live. Any non-current item still marked PLAYING or
                        // STREAMING is set back to STOPPED.
                        if (resume && state == CacheItem.CacheState.QUEUED) {
                           if (currentListItem.isDownloadable() && !currentListItem.source.isLive()) {
                              owner.cacheService.download(
                                 currentListItem.uri,
                                 false,
                                 false);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING ||
                           state == CacheItem.CacheState.STREAMING) &&
                           (!isSameList || !isCurrentItem)) {
                           owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                           playerRefreshNeeded = true;
                        }
                     }

                     // The current item's record follows the service: STREAMING or PLAYING while
                     // playing, depending on isStreaming, and PAUSED while paused.
                     if (isSameList && isCurrentItem) {
                        if (owner.audioService.isPlaying()) {
                           if (owner.audioService.isStreaming()) {
                              owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                              playerRefreshNeeded = true;
                           }
                           else {
                              owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                              playerRefreshNeeded = true;
                           }
                        }
                        else if (owner.audioService.isPaused()) {
                           owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                           playerRefreshNeeded = true;
                        }
                     }
                  }
               }
            }
            else {
               // With no service, only the downloaded check is applied to each row.
               int size = owner.playlist.size();
               playerRefreshNeeded = false;
               for (int listIndex = 0; listIndex < size && !isCancelled(); listIndex++) {
                  AudioItem currentListItem = owner.playlist.getItem(listIndex);
                  if (currentListItem != null) {
                     String url = currentListItem.uri;
                     if (owner.cacheService.contains(url) &&
                        owner.cacheService.getItem(url).downloaded &&
                        !(keepCachedFiles && owner.cachedFileExists(url))) {
                        owner.cacheService.setDownloaded(url, false);
                        playerRefreshNeeded = true;
                     }
                  }
               }
            }
         }
         else {
            playerRefreshNeeded = false;
         }

         return new Boolean(playerRefreshNeeded);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {

         Boolean playerRefreshNeeded = (Boolean)result;
         // A cancelled task or an unchanged cache leaves the list alone; otherwise every row is
         // redrawn.
         if (!isCancelled() && playerRefreshNeeded && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
