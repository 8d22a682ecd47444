/*
 * Drives the audio screen, which shows a playlist of tracks with transport controls and hands that
 * playlist to a bound AudioService that does the playing. The playlist is either built at once
 * from resource arrays or, when expandable, loaded, expanded and saved through
 * Audio159126_PlaylistManager, whose results come back as broadcasts. onStart binds the service
 * and registers the broadcast receivers, and onStop undoes both, so service updates only reach the
 * UI between those two calls. Shuffle and repeat modes are kept in shared preferences and copied
 * into both the local playlist and the service's playlist. Row context menus add a track info
 * dialog, sharing, caching actions, and setting a track as ringtone, notification or alarm sound
 * once the needed permissions are granted.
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
 * Implements the click listener for the transport buttons and both PlaylistAdapter row callbacks;
 * refreshTrackList passes this activity as all of them when it creates the adapter.
 */
public class Audio159126 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioRowListener,
      PlaylistAdapter.AudioRowContextMenuListener {
   /**
    * Set in onCreate and expected to be non-null afterwards, since several methods call getAdapter
    * on it without a null check.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * The activity's own playlist. It may be the very object the service holds, because
    * onServiceConnected and the manager receivers make it so. isSameAs against the service's list
    * decides whether broadcasts and controls apply to it.
    */
   private Playlist playlist;
   /**
    * Assigned when the binding connects and cleared in onDestroy. It is null until
    * onServiceConnected runs, so most code checks it first.
    */
   private AudioService audioService;
   private int toolbarColor;
   /**
    * Full-strength tint for active controls. applyThemeColors replaces this value, and onCreate
    * calls it.
    */
   private int defaultTintColor = 0xdfffffff;
   /**
    * Muted tint used for the shuffle and repeat indicators while their mode is off.
    */
   private int iconTintColor = 0xdfffffff;
   /**
    * A URL compared in hasNewErrorHtml. A live track whose URL equals it skips the metadata
    * lookup. It is saved and restored under the key LastBad7Html.
    */
   volatile String lastErrorHtml;
  private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Last text given to setTrackTitleText. It is kept even when the title view is missing, so it
    * can be saved, restored and compared with the no-track string.
    */
   private String statusText;
   private TextView trackTitleView;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Stays -1 until onCreate reads the default display's rotation.
    */
   private int lastRotation = -1;
   private AudioServiceReceiver audioServiceReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Set true when a non-configuration instance is retained, and set back to false in onPause.
    */
   private boolean retainingInstance;
      /**
       * Reused by showToast, so a new notice replaces the text of the one already showing instead
       * of queuing a second toast.
       */
      private Toast toast = null;
   private static boolean sFlagEnabled = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
   * can be reached.
   */
  private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker();
   /**
    * Text for the sections of the track info dialog. showTrackInfo fills these fields and
    * onSaveInstanceState saves them. onPrepareDialog hides a section whose string is null or
    * empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * serviceBinding is set when bindService is called, and serviceBound once the connection
    * arrives. onStart checks both, so it never issues a second bind while one is still pending.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // Bound to the audio service; get its instance from the binder.
         ServiceBinder binder = (ServiceBinder) service;
         // The binder only wraps a reference to the service object. The cast works only for a
         // binder handed over inside this process.
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         // Update everything; we may have missed some broadcasts while
         // the service wasn't bound.
         updateSeekBar();
         // Starts the paused-state blink that a Paused broadcast would otherwise have started.
         if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (timeBlinker != null) {
               timeBlinker.start();
            }
         }
         // Reconciles the two lists. A service with no tracks is given this list. If the service
         // already holds the same logical list, the activity adopts the service's object, so both
         // share one cursor and one playback state, and the adapter is pointed at it.
         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
               // Audio service has no playlist.  Give it one.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoplay(false);
            } else {
               if (playlist.isSameAs(serviceList)) {
                  playlist = serviceList;
                  audioService.startIndex = 0;
                  audioService.setAutoplay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            // A refresh requested before the service was bound starts track 0 as soon as the
            // service is available.
            if (pendingPlaylistRefresh) {
               playTrackAt(0);
               pendingPlaylistRefresh = false;
            }
         }
         // The indicators are drawn from the saved preferences, not from the service's own modes.
         updateShuffleIndicator(loadShuffleMode());
         updateRepeatIndicator(loadRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   /**
    * The cache service and its bound flag are only set by cacheServiceConnection; every caching
    * action first checks audioCacheService for null.
    */
   private AudioCacheService audioCacheService;
   private boolean cacheServiceBound;
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceReference.get();
         cacheServiceBound = true;
         // Once the cache service connects, playAudio is called with this screen's fixed cache
         // file name.
         audioCacheService.playAudio("Audio159126_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         // Losing the cache service also drops audioCache.
         audioCache = null;
      }
   };
   /**
    * Reads the repeat mode from the preference file that setRepeat writes, with OFF as the default
    * when the key is missing. valueOf throws IllegalArgumentException if the stored string is not
    * a RepeatMode name. The fallback chain of playlist, service and then OFF applies only while
    * repeatMode is still null.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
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
    * Reads the shuffle mode from the same preference file under PLAYLIST_MODE, which setShuffle
    * writes, with SEQUENTIAL as the default. valueOf throws for a stored string that is not a
    * ShuffleMode name. The fallback chain below applies only while shuffleMode is still null.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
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
    * True when the playlist is expandable. It decides whether onCreateOptionsMenu keeps the
    * refresh item, and it is saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * Records a progress request made before the menu existed. onCreateOptionsMenu applies it once
    * refreshMenuItem has been found.
    */
   private boolean startProgressWhenReady;
   private MenuItem refreshMenuItem;
   /**
    * Replaces the refresh item with an indeterminate progress view. Before onCreateOptionsMenu has
    * run, refreshMenuItem is null, so the request is deferred through startProgressWhenReady
    * instead.
    */
   private void showExpandingProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         startProgressWhenReady = false;
      } else {
         startProgressWhenReady = true;
      }
   }
   /**
    * Restores the normal refresh icon and drops any deferred progress request, so a later menu
    * creation does not show progress again.
    */
   private void hideProgress() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }
      startProgressWhenReady = false;
   }
   /**
    * Framework-called method.  Initializes the activity.
    *
    * @param savedInstanceState If non-null, this activity is being re-constructed
    * from a previous saved state as given here.
    */
   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio159126_activity_title);
      // The music controls are inflated into a stub. setInflatedId(NO_ID) keeps the id declared in
      // the inflated layout instead of replacing it.
      ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
      if (musicStub != null) {
         musicStub.setLayoutResource(R.layout.music_controls);
         musicStub.setInflatedId(View.NO_ID);
         View stubInflated = musicStub.inflate();
         if (stubInflated == null) {
            musicStub.setVisibility(View.GONE);
         }
      }
      // Play and pause are kept in fields because updatePlayPauseButtons switches their
      // visibility. The other controls only need this activity as click listener.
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
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }
      // recyclerView is not null-checked, so the layout must contain R.id.recycler.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      // The app name id is looked up once and then used for the fallback share text.
      if (appNameId == -1) {
         appNameId = AppHelper.getAppNameId(this);
      }
      // retrieveInfo marks a track info lookup that was still unfinished before the activity was
      // recreated.
      boolean retrieveInfo = false;
      // Restores the state that onSaveInstanceState wrote under the same keys.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastErrorHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            retrieveInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         // Shows the saved status at once, before any service broadcast arrives.
         if (statusText != null) {
            setTrackTitleText(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
     }
      pendingPlaylistRefresh = false;
      // When the playlist manager is already loading or expanding, no new request is sent; its
      // broadcast will still deliver the playlist to PlaylistManagerReceiver.
      if (!Audio159126_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio159126_track_types,
               R.array.Audio159126_track_files);
         // An expandable list is loaded from the saved JSON file. The maximum age is 86400000 ms
         // (24 hours), or 0 when a track info dialog is showing or pending.
         if (playlistExpandable) {
            needRefreshAction = true;
            loadPlaylist(showingTrackInfo || retrieveInfo ? 0L : 86400000L);
         } else {
            // Otherwise the whole playlist is built at once from the resource arrays, using the
            // saved shuffle and repeat modes, and shown right away.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio159126/playlist_629224_633959_159126";
            builder = builder.withResources(this,
            R.array.Audio159126_track_files, R.array.Audio159126_track_titles, R.array.Audio159126_track_descriptions,
                  R.array.Audio159126_track_types);
            builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            builder.shuffleMode = loadShuffleMode();
            builder.repeatMode = loadRepeatMode();
            builder.ownerName = getClass().getName();
            playlist = builder.build();
            refreshTrackList();
         }
      } else {
         // On a fresh start while the manager is busy, expandability is still computed so the
         // refresh action matches the list. After recreation, the saved values stand.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159126_track_types,
                  R.array.Audio159126_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio159126_PlaylistManager.isExpanding(this)) {
            showExpandingProgress();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is showing.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.load(this, adLayout);
      WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      Display d = wm.getDefaultDisplay();
      if (d != null) {
         lastRotation = d.getRotation();
      }
       // Passing -1 makes applyThemeColors derive the tint from the toolbar theme.
       applyThemeColors(-1);
   }
   /**
    * Each time the menu is shown, checks the submenu items that match the saved shuffle and repeat
    * modes, so the checks also follow changes made with the on-screen indicator buttons.
    */
   @Override public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int itemId = R.id.shuffle_mode_on;
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               itemId = R.id.shuffle_mode_off;
            }
            menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            int itemId;
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Any mode other than the three known ones falls back to checking the Off item.
            switch (repeatMode) {
               case OFF:
                  itemId = R.id.repeat_mode_off;
                  break;

               case ONE_TRACK:
                  itemId = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  itemId = R.id.repeat_mode_all;
                  break;

               default:
                  itemId = R.id.repeat_mode_off;
                  break;
            }
            menuItem = subMenu.findItem(itemId);
            if (menuItem != null) {
               menuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }
   /**
    * Framework-called method to create options menu.
    *
    * @param menu The options menu being prepared.
    * @return True to display the menu.
    */
   @Override public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share is forced into the toolbar with its icon when enabled, and removed from the menu
      // otherwise.
      if (shareOptionEnabled) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }
      // refreshMenuItem is kept only while the refresh action is wanted; showExpandingProgress and
      // hideProgress work through it. A deferred progress request is applied here.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showExpandingProgress();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }
   /**
    * Framework-called method.  Prepares a dialog to get the current user input.  The
    * dialog must have been created by onCreateDialog.
    *
    * @param id The dialog ID.
    * @param dialog The dialog being prepared.
    */
   @Override protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // Fills the view created in onCreateDialog. Each section (artist, album, year, server
      // status, description) shows its heading, divider and text only when its string is
      // non-empty, and hides all three otherwise.
      if (id == TRACK_INFO_DIALOG) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               // A track without a title shows the track_has_no_title string instead.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  titleText.setText(trackInfoTitle);
               } else {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoArtist);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoAlbum);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoYear);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoShoutcast);
                  infoText.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (infoText != null) {
                  infoText.setText(trackInfoDescription);
                  infoText.setVisibility(View.VISIBLE);
                  // The scroll is posted so it runs after the new text has been laid out.
                  // trackInfoScrollY restores the offset saved by onSaveInstanceState, or 0 for a
                  // newly shown dialog.
                  final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scroller != null) {
                     scroller.post(new Runnable() {
                        @Override public void run() {
                           scroller.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (infoText != null) {
                  infoText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == GET_TRACK_INFO_DIALOG) {
         AudioItem track = pendingTrackItem;
         if (track != null) {
            // Live sources get server metadata from their URL. A URL equal to lastErrorHtml skips
            // the lookup and shows item-only info with empty metadata.
            if (track.source.isLive()) {
               String url = track.uri;
               if (hasNewErrorHtml(url)) {
                  pendingTrackItem = track;
                  MetadataFetchTask.LookupListener listener = new TrackLookupHandler(this, track);
                  MetadataFetchTask task = new MetadataFetchTask(listener);
                  trackInfoTask = task;
                  task.execute(url);
               } else {
                  showTrackInfo(track, TrackMetadata.empty());
               }
            } else {
               pendingTrackItem = track;
               TrackInfoListener listener = new TrackInfoHandler(this, track);
               // Asset tracks are read through a file descriptor. A non-empty playlist folder is
               // put in front of the name: folder sounds and uri a.mp3 give sounds/a.mp3.
               if (track.isAsset()) {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  trackInfoTask = task;
                  try {
                     String path = track.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null && !"".equals(folder)) {
                        path = folder + "/" + path;
                     }
                     // openFd throws when the asset is missing or stored compressed, which leads
                     // to the item-only info below.
                     AssetFileDescriptor afd = getAssets().openFd(path);
                     task.execute(afd);
                  } catch (IOException ex) {
                     ex.printStackTrace();
                     trackInfoTask = null;
                     pendingTrackItem = null;
                     if (handler != null) {
                        // The dialog removal and the item-only info are posted rather than run inline,
                        // because this method runs while that very dialog is being prepared.
                        handler.post(new ShowTrackInfoRunnable(this, track));
                     }
                  }
               } else {
                  // Other non-live tracks are read directly from their URI.
                  AudioInfoFetcher task = new AudioInfoFetcher(listener);
                  trackInfoTask = task;
                  task.execute(track.uri);
               }
            }
         } else {
            // With no pending track there is nothing to look up, for example after the item was
            // cleared, so an error runnable is posted instead.
            if (handler != null) {
               handler.post(new TrackInfoErrorRunnable(this));
            }
         }
      }
   }
   /**
    * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
    * view so it survives recreation.
    */
   @Override public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastErrorHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scroller = trackInfoView.findViewById(R.id.scrollview);
         if (scroller != null) {
            trackInfoScrollY = scroller.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
   @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
  }
   /**
    * Framework-called method.  Reloads or re-expands an expandable playlist.
    */
   @Override protected void onRestart() {
      super.onRestart();
      // Only an expandable playlist depends on the manager's file. EXPANDED status triggers a
      // fresh expansion, and SAVED triggers a reload that accepts a file up to 24 hours old.
      if (playlistExpandable) {
         AdManager.refresh();
         PlaylistStatus status = Audio159126_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }
   /**
    * Framework-called method.
    *
    * @see android.app.Activity#onDestroy()
    */
   @Override protected void onDestroy() {
      // Cancels an unfinished track info lookup and drops the service reference. The binding
      // itself is released earlier, in onStop.
      super.onDestroy();
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
  }
   /**
    * Framework-called method.  Resumes the activity.
    */
   @Override protected void onResume() {
      super.onResume();
   }
   @Override public void onBackPressed() {
      super.onBackPressed();
   }
   @Override public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   /**
    * Handles menu item selections.
    *
    * @param item The item selected.
    * @return True if this callback handles the selected item.
    */
   @Override public boolean onOptionsItemSelected(MenuItem item) {
      boolean consumed = false;
      int id = item.getItemId();
      switch (id) {
         case R.id.share:
            // The share text prefers the service's current title, unless it is empty or the
            // no-track string, followed by the URI for streams. Without a service track it
            // describes the playlist's current item. If the text is still empty, it falls back to
            // the app name.
            String desc = "";
            if (audioService != null && audioService.hasTrack()) {
               String text;
               String title = audioService.getTrackTitle();
               if (title != null) {
                  if (title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                     text = getString(R.string.listening_to, title);
                     desc += text;
                  }
               }
               AudioItem currentTrack = audioService.getCurrentItem();
               if (currentTrack != null && currentTrack.isStream()) {
                  if (desc.length() > 0) {
                     desc += " ";
                  }
                  desc += currentTrack.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem item1 = playlist.getCurrentItem();
               desc = buildNowPlayingText(item1);
            }
            if (desc.length() == 0) {
               desc = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(sendIntent);
            consumed = true;
            break;
         // Stop is sent as the service's stop action through startService; nothing happens when no
         // service is bound.
         case R.id.stop:
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            consumed = true;
            break;
         case R.id.refresh:
            // Saves the list position first, then requests a fresh expansion, which shows the
            // progress view.
            savePlaylistState();
             expandPlaylist();
             consumed = true;
            break;
         // The shuffle items leave consumed false, so the base class also receives the selection.
         case R.id.shuffle_mode_on:
            setShuffle(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.shuffle_mode_off:
            setShuffle(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_off:
            // A repeat item only counts as handled when a playlist exists.
            if (playlist != null) {
               setRepeat(Playlist.RepeatMode.OFF, null);
  consumed = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeat(Playlist.RepeatMode.ONE_TRACK, null);
   consumed = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeat(Playlist.RepeatMode.ALL_TRACKS, null);
               consumed = true;
            }
   break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
      }
      return consumed || super.onOptionsItemSelected(item);
   }
   /**
    * Each entry's item id is the row index, which onContextItemSelected reads back, and its group
    * id selects the action. Nothing is added for an invalid index, and the ringtone entry also
    * requires telephony.
    */
   @Override public void onCreateRowContextMenu(ContextMenu menu, int index) {
      if (playlist != null && playlist.isValidIndex(index)) {
         AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(INFO_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(RINGTONE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationMenuEnabled) {
            menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmMenuEnabled) {
            menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareMenuEnabled) {
            menu.add(SHARE_CONTEXT_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
         }
      }
   }
   @Override public boolean onContextItemSelected(MenuItem item) {
      boolean consumed;
      int id = item.getItemId();
      // An id of NO_INDEX comes from a menu built without a row index, so it goes to the base
      // class.
      if (id != NO_INDEX) {
         int groupId = item.getGroupId();
         switch (groupId) {
            case PLAY_CONTEXT_MENU_GROUP:
               playTrackAt(id);
               break;
            case INFO_CONTEXT_MENU_GROUP:
               if (playlist != null) {
                  AudioItem track = playlist.getItem(id);
                  if (track != null) {
                     boolean isLive = track.source.isLive();
                     // The track is recorded before showDialog, because preparing
                     // GET_TRACK_INFO_DIALOG reads pendingTrackItem.
                     pendingTrackItem = track;
                     showDialog(GET_TRACK_INFO_DIALOG);
                  }
               }
               break;
            // Sound types 1, 2 and 3 mean ringtone, notification and alarm in setTrackSound, and
            // they also serve as permission request codes. Without write-settings access, the
            // request is parked in pendingSoundType and pendingTrackIndex while access is asked
            // for.
            case RINGTONE_CONTEXT_MENU_GROUP:
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings()) {
                     setTrackSound(1, id);
                  } else {
                     requestWriteSettings(1, id);
                  }
               }
               break;
            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP:
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     setTrackSound(2, id);
                  } else {
                     requestWriteSettings(2, id);
                  }
               }
               break;
            case ALARM_SOUND_CONTEXT_MENU_GROUP:
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     setTrackSound(3, id);
                  } else {
                     requestWriteSettings(3, id);
                  }
               }
               break;
            case SHARE_CONTEXT_MENU_GROUP:
               // Shares text built from the selected row's track; a missing track or playlist
               // shows an error toast and starts nothing.
               if (shareMenuEnabled) {
                  Intent intent = null;
                  if (playlist != null) {
                     AudioItem track = playlist.getItem(id);
                     if (track != null) {
                        String desc = buildNowPlayingText(track);
                        if (desc.length() == 0) {
                           desc = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                        }
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, desc);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (intent != null) {
                     startActivity(intent);
                  }
               }
               break;
            case PLAY_ON_PLAY_CONTEXT_MENU_GROUP:
               playTrackAt(id);
               break;
            case PAUSE_CONTEXT_MENU_GROUP:
               // Pause and stop only act when the row is the current track of the list the service
               // is playing; other rows are ignored.
               AudioService svc = audioService;
               if (svc != null && playlist != null && playlist.isSameAs(svc.getPlaylist()) && playlist.isCurrentIndex(id)) {
                  svc.startIndex = 0;
                  svc.setAutoplay(false);
                  startService(new Intent(svc.getPauseAction(), null, this, svc.getClass()));
               }
               break;
            case STOP_CONTEXT_MENU_GROUP:
               svc = audioService;
               if (svc != null && playlist != null && playlist.isSameAs(svc.getPlaylist()) && playlist.isCurrentIndex(id)) {
                  svc.startIndex = 0;
                  svc.setAutoplay(false);
                  startService(new Intent(svc.getStopAction(), null, this, svc.getClass()));
               }
               break;
            case BEGINNING_CONTEXT_MENU_GROUP:
               // Rewinding the service's current track seeks it to 0 and resets its cached
               // progress. Any other row only resets cached progress, which needs the cache
               // service bound. Rows are redrawn only when something changed.
               svc = audioService;
               if (svc != null && playlist != null) {
                  boolean changed = false;
                  if (playlist.isSameAs(svc.getPlaylist()) && playlist.isCurrentIndex(id)) {
                     svc.startIndex = 0;
                     svc.setAutoplay(false);
                     svc.seekTo(0);
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                     }
                     changed = true;
                  } else {
                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                     }
                  }
                  if (changed) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case CLEAR_CACHED_COPY_CONTEXT_MENU_GROUP:
               if (playlist != null) {
                  AudioItem track = playlist.getItem(id);
                  if (track != null) {
                     String fromUri = track.uri;
                     // With the cache service bound the call is made directly. Otherwise an intent
                     // starts the cache service to do the same work.
                     if (audioCacheService != null) {
                        audioCacheService.deleteCache(fromUri);
                     } else {
                        Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", fromUri);
                        startService(intent);
                     }
                  }
               }
               break;
            case CACHE_AND_PLAY_CONTEXT_MENU_GROUP:
               if (playlist != null) {
                  AudioItem track = playlist.getItem(id);
                  if (track != null) {
                     // Only downloadable, non-live tracks are cached. AUTOPLAY true here, false in
                     // CACHE_CONTEXT_MENU_GROUP, is the only difference between the two actions.
                     if (track.isDownloadable() && !track.source.isLive()) {
                        String fromUri = track.uri;
                        if (audioCacheService != null) {
                           audioCacheService.download(fromUri, false, true);
                        } else {
                           Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", fromUri);
                           intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            case CACHE_CONTEXT_MENU_GROUP:
               if (playlist != null) {
                  AudioItem track = playlist.getItem(id);
                  if (track != null) {
                     if (track.isDownloadable() && !track.source.isLive()) {
                        String fromUri = track.uri;
                        if (audioCacheService != null) {
                           audioCacheService.download(fromUri, false, false);
                        } else {
                           Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD",
                                 null, getApplicationContext(), AudioCacheService.class);
                           intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", fromUri);
                           intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
                           startService(intent);
                        }
                     }
                  }
               }
               break;
            case CANCEL_CACHING_CONTEXT_MENU_GROUP:
               // Cancelling needs the bound cache service; without one the selection is ignored.
               if (playlist != null && audioCacheService != null) {
                  AudioItem track = playlist.getItem(id);
                  if (track != null) {
                     audioCacheService.cancelDownload(track.uri);
                  }
               }
               break;
            default:
               // Unknown groups return straight away, so consumed is not forced to true for them.
               return super.onContextItemSelected(item);
         }
         consumed = true;
      } else {
         consumed = super.onContextItemSelected(item);
      }
      return consumed;
   }
   @Override protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its widgets. OK
      // and cancel both clear showingTrackInfo, so the dialog is not restored after recreation.
      if (id == TRACK_INFO_DIALOG) {
         LayoutInflater inflater = LayoutInflater.from(this);
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface, int i) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(DialogInterface dialogInterface) {
                     showingTrackInfo = false;
                  }
               })
               .create();
      } else if (id == GET_TRACK_INFO_DIALOG) {
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the progress dialog cancels the running lookup and removes the dialog, so
         // the next request creates a fresh one. With no task running, the cancel does nothing
         // more.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialogInterface) {
               if (trackInfoTask != null) {
                  trackInfoTask.cancel(true);
                  trackInfoTask = null;
                  pendingTrackItem = null;
                  removeDialog(GET_TRACK_INFO_DIALOG);
               }
            }
         });
      } else {
         dialog = super.onCreateDialog(id);
      }
      return dialog;
   }
   @Override protected void onPause() {
      // Saves the list scroll position and the playlist cursor each time the screen leaves the
      // foreground.
      super.onPause();
      savePlaylistState();
      retainingInstance = false;
   }
   @Override protected void onStop() {
      // Undoes onStart. It saves an expandable playlist unless the manager is already saving or
      // expanding, cancels cache syncing, unbinds the service and unregisters the three receivers.
      super.onStop();
      if (playlistExpandable && !Audio159126_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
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
      // The view references are dropped, so setTrackTitleText and updateSeekBar look them up again
      // after a restart.
      trackTitleView = null;
      seekBar = null;
      hideProgress();
      // The blink starts again in onServiceConnected after the rebind in onStart.
      if (timeBlinker != null && currentTimeView != null) {
         timeBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   @Override protected void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);
      // The START intent binds with BIND_AUTO_CREATE, which creates the service when needed;
      // onServiceConnected then finishes the setup.
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         String action = "com.talnovo.birdsonggoldfinchnew.audio.action.START";
         Intent intent = new Intent(action, null, this, AudioService.class);
         intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
         bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      // Each receiver is registered only when onStop has cleared it, so it is registered once per
      // start.
      if (audioServiceReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         AudioServiceReceiver localReceiver = new AudioServiceReceiver();
         if (localReceiver != null) {
            registerReceiver(localReceiver, intentFilter);
            audioServiceReceiver = localReceiver;
         }
      }
      if (setRingtoneReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         SetRingtoneReceiver localReceiver = new SetRingtoneReceiver();
         if (localReceiver != null) {
            registerReceiver(localReceiver, intentFilter);
            setRingtoneReceiver = localReceiver;
         }
      }
      if (playlistManagerReceiver == null) {
         IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         PlaylistManagerReceiver localReceiver = new PlaylistManagerReceiver();
         if (localReceiver != null) {
            registerReceiver(localReceiver, intentFilter);
            playlistManagerReceiver = localReceiver;
         }
      }
      // Also runs before the service connects, which leaves the seek bar disabled until
      // onServiceConnected calls it again.
      updateSeekBar();
  }
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Mirrors playback broadcasts into the controls. Broadcasts are ignored unless the service
       * is playing this activity's list, so another list's playback leaves this screen untouched.
       */
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");
            intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown state string.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
            switch (playbackState) {
               // Preparing shows the pause button and resets the time to 0:00 until Playing
               // arrives.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitleText(audioService.getTrackTitle());
                  }
                  updatePlayPauseButtons(true);
                  if (timeBlinker != null && currentTimeView != null) {
                     timeBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  if (timeBlinker != null && currentTimeView != null) {
                     timeBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  break;
               // Paused starts the blink and leaves the time showing where playback stopped.
               case Paused:
                  updatePlayPauseButtons(false);
                  if (timeBlinker != null) {
                     timeBlinker.start();
                  }
                  break;
               // Stopped resets the position. A status other than the no-track text is blanked.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (timeBlinker != null && currentTimeView != null) {
                     timeBlinker.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitleText("");
                  }
                  break;
               default:
                  break;
            }
            // Rows are redrawn on every state change, so the current track's row reflects the new
            // state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action)) {
            // The position is in the same unit as getDuration, which updateSeekBar uses as the
            // bar's maximum.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               String time = TimeFormatter.format(position);
               setCurrentTimeText(time);
            }
         } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Empty text becomes the no-track string. While stopped, non-empty text becomes an
            // empty title unless the current status is already the no-track string.
            String msg = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");
            if (msg == null || msg.length() == 0) {
               msg = getString(R.string.no_track);
            } else {
               if (audioService != null && audioService.getPlaybackState() ==
                           AudioService.PlaybackState.Stopped) {
                  if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                     msg = "";
                  }
               }
            }
            setTrackTitleText(msg);
         } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action)) {
         } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action)) {
            // A service error replaces the track title, and only when a message is present.
            String errorMessage = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitleText(errorMessage);
            }
         }
      }
   }
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Handles the results of the load, expand and save requests sent by loadPlaylist,
       * expandPlaylist and savePlaylist.
       */
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // isSame is computed before playlist is replaced, so it tells whether the service had
            // no list or the old one. It is false without a service, so the branch that uses it
            // always has one.
            boolean isSame = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The manager holds its result in a static current playlist. The saved shuffle and
            // repeat modes override the ones stored in it.
            Playlist newPlaylist = Audio159126_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               // A freshly loaded list is written back through the manager.
               savePlaylist();
               if (isSame) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               updateSeekBar();
               if (audioService != null && isPlayingCurrentPlaylist()) {
                  AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                  if (playbackState == AudioService.PlaybackState.Paused) {
                     if (timeBlinker != null) {
                        timeBlinker.start();
                     }
                  }
               }
            }
          } else if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file was found, so an expansion is requested instead.
            expandPlaylist();
         } else if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as a load, but without saving, since the expand request already asks the
            // manager to save after expanding. The progress view is hidden in every case.
            boolean isSame = audioService != null &&
                  (audioService.getPlaylist() == null ||
                  audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            Playlist newPlaylist = Audio159126_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               updateServicePlaylist(playlist);
               refreshTrackList();
               updateShuffleIndicator(loadShuffleMode());
               updateRepeatIndicator(loadRepeatMode());
               if (isSame) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            hideProgress();
         } else if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only an expansion error changes the UI, by hiding progress. valueOf throws for a
            // status name it does not know.
            String statusExtra = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
            if (statusExtra != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideProgress();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
      }
   }
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }
   @Override protected void onToolbarSwatchReady(int backgroundPrimary, int foregroundPrimary) {
      // A backgroundPrimary of -1 leaves the controls' background alone. The foreground colour
      // goes to applyThemeColors, which treats -1 as derive-from-theme.
      if (backgroundPrimary != -1) {
         toolbarColor = backgroundPrimary;
         LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicLayout != null) {
            musicLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(foregroundPrimary);
   }
   /**
    * defaultTintColor is either the given foreground or the contrast colour of the toolbar theme's
    * primary colour. iconTintColor is a muted version of it for inactive indicators, and stays
    * equal to defaultTintColor when the theme attribute is missing. Transport buttons and times
    * get the full tint, shuffle and repeat the muted one.
    */
   private void applyThemeColors(int foreground) {
      if (foreground == -1) {
         int tbThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         if (tbThemeResId != 0) {
            int tbColorPri = ThemeUtils.getThemePrimaryColor(this, tbThemeResId);
            defaultTintColor = ThemeUtils.getContrastColor(tbColorPri);
         }
      } else {
         defaultTintColor = foreground;
      }
      iconTintColor = defaultTintColor;
      int tbThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (tbThemeResId != 0) {
         int tbColorPri = ThemeUtils.getThemePrimaryColor(this, tbThemeResId);
         iconTintColor = ThemeUtils.getMutedColor(tbColorPri, defaultTintColor);
      }
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackText = (TextView) findViewById(R.id.track_title);
      if (trackText != null) {
         trackText.setTextColor(defaultTintColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(defaultTintColor);
      }
      ImageView prev = (ImageView) findViewById(R.id.prev);
      if (prev != null) {
         prev.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(defaultTintColor);
      }
   }
   @Override protected boolean isDetailActivity() {
      return false;
   }
    @Override protected boolean isToolbarEnabled() {
        return true;
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
   @Override protected boolean isParentReachable() {
      // Asks the shared checker about this activity under the material key.
      return sParentReachability.isReachable(this, "material");
   }
   @Override public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         // Play hands the activity's list to the service and starts at the list's current index,
         // or at 0 when there is no list.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               String action = audioService.getPlayAction();
               Intent intent = new Intent(action, null, this, audioService.getClass());
               int trackNum = 0;
               if (playlist != null) {
                  trackNum = playlist.getCurrentIndex();
               }
               intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", trackNum);
               intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         } else if (id == R.id.pause) {
            if (audioService != null) {
               String action = audioService.getPauseAction();
               Intent intent = new Intent(action, null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.stop) {
            if (audioService != null) {
               String action = audioService.getStopAction();
               Intent intent = new Intent(action, null, this, audioService.getClass());
               startService(intent);
            }
         } else if (id == R.id.prev) {
            // Previous and next go to the service only when it is playing this list. Otherwise
            // they just move the local cursor and redraw the rows so the highlight follows.
            if (isPlayingCurrentPlaylist()) {
               String action = audioService.getPreviousAction();
               Intent intent = new Intent(action, null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               String action = audioService.getNextAction();
               Intent intent = new Intent(action, null, this, audioService.getClass());
               startService(intent);
            } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
           // The shuffle button switches between SEQUENTIAL and SHUFFLE, with a toast for each.
           Playlist.ShuffleMode currentMode = loadShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffle(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffle(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode currentMode = loadRepeatMode();
            switch (currentMode) {
               case OFF:
                  setRepeat(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                   setRepeat(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                   setRepeat(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }
   /**
    * Registers a builder playlist without track resources as the manager's current list. It then
    * passes the resource array ids, so the manager service builds the tracks and saves the result
    * to Audio159126_playlist.json. The answer arrives as PLAYLIST_EXPANDED or ERROR in
    * PlaylistManagerReceiver, which hides the progress shown here.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio159126_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.id = "Audio159126/playlist_629224_633959_159126";
      builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
      builder.shuffleMode = loadShuffleMode();
      builder.repeatMode = loadRepeatMode();
      builder.ownerName = getClass().getName();
      Audio159126_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio159126_track_files);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio159126_track_titles);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio159126_track_descriptions);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio159126_track_types);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159126_playlist.json");
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showExpandingProgress();
   }
   private void savePlaylist() {
      // The list is handed over through the manager's static current playlist, so
      // setCurrentPlaylist must run before startService.
      Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.action.SAVE", null,
            this, Audio159126_PlaylistManager.class);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159126_playlist.json");
      Audio159126_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   private void loadPlaylist(long loadMaxAgeMillis) {
      // Asks the manager to read the saved JSON file if it is no older than loadMaxAgeMillis; the
      // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
      Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159126.PlaylistManager.action.LOAD", null,
            this, Audio159126_PlaylistManager.class);
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159126_playlist.json");
      intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAgeMillis);
      startService(intent);
   }
   private void refreshTrackList() {
      // The first call creates the adapter with this activity as row click and context menu
      // listener; later calls only swap in the current playlist. The listIndex saved by
      // savePlaylistState scrolls the list back to where it was.
      if (recyclerView != null) {
         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                  R.layout.audio_list_row_audio159126));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(index);
            }
         }
         if (pendingPlaylistRefresh && playlist != null && audioService != null) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||, so this reads isStopped() || (isPaused() && !isSame). A
            // stopped service always restarts at track 0; a paused one restarts only when it
            // holds a different list.
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
               playTrackAt(0);
            }
            pendingPlaylistRefresh = false;
         }
      }
   }
   /**
    * When true, the next service connection or refreshTrackList with a bound service starts
    * playback; onCreate resets it to false.
    */
   private boolean pendingPlaylistRefresh;
   private void updateSeekBar() {
      // Looks up the seek bar again on each call. The bar is disabled while the service is absent
      // or playing another list.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
         } else {
            seekBar.setEnabled(true);
            // The maximum is the track duration. Position and total time fall back to 0 and 0:00
            // when the service reports NO_TRACK (-1).
            if (audioService.hasTrack()) {
               seekBar.setMax(audioService.getDuration());
               if (trackTitleView == null) {
                  setTrackTitleText(audioService.getTrackTitle());
               }
               int position = audioService.getCurrentPosition();
               if (position != NO_TRACK) {
                  seekBar.setProgress(position);
                  String time = TimeFormatter.format(position);
                  setCurrentTimeText(time);
               } else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               int time = audioService.getDuration();
               if (time != NO_TRACK) {
                  String formatted = TimeFormatter.format(time);
                  setTotalTimeText(formatted);
               } else {
                  setTotalTimeText("0:00");
               }
               // While playing, progressUpdater is scheduled one second later and then keeps
               // rescheduling itself.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek, and only on this list; the time label follows the thumb
                  // either way.
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     String time = TimeFormatter.format(progress);
                     setCurrentTimeText(time);
                  }
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }
   /**
    * Builds the share text: the title, then whichever of artist, album and year exist in
    * parentheses, then the URI for streams. For example, title Song with artist A and album B
    * gives Song (A, B). A track without a title uses its URI. The result is always wrapped in the
    * listening_to string.
    */
   private String buildNowPlayingText(AudioItem item) {
      String playingText = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            playingText = item.title;
            if (haveArtist || haveAlbum || haveYear) {
               playingText += " (";
               if (haveArtist) {
                  playingText += artist;
                  if (haveAlbum) {
                     playingText += ", " + album;
                  }
                  if (haveYear) {
                     playingText += ", " + year;
                  }
               } else if (haveAlbum) {
                  playingText += album;
                  if (haveYear) {
                     playingText += ", " + year;
                  }
               } else if (haveYear) {
                  playingText += year;
               }
               playingText += ")";
            }
            if (item.isStream()) {
               if (playingText.length() > 0) {
                  playingText += " ";
               }
               playingText += item.uri;
            }
         } else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               playingText = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, playingText);
   }
   private boolean isPlayingCurrentPlaylist() {
      // True only when both exist and isSameAs judges the service's list to be the same logical
      // list as this one.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }
   /**
    * Moves the local cursor. If the adapter has a track at index and the service is known, it
    * hands this list to the service and sends a play action with the index. trackTitleView is
    * cleared so updateSeekBar sets the title again. If unbound, the same intent binds the service,
    * and onServiceConnected refreshes the UI.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem track = adapter != null ? adapter.getItem(index) : null;
      if (track != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoplay(false);
         String action = audioService.getPlayAction();
         Intent intent = new Intent(action, null, this, audioService.getClass());
         intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", index);
         startService(intent);
         trackTitleView = null;
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
         } else {
            updateSeekBar();
         }
      }
   }
   // Toggles the current time display to make it blink while paused.
   private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
      // timeBlinkVisible starts false, so the first tick hides the time and the next one shows it
      // again.
      @Override public void run() {
         if (currentTimeView != null) {
            if (timeBlinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeBlinkVisible = !timeBlinkVisible;
         }
      }
   });
   /**
    * Runs on the seek bar's message queue once a second while the service plays; when playback
    * stops, it simply does not reschedule.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getCurrentPosition();
               if (position != NO_TRACK) {
                  seekBar.setProgress(position);
                  String time = TimeFormatter.format(position);
                  setCurrentTimeText(time);
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };
   private void setCurrentTimeText(String text) {
      // The view is looked up lazily, and the call does nothing when the layout lacks it.
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }
   private void setTrackTitleText(String text) {
      // statusText is updated even when the view is missing, since it is saved and compared
      // elsewhere.
      statusText = text;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }
   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }
   private void updatePlayPauseButtons(boolean playing) {
      // Exactly one of play and pause is visible. Pause shows only when playback is reported and
      // the service is playing this list.
      playing = playing && isPlayingCurrentPlaylist();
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
    * @param text Optional description text to include.
    */
   private void showToast(String text) {
      // Null or empty text shows nothing.
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }
   void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      // Clears the pending lookup, then posts the dialog switch to the activity's handler. The
      // progress dialog is removed and the info dialog is shown.
      trackInfoTask = null;
      pendingTrackItem = null;
      if (handler != null) {
         Runnable r = new Runnable() {
            @Override public void run() {
               removeDialog(GET_TRACK_INFO_DIALOG);
               String lineSeparator = System.getProperty("line.separator");
               // Non-empty metadata appends the stream title after a blank line under the item
               // title and builds the server status block. The empty instance gives the title
               // only.
               if (metadata != null && metadata != TrackMetadata.empty()) {
                  if (metadata.getStreamTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // Server status followed by the listener statistics
                  String formatted = (metadata.online != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)) + lineSeparator +
                        getString(R.string.metadata_current_listeners,
                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate, metadata.bitrate);
                  trackInfoShoutcast = formatted;
               } else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are blanked, which hides those sections in
               // onPrepareDialog; the scroll offset restarts at 0.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG);
               hasNewErrorHtml(item.uri);
            }
         };
         handler.post(r);
      }
   }
   /**
    * Passes newPlaylist to the service while keeping the track it plays. If the service's list
    * differs from this activity's list and is not the same logical list as newPlaylist, the
    * service is left untouched. Otherwise newPlaylist's cursor is lined up with the playing item,
    * it takes the service's playback state, and it is set on the service.
    */
   private void updateServicePlaylist(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist serviceList = audioService.getPlaylist();
         if (serviceList != null) {
            Playlist.checkConsistency();
            if (!serviceList.equals(playlist)) {
               if (!serviceList.isSameAs(newPlaylist)) {
                  return;
               }
               int index = serviceList.getCurrentIndex();
               // The service's own cursor is trusted only when it points at the item being played.
               // Otherwise the playing item is searched in the new list, first as an item and then
               // by URI. An item found at position 5 moves the cursor to 5; -1 leaves the cursor
               // as it was.
               if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }
   /**
    * trackInfoTask and pendingTrackItem describe the lookup behind the progress dialog, and
    * showTrackInfo clears both when it runs.
    */
   TrackInfoTask trackInfoTask;
   AudioItem pendingTrackItem;
   View trackInfoView;
   boolean showingTrackInfo;
   int trackInfoScrollY;
   /**
    * Stores the first fully visible row as listIndex, which refreshTrackList scrolls back to,
    * using 0 when none is reported. It also stores the playlist's state and cursor. commit writes
    * synchronously.
    */
   private void savePlaylistState() {
      if (layoutManager != null) {
         int topVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (topVisiblePosition == NO_LIST_SELECTION) {
            topVisiblePosition = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", topVisiblePosition);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   @Override public void onRowClick(int position) {
      // Negative positions are ignored.
      if (position >= 0) {
         playTrackAt(position);
      }
   }
   private AudioCache audioCache;
   private CacheSyncTask cacheSyncTask;
   private boolean hasCachedFile(String uri) {
      // Needs a bound cache service and a non-empty URI, then checks that the file at the cache
      // path exists.
      return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
   }
   /**
    * Background pass that reconciles the cache service's records with the files on disk and with
    * playback, then redraws rows if any record changed.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio159126 activity;
      @Override protected Object doInBackground(Object[] params) {
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean resumeQueued = CachePreferences.isAutoDownload();
            if (activity.audioService != null) {
               boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service plays another list, current is an empty item, so no row counts
               // as active.
               AudioItem current = isSame ?
                           activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled()) { break; }
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isActiveTrack = item.isSameAs(current);
                     CacheItem cacheItem;
                     if (activity.audioCacheService.contains(uri)) {
                        cacheItem = activity.audioCacheService.getItem(uri);
                        // A record marked downloaded is cleared if caching is disabled or its file
                        // is gone.
                        if (cacheItem.downloaded) {
                           boolean stillExists = cacheEnabled && activity.hasCachedFile(uri);
                           if (!stillExists) {
                              activity.audioCacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // With auto-download on, queued downloadable non-live items are started
                        // again.
                        if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.source.isLive()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                           // A PLAYING or STREAMING mark on a row that is not the active track is
                           // reset to STOPPED.
                           if (!isSame || !isActiveTrack) {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The active track's record follows the service: STREAMING or PLAYING while
                     // playing, and PAUSED while paused.
                     if (isSame && isActiveTrack) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without a service, only the downloaded-file check runs.
               int count = activity.playlist.size();
               for (int i = 0; i < count; i++) {
                  if (isCancelled()) { break; }
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                           boolean stillExists = cacheEnabled && activity.hasCachedFile(uri);
                           if (!stillExists) {
                              activity.audioCacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
         }
         return new Boolean(changed);
      }
      @Override protected void onPostExecute(Object result) {
         Boolean bResult = (Boolean) result;
         // Rows are redrawn only when a record changed and the task was not cancelled.
         if (!isCancelled()) {
            if (bResult) {
               if (activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
      @Override protected void onCancelled() {
      }
   }
   /**
    * Applies the mode to the local list, shuffling it for SHUFFLE, and to the service's list. The
    * service list is shuffled on its own only when hasSameTracks says it does not hold the local
    * list's tracks. Then it updates the indicator, stores the mode under PLAYLIST_MODE and shows
    * the notice if one is given.
    */
   private void setShuffle(Playlist.ShuffleMode newShuffleMode, String noticeText) {
      if (playlist != null) {
         playlist.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist serviceList = null;
      if (audioService != null) {
         serviceList = audioService.getPlaylist();
      }
      if (serviceList != null) {
         serviceList.shuffleMode = newShuffleMode;
         if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            boolean differentList = true;
            if (playlist != null) {
               differentList = !serviceList.hasSameTracks(playlist);
            }
            if (differentList) {
               serviceList.shuffle();
            }
         }
      }
      updateShuffleIndicator(newShuffleMode);
      SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", newShuffleMode.name());
            editor.commit();
         }
      }
      if (noticeText != null && noticeText.length() > 0) {
         showToast(noticeText);
      }
   }
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      // SHUFFLE draws the icon in the full tint. SEQUENTIAL and any other mode reset the shuffle
      // icon in the muted tint.
      ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch (mode) {
            case SHUFFLE:
               button.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * Sets the mode on the service and on the local list, then saves it under REPEAT_MODE, which
    * loadRepeatMode reads.
    */
   private void setRepeat(Playlist.RepeatMode newRepeatMode, String noticeText) {
      if (audioService != null) {
         audioService.setRepeatMode(newRepeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = newRepeatMode;
      }
      updateRepeatIndicator(newRepeatMode);
      SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", newRepeatMode.name());
            editor.commit();
         }
      }
      if (noticeText != null && noticeText.length() > 0) {
         showToast(noticeText);
      }
   }
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      // OFF shows the plain repeat icon in the muted tint. ONE_TRACK switches to the repeat-one
      // icon and ALL_TRACKS to the plain icon, both in the full tint.
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (mode) {
            case OFF:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               indicator.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               indicator.setColorFilter(defaultTintColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   /**
    * The sound request waiting for a permission; -1 in either field means nothing is waiting.
    */
   private int pendingSoundType = -1;
   private int pendingTrackIndex = -1;
   /**
    * Sets the track as ringtone (1), notification (2) or alarm (3) once storage permission is
    * held. Without permission, it either shows the rationale dialog or asks at once, and the
    * result continues in onRequestPermissionsResult.
    */
   private void setTrackSound(int soundType, int trackIndex) {
      pendingSoundType = soundType;
      pendingTrackIndex = trackIndex;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {
                  switch (whichButton) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The sound type is passed as the request code, so
                        // onRequestPermissionsResult knows which sound to set.
                        ActivityCompat.requestPermissions(Audio159126.this,
                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                              pendingSoundType);
                        break;
                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                     default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
               }
            };
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  positiveClickListener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  soundType);
         }
      } else {
         switch (soundType) {
            case 1:
               startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingSoundType = -1;
         pendingTrackIndex = -1;
      }
   }
   /**
    * Shows an explanation dialog. OK opens the system write-settings screen for this package,
    * whose return lands in onActivityResult with REQUEST_CODE_WRITE_SETTINGS. Cancel or dismiss
    * clears the pending request.
    */
   private void requestWriteSettings(final int soundType, int trackIndex) {
      pendingSoundType = soundType;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
                  startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                  break;
               case DialogInterface.BUTTON_NEGATIVE:
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
               default:
                  pendingSoundType = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingTrackIndex = -1;
         }
      };
      showPermissionDialog(getString(R.string.write_settings_permission_request),
            positiveClickListener, cancelListener);
   }
   @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // If access was granted, the parked request is retried through setTrackSound, which may
      // still ask for storage permission.
      switch (requestCode) {
         case REQUEST_CODE_WRITE_SETTINGS:
            if (canWriteSettings()) {
               if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                  setTrackSound(pendingSoundType, pendingTrackIndex);
               }
            } else {
               pendingSoundType = -1;
               pendingTrackIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                    int[] grantResults) {
      // Request codes 1, 2 and 3 come from setTrackSound, and a grant sets the matching sound for
      // pendingTrackIndex. The pending request is cleared afterwards, whatever the result.
      switch (requestCode) {
      case 2:
         if (grantResults.length > 0 &&
                     grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         }
          break;
        case 1:
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 3:
            if (grantResults.length > 0 &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      pendingSoundType = -1;
      pendingTrackIndex = -1;
   }
   private boolean canWriteSettings() {
      // Below API 23 (M) there is no runtime check, so the result is true.
      boolean retval = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         retval = Settings.System.canWrite(this);
      }
      return retval;
   }
   private boolean hasTelephony() {
      // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE means no telephony.
      TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE));
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
    * the track is not a live stream, and telephony exists for ringtones. Each failure shows a
    * toast. On success, SetRingtoneService receives the item, the playlist folder and the
    * RingtoneManager type.
    */
   private void startSetRingtoneService(int trackIndex, int ringtoneType) {
      String state = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(state)) {
         Toast.makeText(this,
               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
               Toast.LENGTH_LONG).show();
      } else {
         if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         } else {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
               item = playlist.getItem(trackIndex);
            }
            if (item != null) {
               if (item.source.isLive()) {
                  Toast.makeText(Audio159126.this,
                        getString(R.string.unable_to_set_live_stream,
                              getSoundTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
               } else {
                  if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                     Toast.makeText(Audio159126.this, R.string.unable_to_set_ringtone_on_wifi,
                           Toast.LENGTH_LONG).show();
                  } else {
                     Intent intent = new Intent(Audio159126.this,
                           SetRingtoneService.class);
                     intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM",
                           item);
                     intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER",
                           playlist.folder);
                     intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE",
                           ringtoneType);
                     startService(intent);
                  }
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         }
      }
   }
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener continueListener,
                                     DialogInterface.OnCancelListener cancelListener) {
      // The same listener serves OK and Cancel and tells them apart by the button code it
      // receives.
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, continueListener)
            .setNegativeButton(android.R.string.cancel, continueListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }
   /**
    * Only the three RingtoneManager types used here are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      String retval;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            retval = getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            retval = getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            retval = getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return retval;
   }
   @Override protected void onUserLeaveHint() {
   }
   /**
    * True when Playlist.isExpandable says the track resources need expansion; saved across
    * recreation.
    */
   private boolean playlistExpandable;
   @Override protected void setContentView() {
      setContentView(R.layout.audio_main);
   }
   @Override protected String getActivityTypeForAnalytics() {
      return "Audio";
   }
   /**
    * Dialog ids passed to showDialog and removeDialog.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int GET_TRACK_INFO_DIALOG = 3;
   /**
    * Context menu group ids. Groups 1 to 3 match the sound type numbers that setTrackSound takes.
    */
   private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
   private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP = 2;
   private static final int ALARM_SOUND_CONTEXT_MENU_GROUP = 3;
   private static final int SHARE_CONTEXT_MENU_GROUP = 4;
   private static final int INFO_CONTEXT_MENU_GROUP = 6;
   private static final int CACHE_AND_PLAY_CONTEXT_MENU_GROUP = 11;
   private static final int CACHE_CONTEXT_MENU_GROUP = 12;
   private static final int CANCEL_CACHING_CONTEXT_MENU_GROUP = 13;
   private static final int PLAY_CONTEXT_MENU_GROUP = 14;
   private static final int PLAY_ON_PLAY_CONTEXT_MENU_GROUP = 15;
   private static final int PAUSE_CONTEXT_MENU_GROUP = 16;
   private static final int STOP_CONTEXT_MENU_GROUP = 17;
   private static final int BEGINNING_CONTEXT_MENU_GROUP = 18;
   private static final int CLEAR_CACHED_COPY_CONTEXT_MENU_GROUP = 19;
   /**
    * -1 markers for no menu index, no visible list row and no track position.
    */
   private static final int NO_INDEX = -1;
   private static final int NO_LIST_SELECTION = -1;
   private static final int NO_TRACK = -1;
   /**
    * Request code for the write-settings screen, kept apart from the codes 1 to 3 used for
    * permission requests.
    */
   private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
   /**
    * Switches read by onCreateRowContextMenu, onContextItemSelected and onCreateOptionsMenu to
    * offer or honour each action.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareOptionEnabled = true;
   private boolean timeBlinkVisible = false;
   /**
    * Created together with the activity, so work posted to it runs on the main thread.
    */
   private final Handler handler = new Handler();
   int appNameId = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * True for a non-null URL that differs from lastErrorHtml; with lastErrorHtml null, any
    * non-null URL counts as new.
    */
   boolean hasNewErrorHtml(String url) {
      return url != null && !url.equals(lastErrorHtml);
   }
}
