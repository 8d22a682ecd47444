/*
 * Shows a playlist of audio tracks in a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or, when it is expandable, loaded or expanded by the
 * Audio159112_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist for both the service and the list adapter. onStart binds the audio service and
 * registers three receivers, and onStop undoes all of that; state broadcasts from the service
 * update the seek bar, buttons, title and a blinking time label. Shuffle and repeat modes live in
 * shared preferences and are mirrored onto both the local and the service playlists. Row context
 * menus save a track as a ringtone, notification or alarm after permission steps, share a text
 * label, or open a track info dialog that background lookups fill in.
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

public class Audio159112
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextMenuListener {
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE constants
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each string only has
     * to match between those two methods, so changing one side alone loses that field after
     * recreation.
     */
    private static final String SAVE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SAVE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_START_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    /**
     * Name of the preferences file that holds the shuffle and repeat mode names, used by the two
     * load methods and the two setters; the list scroll position goes to getPreferences instead.
     */
    private static final String SHARED_PREFS_NAME = "com.talnovo.birdsonggoldfinchnew.AudioActivity";
    /**
     * Both mode keys store an enum name(), which loadShuffleMode and loadRepeatMode turn back with
     * valueOf, so renaming an enum constant makes a stored old value throw.
     */
    private static final String STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // variables
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 until onCreate replaces it with the app name id.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * Request code and track index of a save that is waiting on a permission step; -1 in both
     * means nothing is pending, and every path that ends the request resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the visible text instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Last text given to setTrackTitle; it is saved and restored across recreation and compared
     * with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Both colours are replaced by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the toolbar icon swatch.
     */
    private int iconColor = -536870913;
    private int accentIconColor = -536870913;
    /**
     * Each flag gates both adding its entry in onCreateRowContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share menu item is forced into the toolbar with an icon; when false it is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it stays null until the first bind
     * completes, which is why almost every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound is true while connected; serviceBindRequested stops onStart and playTrackAt
     * from calling bindService a second time while a bind is still pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only through cacheConnection; while it is null the cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled on every show by onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog, set by showTrackInfo and saved and restored so the dialog
     * can be rebuilt after recreation; the scroll offset is reapplied to the description's
     * ScrollView.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up for dialog 3; onPrepareDialog starts the lookup for
     * it, and a non-null value restored in onCreate makes the playlist load use a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup running for the track info dialog; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against by isNewErrorHtml; declared volatile, so reads see the latest write from
     * any thread.
     */
    volatile String lastErrorHtml;
    /**
     * True when the playlist comes through the playlist manager; it controls the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or onServiceConnected starts playback at track 0 and then clears it;
     * onCreate resets it to false.
     */
    private boolean playlistRefreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; progressPending records a progress
     * request made before that, so it can be applied once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; cleared by its OK button and its cancel
     * listener.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when both describe the same list.
     */
    private Playlist playlist;
    private AudioCache audioCache;
    /**
     * Found again on each updateSeekBar call and set to null in onStop, which also ends the
     * progressTicker loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set to null after playTrackAt and in onStop so the next updateSeekBar reloads the title from
     * the service, because it sets the title only while this is null.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinking time label, flipped by blinkTask on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler made with no arguments uses the looper of the thread that builds the activity, so
     * runnables posted from lookup callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Returns the "listening to" text with title, album, artist and year of a playlist item, or
     * its uri when it has no title.
     *
     * @param item Audio (track) item.
     */
    private String formatTrackLabel(AudioItem item) {
        // Stays empty for a null item; the listening_to format at the end wraps whatever label
        // results.
        String label = "";
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts go in parentheses in the order album, artist, year, separated by
                // commas. For example, title "Dawn" with only an artist "Finch" gives "Dawn
                // (Finch)", and adding album "A" gives "Dawn (A, Finch)".
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                // Streams also carry their uri after a space, so a stream titled "Radio" with uri
                // u becomes "Radio u".
                if (item.isStream()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                // With no title the uri is the whole label; with neither, the label is empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    private void startSaveWithPermission(int requestCode, final int trackIndex) {
        // Stored before anything else because the permission callbacks (the dialog listeners,
        // onRequestPermissionsResult and onActivityResult) read the request back from these
        // fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains the request first;
            // otherwise the storage permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is passed as the request code, so
                                        // onRequestPermissionsResult can map 1, 2 and 3 back to
                                        // ringtone, notification and alarm.
                                        ActivityCompat.requestPermissions(Audio159112.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK clears the pending request, so
                                        // a later permission result cannot act on a stale track
                                        // index.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside touch clears the
                                // request the same way as Cancel.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: request codes 1, 2 and 3 map to TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM, and pendingTrackIndex equals trackIndex because it
            // was just set.
            switch (requestCode) {
                case 1:
                    saveTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finishes here, so the pending fields go back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the playlist manager to load the saved playlist file when it is no older than
        // maxAge milliseconds; the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, which PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.action.LOAD", null,
                this, Audio159112_PlaylistManager.class);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159112_playlist.json");
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The lookup is over once results arrive, so the task and pending item are cleared before
        // the UI work is posted.
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress dialog 3 is removed before info dialog 2 is shown, so the two never
                    // stack.
                    removeDialog(3);
                    String line = System.getProperty("line.separator");
                    // The comparison with TrackMetadata.empty() is by reference, so the object
                    // that method returns and null both take the plain title branch.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A stream title follows the item title after a blank line: the title, two
                        // line separators, then the stream title.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + line + line + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + line +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + line +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + line +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset so a newly shown dialog starts at the top of the
                    // description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // dialog views.
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE is shown by tinting with the full icon colour, SEQUENTIAL by the muted accent
        // colour; only the tint tells the two states apart.
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is applied to the local playlist first, then to the service's playlist, then
        // the icon, preferences and toast follow.
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
            // The service playlist is reshuffled only when hasSameTracks reports false against the
            // local playlist, or when there is no local playlist at all.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; the next loadShuffleMode call reads it back with valueOf.
                editor.putString(STATE_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            // ONE_TRACK gets the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
            // drawable and differ only in tint, full colour against muted accent.
            switch (repeatMode) {
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    // Only the last setColorFilter call stays in effect, so ALL_TRACKS ends up
                    // tinted with iconColor.
                    icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Same order as setPlaylistMode: service, local playlist, icon, stored preference, then
        // the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel, so it has to switch on the button id it
        // receives; the cancel listener covers back and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The playing state counts only when the service plays this activity's playlist, so while
        // it plays some other list the play button stays visible. Exactly one of the two buttons
        // is visible after this method.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewErrorHtml(String html) {
        // True for a non-null string that differs from lastErrorHtml; null always gives false.
        // onPrepareDialog uses it to decide whether a live item is looked up at all.
        return html != null && !html.equals(lastErrorHtml);
    }

    private void playTrackAt(int index) {
        // The local current index moves even when nothing is played afterwards.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has a row at the index and the service is bound;
        // it then gets the local playlist and a play intent carrying the track index.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next updateSeekBar takes the new track's title from the service.
            titleView = null;
            // Without a bound connection, onServiceConnected refreshes the seek bar once the bind
            // completes; when bound, it is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and kept; the same pattern is used for the total time and title views.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startWriteSettingsPermission(int requestCode, final int trackIndex) {
        // Same pending-field bookkeeping as startSaveWithPermission; OK opens the system screen
        // that lets the user grant the write-settings permission.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
                                // Request code 50 is the one onActivityResult checks before
                                // resuming the save with the pending fields.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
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

    private void applyThemeColors(int iconColor) {
        // -1 means derive the colour: the contrast colour of the toolbar theme's primary colour.
        // When the theme attribute is missing, the previous iconColor is kept.
        if (iconColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, themeId));
            }
        } else {
            this.iconColor = iconColor;
        }
        // The accent starts equal to the icon colour and becomes a muted mix of the theme primary
        // and icon colour when a toolbar theme exists.
        this.accentIconColor = this.iconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentIconColor = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, themeId),
                    this.iconColor);
        }
        // Play, pause, previous and next icons and the title and time texts use iconColor; the
        // shuffle and repeat indicators use the accent colour.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.iconColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.iconColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.iconColor);
        }
    }

    private void saveTrackAsType(int trackIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid index and item,
        // not a live stream, then telephony for ringtones; each failed check shows a long toast
        // instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // These checks need to be performed here as well as in the context menu code.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService does the work with the item, the playlist folder and
                        // the sound type; its result arrives as a RINGTONE_SET or ERROR broadcast
                        // for SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view cannot be found, so the text still survives
        // save and restore.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types have names, and every caller in this class passes
        // one of them; any other value throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void expandPlaylist() {
        // The placeholder playlist built below, with this list's id, the stored modes and this
        // class as owner, is published through the static setCurrentPlaylist before the EXPAND
        // intent goes out.
        Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio159112_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id string as the playlist onCreate builds directly from the resource arrays.
        builder.id = "Audio159112/playlist_629224_633959_159112";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerName = getClass().getName();
        Audio159112_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager gets the four resource array ids of files, titles, descriptions and types,
        // plus the file name to save to after expanding.
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio159112_track_files);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio159112_track_titles);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio159112_track_descriptions);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio159112_track_types);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159112_playlist.json");
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once; later calls only swap its playlist, which keeps the
            // adapter instance.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio159112));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the first fully visible row that saveListPosition stored; 0 when
                // nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlistRefreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSameList = playlist.isSameAs(servicePlaylist);
                // && binds tighter than ||, so this reads as stopped || (paused && !isSameList).
                // For example, a service paused on this same list is left alone, while a service
                // paused on another list is restarted at track 0.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrackAt(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // valueOf never returns null, so the fallbacks below run only if getSharedPreferences
            // returns null; an unknown stored name throws IllegalArgumentException instead.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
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

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // Same scheme as loadRepeatMode, with SEQUENTIAL as the default name when nothing is
            // stored.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(STATE_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, stored as 0 so refreshList scrolls to the top.
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            // Goes to the activity's own preferences, separate from SHARED_PREFS_NAME; playback
            // state and current track are stored only when a playlist exists.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service is bound, a local playlist exists and isSameAs matches it
        // against the service's playlist; most controls branch on this.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check for writing settings, so the answer is
        // always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // gives false.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress() {
        // Without the menu item the request is remembered in progressPending, which
        // onCreateOptionsMenu acts on and onSaveInstanceState keeps.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and left as it is.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, so progress is in the same units as
                    // getCurrentPosition; -1 from either call shows "0:00".
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second progressTicker loop only while playing; the ticker
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call; a drag seeks only while this playlist
                // plays, but the time text follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service state each time the bar is refreshed.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track when the service plays an equivalent list.
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When equals reports the service list matches the local playlist field, the index
                // recovery below is skipped and only the playback state is copied.
                Playlist.checkConsistency();
                if (!oldPlaylist.equals(playlist)) {
                    // A service playing an unrelated list keeps it; the method returns without
                    // calling setPlaylist.
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item;
                    // otherwise the new list is searched by item, then by uri. For example, old
                    // index -1 with the current item's uri at position 5 of the new list gives 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves its own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state whenever the service had a
                // playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist() {
        // Publishes the local playlist through the static setter, then asks the manager to write
        // it to the playlist file; the PLAYLIST_SAVED broadcast that follows is ignored.
        Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.action.SAVE", null,
                this, Audio159112_PlaylistManager.class);
        intent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159112_playlist.json");
        Audio159112_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Callback methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onRowClick(int index) {
        // Negative indices are ignored; playTrackAt checks the upper bound through the adapter.
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int index) {
        // The group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info) and the item id carries the track index, which onContextItemSelected reads back.
        // Track info is offered only for a non-null item and ringtone only on a phone.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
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
        return this.getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code startWriteSettingsPermission uses; with the permission now granted and a
        // request pending, the save continues with the storage permission step, otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    startSaveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local playlist to the service and starts at its current index, or 0
            // without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves tracks itself; otherwise only the
                // local current index moves and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode, not from the icon, so the two cannot drift apart.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    case SHUFFLE:
                    default:
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = -1;
        // The item id is the track index set in onCreateRowContextMenu; -1 means the item did not
        // come from a row menu.
        index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // For the three sound types the write-settings permission comes first where the
                // platform needs it, then the storage permission, then saveTrackAsType.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(1, index);
                        } else {
                            startWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(2, index);
                        } else {
                            startWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            startSaveWithPermission(3, index);
                        } else {
                            startWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Sharing sends plain text built by formatTrackLabel through an ACTION_SEND
                // chooser; a missing playlist or item shows a toast and nothing is started.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem pItem = playlist.getItem(index);
                            if (pItem != null) {
                                String label = formatTrackLabel(pItem);
                                // If the label is empty, the app name is used instead.
                                if (label.length() == 0) {
                                    label = getString(R.string.listening_to,
                                            AppHelper.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, label);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item, then showDialog(3); onPrepareDialog for that dialog starts the
                // lookup for pendingTrackItem.
                case 6:
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(index);
                        if (pItem != null) {
                            pItem.source.isLive();
                            pendingTrackItem = pItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 both download downloadable, non-live items, through the bound
                // cache service or an intent to AudioCacheService; 11 asks for autoplay after the
                // download and 12 does not.
                case 11:
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(index);
                        if (pItem != null && pItem.isDownloadable() && !pItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(pItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", pItem.uri);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(index);
                        if (pItem != null && pItem.isDownloadable() && !pItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(pItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", pItem.uri);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem pItem = playlist.getItem(index);
                        if (pItem != null) {
                            audioCacheService.cancelDownload(pItem.uri);
                        }
                    }
                }
                break;
                case 14:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                // Resets playback progress: the current track also seeks to 0, and the cache
                // service stores 0 for the uri when bound; the rows are redrawn only if something
                // was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the track, through the bound cache service or a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem pItem = playlist.getItem(index);
                        if (pItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(pItem.uri);
                            } else {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", pItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups return super's answer directly, skipping the handled flag below.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio159112_activity_title);
        // The stub is inflated before the findViewById calls below, so views from the
        // music_controls layout can be found.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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
        // Many methods use recyclerView without a null check, so this lookup has to succeed.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppHelper.getAppNameId(this);
        }
        // Restores dialog, title and menu state; setTrackTitle puts the saved status text back
        // into the title view.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastErrorHtml = savedInstanceState.getString(SAVE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            trackInfoTitle =
                    savedInstanceState.getString(SAVE_TRACK_INFO_TITLE);
            trackInfoAlbum =
                    savedInstanceState.getString(SAVE_TRACK_INFO_ALBUM);
            trackInfoArtist =
                    savedInstanceState.getString(SAVE_TRACK_INFO_ARTIST);
            trackInfoYear =
                    savedInstanceState.getString(SAVE_TRACK_INFO_YEAR);
            trackInfoShoutcast =
                    savedInstanceState.getString(SAVE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(SAVE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(SAVE_START_PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE);
        }

        playlistRefreshPending = false;
        // When the manager is idle an expandable playlist is loaded from file, and any other
        // playlist is built at once from the four resource arrays.
        if (!Audio159112_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio159112_track_types,
                    R.array.Audio159112_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 1 × 24 × 60 × 60 × 1000 = 86,400,000. It becomes 0
                // while a track info dialog is shown or pending.
                long maxAge = 1 * 24 * 60 * 60 * 1000;
                if (showingTrackInfo || pendingTrackItem != null) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio159112/playlist_629224_633959_159112";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio159112_track_files,
                        R.array.Audio159112_track_titles,
                        R.array.Audio159112_track_descriptions,
                        R.array.Audio159112_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so no new load starts; the flags are recomputed only on
            // a fresh start, and the spinner is shown while it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio159112_track_types,
                        R.array.Audio159112_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio159112_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Both closing paths clear showingTrackInfo, so the dialog is not shown again
                // after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner stops the lookup and removes dialog 3, so
                                // the next showDialog(3) builds a new dialog and starts a new
                                // lookup.
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is either pinned to the toolbar with an icon or removed from the menu.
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
        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running lookup so its result cannot post a dialog for a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String label = "";
                // The service's title is used unless it is the no-track placeholder. Streams add
                // their uri, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, title);
                    }
                    AudioItem pItem = audioService.getCurrentItem();
                    if (pItem != null && pItem.isStream()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += pItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = formatTrackLabel(playlist.getCurrentItem());
                }
                if (label.length() == 0) {
                    label = getString(R.string.listening_to,
                            AppHelper.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(intent);
                handled = true;
            }
            break;
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them after the mode changes.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; without one they fall through
                // to super.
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
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause, so refreshList can restore it later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the trackInfo fields: the title falls back to
        // track_has_no_title, and artist, album, year, stream status and description each hide
        // their heading, rule and text when empty.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup that fits the item: live streams use MetadataFetchTask,
            // assets use AssetInfoTask on an asset file descriptor, and other items use
            // AudioInfoFetcher with the uri.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live uri equal to lastErrorHtml is not fetched again; the dialog opens at
                    // once with empty metadata.
                    boolean retry = isNewErrorHtml(item.uri);
                    if (retry) {
                        pendingTrackItem = item;
                        MetadataFetchTask.LookupListener fetchListener = new Audio159112LookupListener(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(fetchListener);
                        currentTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoListener infoListener = new Audio159112TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        currentTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            // A non-empty playlist folder prefixes the asset path, for example
                            // folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetInfoTask.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio159112TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        AudioInfoFetcher infoTask = new AudioInfoFetcher(infoListener);
                        currentTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after a restore without one, the progress
                // dialog is removed and a failure message is shown.
                if (handler != null) {
                    handler.post(new Audio159112ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored modes each time the menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only a granted first result saves the track; request codes 1, 2 and 3 match
                // those used in startSaveWithPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveTrackAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every result, granted or not, including codes passed
        // on to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload: an EXPANDED status expands again and a SAVED status
        // reloads with a one-day max age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio159112_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1 * 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAge);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set, so onCreate reads null for it otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(SAVE_LAST_BAD_HTML, lastErrorHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the key is absent and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVE_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVE_START_PROGRESS_ACTION, progressPending);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stays true until onStop, so repeated onStart calls issue one
        // bindService per visible period.
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        // Each receiver is registered only when its field is null, matching onStop, which
        // unregisters and clears each one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the bind completes on a fresh start, in which case the bar is disabled until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves only when the manager is not already saving or expanding, so two writes of the
        // playlist file never overlap.
        if (playlistExpandable) {
            if (!Audio159112_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also resets serviceBindRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Dropping these views makes the next updateSeekBar look them up again and stops
        // progressTicker at its next run.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The blink starts again in onServiceConnected after the rebind in onStart.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int iconSwatch) {
        // -1 keeps the music controls' background; the icon swatch is passed on, where -1 means
        // derive from the theme.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout overlay = (LinearLayout) findViewById(R.id.music_controls);
            if (overlay != null) {
                overlay.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is a ServiceBinder whose serviceReference holds the service instance.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused starts the blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // A service with no tracks gets the local list without autoplay; with the same list,
            // the activity adopts the service's instance so both share one current index and
            // state. A different list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A refresh that was waiting for the service starts track 0 now.
                if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder cacheServiceBinder) {
            // Stores the cache service and tells it which cache file to use.
            audioCacheService = (AudioCacheService) ((ServiceBinder) cacheServiceBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.playAudio("Audio159112_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCache = null;
        }
    };

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinkTask =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        // Flips the phase on each tick, so the label alternates between visible
                        // and invisible.
                        blinkVisible = !blinkVisible ? true : false;
                    }
                }
            });
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service plays; the loop ends once
            // playback stops or seekBar is cleared in onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 is passed on as is; ProgressBar clamps progress to its range, so the
                        // bar shows 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground and onPostExecute use it without a null
         * check.
         */
        Audio159112 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... args) {
            // Records whether any cache entry changed, so onPostExecute redraws the rows only when
            // needed.
            boolean needUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    // When the service plays another list, the empty item stands in for the
                    // current one, so no row counts as current.
                    if (isSame) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // A downloaded entry keeps its flag only when caching is enabled and
                            // its file exists; with caching off, fileExists stays false and every
                            // downloaded flag is cleared.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepCached && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        File file =
                                                new File(activity.audioCacheService.getPath(uri));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on;
                                // otherwise a PLAYING or STREAMING status on any entry that is not
                                // the service's current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) {
                                        if (!isSame || !isCurrent) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (keepCached && activity.audioCacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        File file =
                                                new File(activity.audioCacheService.getPath(uri));
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean needUpdate = (Boolean) arg;
            // A cancelled task skips the UI update even when entries changed.
            if (!isCancelled()) {
                if (needUpdate) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    } /* End of class CacheSyncTask */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's playlist.
            boolean isSame = isPlayingCurrentPlaylist();
            if (isSame) {
                if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");
                    intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or holds an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Paused shows the play button and starts blinking the time label.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts progressTicker for the new playback.
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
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
                            updatePlayButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so they show the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; a non-empty text is blanked while the service
                    // is stopped and the title is not already no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                    statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action)) {
                    // Do nothing.
                } else if ("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action)) {
                    String reason = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
                    if (reason != null) {
                        setTrackTitle(reason);
                    }
                }
            }
        }
    } /* End of class AudioServiceReceiver */

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
            if ("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service is bound and either
                // has no playlist or plays one isSameAs the current local list. For example, a
                // bound service with a null playlist gives true.
                boolean updateService = audioService != null &&
                        !(audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio159112_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored modes before it is handed to
                    // adoptPlaylist and the adapter.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The adopted list is written back to the playlist file.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service that is already paused on this list starts the time label blinking
                    // at once.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED but without saving, since expandPlaylist asked the
                // manager to save after expanding; the spinner is hidden even when no playlist
                // arrived.
                boolean updateService = audioService != null &&
                        !(audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio159112_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.talnovo.birdsonggoldfinchnew.Audio159112.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define; only
                    // ERROR_EXPANDING hides the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
