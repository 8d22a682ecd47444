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
 * Audio player screen for one playlist. It binds to AudioService while started, hands the service
 * this playlist when the user plays, and reflects service broadcasts only while the service plays
 * this same playlist.
 */
public class Audio159103 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextMenuListener {
    private static boolean isFirstRun = true;
    int appNameId = -1;
    /**
     * -1 means no pending request. Otherwise it holds 1 ringtone, 2 notification or 3 alarm, kept
     * across the permission dialogs and the write-settings screen; pendingRequestArg holds the
     * row.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * ARGB: alpha 0xdf (223 of 255) over white. This is the value until applyColorScheme replaces
     * it.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private Toast toast = null;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    private boolean blinkVisible = false;
    private int lastRotation = -1;
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against stream uris before a metadata fetch, and saved under the LastBad7Html key.
     */
    volatile String lastErrorHtml;
    private boolean playlistExpandable;
    private boolean awaitingPlaylistRefresh;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean retainingInstance;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache audioCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarSwatch;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private static AndromoActivity.ParentChecker parentReachability =
            new AndromoActivity.ParentChecker();
    /**
     * Each tick applies blinkVisible and then flips it, so the time text alternates; starting from
     * false, the first tick hides it. Code that stops the blinker sets VISIBLE again, because
     * stopping can leave the text hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                public final void run() {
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
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so it ends on pause or
     * stop and must be restarted through updateSeekBar. A position of -1 means unknown: the time
     * shows 0:00, and the -1 is still handed to the bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On bind, the service gets our playlist if it has none. If it already plays the same list, we
     * adopt its instance so both sides share one object and the adapter shows the service's state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service starts the blinking of the current time at once, as a Paused
            // broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service isn't playing anything, but we have a playlist, use our playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Our playlist is now the service's playlist
                    playlist = servicePlaylist;

                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A play request that was waiting for the service is served here, after the
                // playlist hand-over, starting with the first track.
                if (awaitingPlaylistRefresh) {
                    playTrack(0);
                    awaitingPlaylistRefresh = false;
                }
            }

            // The icons follow the stored modes rather than the service's, since getShuffleMode
            // and getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };
    /**
     * Once bound, the cache service is passed the activity's cache data file through playAudio; a
     * disconnect also drops audioCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentname, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.playAudio("Audio159103_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            audioCache = null;
        }
    };

    private String getTrackDescription(AudioItem item) {
        String result;

        if (item == null) {
            result = "";
        } else {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                result = item.uri;
                if (result == null || result.length() <= 0) {
                    result = "";
                } else {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Stores the request before asking, because the answer arrives later in a dialog callback or
     * in onRequestPermissionsResult. requestCode doubles as the permission request code: 1
     * ringtone, 2 notification, 3 alarm.
     */
    private void requestStorageAndSetSound(int requestCode, int itemIndex) {
        // Check for permission to write to external storage
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button drops the request.
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the request info since we won't use it again
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code comes back in
                                // onRequestPermissionsResult, where the stored row is used.
                                ActivityCompat.requestPermissions(Audio159103.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Clear the request info since we won't use it again
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            // And wait for the callback to occur.
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
            // TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4). Any other code does nothing.
            switch (requestCode) {
                case 1:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear the request info since we won't use it again
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * allowed age. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent svcIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.action.LOAD", null, this, Audio159103_PlaylistManager.class);
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159103_playlist.json");
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }

    /**
     * Called from a fetch task's listener. The work is posted to handler so dialog calls run on
     * the thread that created it, the one that built the activity. The task and pending item are
     * cleared first, so a saved state no longer asks for a refetch.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    // Closes the progress dialog (id 3) before opening track info (id 2).
                    removeDialog(3);

                    String lineSep = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference, so only that exact instance
                    // counts as no data.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getStreamTitle().length() > 0) {
                            // The description goes below the title after two line separators,
                            // leaving one blank line between them.
                            trackInfoTitle = item.title + lineSep + lineSep + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = (metadata.online != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSep + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Stream metadata has no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only SEQUENTIAL, and any unlisted mode, sets the drawable; SHUFFLE only recolours whichever
     * drawable is already there.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles our playlist and the service's. A service list with the same tracks as ours is not
     * shuffled again; for example, after onServiceConnected adopted the service's instance, both
     * names point at the one list already shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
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

        SharedPreferences settings = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                // Stored as the enum constant name. getShuffleMode reads it back with valueOf,
                // which throws on a name no longer in the enum, so renaming a constant breaks
                // saved settings.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then our playlist. The icon and preferences are updated even when
     * neither exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences settings = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                // The same rule as PLAYLIST_MODE applies: the name is stored and read back with
                // valueOf.
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * okListener receives both button presses and must switch on which; cancelListener covers a
     * dismissal without any button.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        Dialog alert = builder.create();
        alert.show();
    }

    /**
     * Pause shows only when isPlaying is true and the service plays our playlist; otherwise play
     * shows. Exactly one of the two buttons is visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playing = false;

        if (isPlaying && isPlayingCurrentPlaylist()) {
            playing = true;
        }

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

    // Whether the cache service has a file on disk for the given URI
    private boolean isCacheFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for a non-null value that differs from lastErrorHtml; null never counts as new. For
     * streams it decides whether metadata is fetched.
     */
    private boolean hasNewErrorHtml(String html) {
        return (html != null && !html.equals(lastErrorHtml));
    }

    /**
     * Sends the user to the system write-settings screen for this package. The result returns to
     * onActivityResult as request 50, which resumes the stored request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        // Clear the request info since we won't use it again
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Clear the request info since we won't use it again
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
                        startActivityForResult(intent, 50);
                        // And wait for the callback to handle the result.
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                // Clear the request info since we won't use it again
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    // Carries the service's current track and state over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds our current list, its index is not recomputed and
                // only the player state is carried over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Index recovery order: the service list's own index if it still points at the
                    // playing item, else the playing item's position in the new list, else the
                    // position of its uri, else -1 when nothing is playing.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 ||
                            !AudioItem.isSameTrack(
                                    servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(item);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index that was not found leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet; the new list is then handed over
            // without any carried state.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reuses one Toast so a new message replaces the shown text instead of queueing another toast.
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio159103.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no scheme colour: the accent then comes from the toolbar theme's control colour, or
     * stays as it was when no toolbar theme is set. tintColor, derived from the accent, colours
     * the shuffle and repeat indicators.
     */
    private void applyColorScheme(int colorSchemeColor) {
        if (colorSchemeColor != -1) {
            accentColor = colorSchemeColor;
        } else {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, resId));
            }
        }

        tintColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, resId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid item, not a live
     * stream, and, for ringtones only, a phone radio. SetRingtoneService starts only when all of
     * them pass; every failure shows a long toast.
     */
    private void setSoundFromItem(int itemIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", item);
                            svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(svcIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No access to external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The item comes from the adapter, so trackIndex is a list row. The whole playlist is handed
     * over, with the row as TRACK_INDEX.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoplay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", trackIndex);
            this.startService(i);

            // Dropping the cached title view makes updateSeekBar set the title again from the
            // service.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                // 1 is Context.BIND_AUTO_CREATE; bindRequested keeps onStart from binding a second
                // time.
                this.bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public final void onRowClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * The menu group id selects the action and the item id carries the row position;
     * onContextItemSelected reads both back. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info. Track info is offered only for a non-null item.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                // Ringtone is offered only on devices with a phone radio, matching the check in
                // setSoundFromItem.
                if (hasPhoneRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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

    /**
     * Takes a RingtoneManager type (1, 2 or 4), not a request code; request code 3 would throw
     * here.
     */
    private String getSoundTypeName(int ringtoneType) {
        String result = null;
        switch (ringtoneType) {
            case 1:
                result = getString(R.string.ringtone);
                break;
            case 2:
                result = getString(R.string.notification_sound);
                break;
            case 4:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The playlist to expand is handed over through a static setter before the service starts. The
     * expanded list returns as PLAYLIST_EXPANDED and is read back with getPlaylist.
     * The id and FILENAME must match the ones in onCreate and refreshPlaylist.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio159103_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio159103/playlist_629224_633959_159103";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Playlist pl = builder.build();
        Audio159103_PlaylistManager.setPlaylist(pl);
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159103_track_files);
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159103_track_titles);
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159103_track_descriptions);
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159103_track_types);
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159103_playlist.json");
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);

        startRefreshSpinner();
    }

    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The scroll position is
     * restored from listIndex, which savePlaybackPosition stores.
     */
    private void refreshPlaylistList() {
        if (trackRecycler != null) {
            if (trackRecycler.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio159103);
                trackRecycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // The first track is auto-played once per refresh, and only if the service is stopped
            // or is paused on a different playlist.
            if (awaitingPlaylistRefresh && playlist != null && audioService != null) {
                // Start playing the first track
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                awaitingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Preferences win. valueOf either returns a constant or throws, so the playlist and service
     * fallbacks below only run when no preferences object is returned. The default is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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
     * The same precedence as getRepeatMode; the default is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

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
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully shown, and 0 is
     * stored then. The player state and current track are saved alongside, only when there is a
     * playlist.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeOkay;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeOkay = Settings.System.canWrite(this);
        } else {
            writeOkay = true;
        }
        return writeOkay;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneRadio() {

        TelephonyManager telephonyService =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * 50 is the write-settings screen started by requestWriteSettingsAndSet. If writing is now
     * allowed, the stored request goes on to the storage check; if not, it is dropped. Only
     * canWriteSettings decides, not resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStorageAndSetSound(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * If the menu isn't built yet, the spinner is deferred through startProgressWhenReady.
     * onCreateOptionsMenu honours that flag, and onSaveInstanceState keeps it across recreation.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Play hands our playlist to the service and starts at its current index, or 0 without a
     * playlist. Prev and next drive the service only when it plays our list; otherwise they move
     * our playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        Intent i;
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    i = new Intent(audioService.getPlayAction(), null, Audio159103.this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    i.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(), null, Audio159103.this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, Audio159103.this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    i = new Intent(audioService.getPreviousAction(), null, Audio159103.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio159103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    i = new Intent(audioService.getNextAction(), null, Audio159103.this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio159103.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action. Every known group reports
     * handled even when its action was skipped; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneOption) {
                        // A ringtone, notification or alarm first needs write-settings access and
                        // then storage permission; each step may open its own dialog.
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, position);
                        } else {
                            requestWriteSettingsAndSet(1, position);
                        }
                    }
                    result = true;
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, position);
                        } else {
                            requestWriteSettingsAndSet(2, position);
                        }
                    }
                    result = true;
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, position);
                        } else {
                            requestWriteSettingsAndSet(3, position);
                        }
                    }
                    result = true;
                    break;
                case 4:
                    if (showShareOption) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String text = getTrackDescription(selectedItem);
                                // Falls back to the app name when the track gives no text.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    result = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            pendingTrackItem = selectedItem;
                            showDialog(3); // Get track info
                        }
                    }
                    result = true;
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playbackPositionReset = false;
                        // Resets the row to the start. The player is used when it holds our list
                        // and the row is enabled; the cache's stored progress is reset whenever
                        // the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Reset the selected track
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            playbackPositionReset = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            playbackPositionReset = true;
                        }
                        if (playbackPositionReset) {
                            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;

                // 11 downloads with autoplay and 12 without. Without a bound cache service, the
                // request goes to AudioCacheService through an intent.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // Service is on; use it directly
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                // Schedule for later via service
                                Intent svcIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
                                svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
                                startService(svcIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null &&
                                selectedItem.isDownloadable() &&
                                !selectedItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // Service is on; use it directly
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                // Schedule for later via service
                                Intent svcIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
                                svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Deletion uses the same fallback: the bound service directly,
                                // otherwise an intent.
                                audioCacheService.deleteCache(selectedItem.uri);
                            } else {
                                Intent svcIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
                                startService(svcIntent);
                            }
                        }
                    }
                    result = true;
                    break;

                case 14:
                    playTrack(position);
                    result = true;
                    break;
                case 15:
                    playTrack(position);
                    result = true;
                    break;

                // Pause (16) and stop (17) act only when the service plays our list and the row is
                // enabled.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoplay(false);
                                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    result = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoplay(false);
                                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(i);
                            }
                        }
                    }
                    result = true;
                    break;
            }
        }
        if (!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and saved
     * state is restored before the playlist loads, because showingTrackInfo and fetching choose
     * the refresh age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio159103_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View v = musicControlsStub.inflate();

            if (v == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton button;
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

        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        // Performance: the setHasFixedSize(true) call indicates that the
        // layout size of the RecyclerView (the list) will not change due to data changes.
        trackRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(layoutManager);

        // -1 means the app name id is not read yet.
        if (appNameId == -1) {
            appNameId = AppHelper.getAppNameId(this);
        }

        boolean fetching = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means recreation interrupted a track-info fetch.
            if (pendingTrackItem != null) {
                fetching = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        awaitingPlaylistRefresh = false;

        // Without a loaded playlist, an expandable one is loaded from the saved file with a
        // 24-hour age limit (86400000 ms = 24 x 60 x 60 x 1000), or with 0 while a track-info
        // dialog is showing or fetching. A fixed one is built at once from the resource arrays.
        if (!Audio159103_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if a playlist is still expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159103_track_types, R.array.Audio159103_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                refreshPlaylist(showingTrackInfo || fetching ? 0 : 86400000L); // 24 hours
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio159103/playlist_629224_633959_159103";
                Playlist.PlaylistExpander loaded = builder.withResources(this, R.array.Audio159103_track_files, R.array.Audio159103_track_titles, R.array.Audio159103_track_descriptions, R.array.Audio159103_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerName = getClass().getName();
                playlist = loaded.build();

                refreshPlaylistList();
            }
        } else {
            // With a loaded playlist, expandability is recomputed only on a fresh start; after
            // recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio159103_track_types, R.array.Audio159103_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio159103_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's colours until onToolbarSwatchReady supplies a scheme
        // colour.
        applyColorScheme(-1);
    }

    /**
     * Dialog 2 shows track info from the trackInfo fields; dialog 3 is the progress dialog during
     * a fetch. Dialog 3 is removed with removeDialog after use, so it is built again each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            default:
                dlg = super.onCreateDialog(id);
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dlg, int i) {
                        // Closing the info dialog in any way clears showingTrackInfo, so the
                        // dialog's scroll is no longer saved and the next refresh is not forced to
                        // age 0.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dlg = builder.create();
                break;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dlg) {
                        // Acts only while a task runs. The pending item is dropped so a recreated
                        // activity does not resume the fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dlg = progressDlg;
                break;
        }
        return dlg;
    }

    /**
     * The refresh item is kept only when the playlist can be refreshed; a spinner requested
     * earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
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
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = getTrackDescription(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, Audio159103.this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio159103.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                result = true;
                break;
            // The shuffle items leave result false, so the superclass still sees them; the repeat
            // items report handled only when there is a playlist.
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
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, with empty sections hidden. Dialog 3 starts
     * the fetch whose result replaces it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        View sectionHeaderView;
        TextView tv;
        View sectionView;

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    sectionHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    sectionView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.GONE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    sectionHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    sectionView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.GONE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    sectionHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    sectionView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.GONE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast info
                    sectionHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sectionView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.GONE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    sectionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    sectionView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out.
                                scrollView.post(new Runnable() {
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sectionHeaderView != null) {
                            sectionHeaderView.setVisibility(View.GONE);
                        }
                        if (sectionView != null) {
                            sectionView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    if (pendingTrackItem.source.isLive()) {
                        String uri = pendingTrackItem.uri;
                        final AudioItem item = pendingTrackItem;
                        // A stream's metadata is fetched only when its uri differs from
                        // lastErrorHtml; otherwise empty metadata is shown at once.
                        if (hasNewErrorHtml(uri)) {
                            pendingTrackItem = item;
                            trackInfoTask = new MetadataFetchTask(new Audio159103LookupListener(this, item));
                            trackInfoTask.execute(uri);
                        } else {
                            showTrackInfoDialog(item, TrackMetadata.empty());
                        }
                    } else {
                        // Tags are read from the asset file when the item is an asset, otherwise
                        // fetched from its uri.
                        final AudioItem item = pendingTrackItem;
                        pendingTrackItem = item;
                        // For a local asset file, try to get the header from the file.
                        // Otherwise try to get the header from an external URL.
                        TrackInfoListener listener = new Audio159103TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String assetFileName;
                                // Assets live under playlist.folder when it is set; for example,
                                // folder audio and uri a.mp3 give audio/a.mp3.
                                if (folder != null && !"".equals(folder)) {
                                    assetFileName = folder + "/" + uri;
                                } else {
                                    assetFileName = uri;
                                }
                                ((AssetInfoTask) trackInfoTask).execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio159103TrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new AudioInfoFetcher(listener);
                            final String uri = item.uri;
                            ((AudioInfoFetcher) trackInfoTask).execute(uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog
                    // closes with a toast.
                    if (this.handler != null) {
                        this.handler.post(new Audio159103ToastRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatModeMenuItemId = R.id.repeat_mode_off; // default
                switch (mode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(repeatModeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageAndSetSound and use the stored row. The pending request
     * is cleared for every code, including the ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the request info to indicate we've already used it
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Returning to the screen re-syncs an expandable playlist: an expanded one is expanded again,
     * and a saved one is reloaded with a 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio159103_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000); // 24 hours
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

    /**
     * Marks a restart for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the reads in onCreate. The dialog's scroll offset is read from the live
     * view only while the dialog is showing; otherwise the last value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running fetch saves its item, and onCreate treats its presence as a fetch in
        // progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once per start, guarded by bindRequested, and registers the three receivers; onStop
     * undoes both. 1 is Context.BIND_AUTO_CREATE.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet, the bar is disabled; onServiceConnected runs this again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist that is not saved yet, then unbinds and unregisters what
     * onStart set up. bindRequested is cleared so the next onStart binds again, and cached views
     * are dropped so they are looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio159103_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();

        // The blink starts again in onServiceConnected after the rebind in onStart.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * -1 means no swatch: the controls keep their background, but the colours are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contentColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarSwatch);
            }
        }
        applyColorScheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void savePlaylistFile() {
        Intent svcIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.action.SAVE", null, this, Audio159103_PlaylistManager.class);
        svcIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159103_playlist.json");
        Audio159103_PlaylistManager.setPlaylist(this.playlist);
        startService(svcIntent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Looks the bar up on every call because onStop clears it. The bar is enabled only while the
     * service plays our list, and only then do user drags seek the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, and its progress uses the same unit
                    // as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The title is reset from the service only when no title view is cached, for
                    // example after playTrack or onStop cleared it.
                    if (trackTitleView == null)
                        setTrackTitleText(audioService.getTrackTitle());
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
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
                    // Starts the one-second updater, which keeps itself going while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                // Passes the playing flag, not an animation request.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. Whether the service's playlist was ours is judged before
     * playlist is replaced, since afterwards the comparison would be against the new list.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service has no playlist or one matching ours
                boolean servicePlaylistSameAsOurs = true;
                if (audioService == null) {
                    servicePlaylistSameAsOurs = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        servicePlaylistSameAsOurs = false;
                    }
                }
                // Modes are read from preferences before the swap so the user's saved choices
                // override whatever the loaded playlist carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist pl = Audio159103_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Runs before refreshPlaylistList so the new list already carries the
                    // service's current index and player state when it is handed to the adapter.
                    syncServicePlaylist(playlist);

                    refreshPlaylistList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the LOADED path writes the playlist file back and refreshes the seek
                    // bar; the EXPANDED path below does neither.
                    savePlaylistFile();

                    // servicePlaylistSameAsOurs is false whenever audioService is null, so this
                    // dereference only runs with a bound service.
                    if (servicePlaylistSameAsOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else {
                if ("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A missing saved playlist triggers a full expansion, whose result comes back
                    // as PLAYLIST_EXPANDED.
                    expandPlaylist();
                } else if ("com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean servicePlaylistSameAsOurs = true;
                    if (audioService == null) {
                        servicePlaylistSameAsOurs = false;
                    } else {
                        Playlist servicePlaylist =
                                audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            if (!servicePlaylist.isSameAs(playlist)) {
                                servicePlaylistSameAsOurs = false;
                            }
                        }
                    }
                    Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                    Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                    Playlist pl = Audio159103_PlaylistManager.getPlaylist();
                    if (pl != null) {
                        playlist = pl;
                        playlist.repeatMode = savedRepeatMode;
                        playlist.shuffleMode = savedShuffleMode;

                        syncServicePlaylist(playlist);

                        refreshPlaylistList();
                        updateShuffleIcon(getShuffleMode());
                        updateRepeatIcon(getRepeatMode());

                        if (servicePlaylistSameAsOurs) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    // The spinner stops even when no pending playlist was available.
                    stopRefreshSpinner();
                } else if (!"com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.talnovo.birdsonggoldfinchnew.Audio159103.PlaylistManager.broadcast.ERROR".equals(action)) {
                    PlaylistStatus status;
                    String statusStr = intent.getStringExtra(
                            "com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        // valueOf throws IllegalArgumentException if the STATUS extra names no
                        // PlaylistStatus constant; only ERROR_EXPANDING has an effect.
                        status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to player broadcasts only while this screen's playlist is the one the service is
     * playing; every other broadcast is ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context sender, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");
                    intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
                    // stateStr must name an AudioService.PlaybackState constant, because valueOf
                    // throws on a missing or unknown name inside onReceive.
                    switch (AudioService.PlaybackState.valueOf(stateStr)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clears the title on stop unless it already shows the no-track text,
                            // which is kept.
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // Every state change redraws the list so the rows follow the service.
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int seekPosition = intent.getIntExtra(
                                    "com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    } else {
                        if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String text = intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");
                            // Empty text falls back to the no-track string. Non-empty text while
                            // stopped is blanked unless the title already shows no-track.
                            if (text == null || text.length() == 0) {
                                text = getString(R.string.no_track);
                            } else {
                                if (audioService != null && audioService.getPlaybackState() ==
                                        AudioService.PlaybackState.Stopped) {
                                    if (statusText != null &&
                                            !statusText.equals(getString(R.string.no_track))) {
                                        text = "";
                                    }
                                }
                            }
                            setTrackTitleText(text);
                        } else if (!"com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action)
                                && "com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra(
                                    "com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitleText(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and player on a background thread. host must be
     * assigned before execute, since doInBackground dereferences it without a check. Returns TRUE
     * when any entry changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio159103 host;

        @Override
        protected final Object doInBackground(Object[] voidParams) {
            boolean needsAdapterUpdate = false;
            if (host.playlist != null && host.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownload();
                if (host.audioService != null) {
                    boolean inCurrentPlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (inCurrentPlaylist) {
                        currentItem = host.audioService.getCurrentItem();
                    } else {
                        // With inCurrentPlaylist false, the reset and status steps below do not
                        // depend on this placeholder.
                        currentItem = AudioItem.empty();
                    }
                    int trackCount = host.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isSameTrack = item.isSameAs(currentItem);
                            if (host.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // Clear the downloaded flag unless cached files are kept
                                // and this one is still on disk
                                if (cacheItem.downloaded && !(keepCached && host.isCacheFilePresent(uri))) {
                                    host.audioCacheService.setDownloaded(uri, false);
                                    needsAdapterUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when the preference allows it; in
                                // that case the playing-state reset below is skipped for this row.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start downloads that are still queued
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        host.audioCacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // Reset tracks marked as playing that aren't the current one
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!inCurrentPlaylist || !isSameTrack) {
                                            host.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            needsAdapterUpdate = true;
                                        }
                                    }
                                }
                            }
                            // Runs whether or not the uri is in the cache, so the current track
                            // gets a status even before it has an entry; a service that is neither
                            // playing nor paused leaves the status unchanged.
                            if (inCurrentPlaylist && isSameTrack) {
                                // Adjust current playing status
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                        needsAdapterUpdate = true;
                                    } else {
                                        host.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                        needsAdapterUpdate = true;
                                    }
                                } else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    needsAdapterUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are reconciled.
                    int trackCount = host.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // Clear the downloaded flag unless cached files are kept
                                // and this one is still on disk
                                if (cacheItem.downloaded && !(keepCached && host.isCacheFilePresent(uri))) {
                                    host.audioCacheService.setDownloaded(uri, false);
                                    needsAdapterUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(needsAdapterUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateNeeded = (Boolean) result;
            // A cancelled task never touches the list; onStop cancels it.
            if (!isCancelled() && updateNeeded && host.trackRecycler != null) {
                RecyclerView.Adapter adapter = host.trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
