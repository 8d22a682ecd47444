/*
 * Shows one fixed audio playlist in a RecyclerView and drives a bound AudioService for playback.
 * It provides play, pause, previous, next, shuffle and repeat controls, a track-info dialog,
 * sharing, setting a track as ringtone, notification or alarm sound, and download and cache
 * actions from each row's context menu. The playlist is either built in place from resource arrays
 * or obtained from the Audio159093_PlaylistManager service, which answers through broadcasts; each
 * list that arrives is handed to the player through syncServicePlaylist. onStart binds the player
 * and registers the broadcast receivers and onStop releases them, while player broadcasts keep the
 * seek bar, time texts and title current. Shuffle and repeat modes live in a shared preferences
 * file and are read back on every query, and the set-as-sound flow chains write-settings access,
 * then storage permission, then setAsSound, carrying the request in two pending fields.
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
 * Acts as the click listener for the control bar and as both PlaylistAdapter callbacks, so the
 * adapter created in refreshPlaylistView reports row taps and context-menu requests back to this
 * activity.
 */
public class Audio159093
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.AudioRowListener,
PlaylistAdapter.AudioRowContextMenuListener
{
    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog; the two values must stay distinct.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Passed to AppHelper.getAppName when share text falls back to the app name because no track
     * text exists.
     */
    int appNameId = -1; // -1 until it is set in onCreate().
    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters and nulls it, so none is registered twice within one start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so the background pass does not keep running against a
     * stopped screen.
     */
    private CacheStateSyncTask cacheSyncTask;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the track-info dialog should be visible; saved in instance state, and cleared by
     * the dialog's OK and cancel handlers so a dismissed dialog is not shown again after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, captured on save and applied again when the dialog is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; onPrepareDialog hides any section whose string is null
     * or empty. All of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is set before the progress dialog is shown, read
     * in onPrepareDialog, cleared by showTrackInfo or a cancelled lookup, and carried across
     * recreation as the "GettingTrackInfo" parcel.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, created in onPrepareDialog as a MetadataFetchTask, AssetInfoTask or
     * AudioInfoFetcher depending on the item; cancelled in onDestroy and when the progress dialog
     * is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewTrackInfo compares an item's uri with this value and skips the metadata fetch when
     * they match. volatile makes a value written on one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // Activity housekeeping
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. The service receiver compares it with the no-track string
     * to decide whether to clear the title, and it is saved in instance state.
     */
    private String statusText;
    /**
     * The refresh action from the options menu, or null when the menu has none or is not built
     * yet; showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before refreshItem existed, so onCreateOptionsMenu can show
     * it once the item is found.
     */
    private boolean progressPending;
    /**
     * Set when the playlist can be loaded or expanded by the manager; onRestart and onStop only
     * reload or save in that case.
     */
    private boolean playlistExpandable;

    // Media player
    private AudioService audioService;
    /**
     * serviceBound is set by playerConnection. bindRequested stops onStart and playTrackAt from
     * issuing a second bindService while one is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Checked in onServiceConnected and refreshPlaylistView, each of which plays track 0 and
     * clears the flag; onCreate sets it to false.
     */
    private boolean resumeAfterLoad;
    /**
     * Replaced from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Cache
    private AudioCacheService cacheService;
    /**
     * Set by cacheConnection and cleared, together with audioCache, when the cache service
     * disconnects.
     */
    private boolean cacheBound;
    private AudioCache audioCache;

    // List display
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * -1 means no request is pending. The code is 1, 2 or 3 for ringtone, notification or alarm
     * and the arg is the playlist row; both carry the choice across the permission dialogs and the
     * system write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Reused by showToast so a new message replaces the visible one instead of waiting in a queue.
     */
    private Toast toast = null;

    // Colors
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    private SeekBar seekBar; // Player progress/time
    /**
     * All true in this class. They decide which context-menu entries are added and whether the
     * matching action runs; shareMenuEnabled governs the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView currentTimeView; // Player progress/time
    private TextView totalTimeView; // Player progress/time
    private TextView titleView; // Player track title
    private boolean statusVisible = false; // For blinking status if paused
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Timers
    private final Handler handler = new Handler();

    // Display rotation when the activity was created.
    private int rotation = -1;

    /**
     * Receives the AudioService from its binder and reconciles playlists: a service with no list
     * gets this activity's list, and one holding the same playlist replaces ours, so both sides
     * work on one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // ServiceBinder holds the service through serviceReference; get() yields the instance,
            // which is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Now that playback state can be read, the seek bar, times and play/pause buttons are
            // brought up to date.
            updateSeekBar();
            // A paused player makes the time text blink, the same cue the Paused broadcast gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }
            // Nothing to reconcile until a playlist has been built or loaded.
            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    // Every hand-over in this class resets the service the same way: start index 0
                    // and autoplay off.
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }
                else // Service playlist is not empty.
                {
                    // Adopting the service's own object means later equals checks in
                    // syncServicePlaylist see one shared list.
                    if (playlist.isSameAs(newPlaylist))
                    {
                        // Use the service's copy of this playlist.
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        // And make the recyclerview display it.
                        PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                        // The adapter may not exist yet if the list view has not been filled.
                        if (adapter != null)
                        {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // See if we need to start playing the playlist.
                if (resumeAfterLoad)
                {
                    // playTrackAt also marks row 0 as current in the playlist before starting the
                    // service.
                    playTrackAt(0);
                    resumeAfterLoad = false;
                }
            }
            // Shuffle and repeat icons are refreshed whether or not a playlist exists, because
            // their modes come from preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // audioService keeps its reference here; only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Records the cache service and has it load its saved state from "Audio159093_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName arg0,
                                             IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Now that the service is created, set up the cache
            cacheService.loadCache("Audio159093_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping audioCache on disconnect keeps cache data from outliving the service that
            // produced it.
            audioCache = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible so a paused track's
     * time flashes; stopBlinking leaves it visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (statusVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after it is applied, so the next tick shows the opposite state.
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and current-time text, then reposts itself
     * after one second only while the service is playing, so the loop ends on its own once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                // onStop nulls the seek bar, so the loop ends here without reposting.
                if (seekBar == null)
                {
                    return;
                }
                // Get the current position
                int position = audioService.getCurrentPosition();
                // A position of -1 is still handed to the bar, but the time text shows 0:00
                // instead of a formatted value.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    // Also update the time text
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    // Also update the time text
                    setCurrentTime("0:00");
                }
                // If playing, periodically update the seek bar:
                if (audioService.isPlaying())
                {
                    // Post this Runnable again after 1 second:
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text: the title, then the non-empty ones among artist, album and
     * year inside parentheses joined by commas, then the uri for streams; with no title it uses
     * the uri alone. For example title "Dawn", empty artist, album "A" and year "B" give "Dawn (A,
     * B)". A null item or one with neither title nor uri is still formatted, with empty text.
     */
    private String listeningToText(AudioItem item)
    {
        boolean addArtist = false;
        boolean addAlbum = false;
        boolean addYear = false;
        String text = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                if (itemArtist != null && itemArtist.length() > 0)
                {
                    addArtist = true;
                }
                if (itemAlbum != null && itemAlbum.length() > 0)
                {
                    addAlbum = true;
                }
                if (itemYear != null && itemYear.length() > 0)
                {
                    addYear = true;
                }
                text = item.title;
                // Each branch begins with the first non-empty field, so no leading comma appears
                // inside the parentheses.
                if (addArtist || addAlbum || addYear)
                {
                    text += " (";
                    if (addArtist)
                    {
                        text += itemArtist;
                        if (addAlbum)
                        {
                            text += ", " + itemAlbum;
                        }
                        if (addYear)
                        {
                            text += ", " + itemYear;
                        }
                    }
                    else if (addAlbum)
                    {
                        text += itemAlbum;
                        if (addYear)
                        {
                            text += ", " + itemYear;
                        }
                    }
                    else if (addYear)
                    {
                        text += itemYear;
                    }
                    text += ")";
                }
                // Streams also get their uri after a space, so the shared text carries the stream
                // address.
                if (item.isStream())
                {
                    if (text.length() > 0)
                    {
                        text += " "; // Add a space.
                    }
                    text += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                // No title but a uri: the uri alone is used, without any parentheses.
                text = item.uri;
            }
        }
        // The text goes through R.string.listening_to in every case, including when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of the set-as-sound flow. With WRITE_EXTERNAL_STORAGE already granted it calls
     * setAsSound at once for codes 1, 2 and 3 and clears the pending state. Otherwise it asks for
     * the permission, first showing a rationale dialog when the platform says to, and the answer
     * arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(int requestCode, int position)
    {
        // Stored before anything else so the rationale dialog and onRequestPermissionsResult can
        // both find the code and the row.
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the stored pendingRequestCode, so the result comes back
                                    // under the same ringtone, notification or alarm case that
                                    // started the flow.
                                    ActivityCompat.requestPermissions(
                                        Audio159093.this,
                                        new String[]
                                            {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    // Cancel
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                                }
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Back or a touch outside the dialog drops the request, so no later
                            // step acts on it.
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            }
        }
        else
        {
            // The codes match the context-menu group ids 1, 2 and 3; any other code does nothing
            // here but is still cleared below.
            switch (requestCode)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks Audio159093_PlaylistManager to load the playlist from "Audio159093_playlist.json",
     * passing maxAge as milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.action.LOAD",
            null, this, Audio159093_PlaylistManager.class);
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
            "Audio159093_playlist.json");
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(playlistIntent);
    }

    /**
     * Last step of a track-info lookup: it clears the task and pending item at once, then removes
     * the progress dialog, fills the trackInfo fields and shows TRACK_INFO_DIALOG. The dialog work
     * is posted through handler, created with the activity, so it runs on that thread whichever
     * thread calls this method.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Null or TrackMetadata.empty() takes the plain branch below: title only and
                    // no stream section.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        // Two platform line separators leave a blank line between the item title
                        // and the stream title.
                        String newline = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + metadata.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        if (metadata.online != 0)
                        {
                            trackInfoShoutcast += getString(R.string.metadata_status_online);
                        }
                        else
                        {
                            trackInfoShoutcast += getString(R.string.metadata_status_offline);
                        }
                        // Each count line ends with a separator and the bitrate line is added last
                        // without one, so the text has no trailing newline.
                        trackInfoShoutcast += newline +
                            getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog hides those
                    // three sections for any info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top; only a restored dialog reuses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with activeColor and keeps its drawable; any other mode
     * resets the shuffle drawable and tints it inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)
            findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's playlist, refreshes
     * the icon, stores the mode name under PLAYLIST_MODE and toasts when text is given. Choosing
     * SHUFFLE reshuffles our list on every call, while the service list is reshuffled only when
     * there is no playlist here or the service list does not have the same tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist newPlaylist = null;
        if (audioService != null)
        {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null)
        {
            newPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Don't reshuffle the service's playlist if it already has
                // the same order as this one.
                if (playlist == null || !newPlaylist.hasSameTracks(playlist))
                {
                    newPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save it to preferences
        SharedPreferences settings = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
        // The shared "AudioActivity" preferences file is used, not getPreferences, so
        // getShuffleMode and getRepeatMode read the value from there.
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call, for example in
                // onPrepareOptionsMenu, sees the new mode.
                editor.commit();
            }
        }
        // Menu choices pass null and show no toast; the indicator buttons pass a message.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat drawable in inactiveColor, ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS to the plain drawable, and both repeating modes end up tinted
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)
            findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service through setRepeatMode and on the playlist field directly,
     * updates the icon and stores REPEAT_MODE in the shared settings; unlike shuffle, no order
     * changes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save it to preferences
        SharedPreferences settings = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; dismissing with back or a touch outside calls
     * cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when showPause is true and
     * the service is playing this activity's playlist, so a different list playing still shows
     * play here. The buttons are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        boolean playing = showPause;
        if (playing)
        {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service exists, the uri is non-empty and the cached file exists on
     * disk; the sync task treats false as the cached copy being gone.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * False for a null url or one equal to lastBadHtml, and onPrepareDialog then shows the info
     * without fetching stream metadata.
     */
    private boolean hasNewTrackInfo(String url)
    {
        boolean result = true;
        if (url == null || url.equals(lastBadHtml))
        {
            result = false;
        }
        return result;
    }

    /**
     * Leaves the time visible so a stopped blink cannot leave it hidden; does nothing until
     * currentTimeView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Both icons are drawn from the stored modes, so they follow preferences rather than any one
     * playlist object.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Points the player service at the given playlist, keeping the current
    // track position if the service was already playing the same list.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkConsistency();
                // When the service still holds this activity's own playlist object no index
                // remapping is needed, and only the playback state is copied.
                if (!current.equals(playlist))
                {
                    // The service list is a different playlist from the new one, so nothing is
                    // handed over and the service keeps what it is playing.
                    if (!current.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when the item there is the track the service is
                    // on; otherwise the service's current item is searched for in the new list, by
                    // item and then by uri. For example a service at index 4 whose item there is
                    // not its current track, with that track at row 7 of the new list, gives index
                    // 7.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playing, paused or stopped state onto the list that
                // replaces it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no list or the same playlist, so the hand-over covers
            // both.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass that reconciles cache records with disk and with the player. It clears
     * downloaded flags whose file is gone or when caching is off, starts downloads for QUEUED
     * items when auto-download is on, resets PLAYING or STREAMING records that no longer match the
     * player to STOPPED, and marks the current item PLAYING, STREAMING or PAUSED. It reads owner's
     * fields from the background thread and returns whether anything changed, which onPostExecute
     * uses to decide on a redraw.
     */
    final class CacheStateSyncTask extends
        AsyncTask<String, Integer, Boolean>
    {
        /**
         * The activity whose playlist and services are read; it must be assigned before execute,
         * because every step dereferences it.
         */
        Audio159093 owner;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Boolean doInBackground(String[] params)
        {
            boolean result = false;
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Read once per run, so every item is judged against the same settings.
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                if (owner.audioService != null)
                {
                    // Find items that need their status updated
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, comparing against AudioItem.empty() means no
                    // row counts as the current item.
                    AudioItem currentItem = playingThisPlaylist
                        ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // isCancelled is checked before each item so a cancel(true) from onStop ends
                    // the loop between items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // If the item is cached, check if its saved audio
                            // file still exists and if its status looks correct
                            if (owner.cacheService.contains(path))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(path);
                                // A downloaded flag is cleared when caching is off or the cached
                                // file no longer exists. For example keepCached true with the file
                                // deleted gives downloaded false and a list refresh.
                                if (cacheItem.downloaded && !(keepCached
                                    && owner.isCachedFileAvailable(path)))
                                {
                                    owner.cacheService.setDownloaded(path, false);
                                    result = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Only items already QUEUED, downloadable and not live are
                                // started, with the same two false flags as a plain download from
                                // the row menu.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                    {
                                        // Queue the item for download
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING record fits only the current item of
                                    // the list being played; any other item is reset to STOPPED.
                                    if (!playingThisPlaylist || !isCurrentItem)
                                    {
                                        // Should not have a status of playing now
                                        owner.cacheService.setStatus(path,
                                            CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // If the current item, set its status to playing, streaming,
                            // or paused
                            if (playingThisPlaylist && isCurrentItem)
                            {
                                // Runs after the STOPPED reset, so the current item ends with the
                                // player's live state. A player that is neither playing nor paused
                                // leaves the status untouched, and result is set whenever a status
                                // is written, even if it did not differ.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.cacheService.setStatus(path,
                                            CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(path,
                                            CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.cacheService.setStatus(path,
                                        CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Although there is no current item, check that the files
                    // that should exist do.
                    int count = owner.playlist.size();
                    // Without a player only the disk check runs; statuses are left as they are.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            // If the item is cached, check if it is still on disk
                            if (owner.cacheService.contains(path))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(path);
                                if (cacheItem.downloaded && !(keepCached
                                    && owner.isCachedFileAvailable(path)))
                                {
                                    owner.cacheService.setDownloaded(path, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // No redraw after a cancel or when nothing changed; notifyDataSetChanged redraws every
            // row from the updated cache records.
            if (!isCancelled() && result && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates, but only while the service is playing this
     * activity's playlist; broadcasts about another list are ignored and leave this screen's
     * controls as they were.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateText = intent.getStringExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.STATE");
                    intent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE",
                        0);

                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaybackState constant and NullPointerException when the extra is missing.
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateText);
                    switch (state)
                    {
                        // A new track is starting: take its title, show pause, stop any blink and
                        // zero the bar and time until positions arrive.
                        case Preparing:
                        {
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // updateSeekBar sets the maximum and position and starts the one-second
                        // progress loop.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being zeroed.
                        case Stopped:
                        {
                            // Clear the text and buttons
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Clear the status text
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            {
                                // Clears the title unless it already shows the no-track string,
                                // which is kept.
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Paused shows the play button and starts blinking the time.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }
                        default: // Ignore all other states for now
                    }
                    // Every state change redraws all rows so each row can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action))
                {
                    // A missing extra defaults to 0 and moves the bar to the start.
                    if (seekBar != null)
                    {
                        // Get the new media position
                        int position = intent.getIntExtra(
                            "com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
                        // Update the progress and time
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty or missing text shows the no-track string. When the player is stopped
                    // and the title holds anything other than the no-track string, the title is
                    // cleared instead of taking the new text.
                    String text = intent.getStringExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                             audioService.getPlaybackState() ==
                             AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if ("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Do nothing for now
                }
                else if ("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action))
                {
                    // A null message leaves the title unchanged.
                    String message = intent.getStringExtra(
                        "com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop together with the other two receivers.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Nothing is shown for either result.
            if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces playlist, takes
     * the stored repeat and shuffle modes and is pushed to the service and the list view; a
     * not-loaded result starts expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, so it compares the service list with the
                // old playlist: the hand-over is made only when the service has no list or holds
                // that same playlist.
                boolean updateService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                // Modes come from preferences, so a freshly loaded list never overrides the user's
                // stored choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through its static getCurrentPlaylist rather
                // than in the intent.
                Playlist loadedPlaylist = Audio159093_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may return without handing over a list. The updateService
                    // check below then hands it over anyway when the service had no list or the
                    // same one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Writes the list back right after it is applied, together with its modes.
                    savePlaylist();
                    // Now make the player use the new playlist once
                    // more, if it would be safe to do so.
                    if (updateService)
                    {
                        // Reset startIndex again after the hand-over, so the service does not
                        // resume from a stale offset.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If we are paused, blink the time
                    if ((audioService != null) &&
                        isPlayingThisPlaylist())
                    {
                        AudioService.PlaybackState state =
                            audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same decision as for a loaded list; unlike that branch, the expanded list is not
                // saved here, since expandPlaylist already asks the manager to save after
                // expanding.
                boolean updateService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio159093_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Now make the player use the new playlist once
                    // more, if it would be safe to do so.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when no list came back, ending the spinner that expandPlaylist
                // started.
                hideRefreshProgress();
            }
            else if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do when the playlist is saved.
            }
            else if ("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local has the same name as the field, so the title text is not touched
                // here.
                String statusText =
                    intent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant; among the
                    // statuses only ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * onReceive ignores every intent it is given.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Do nothing for now
        }
    }

    /**
     * Looks the view up on first use and keeps it; if the layout has no such view, the text is
     * dropped.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-time view.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * compared by the service receiver.
     */
    private void setTrackTitle(String status)
    {
        statusText = status;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    /**
     * Ignores null or empty text and reuses one Toast, so quick mode changes replace the message
     * on screen.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Plays a row: marks it current, hands the whole list to the service and starts the service
     * with its play action and TRACK_INDEX. The adapter item only confirms that the row exists; a
     * null item or a missing service leaves just the current index changed. titleView is nulled so
     * updateSeekBar fetches the new track title.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // recyclerView is set in onCreate, so this must not run before it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem itemToPlay = null;
        if (adapter != null)
        {
            itemToPlay = adapter.getItem(position);
        }
        if (itemToPlay != null)
        {
            if (audioService != null)
            {
                // Point audioService at the new list
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoplay(false);
                // Play the item
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", position);
                startService(intent);
                // Clear the title so that we can update it again.
                titleView = null;
                // When not yet bound, bindService with the play intent leads to
                // onServiceConnected, which refreshes the bar, and bindRequested stops onStart
                // from binding again; when already bound the bar is updated here.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * False when the service or the playlist is missing; otherwise Playlist.isSameAs against the
     * service's list decides. Most UI updates and broadcasts are gated on this result.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;
        if (audioService != null && playlist != null)
        {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    /**
     * From API 23 changing system settings is checked with Settings.System.canWrite; below that
     * the method returns true without a check.
     */
    private boolean canWriteSettings()
    {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * A device counts as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as capable.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks the request and starts SetRingtoneService for a row. It needs mounted external
     * storage, a playlist, a valid row and a non-live item, and refuses ringtones on devices
     * without telephony; each refusal shows a long toast. On success the item, the playlist folder
     * and the RingtoneManager type go to the service, whose result comes back as a broadcast.
     */
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An invalid row, such as -1 from a cleared pendingRequestArg, leaves item null
                // and shows the could-not-get-item toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    // Live sources are refused for every sound type, with the type name in the
                    // toast.
                    if (item.source.isLive())
                    {
                        // Live streams can't be sounds
                        Toast.makeText(this, getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notifications and alarms will work on wi-fi-only
                        // devices. Ringtones will not.
                        if (!hasPhoneService() && type ==
                            RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; any other type throws
     * IllegalArgumentException, so callers may pass only these three.
     */
    private String getSoundTypeName(int type)
    {
        String result = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                result = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " +
                    type);
            }
        }
        return result;
    }

    /**
     * Has the manager service rebuild the playlist from resource arrays. A playlist built from an
     * expander with only id, modes and owner set goes into the manager's static slot, and the
     * intent carries the array ids for files, titles, descriptions and types plus a request to
     * save after expanding. The manager answers with PLAYLIST_EXPANDED or ERROR, and the receiver
     * hides the spinner shown here for an expanded list and for an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio159093_PlaylistManager.class);
        // Create the expander and pass it to PlaylistManager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must match the id used in onCreate's manual build.
        expander.id = "Audio159093/playlist_629224_633959_159093";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio159093_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio159093_track_files);
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio159093_track_titles);
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio159093_track_descriptions);
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio159093_track_types);
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
            "Audio159093_playlist.json");
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // If the menu is not built yet, showRefreshProgress only records progressPending.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, passing this activity as both row listener and
     * context-menu listener, and afterwards only swaps its playlist. It then scrolls to the saved
     * listIndex and, when resumeAfterLoad is set, plays track 0 if the service is stopped, or
     * paused on a different list.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                PlaylistAdapter adapter = new PlaylistAdapter(
                    this, Audio159093.this, Audio159093.this, playlist,
                    R.layout.audio_list_row_audio159093);
                recyclerView.setAdapter(adapter);
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore the list position
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null)
            {
                // listIndex is written by savePlaylistPosition into this activity's own
                // preferences; the default 0 is the top of the list.
                int index = state.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }
            // resumeAfterLoad is cleared whether or not playback starts, so the check runs once.
            if (resumeAfterLoad && playlist != null && audioService != null)
            {
                boolean differentLists = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && differentLists))
                {
                    playTrackAt(0);
                }
                resumeAfterLoad = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared settings, defaulting to OFF's name; the playlist and
     * service fallbacks apply only when getSharedPreferences returns null. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            String modeName = settings.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            String modeName = settings.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when layoutManager reports -1 because no row is
     * fully visible, plus the playlist's playback state name and current index when a playlist
     * exists, in this activity's own preferences. refreshPlaylistView reads listIndex back.
     */
    private void savePlaylistPosition()
    {
        // Save the playlist position
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * First step of set-as-sound when system settings are not writable: it records the code and
     * row, and on OK opens the system write-settings screen for this package under request code
     * 50. onActivityResult then continues to requestStoragePermission if access was given, or
     * drops the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // ACTION_MANAGE_WRITE_SETTINGS takes a package: uri naming this app,
                            // so the screen opens on this app's entry.
                            intent.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            // Cancel
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /**
     * Replaces the refresh item with the indeterminate progress layout; before the menu exists it
     * only sets progressPending, which onCreateOptionsMenu acts on.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears the action view and progressPending, so a spinner requested before the menu existed
     * is not shown later.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Fetches the seek bar again on each call. Only when the service is playing this activity's
     * playlist does it enable the bar, set the maximum to the duration, show position and total
     * time, start the one-second progressUpdater loop while playing and attach a seek listener;
     * otherwise the bar is disabled. A position or duration of -1 shows 0:00.
     */
    private void updateSeekBar()
    {
        // Get the current playback time and total time
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when titleView is unset, which playTrackAt and
                    // onStop bring about by nulling it.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // Get the current position
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        // Also update the time text
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        // Also update the time text
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // If playing, periodically update the seek bar:
                    if (audioService.isPlaying())
                    {
                        // Post this Runnable again after 1 second:
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each call. A user drag seeks only while this
                // playlist is playing, and the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new
                    SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // setProgress calls made in code arrive with fromUser false, so the
                        // progress loop never triggers a seek.
                        if (fromUser && audioService != null)
                        {
                            // Only seek if it's the current playlist
                            if (isPlayingThisPlaylist())
                            {
                                // Set the media to the specified time
                                audioService.seekTo(progress);
                            }
                            // Also update the TextViews
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }});
                // Make the play/pause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts playlist into the manager's static slot and asks it to save to
     * "Audio159093_playlist.json"; the PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist()
    {
        // Start the service to save the playlist
        Intent playlistIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.action.SAVE",
            null, this, Audio159093_PlaylistManager.class);
        playlistIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME",
            "Audio159093_playlist.json");
        Audio159093_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Derives the player colors. A color of -1 means the contrast color of the toolbar theme's
     * primary color, and anything else is used as activeColor. inactiveColor is a muted mix of
     * that primary color and activeColor when a toolbar theme is set. Buttons, title and times get
     * activeColor, and the shuffle and repeat icons start in inactiveColor until
     * updateModeIndicators runs.
     */
    private void applyToolbarColors(int color)
    {
        int colorPrimary = 0;
        // With -1 and no toolbar theme, activeColor keeps its earlier value.
        if (color == -1)
        {
            int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorTheme != 0)
            {
                colorPrimary = ThemeUtils.getThemePrimaryColor(this, colorTheme);
                activeColor = ThemeUtils.getContrastColor(colorPrimary);
            }
        }
        else
        {
            activeColor = color;
        }
        // Used when no toolbar theme is set: inactive and active match, so the shuffle and repeat
        // icons look the same on and off.
        inactiveColor = activeColor;
        int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0)
        {
            colorPrimary = ThemeUtils.getThemePrimaryColor(this, colorTheme);
            inactiveColor = ThemeUtils.getMutedColor(colorPrimary, activeColor);
        }

        ImageView player = (ImageView) findViewById(R.id.play);
        if (player != null)
        {
            player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        player = (ImageView) findViewById(R.id.pause);
        if (player != null)
        {
            player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playerText = (TextView) findViewById(R.id.track_title);
        if (playerText != null)
        {
            playerText.setTextColor(activeColor);
        }
        playerText = (TextView) findViewById(R.id.time_current);
        if (playerText != null)
        {
            playerText.setTextColor(activeColor);
        }

        player = (ImageView) findViewById(R.id.prev);
        if (player != null)
        {
            player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        player = (ImageView) findViewById(R.id.next);
        if (player != null)
        {
            player.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        player = (ImageView) findViewById(R.id.indicator_shuffle);
        if (player != null)
        {
            player.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        player = (ImageView) findViewById(R.id.indicator_repeat);
        if (player != null)
        {
            player.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        playerText = (TextView) findViewById(R.id.time_total);
        if (playerText != null)
        {
            playerText.setTextColor(activeColor);
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onRowClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Builds the row menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id is the row, which onContextItemSelected
     * reads back. Info appears only for a non-null item, the ringtone entry needs telephony, and
     * an invalid row gets no entries.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the row taken from the item id; an item id of -1 or an
     * unknown group goes to the superclass. Groups 11 to 19 act on playback and on the download
     * cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result;
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                // Groups 14 and 15 both play the row through playTrackAt.
                case 14:
                {
                    playTrackAt(position);
                    break;
                }
                case 15:
                {
                    playTrackAt(position);
                    break;
                }
                case 16:
                {
                    // Pause is sent only when the row is the current track of the list the service
                    // is playing; any other row does nothing.
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                        if (isCurrentTrack)
                        {
                            // Use the standard mechanism
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                        if (isCurrentTrack)
                        {
                            // Use the standard mechanism
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                // Restarts a track: the current track seeks to 0 and its cached progress is reset,
                // while any other row only has its cached progress reset, which needs the cache
                // service. The list redraws when either happened.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentTrack = (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position));
                        boolean updateList = false;
                        if (isCurrentTrack)
                        {
                            // Reset the position of the current track
                            audioService.startIndex = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                String path = playlist.getUri(position);
                                cacheService.setProgress(path, 0);
                            }
                            updateList = true;
                        }
                        else if (cacheService != null)
                        {
                            String path = playlist.getUri(position);
                            cacheService.setProgress(path, 0);
                            updateList = true;
                        }
                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Info does not fetch here: it records pendingTrackInfoItem and shows the progress
                // dialog, whose onPrepareDialog starts the lookup.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            track.source.isLive();
                            // Get the metadata for the item
                            pendingTrackInfoItem = track;
                            // Show the progress dialog, which fetches the track info
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                case 1:
                {
                    // Each set-as-sound entry checks write-settings access first and runs the
                    // storage step only with it, so the order is write settings, then storage,
                    // then setAsSound.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                // Shares the row's listening-to text as plain text, falling back to the app name
                // when that text is empty; a missing playlist or item shows a toast instead.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(position);
                            if (track != null)
                            {
                                String text = "";
                                String shareText = listeningToText(track);
                                if (shareText.length() != 0)
                                {
                                    text = shareText;
                                }
                                else
                                {
                                    text = getString(R.string.listening_to,
                                        AppHelper.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Download without autoplay, through the bound cache service, or else by starting
                // AudioCacheService with the DOWNLOAD action; live or non-downloadable items are
                // skipped.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (track.isDownloadable() && !track.source.isLive())
                            {
                                // Queue the item for download
                                if (cacheService != null)
                                {
                                    cacheService.download(track.uri,
                                        false, false);
                                }
                                else
                                {
                                    // Start an intent to download the item
                                    Intent intent = new Intent(
                                        "com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Same as the plain download but with autoplay true, passed as the third argument
                // or as the AUTOPLAY extra.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (track.isDownloadable() && !track.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(track.uri,
                                        false, true);
                                }
                                else
                                {
                                    // Start an intent to download the item
                                    Intent intent = new Intent(
                                        "com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            String path = track.uri;
                            cacheService.cancelDownload(path);
                        }
                    }
                    break;
                }
                // Deleting works bound or unbound, falling back to a DELETE intent for the cache
                // service.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(track.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group reports the event as consumed.
            result = true;
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the "material" key.
     */
    protected boolean isParentReachable()
    {
        return sParentHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. Access is checked again with canWriteSettings instead of
     * reading resultCode, and when given the storage step resumes with the saved code and row.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    // Continue with write settings request
                    if (pendingRequestCode != -1 && pendingRequestArg != -1)
                    {
                        requestStoragePermission(pendingRequestCode,
                            pendingRequestArg);
                    }
                }
                else
                {
                    // Clear the pending write settings request
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays its current index;
     * previous and next drive the service when this list is playing and otherwise only move this
     * list's current index and redraw. Shuffle toggles SEQUENTIAL and SHUFFLE and repeat cycles
     * through its three modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            Intent intent;
            switch (v.getId())
            {
                // The list is handed over on every press, so play switches the service to this
                // list even when another one was playing.
                case R.id.play:
                {
                    // Use the standard mechanism
                    if (audioService != null)
                    {
                        // Ensure the playlist is ready
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        int index = 0;
                        if (playlist != null)
                        {
                            // A current index of -1 is sent unchanged.
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", index);
                        intent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE",
                            0);
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause:
                {
                    // Use the standard mechanism
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    // Use the standard mechanism
                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // When this list is not the one playing, previous only moves this list's
                    // current row and leaves the service alone. On the other path audioService is
                    // non-null, since isPlayingThisPlaylist returns false without it.
                    boolean differentPlaylist = !isPlayingThisPlaylist();
                    // Check if this list is currently playing
                    if (differentPlaylist)
                    {
                        if (playlist != null)
                        {
                            // Move the playlist back and refresh the display
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else // This list is playing, so use the standard mechanism
                    {
                        intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.next:
                {
                    boolean differentPlaylist = !isPlayingThisPlaylist();
                    // Check if this list is currently playing
                    if (differentPlaylist)
                    {
                        if (playlist != null)
                        {
                            // Advance the playlist and refresh the display
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else // This list is playing, so use the standard mechanism
                    {
                        intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Change playlist shuffle mode. Updating the indicator
                    // will be done within setShuffleMode().
                    Playlist.ShuffleMode current = getShuffleMode();
                    // Any mode other than SEQUENTIAL turns shuffle off.
                    if (current == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        // Switch to Shuffle
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        // Switch to Sequential
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Change repeat mode. Updating the indicator
                    // will be done within setRepeatMode().
                    Playlist.RepeatMode current = getRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    switch (current)
                    {
                        case OFF:
                            // Switch to ONE_TRACK
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            // Switch to ALL_TRACKS
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            // Switch to OFF
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds the screen: inflates the control stub, wires the buttons, sets up the list, restores
     * track-info and menu state from a saved bundle, then obtains the playlist. With the manager
     * idle, an expandable playlist is loaded through it and arrives by broadcast, and any other
     * one is built in place from resource arrays; with the manager busy only the flags and spinner
     * are restored. Finally the volume keys are set to music, ads are loaded, the rotation is
     * recorded and the controls are colored.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio159093_activity_title);

        // Setup the music controls
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Get and configure the list:
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo = false;
        // -1 marks the app name id as not yet read. A value already set is kept.
        if (appNameId == -1)
        {
            // Set the app name id;
            appNameId = AppHelper.getAppNameId(this);
        }
        if (savedInstanceState != null)
        {
            // A visible info dialog or a pending lookup both count as showing info, which changes
            // the age limit passed to loadPlaylist below.
            showingInfo = showingTrackInfo = savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.
                getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }
        // Cleared on every create, so nothing plays automatically after a rebuild.
        resumeAfterLoad = false;

        // While the manager is still loading or expanding, no new request is made; its broadcast
        // will deliver the list.
        if (!Audio159093_PlaylistManager.isLoadingOrExpanding(this))
        {
            // First, check if the playlist is expandable or loadable:
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio159093_track_types, R.array.Audio159093_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Loading the playlist will trigger expansion if necessary
                long time = 86400000L;
                // The age limit passed on is 86,400,000 ms, that is 24 hours, or 0 while track
                // info is being shown.
                if (showingInfo)
                {
                    // Don't auto-refresh the lists
                    time = 0L;
                }
                loadPlaylist(time);
            }
            else // Not loadable, so set it up manually
            {
                Playlist.PlaylistExpander init = new Playlist.PlaylistExpander(this);
                // This id must match the one in expandPlaylist, or the two ways of
                // building the list produce different playlists.
                init.id = "Audio159093/playlist_629224_633959_159093";
                // withResources returns the expander to use, so its result is assigned back.
                init = init.withResources(this,
                    R.array.Audio159093_track_files,
                    R.array.Audio159093_track_titles, R.array.Audio159093_track_descriptions,
                    R.array.Audio159093_track_types);
                init.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                init.shuffleMode = getShuffleMode();
                init.repeatMode = getRepeatMode();
                init.ownerName = getClass().getName();
                // Built synchronously, so refreshPlaylistView can show it at once; the service
                // receives it when it connects.
                playlist = init.build();
                refreshPlaylistView();
            }
        }
        else // Already loaded
        {
            // The flags are recomputed only on a fresh start; after recreation they came from the
            // bundle.
            if (savedInstanceState == null)
            {
                // First, check if the playlist is expandable or loadable:
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio159093_track_types, R.array.Audio159093_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running gets its spinner back.
            if (Audio159093_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.load(this, ad);

        // Remember the display rotation:
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // Need to call this to finish setting up the toolbar
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. TRACK_INFO_DIALOG inflates trackInfoView and leaves filling
     * it to onPrepareDialog, and its OK or cancel clears showingTrackInfo.
     * GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel stops the lookup
     * task.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is configured when the dialog is shown
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG:
            {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Teardown happens only when a task exists; removeDialog discards the
                        // dialog so the next showDialog creates and prepares it anew.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                result = dialog;
                break;
            }
            default:
            {
                result = super.onCreateDialog(id);
            }
        }
        return result;
    }

    /**
     * Inflates the options menu, keeps share as an always-shown action with its icon when enabled,
     * and keeps refresh only when needRefreshAction is set, storing it in refreshItem and showing
     * any pending spinner.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            // Find the Share menu item:
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Set the Share button icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Find the Refresh menu item:
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any lookup and drops the pending item and the service reference; unbinding has
     * already happened in onStop.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions: stop, share, refresh, the shuffle and repeat submenu choices, and
     * go-to-current-track, which only toasts. The shuffle choices leave result false, as do repeat
     * choices made with no playlist, so those also reach the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.stop:
            {
                result = true;
                // Use the standard mechanism
                if (audioService != null)
                {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.share:
            {
                result = true;
                AudioItem currentItem = null;
                String text = "";
                // Prefers the service's current track title, adding the stream uri for streams;
                // with no track loaded it uses this playlist's current item through
                // listeningToText, and empty text falls back to the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String itemText = audioService.getTrackTitle();
                    if (itemText != null && itemText.length() > 0 &&
                        !itemText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, itemText);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream())
                    {
                        if (text.length() > 0)
                        {
                            text += " "; // Add a space.
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    currentItem = playlist.getCurrentItem();
                    text = listeningToText(currentItem);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.refresh:
            {
                result = true;
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the new list arrives.
                savePlaylistPosition();
                // Call the PlaylistManager to expand the playlist
                expandPlaylist();
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // Change playlist shuffle mode. Updating the indicator
                // will be done within setShuffleMode().
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                // Change playlist shuffle mode. Updating the indicator
                // will be done within setShuffleMode().
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Change repeat mode. Updating the indicator
                // will be done within setRepeatMode().
                if (playlist != null)
                {
                    result = true;
                    // Switch to OFF
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                // Change repeat mode. Updating the indicator
                // will be done within setRepeatMode().
                if (playlist != null)
                {
                    result = true;
                    // Switch to ONE_TRACK
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Change repeat mode. Updating the indicator
                // will be done within setRepeatMode().
                if (playlist != null)
                {
                    result = true;
                    // Switch to ALL_TRACKS
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.goto_current_track:
            {
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialogs each time they are shown. For track info, each section (artist, album, year,
     * stream data, description) shows its heading, rule and text only when its string is
     * non-empty. For the progress dialog it starts the lookup that suits the item: a metadata
     * fetch for live streams with a new uri, an asset reader for assets and a file fetcher
     * otherwise, each given a listener built with this activity and the item.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // Set the track title
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Set the artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    View detail = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (detail != null)
                        {
                            ((TextView)detail).setText(trackInfoArtist);
                            detail.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    // Set the album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    detail = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (detail != null)
                        {
                            ((TextView)detail).setText(trackInfoAlbum);
                            detail.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    // Set the year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    detail = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (detail != null)
                        {
                            ((TextView)detail).setText(trackInfoYear);
                            detail.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    // Set the Shoutcast metadata
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    detail = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (detail != null)
                        {
                            ((TextView)detail).setText(trackInfoShoutcast);
                            detail.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                    // Set the description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    detail = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (detail != null)
                        {
                            ((TextView)detail).setText(trackInfoDescription);
                            detail.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the view has been laid out with
                                // the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (detail != null)
                        {
                            detail.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live items fetch stream metadata unless the uri matches lastBadHtml, in which
                // case the dialog opens without the stream section.
                if (item.source.isLive())
                {
                    // Only download the metadata if the url is new
                    if (hasNewTrackInfo(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.LookupListener listener = new Audio159093LookupListener(this, item);
                        trackInfoTask = new MetadataFetchTask(listener);
                        ((MetadataFetchTask) trackInfoTask).execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Clear the Shoutcast information
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    // Use a callback to show info for local files
                    TrackInfoListener listener = new Audio159093TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        // It's an asset
                        trackInfoTask = new AssetInfoTask(listener);
                        // Asset paths are relative to the playlist folder when one is set, so
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3". If openFd throws
                        // IOException, the lookup is dropped and a runnable built with this item
                        // is posted instead.
                        try
                        {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                // Need to add the folder
                                url = folder + "/" + url;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(
                                new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio159093TrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // It's an external file; pass it directly to the task
                        trackInfoTask = new AudioInfoFetcher(listener);
                        ((AudioInfoFetcher) trackInfoTask).execute(new String[]{item.uri});
                    }
                }
            }
            else // No track
            {
                // With no item to look up, the progress dialog is removed (with a toast) on a later
                // turn of the handler, after this prepare call has returned.
                if (handler != null)
                {
                    handler.post(new Audio159093ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the selected shuffle mode menu item
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        // Check the selected repeat mode menu item
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode rMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (rMode)
                {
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
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage step: for codes 1 to 3 a grant calls setAsSound with the saved row,
     * and an empty results array means the request was cancelled. The pending values are cleared
     * afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingRequestArg,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingRequestArg,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted
                    setAsSound(pendingRequestArg,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * On return from the stopped state, an expandable list is refreshed according to the manager's
     * saved status: EXPANDED runs expansion again and SAVED loads with the 24-hour age limit,
     * while other statuses do nothing. Ads refresh only in the expandable case.
     */
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio159093_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a non-configuration instance is being retained.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending lookup item, lastBadHtml, the dialog texts and
     * scroll, the menu flags and the title text. The scroll offset is captured only while the info
     * dialog is showing and its scroll view exists.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction",
            needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service at most once per start, registers the three receivers with
     * CATEGORY_DEFAULT filters and refreshes the seek bar; reconciling playlists waits for
     * onServiceConnected.
     */
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true from playTrackAt or an earlier start until onStop, so a bind
        // already under way is not repeated.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent =
                new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE",
                0);
            bindService(serviceIntent, playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Register the receiver to get player updates from the service
            IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver,
                    intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            // Register the receiver to get results from the ringtone service
            IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver,
                    intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            // Register the receiver to get results from the playlist manager
            IntentFilter intentFilter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159093.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver,
                    intentFilter);
            }
        }
        // Runs with whatever service reference remains from an earlier binding, since onStop does
        // not clear it; onServiceConnected refreshes the bar again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, unregisters every receiver and drops cached views, so
     * onStart can redo each step. Unbinding also clears bindRequested so the next onStart binds
     * again.
     */
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio159093_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are looked up again after a restart; nulling seekBar also ends the
        // progressUpdater loop at its next tick.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The blink starts again in onServiceConnected after the rebind in onStart.
        stopBlinking();
    }

    /**
     * Once the toolbar palette is known, the control bar takes the background color unless it is
     * -1, and the controls take textColor, where -1 falls back to the theme's contrast color.
     */
    protected void onToolbarSwatchReady(int bgColor,
                                        int textColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout)
                findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * The layout must hold the views onCreate looks up by id, including the recycler, the
     * music_controls stub and the ad layout.
     */
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
