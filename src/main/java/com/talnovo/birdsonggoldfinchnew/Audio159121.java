/*
 * Runs an audio playlist screen: the playlist is built straight from four track resource arrays or
 * loaded, expanded and saved through Audio159121_PlaylistManager, then listed in a RecyclerView.
 * Playback goes to a bound AudioService through direct calls and action intents, and
 * AudioServiceReceiver turns its broadcasts into seek bar, time, title, button and blink updates.
 * PlaylistManagerReceiver swaps in each new playlist and keeps the service on it. Shuffle and
 * repeat modes live in a shared preferences file. Row context menus, keyed by group id with the
 * row position as item id, set system sounds after a permission flow, share, show track info and
 * drive caching.
 */
package com.talnovo.birdsonggoldfinchnew;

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
 * Acts as its own click listener for the control buttons and as the row and context-menu listener
 * for PlaylistAdapter, which is why refreshList passes this three times when it builds the
 * adapter.
 */
public class Audio159121
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.AudioRowListener,
               PlaylistAdapter.AudioRowContextMenuListener {
    /**
     * Shared sentinel for "nothing": unset permission request codes and row positions, an unknown
     * display rotation and an unresolved app name id. It is also the value checked against the
     * service's position, duration and playlist index results before they are shown.
     */
    private static final int NONE = -1;
    /**
     * Dialog ids for the managed showDialog flow. When the progress dialog is prepared,
     * onPrepareDialog starts the metadata fetch; showTrackInfo later removes that dialog and shows
     * the info dialog, which onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Each code is both the ActivityCompat permission request code and the value kept in
     * pendingRequestCode across the write-settings screen. checkStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm sound
     * types.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened from checkWriteSettingsPermission;
     * onActivityResult resumes the pending sound request only when a result arrives with this
     * code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * One day: 24 × 60 × 60 × 1000 = 86400000 ms. Passed as the saved playlist's maximum age on a
     * normal start and in onRestart; onCreate passes 0 instead when a track info dialog was
     * showing or being fetched.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists, so it survives
     * onSaveInstanceState and can be compared with the no-track string when playback stops.
     */
    private String statusText;
    /**
     * pendingRefresh asks the next service connection or refreshList to start track 0 and is then
     * cleared. progressPending records a spinner request made before the options menu existed.
     * needRefreshAction decides whether the refresh menu item is kept.
     */
    private boolean pendingRefresh, progressPending, needRefreshAction;
    /**
     * Refresh menu item whose action view is swapped for a spinner; null until onCreateOptionsMenu
     * runs and whenever needRefreshAction is false.
     */
    private MenuItem refreshItem;
    private boolean retainingInstance;
    /**
     * Together these carry one sound-setting request through the rationale dialog, the permission
     * request and the write-settings screen. Each path that ends the flow, granted or refused,
     * puts both back to NONE.
     */
    private int pendingRequestCode = NONE;
    private int pendingPosition = NONE;

    private static boolean firstLaunch = true;

    /**
     * The activity's own playlist. onServiceConnected can replace it with the service's copy and
     * PlaylistManagerReceiver with a loaded or expanded list; many methods treat null as "no
     * playlist yet" and do nothing or show a toast.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the service
     * disconnects. bindRequested keeps onStart and playTrack from binding again while a bind is
     * still pending. cacheBound tracks cacheConnection the same way.
     */
    private boolean serviceBound = false, bindRequested = false,
        cacheBound = false;
    /**
     * Null until playerConnection connects and again after onDestroy; most methods check it and
     * either do nothing or fall back to changing only the local playlist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set only through cacheConnection. The download and delete context actions fall back to
     * starting AudioCacheService with an intent when it is null; rewinding then resets no cached
     * progress.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Gate the context menu entries and the share action item. All start true, so every entry is
     * offered, with the ringtone entry still subject to the telephony check.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareActionItem = true;

    /**
     * True while the track info dialog is on screen. Its OK button or cancel clears it; it is
     * saved across recreation and makes onCreate load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    private View infoView;
    int trackInfoScrollY;
    /**
     * Volatile so a value written on one thread is seen on the others. isDifferentFromLast
     * compares a live stream's URI with it before a metadata fetch, and it is saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Texts for the info dialog's sections; a null or empty value hides that section's heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is pending, so it is saved in the
     * instance state and makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the track resources need expanding by the playlist manager. The playlist then
     * comes from the manager's load or expand broadcasts, and onStop and onRestart save or reload
     * it.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Resolved once in onCreate and used only for the share text that falls back to the app name.
     */
    int appNameId = NONE;
    private AudioCache audioCache;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One toast reused for every showToast message, so a new message replaces the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme in onCreate and again when onToolbarSwatchReady supplies a
     * text color. inactiveColor tints the shuffle and repeat indicators while their modes are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private int toolbarSwatchColor;
    /**
     * Created on the thread that builds the activity, so runnables posted by showTrackInfo and the
     * track info fallbacks run on the UI thread whichever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate; stays NONE when no display is returned.
     */
    private int displayRotation = NONE;

    /**
     * Connection for AudioService. Besides the bound flag it reconciles the activity's playlist
     * with the service's on every connect and reconnect.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName name,
            IBinder binder
        ) {
            // The binder carries a reference to the service instance, so later calls go straight
            // to the object instead of through intents.
            audioService = (AudioService)
                ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist reconciliation below, so the seek bar
            // and buttons match the service's state at connect time.
            updateSeekBar();

            // onStop stops the blink, so reconnecting to a paused service has to restart it here.
            if (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // A non-empty service list for the same playlist wins and the adapter is pointed
                // at it, so both sides share one index and playback state. A null or empty service
                // list receives ours. A non-empty list for another playlist is left as it is.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        // Use the service's copy of the same playlist.
                        playlist = serviceList;
                        // Both branches reset startIndex to 0 and switch autoplay off before any
                        // explicit play request is sent.
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // Cleared right after starting track 0, so a pending refresh starts playback once.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Set icons to current modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service; on connect it passes this screen's cache data file name to
     * playAudio.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
            ComponentName name,
            IBinder binder
        ) {
            audioCacheService = (AudioCacheService)
                ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.playAudio("Audio159121_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCache is cleared together with the bound flag.
            cacheBound = false;
            audioCache = null;
        }
    };

    /*
     * True if the given string differs from the last one recorded as bad.
     */
    private boolean isDifferentFromLast(String html) {
        // Null never counts as different; while lastBadHtml is null, every non-null string does.
        return (
            html != null &&
            !html.equals(lastBadHtml)
        );
    }

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time label when blinkVisible is true, hides it otherwise, then
            // flips the flag. Starting from false, the first tick hides the label and the second
            // shows it again.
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
    private boolean blinkVisible = false;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;

    /**
     * Reads the mode name from the shared preferences file, defaulting to SEQUENTIAL; valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant. The
     * playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.talnovo.birdsonggoldfinchnew.AudioActivity", 0
        );

        if (prefs != null) {
            String s = prefs.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            result = Playlist.ShuffleMode.valueOf(s);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same scheme as getShuffleMode, with the REPEAT_MODE key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.talnovo.birdsonggoldfinchnew.AudioActivity", 0
        );

        if (prefs != null) {
            String s = prefs.getString(
                "REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            );
            result = Playlist.RepeatMode.valueOf(s);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Creates the adapter on first use and otherwise only hands it the current playlist, then
     * restores the scroll position from the activity-private preferences, a store separate from
     * the shared file that holds the modes.
     */
    private void refreshList() {
        PlaylistAdapter adapter;
        SharedPreferences prefs;
        int i;

        if (recyclerView != null) {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio159121
                );
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                // listIndex is the first fully visible row stored by saveListPosition; 0 when
                // nothing was saved.
                i = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(i);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist, so playback already running on this list is not restarted. The
            // flag is cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(
                    audioService.getPlaylist()
                );

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current index, in the activity-private preferences. commit writes
     * synchronously, so the values are stored before the method returns.
     */
    private void saveListPosition() {
        int i;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            i = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", i);

                    if (playlist != null) {
                        editor.putString(
                            "playerState",
                            playlist.playbackState.name()
                        );
                        editor.putInt(
                            "currentTrack",
                            playlist.getCurrentIndex()
                        );
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the result stays true; from
     * 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * True when no TelephonyManager is returned, otherwise true unless the phone type is
     * PHONE_TYPE_NONE. A false result hides the ringtone context entry and makes setAsSound refuse
     * ringtones.
     */
    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager manager = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE
        );

        if (manager == null) {
            result = true;
        } else {
            int phoneType = manager.getPhoneType();

            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                result = true;
            }
        }

        return result;
    }

    /**
     * If the menu isn't built yet, progressPending records the request and onCreateOptionsMenu
     * starts the spinner once refreshItem exists. Once the spinner is shown, progressPending is
     * false again.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            // The progress layout replaces the refresh icon with an indeterminate spinner until
            // hideRefreshProgress clears the action view.
            MenuItemCompat.setActionView(
                refreshItem,
                R.layout.actionbar_indeterminate_progress
            );
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is always cleared here, so a request recorded before the menu existed is
     * dropped as well.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            // A null action view brings back the item's normal icon.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    // This updates seekbar contents when service is (re)connected.
    private void updateSeekBar() {
        // NONE marks a value the service did not report; such values are shown as 0:00.
        int duration = NONE, position = NONE;

        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Only a service playing this same playlist enables the bar; otherwise it is disabled
            // so dragging cannot seek a track from another list.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (!audioService.hasTrack()) {
                    // Player isn't prepared for use yet, so just reset
                    // the seekbar.
                    seekBar.setProgress(0);
                } else {
                    // Player is prepared, set seekbar values.
                    duration = audioService.getDuration();
                    // Max is the service's duration and progress its current position, so both
                    // share the units that TimeFormatter.format turns into the time labels.
                    seekBar.setMax(duration);

                    // titleView is null after onStop or playTrack, which is exactly when the shown
                    // title may be stale.
                    if (titleView == null) {
                        // Make sure name is up-to-date when coming back
                        // into view.
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    position = audioService.getCurrentPosition();

                    if (position != NONE) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                            TimeFormatter.format(position)
                        );
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != NONE) {
                        setTotalTime(
                            TimeFormatter.format(duration)
                        );
                    } else {
                        setTotalTime("0:00");
                    }

                    // Keep updating the seekbar while playing.
                    if (audioService.isPlaying()) {
                        // seekUpdater posts itself again every 1000 ms while playing, so this
                        // starts a once-per-second refresh loop.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }

                // Set change listener.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(
                            SeekBar seekBar
                        ) {
                        }

                        @Override
                        public void onStartTrackingTouch(
                            SeekBar seekBar
                        ) {
                        }

                        @Override
                        public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser
                        ) {
                            // Only user drags act. The service seeks only when it plays this
                            // playlist, while the time label follows the thumb whenever the
                            // service is bound.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(
                                        TimeFormatter.format(progress)
                                    );
                                }
                            }
                        }

                    }
                );

                // audioService cannot be null here because the enclosing branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service isn't playing this playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists and isSameAs reports the
     * service's list as the same playlist; control updates, seeking and every player broadcast are
     * gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView =
                (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView =
                (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * is on this playlist. Example: playing true while the service plays another list gives
     * current false, so play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean current = (
            playing &&
            isPlayingCurrentPlaylist()
        );

        // Update play/pause buttons.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (current) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (current) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the icon and the shared preferences
     * file in that order. Menu items pass a null message and stay silent; the repeat button passes
     * toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
            "com.talnovo.birdsonggoldfinchnew.AudioActivity", 0
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the repeat icon in the inactive color, ALL_TRACKS the same icon
     * in the active color, and ONE_TRACK switches to the repeat-one icon in the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (
            (ImageView) findViewById(R.id.indicator_repeat)
        );

        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    view.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    view.setColorFilter(
                        ThemeUtils.getAttrColor(
                            this,
                            R.attr.colorPrimary
                        )
                    );
                    view.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                        )
                    );
                    view.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                        )
                    );
                    view.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; the single toast is created lazily with empty text and
     * then given each new message.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps whatever drawable it has; the other modes also
     * reset the drawable to the shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button =
            (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );
                    button.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                case SHUFFLE:
                    button.setColorFilter(
                        activeColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
                default:
                    button.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                        )
                    );
                    button.setColorFilter(
                        inactiveColor,
                        PorterDuff.Mode.SRC_IN
                    );
                    break;
            }
        }
    }

    /**
     * Choosing SHUFFLE reorders the local playlist. The service's list gets the mode too, but is
     * shuffled separately only when there is no local playlist or hasSameTracks returns false. The
     * mode is then shown, stored and, with a message, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceList = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !serviceList.hasSameTracks(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(
            "com.talnovo.birdsonggoldfinchnew.AudioActivity", 0
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With color -1, activeColor becomes the contrast color of the toolbar theme's primary color
     * and keeps its previous value when no toolbar theme is set; any other value is used as given.
     * inactiveColor is getMutedColor of that primary color and activeColor when the theme exists,
     * otherwise equal to activeColor.
     */
    private void applyToolbarTheme(int color) {
        ImageView imageView;
        TextView textView;
        
        if (color == -1) {
            // No color given; take the text color from the toolbar
            // theme, if there is one.
            int themeId = ThemeUtils.getAttrResourceId(
                this,
                R.attr.toolbar_theme
            );
            
            if (themeId != 0) {
                activeColor = ThemeUtils.getContrastColor(
                    ThemeUtils.getThemePrimaryColor(this, themeId)
                );
            }
        } else {
            activeColor = color;
        }

        // Shuffle and repeat buttons use the inactive color when off.
        inactiveColor = activeColor;
        // Looked up again because the first lookup happens only in the -1 branch.
        int themeId = ThemeUtils.getAttrResourceId(
            this,
            R.attr.toolbar_theme
        );

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getMutedColor(
                ThemeUtils.getThemePrimaryColor(this, themeId),
                activeColor
            );
        }

        // Change foreground colors in music controls to the active
        // color.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // switch enabled modes to activeColor.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, appends a space and the
     * URI for streams, falls back to the URI when the title is empty, and formats the result into
     * listening_to. Example: title "Dawn", empty artist and year, album "Morning" gives "Dawn
     * (Morning)".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying;
        String track = "", artist = "", album = "", year = "";
        boolean hasArtist, hasAlbum, hasYear;

        if (item != null) {
            track = item.title;

            // If the title isn't empty, build the now playing text from
            // it. If it is, use the URI, if that isn't empty.
            if (track != null && track.length() > 0) {
                // Now playing can be: <title> (<artist>, <album>, <year>)
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";

                    if (hasArtist) {
                        track += artist;

                        if (hasAlbum) {
                            track += ", " + album;
                        }

                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;

                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }

                    track += ")";
                }

                if (item.isStream()) {
                    if (track.length() > 0) {
                        track += " ";
                    }

                    track += item.uri;
                }
            } else {
                // Title is empty.
                track = item.uri;

                // With both title and URI empty the track part is "", so only the listening_to
                // text itself remains.
                if (track == null || track.length() <= 0) {
                    // URI is empty, too.
                    track = "";
                }
            }
        }

        nowPlaying = getString(
            R.string.listening_to,
            track
        );

        return nowPlaying;
    }

    /**
     * Records the request first so the rationale dialog and onRequestPermissionsResult can recover
     * it. Without the storage grant it shows a rationale when the platform asks for one and
     * otherwise requests directly; with the grant it sets the sound at once and clears the pending
     * values.
     */
    private void checkStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int which
                        ) {
                            // OK requests the permission with pendingRequestCode, so
                            // onRequestPermissionsResult sees the original ringtone, notification
                            // or alarm code; Cancel and any other button end the flow.
                            switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission for storage, with
                                // our request code.
                                ActivityCompat.requestPermissions(
                                    Audio159121.this,
                                    new String[] { android.Manifest.
                                        permission.
                                        WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode
                                );
                                break;
                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                pendingRequestCode = NONE;
                                pendingPosition = NONE;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = NONE;
                            pendingPosition = NONE;
                        }
                    }
                );
            } else {
                // Request the permission for storage, with our
                // request code.
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { android.Manifest.permission.
                        WRITE_EXTERNAL_STORAGE },
                    requestCode
                );
            }
        } else {
            // Permission is already granted. Just do the task.
            switch (requestCode) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setAsSound(
                        position,
                        android.media.RingtoneManager.TYPE_RINGTONE
                    );
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    setAsSound(
                        position,
                        android.media.RingtoneManager.TYPE_NOTIFICATION
                    );
                    break;
                case PERMISSION_REQUEST_CODE_ALARM:
                    setAsSound(
                        position,
                        android.media.RingtoneManager.TYPE_ALARM
                    );
                    break;
            }

            // Reset the pending request code and position.
            pendingRequestCode = NONE;
            pendingPosition = NONE;
        }
    }

    /**
     * Always explains first with a dialog. OK opens the system screen that lets this package write
     * settings, and onActivityResult continues with checkStoragePermission once the grant is
     * given; Cancel or back ends the flow.
     */
    private void checkWriteSettingsPermission(
        int requestCode,
        int position
    ) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which
                ) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                            );
                            // The package URI opens the settings screen directly on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
                            startActivityForResult(
                                intent,
                                WRITE_SETTINGS_REQUEST_CODE
                            );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = NONE;
                            pendingPosition = NONE;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = NONE;
                    pendingPosition = NONE;
                }
            }
        );        
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;

        switch (type) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + type
                );
        }

        return name;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live source and,
     * for ringtones only, a telephony device, showing a long toast at the first failure. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type) {
        AudioItem item;

        if (
            Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState()
            )
        ) {
            if (playlist != null) {
                // Get item at list position, if the position is valid.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Only ringtones need telephony; notification and alarm sounds pass this
                        // check on any device.
                        if (!hasTelephony() &&
                                type == android.media
                                .RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        } else {
                            Intent intent = new Intent(
                                this,
                                SetRingtoneService.class
                            );
                            intent.putExtra(
                                "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM",
                                item
                            );
                            intent.putExtra(
                                "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                            );
                            intent.putExtra(
                                "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE",
                                type
                            );
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers back presses and touches outside.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * along with the file name; the loaded and not-loaded broadcasts for this screen are handled
     * in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.action.LOAD",
            null,
            this,
            Audio159121_PlaylistManager.class
        );
        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
            "Audio159121_playlist.json"
        );
        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts the service; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.action.SAVE",
            null,
            this,
            Audio159121_PlaylistManager.class
        );
        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
            "Audio159121_playlist.json"
        );

        Audio159121_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Builds a playlist with this screen's id, the stored modes and the owner name, publishes it
     * through the manager, and starts an EXPAND request naming the four track resource arrays and
     * asking for a save afterwards. The spinner shown at the end is hidden on PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio159121_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio159121/playlist_629224_633959_159121";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Playlist p = expander.build();

        Audio159121_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio159121_track_files
        );
        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio159121_track_titles
        );
        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio159121_track_descriptions
        );
        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio159121_track_types
        );
        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
            "Audio159121_playlist.json"
        );
        intent.putExtra(
            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true
        );
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Moves the playlist's current index first, then takes the row's item from the adapter;
     * recyclerView must already exist. With an item and a service it hands over the playlist and
     * sends the play action with TRACK_INDEX; with no service only the index moves.
     */
    private void playTrack(int position) {
        AudioItem item;
        Intent intent;
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoplay(false);

                intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                intent.putExtra(
                    "com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX",
                    position
                );
                startService(intent);

                // Force title refresh.
                titleView = null;

                // Binds with the same play intent only if no bind is known; once bound, the seek
                // bar is refreshed at once to show the new track loading.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    // Update controls to show new track at start of
                    // loading.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * These keys must match the reads in onCreate, including the spelling LastBad7Html.
     * StartProgressWhenActionReady holds progressPending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        super.onSaveInstanceState(outState);

        // A non-null trackInfoItem means a fetch was under way; onCreate restores it and counts
        // track info as pending.
        if (trackInfoItem != null) {
            outState.putParcelable(
                "GettingTrackInfo",
                trackInfoItem
            );
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Remember whether the track info dialog is showing.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog, so it is saved only while that dialog is
        // showing.
        if (showingTrackInfo && infoView != null) {
            // Save scroll position.
            scrollView = infoView.findViewById(R.id.scrollview);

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

    /**
     * Takes the fetched metadata, or the instance from TrackMetadata.empty(). Clearing
     * trackInfoTask and trackInfoItem first marks the fetch finished, and the UI work is posted to
     * handler so it runs on the UI thread: it removes the progress dialog, fills the trackInfo
     * fields and shows the info dialog.
     */
    void showTrackInfo(
        final AudioItem item,
        final TrackMetadata metadata
    ) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {

                    @Override
                    public void run() {
                        String lineSeparator =
                            System.getProperty("line.separator");

                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        // Real metadata also adds the stream status block; null or the
                        // TrackMetadata.empty() instance gives the bare title and an empty block,
                        // which hides that section.
                        if (metadata != null &&
                                metadata != TrackMetadata.empty()) {
                            // Example: item title "Radio" and stream title "Song" give "Radio", a
                            // blank line, then "Song", using the platform line separator.
                            if (metadata.getStreamTitle().length() > 0) {
                                trackInfoTitle = item.title +
                                    lineSeparator + lineSeparator +
                                    metadata.getStreamTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }

                            // Five lines from format strings: online or offline status, current
                            // and unique listeners, peak listeners, maximum listeners and bitrate.
                            trackInfoShoutcast =
                                (metadata.online != 0 ?
                                 getString(R.string.metadata_status_online) :
                                 getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(
                                    R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners
                                ) +
                                lineSeparator +
                                getString(
                                    R.string.metadata_peak_listeners,
                                    metadata.peakListeners
                                ) +
                                lineSeparator +
                                getString(
                                    R.string.metadata_max_listeners,
                                    metadata.maxListeners
                                ) +
                                lineSeparator +
                                getString(
                                    R.string.metadata_bitrate,
                                    metadata.bitrate
                                );
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are emptied here, so those sections stay hidden
                        // in a dialog opened through this method.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";

                        trackInfoDescription = item.description;

                        // Reset so a new dialog opens at the top; onSaveInstanceState overwrites
                        // it while the dialog is showing.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);

                        isDifferentFromLast(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Background pass that brings the cache service's per-URI states in line with the playlist and
     * the player. It reaches everything through its activity field and returns whether any state
     * changed, so onPostExecute can redraw the list.
     */
    final class CacheCheckTask extends AsyncTask {
        Audio159121 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false, isCurrent, cacheItemIsCurrent,
                keepCached, resumeQueued;
            int i, count;
            AudioItem item, playlistItem;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            String uri;

            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                // keepCached and resumeQueued are read once per pass from the cache preferences.
                keepCached = CachePreferences.isCacheEnabled();
                resumeQueued = CachePreferences.isAutoDownload();

                // Is the service playing?
                if (activity.audioService != null) {
                    isCurrent = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist()
                    );

                    // When the service plays another playlist, each row is compared with
                    // AudioItem.empty() and isCurrent is false anyway, so the current-row branch
                    // below never runs.
                    playlistItem = isCurrent ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    // Update the cache status of each audio item in
                    // the playlist.
                    count = activity.playlist.size();

                    // isCancelled is checked on each iteration, so cancel(true) from onStop ends
                    // the loop early.
                    for (i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            cacheItemIsCurrent = item.isSameAs(playlistItem);

                            // Only URIs the cache service knows are checked. A downloaded entry
                            // stays downloaded only when caching is enabled and its file exists;
                            // with caching disabled, every downloaded entry is marked not
                            // downloaded.
                            if (activity.audioCacheService.contains(uri)) {
                                cacheItem = activity.audioCacheService.
                                    getItem(uri);

                                // Items whose cached file can't be found
                                // are no longer downloaded.
                                if (cacheItem.downloaded &&
                                        !(keepCached &&
                                        activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.
                                        setDownloaded(uri, false);
                                    changed = true;
                                }

                                // With automatic downloads on, a queued, downloadable, non-live
                                // item starts downloading. Otherwise a PLAYING or STREAMING entry
                                // that is not the service's current track on this playlist is set
                                // back to STOPPED.
                                state = cacheItem.state;

                                // Start downloading queued items when
                                // automatic downloads are on.
                                if (resumeQueued &&
                                        state ==
                                        CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.source.isLive()) {
                                        activity.audioCacheService.
                                            download(
                                                item.uri,
                                                false,
                                                false
                                            );
                                    }
                                } else if ((state ==
                                        CacheItem.CacheState.PLAYING ||
                                        state ==
                                        CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !cacheItemIsCurrent)) {
                                    activity.audioCacheService.
                                        setStatus(
                                            uri,
                                            CacheItem.CacheState.STOPPED
                                        );
                                    changed = true;
                                }
                            }

                            // The row the service is on takes STREAMING, PLAYING or PAUSED from
                            // the player; a stopped player leaves it as set above.
                            if (isCurrent && cacheItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.
                                            setStatus(
                                                uri,
                                                CacheItem.CacheState.STREAMING
                                            );
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.
                                            setStatus(
                                                uri,
                                                CacheItem.CacheState.PLAYING
                                            );
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.
                                        setStatus(
                                            uri,
                                            CacheItem.CacheState.PAUSED
                                        );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-file check runs.
                    count = activity.playlist.size();

                    for (i = 0; i < count && !isCancelled(); ++i) {
                        item = activity.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (activity.audioCacheService.contains(uri) &&
                                    activity.audioCacheService.getItem(uri).downloaded &&
                                    !(keepCached &&
                                    activity.cachedFileExists(uri))) {
                                activity.audioCacheService.
                                    setDownloaded(uri, false);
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
        protected final void onPostExecute(Object result) {
            // result is the Boolean from doInBackground; a cancelled task or an unchanged state
            // leaves the list untouched.
            boolean changed = ((Boolean) result).booleanValue();
            RecyclerView.Adapter adapter;

            if (!isCancelled() && changed) {
                // Refresh the list.
                if (activity.recyclerView != null) {
                    adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * The share item is forced onto the toolbar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and refreshItem is captured here so a spinner
     * requested earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(
            R.menu.audio_list_options_menu,
            menu
        );
        
        MenuItem item;

        if (showShareActionItem) {
            item = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start refresh progress display now, if needed.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes in the base class's three-argument overload, with the inflater and the already
        // filled menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs after every showDialog. For the info dialog it writes each section from its trackInfo
     * field and hides heading, divider and text together when the field is empty; for the progress
     * dialog it starts the fetch that suits trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView title, artist, album, year, shoutcast, description;
        View line, heading;

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && infoView != null) {
                    // Set field values.
                    title =
                        (TextView) infoView.findViewById(R.id.title_text);

                    // A null or empty title shows the no-title text instead of hiding the section.
                    if (title != null) {
                        if (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(
                                getString(R.string.track_has_no_title)
                            );
                        }
                    }

                    heading = infoView.findViewById(
                        R.id.artist_heading
                    );
                    line = infoView.findViewById(R.id.artist_line);
                    artist = (TextView) infoView.findViewById(
                        R.id.artist_text
                    );

                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(
                        R.id.album_heading
                    );
                    line = infoView.findViewById(R.id.album_line);
                    album = (TextView) infoView.findViewById(
                        R.id.album_text
                    );

                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(
                        R.id.year_heading
                    );
                    line = infoView.findViewById(R.id.year_line);
                    year = (TextView) infoView.findViewById(
                        R.id.year_text
                    );

                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(
                        R.id.shoutcast_heading
                    );
                    line = infoView.findViewById(
                        R.id.shoutcast_line
                    );
                    shoutcast = (TextView) infoView.findViewById(
                        R.id.shoutcast_text
                    );

                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    heading = infoView.findViewById(
                        R.id.description_heading
                    );
                    line = infoView.findViewById(
                        R.id.description_line
                    );
                    description = (TextView) infoView.findViewById(
                        R.id.description_text
                    );

                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                (ScrollView) infoView.findViewById(
                                    R.id.scrollview
                                );

                            // post waits for the dialog's layout, so scrollTo applies
                            // trackInfoScrollY to measured content; this restore sits inside the
                            // description branch.
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(
                                                0,
                                                trackInfoScrollY
                                            );
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Live streams go to MetadataFetchTask unless their URI equals lastBadHtml, in
                // which case the dialog opens without metadata. Assets are read through an
                // AssetFileDescriptor; anything else is fetched by URI with AudioInfoFetcher. A
                // null item posts a toast runnable instead.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.source.isLive()) {
                        if (isDifferentFromLast(item.uri)) {
                            trackInfoItem = item;
                            MetadataFetchTask streamTask = new MetadataFetchTask(new Audio159121LookupListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            // Show the dialog without metadata.
                            showTrackInfo(
                                item,
                                TrackMetadata.empty()
                            );
                        }
                    } else {
                        trackInfoItem = item;

                        TrackInfoListener listener = new Audio159121TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask =
                                new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String fileName = item.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "songs" and URI "a.mp3" open "songs/a.mp3"; a null or
                                // empty folder opens "a.mp3".
                                String folderName = playlist != null ? playlist.folder : null;

                                if (folderName != null &&
                                        !("".equals(folderName))) {
                                    fileName = folderName + "/" +
                                        fileName;
                                }

                                assetTask.execute(
                                    new AssetFileDescriptor[] {
                                        getAssets().openFd(
                                            fileName
                                        )
                                    }
                                );
                            } catch (IOException e) {
                                // When the asset cannot be opened the fetch is abandoned, both
                                // fetch fields are cleared and a fallback runnable for the item is
                                // posted.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio159121TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            AudioInfoFetcher fetcher =
                                new AudioInfoFetcher(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[] { item.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio159121ToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * The progress dialog is indeterminate; its cancel stops a running task with interruption and
     * removes the dialog, so the next showDialog rebuilds it and onPrepareDialog starts a new
     * fetch. The info dialog inflates infoView when created, and OK or cancel clears
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                );
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);

                infoView = inflater.inflate(
                    R.layout.audio_track_info,
                    null
                );

                // Show the track info with an OK button.
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(infoView)
                    .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                DialogInterface dialog,
                                int which
                            ) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                DialogInterface dialog
                            ) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Share text prefers the service's title, skipping an empty or no-track title and adding a
     * stream URI; next the playlist's current item; last the app name. Shuffle choices leave
     * result false, so the base class also receives them; repeat choices count as handled only
     * with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        AudioItem audioItem;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share:
                String s = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    
                    if (title != null && title.length() > 0 &&
                            !(title.equals(getString(R.string.no_track)))) {
                        s = getString(R.string.listening_to, title);
                    }

                    audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isStream()) {
                        if (s.length() > 0) {
                            s += " ";
                        }

                        s += audioItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    s = getNowPlayingText(playlist.getCurrentItem());
                }

                if (s.length() == 0) {
                    // No track ready; fall back to the app name.
                    s = getString(
                        R.string.listening_to,
                        AppHelper.getAppName(this, appNameId)
                    );
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                    android.content.Intent.EXTRA_TEXT,
                    s
                );
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                }

                result = true;
                break;
            case R.id.refresh:
                // Re-expand the playlist to check for updates.
                saveListPosition();
                // Follows the position save above, so refreshList can scroll back to the same row
                // after PLAYLIST_EXPANDED.
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                // Set shuffle mode.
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
            // Only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Checks the radio item matching the stored modes each time the menu opens, so changes made
     * with the toolbar buttons show up in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the item states here.
        SubMenu subMenu;
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                    (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Modes outside the three cases fall back to the OFF item.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the row position and the group id the action: 1, 2 and 3 set sounds, 4
     * shares, 6 shows info, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds, 11 and 12 download,
     * 13 cancels a download and 19 deletes the cached file. A NONE id or another group goes to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        int groupId = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        boolean updated;
        RecyclerView.Adapter rAdapter;
        String nowPlaying;

        if (position != NONE) {
            handled = true;

            switch (groupId) {
                case 1:
                    if (showRingtoneOption) {
                        // Without the write-settings grant the settings screen comes first;
                        // onActivityResult then runs the storage check with the same code and
                        // position.
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                PERMISSION_REQUEST_CODE_RINGTONE,
                                position
                            );
                        } else {
                            checkWriteSettingsPermission(
                                PERMISSION_REQUEST_CODE_RINGTONE,
                                position
                            );
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                PERMISSION_REQUEST_CODE_NOTIFICATION,
                                position
                            );
                        } else {
                            checkWriteSettingsPermission(
                                PERMISSION_REQUEST_CODE_NOTIFICATION,
                                position
                            );
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            checkStoragePermission(
                                PERMISSION_REQUEST_CODE_ALARM,
                                position
                            );
                        } else {
                            checkWriteSettingsPermission(
                                PERMISSION_REQUEST_CODE_ALARM,
                                position
                            );
                        }
                    }
                    break;
                case 4:
                    if (showShareOption) {
                        intent = null;

                        // A null playlist or row shows a toast and leaves intent null, so no share
                        // chooser is started.
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                nowPlaying = getNowPlayingText(audioItem);
                                    
                                if (nowPlaying.length() == 0) {
                                    // No track text; fall back to the
                                    // app name.
                                    nowPlaying = getString(
                                        R.string.listening_to,
                                        AppHelper.getAppName(this, appNameId)
                                    );
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                    android.content.Intent.EXTRA_TEXT,
                                    nowPlaying
                                );
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.source.isLive();

                            // Show information about the track.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 14:
                    // Start playing the track.
                    playTrack(position);
                    break;
                case 15:
                    // Start playing the track.
                    playTrack(position);
                    break;
                case 16:
                    // Pause.
                    if (audioService != null &&
                            playlist != null) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current index; on any other row they do nothing.
                        updated = playlist.isSameAs(
                                audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                        if (updated) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop playback.
                    if (audioService != null &&
                            playlist != null) {
                        updated = playlist.isSameAs(
                                audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                        if (updated) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null &&
                            playlist != null) {
                        updated = playlist.isSameAs(
                                audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                        // On the current track the player seeks to 0 and the cached progress is
                        // reset; on another row only the cached progress is reset, which needs a
                        // bound cache service. The list redraws only when something was reset.
                        if (updated) {
                            // If we're playing this track, change the
                            // current position to 0.
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                // Reset the cached position.
                                audioCacheService.setProgress(
                                    playlist.getUri(position),
                                    0
                                );
                            }
                        } else {
                            if (audioCacheService != null) {
                                // Reset the cached position.
                                audioCacheService.setProgress(
                                    playlist.getUri(position),
                                    0
                                );
                                updated = true;
                            } else {
                                updated = false;
                            }
                        }

                        if (updated) {
                            // Update adapter view.
                            rAdapter = recyclerView.getAdapter();

                            if (rAdapter != null) {
                                rAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        // Only downloadable, non-live items are downloaded. A bound cache service
                        // is called directly; otherwise a DOWNLOAD intent starts AudioCacheService
                        // with the URI and an AUTOPLAY flag, true here and false for group 12.
                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !(audioItem.source.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri,
                                    false,
                                    true
                                );
                            } else {
                                intent = new Intent(
                                    "com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.talnovo.birdsonggoldfinchnew.extra.FROM_URI",
                                    audioItem.uri
                                );
                                intent.putExtra(
                                    "com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY",
                                    true
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null &&
                                audioItem.isDownloadable() &&
                                !(audioItem.source.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                    audioItem.uri,
                                    false,
                                    false
                                );
                            } else {
                                intent = new Intent(
                                    "com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.talnovo.birdsonggoldfinchnew.extra.FROM_URI",
                                    audioItem.uri
                                );
                                intent.putExtra(
                                    "com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY",
                                    false
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through the bound cache service.
                    if (playlist != null &&
                            audioCacheService != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deleting falls back to a DELETE intent when the cache service is not
                            // bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent(
                                    "com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.talnovo.birdsonggoldfinchnew.extra.FROM_URI",
                                    audioItem.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (
                "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".
                    equals(action)
            ) {
            } else if (
                "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".
                    equals(action)
            ) {
            }
        }
    }

    /**
     * A loaded or expanded playlist replaces the local one, takes the stored modes, is synced with
     * the service and shown. A failed load triggers expansion, and finished expansions and
     * ERROR_EXPANDING statuses hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(),
                statusString;
            boolean updateService;
            PlaylistStatus status;
            Playlist loadedList;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // updateService below is computed before playlist is replaced, so it compares the
            // service's list with the old local playlist: the service follows the new list only if
            // it had none or was playing this one.
            if (
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_LOADED".
                    equals(action)
            ) {
                // Whether the service should switch to the new playlist.
                updateService = audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)
                    );

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedList = Audio159121_PlaylistManager.
                    getCurrentPlaylist();

                if (loadedList != null) {
                    // Use the loaded playlist so we can refresh
                    // without exiting the activity.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Set icons to current modes.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back; the expanded branch does not save because the
                    // EXPAND request carries SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (updateService) {
                        // Update service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Controls are redrawn and a paused service on this playlist restarts the
                    // blink, as in onServiceConnected.
                    updateSeekBar();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if (
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                    equals(action)
            ) {
                // No saved playlist could be loaded; expand it again.
                expandPlaylist();
            } else if (
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                    equals(action)
            ) {
                // Whether the service should switch to the new playlist.
                updateService = audioService != null &&
                    (
                        audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSameAs(playlist)
                    );

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                loadedList = Audio159121_PlaylistManager.
                    getCurrentPlaylist();

                if (loadedList != null) {
                    // Use the loaded playlist so we can refresh
                    // without exiting the activity.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Set icons to current modes.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        // Update service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when no playlist came back, so the spinner does not outlast an
                // expansion broadcast.
                hideRefreshProgress();
            } else if (
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_SAVED".
                    equals(action)
            ) {
            } else {
                if (
                    "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.ERROR".
                        equals(action)
                ) {
                    // valueOf throws IllegalArgumentException for a status name PlaylistStatus
                    // does not define; only ERROR_EXPANDING is acted on.
                    statusString = intent.getStringExtra(
                        "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS"
                    );

                    if (statusString != null) {
                        status = PlaylistStatus.
                            valueOf(statusString);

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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Player broadcasts are ignored unless the service plays this playlist, so events for another
     * list never move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction(),
                state = null,
                nowPlaying = null;
            int seekPosition = NONE;
            AudioService.PlaybackState playbackState;
            RecyclerView.Adapter adapter;

            if (isPlayingCurrentPlaylist()) {
                if (
                    "com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".
                        equals(action)
                ) {
                    // Get the new playback state.
                    state = intent.getStringExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.STATE"
                    );

                    intent.getIntExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE",
                        0
                    );

                    // valueOf throws if the STATE extra is absent or not a PlaybackState name.
                    playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // Preparing already shows the pause button, stops the blink and resets bar
                        // and time to zero before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(
                                    View.VISIBLE
                                );
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(
                                    View.VISIBLE
                                );
                            }
                            break;
                        // Paused shows play and starts blinking; Playing and Stopped stop the
                        // blink and leave the label visible.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // Start blinking the current time.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }

                            break;
                        case Stopped:
                            // Reset the seekbar and the current time.
                            if (seekBar == null) {
                                // Looked up again because onStop nulls seekBar.
                                seekBar = (SeekBar) findViewById(
                                    R.id.seekbar
                                );
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null &&
                                    currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(
                                    View.VISIBLE
                                );
                            }

                            // If the status text was set before, and it
                            // isn't the no-current-track message, set it
                            // to a blank string.
                            if (statusText != null &&
                                    !(statusText.equals(
                                        getString(R.string.no_track)
                                    ))) {
                                setTrackTitle("");
                            }

                            break;
                        default:
                            break;
                    }

                    // Update the adapter view.
                    adapter = recyclerView.getAdapter();

                    // Every row is redrawn after any state change so the rows follow the player.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if (
                    "com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".
                        equals(action)
                ) {
                    // Position updates are dropped while seekBar is null, for example between
                    // onStop and the next updateSeekBar.
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra(
                            "com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION",
                            0
                        );

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(
                            TimeFormatter.format(seekPosition)
                        );
                    }
                } else if (
                    "com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".
                        equals(action)
                ) {
                    nowPlaying = intent.getStringExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT"
                    );

                    // Empty text shows the no-track string. Non-empty text arriving while the
                    // service is stopped is blanked unless the title already shows the no-track
                    // string. Example: stopped with title "Song" turns the title into "".
                    if (nowPlaying != null &&
                            nowPlaying.length() != 0) {
                        if (audioService != null &&
                                audioService.
                                getPlaybackState() ==
                                AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !(statusText.equals(
                                        getString(R.string.no_track)
                                    ))) {
                                nowPlaying = "";
                            }
                        }
                    } else {
                        nowPlaying = getString(
                            R.string.no_track
                        );
                    }

                    setTrackTitle(nowPlaying);
                } else if (
                    "com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".
                        equals(action)
                ) {
                } else if (
                    "com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".
                        equals(action)
                ) {
                    String errorMessage = intent.getStringExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE"
                    );

                    if (errorMessage != null) {
                        // The error text replaces the title; a null message leaves the title as it
                        // is.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Refreshes bar and time once per second from the service's position and re-posts itself only
     * while playing, so the loop ends on pause or stop and updateSeekBar restarts it. A NONE
     * position is written to the bar as is while the label shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            int position = NONE;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();

                    if (position != NONE) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }   
    };

    /**
     * Runs the pending sound request with pendingPosition only when the first result is a grant;
     * other codes go to the base class. Either way the pending values are cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String permissions[],
        int[] grantResults
    ) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if (
                    grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission granted, so perform operation.
                    setAsSound(
                        pendingPosition,
                        android.media.RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                if (
                    grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission granted, so perform operation.
                    setAsSound(
                        pendingPosition,
                        android.media.RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            case PERMISSION_REQUEST_CODE_ALARM:
                if (
                    grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // Permission granted, so perform operation.
                    setAsSound(
                        pendingPosition,
                        android.media.RingtoneManager.TYPE_ALARM
                    );
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                );
                break;
        }

        // Permission either granted or not; reset pending request code
        // and position.
        pendingRequestCode = NONE;
        pendingPosition = NONE;
    }

    /**
     * Each entry's item id is the row position and its group id the action read back in
     * onContextItemSelected. The info entry needs an item at the row and the ringtone entry a
     * telephony device; an invalid position adds nothing.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;

        if (playlist != null) {
            // position is a position in the overall playlist.
            if (playlist.isValidIndex(position)) {
                // Get item at list position.
                audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);

                    // Add a menu item for show information about
                    // the track.
                    menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info
                    );
                } else {
                    menu.setHeaderTitle(
                        R.string.audio_context_menu_title
                    );
                }

                if (
                    showRingtoneOption &&
                    hasTelephony()
                ) {
                    // Add a menu item for setting the track as the
                    // ringtone.
                    menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone
                    );
                }

                if (showNotificationOption) {
                    // Add a menu item for setting the track as the
                    // notification sound.
                    menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound
                    );
                }

                if (showAlarmOption) {
                    // Add a menu item for setting the track as the
                    // alarm sound.
                    menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound
                    );
                }

                if (showShareOption) {
                    // Add a menu item for sharing the track with
                    // other apps.
                    menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share
                    );
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onRowClick(int position) {
        if (position >= 0) {
            // User touched a track. Start playing it.
            playTrack(position);
        }
    }

    // Brings the given playlist in line with the one the service plays.
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing without a bound service or a new list. When the service's list is another
        // playlist it returns unchanged; otherwise it points newList at the service's current
        // track, copies the playback state and hands newList to the service.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.checkConsistency();

                // Callers assign playlist = newList first, so this compares the service's list
                // with the new one; when they are equal the index search is skipped.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }

                    int i = serviceList.getCurrentIndex();

                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise that item is looked up in newList, first as an item
                    // and then by URI. An index that is not valid in newList leaves newList's
                    // index alone.
                    if (i == NONE ||
                            !AudioItem.isSameTrack(
                                serviceList.getItem(i),
                                audioService.getCurrentItem()
                            )) {
                        // Look for the service's current item in the
                        // new list.
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            i = newList.indexOf(item);

                            if (i == NONE) {
                                i = newList.indexOfUri(item.uri);
                            }
                        } else {
                            i = NONE;
                        }
                    }

                    if (newList.isValidIndex(i)) {
                        newList.setCurrentIndex(i);
                    }
                }

                newList.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * False for a null or empty URI or an unbound cache service; otherwise checks whether a file
     * exists at the cache service's path for the URI.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null &&
            uri != null &&
            uri.length() > 0 &&
            new File(audioCacheService.getPath(uri)).exists();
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
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen, a grant continues with the storage check for the saved
     * request only when both pending values are set; a refusal clears them. super runs for every
     * request code.
     */
    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    ) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != NONE && pendingPosition != NONE) {
                    checkStoragePermission(
                        pendingRequestCode,
                        pendingPosition
                    );
                }
            } else {
                pendingRequestCode = NONE;
                pendingPosition = NONE;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at the playlist's current index, 0 without
     * a playlist. Previous and next go through the service when it plays this list, otherwise only
     * move the local index and redraw. Shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        RecyclerView.Adapter adapter;

        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    intent.putExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    intent.putExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE",
                        0
                    );
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.previous();
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls and wires their listeners, sets up the list, restores dialog and
     * status state, then loads the playlist through the manager, builds it directly, or waits for
     * a manager already at work. Finally it sets the volume stream, loads ads, records the
     * rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending;
        ImageButton button;

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio159121_activity_title);

        // The stub is inflated before the button lookups below, which find views inside the
        // controls layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is dereferenced without null checks in several methods, so the layout must
        // contain it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == NONE) {
            appNameId = AppHelper.getAppNameId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)
                savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a fetch was running or the dialog was showing;
            // either makes the load below use a zero maximum age.
            trackInfoPending =
                trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady"
            );
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingRefresh = false;

        // With the manager idle, an expandable playlist is loaded through it, while a fixed
        // playlist is built straight from the four resource arrays and shown at once.
        if (!Audio159121_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio159121_track_types,
                R.array.Audio159121_track_files
            );

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                    !showingTrackInfo && !trackInfoPending ?
                        DEFAULT_MAX_AGE_MILLISECS : 0L
                );
            } else {
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.id = "Audio159121/playlist_629224_633959_159121";

                Playlist.PlaylistExpander filled = expander.withResources(
                    this,
                    R.array.Audio159121_track_files,
                    R.array.Audio159121_track_titles,
                    R.array.Audio159121_track_descriptions,
                    R.array.Audio159121_track_types
                );
                filled.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // While the manager is loading or expanding, its broadcast delivers the playlist
            // later. On a fresh start expandability is worked out here, and the spinner is shown
            // if an expansion is under way.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio159121_track_types,
                        R.array.Audio159121_track_files
                    );
            }

            if (Audio159121_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE
        )).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running fetch is cancelled with interruption, and the fetch item and service
        // references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshList can scroll back after the activity returns or is
        // recreated.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists the manager's stored status picks the reload: EXPANDED expands
     * again, SAVED loads the saved copy with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                Audio159121_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds with the START action only if no bind is known, and registers each receiver only when
     * its field is null, so repeated starts do not register twice; onStop clears the fields again.
     */
    @Override
    protected void onStart() {
        IntentFilter filter;

        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                "com.talnovo.birdsonggoldfinchnew.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra(
                "com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE",
                0
            );
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter(
                "com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter(
                "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter(
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                "com.talnovo.birdsonggoldfinchnew.Audio159121.PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are brought up to date at once; onServiceConnected refreshes them again when
        // the bind completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only while the manager is neither saving nor expanding.
        if (playlistExpandable &&
                !Audio159121_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so later lookups fetch them again, the spinner is hidden, and the
        // blink stops with the label left visible.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The blink starts again in onServiceConnected after the rebind in onStart.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background as it is, while the text color is
        // applied in every case.
        if (backgroundColor != -1) {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout =
                (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must hold the music controls stub and the recycler that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

}
