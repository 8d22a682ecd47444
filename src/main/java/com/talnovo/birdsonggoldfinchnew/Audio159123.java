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
import android.support.v7.app.AlertDialog;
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

public class Audio159123 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.AudioRowListener, PlaylistAdapter.AudioRowContextMenuListener {
    /** Identifier for the ringtone type menu group. */
    private static final int RINGTONE_MENU_GROUP = 1;
	/** Identifier for the notification sound menu group. */
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	/** Identifier for the alarm sound menu group. */
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	/** Identifier for the share item menu group. */
	private static final int SHARE_MENU_GROUP = 4;
    /** Identifier for the show track information menu group. */
    private static final int SHOW_TRACK_INFO_MENU_GROUP = 6;
	/** Identifier for the download and play menu group. */
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	/** Identifier for the download menu group. */
	private static final int DOWNLOAD_MENU_GROUP = 12;
	/** Identifier for the cancel download menu group. */
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	/** Identifier for the play menu group. */
	private static final int PLAY_MENU_GROUP = 14;
	/** Identifier for the play from start menu group. */
	private static final int PLAY_FROM_START_MENU_GROUP = 15;
	/** Identifier for the pause menu group. */
	private static final int PAUSE_MENU_GROUP = 16;
	/** Identifier for the stop menu group. */
	private static final int STOP_MENU_GROUP = 17;
	/** Identifier for the reset menu group. */
	private static final int RESET_MENU_GROUP = 18;
	/** Identifier for the delete media menu group. */
	private static final int DELETE_MEDIA_MENU_GROUP = 19;

    /** Dialog identifiers. */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * ID of the indeterminate progress dialog shown while track details are fetched;
     * onCreateDialog builds it and onPrepareDialog starts the fetch for pendingItem each time it
     * is shown.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean defaultEnabled = true;

    /** Checks the activity style for the parent navigation. */
    private static AndromoActivity.ParentChecker styleHelper = new AndromoActivity.ParentChecker();

    /** The AudioService instance. */
    private AudioService audioService;

    /** The AudioService receiver. */
    private AudioServiceReceiver audioReceiver;

    /** The SetRingtoneService receiver. */
    private SetRingtoneReceiver ringtoneReceiver;

	/** The PlaylistManager receiver. */
	private PlaylistManagerReceiver playlistReceiver;

	/** The AudioCacheService instance. */
	private AudioCacheService cacheService;

	/** Indicates that the AudioService instance is bound to AudioActivity. */
	private boolean serviceBound;

	/** Set to true when we try to bind the AudioService. */
	private boolean serviceBinding;

    /** Our Track Info view. */
    private View trackInfoView;

    /** Scroll position of the Track Info view. */
    int trackInfoScrollY;

    /** State of the currently shown Track Info view (restored dynamically). */
    boolean showingTrackInfo;
    /**
     * Texts that onPrepareDialog puts into TRACK_INFO_DIALOG; a null or empty value hides that
     * section's heading, divider and text, except the title, which falls back to
     * track_has_no_title. They are written to the saved state in onSaveInstanceState and read back
     * in onCreate, so an open dialog shows the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** State of a currently waiting-to-load Track Info view (retained). */
    AudioItem pendingItem;
    /**
     * Fetch started by onPrepareDialog for pendingItem; it is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri compared by differsFromLastHtml: a live item whose uri equals it gets no metadata fetch
     * and goes straight to showTrackInfo with the empty sentinel. It is kept across recreation
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;

	/** Indicates if the playlist we are using is expandable. */
	private boolean playlistExpandable;

	/** Indicates if the first track should start playing once the list is ready. */
	private boolean needsRefresh;

	/** Indicates if our playlist is being retained for an instance*/
	private boolean retainingInstance;

	/** The list of tracks to play. */
	private Playlist playlist;

	/** The cache audioCache; cleared when the cache service disconnects. */
	private AudioCache audioCache;

	/** Our widgets. */
	protected RecyclerView recyclerView;
	/**
	 * Shared with savePosition and refreshList, which store and restore the first fully visible
	 * row under the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * These views are looked up lazily and cached; onStop nulls titleView and seekBar so they are
	 * fetched again after the activity returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so
     * onSaveInstanceState can store it; a stop clears the title only when this differs from the
     * no_track string.
     */
    private String statusText;

    /** The app name id, -1 until onCreate reads it. */
	int appNameId = -1;

    /** Pending code for handling potential restricted mode. */
    private int pendingRequestCode = -1;
    /**
     * Track index paired with pendingRequestCode; -1 in both means nothing is waiting, and
     * onActivityResult only resumes the chain when both are set.
     */
    private int pendingTrackIndex = -1;

    /** The player type preference. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast for getting fast replies. */
    private Toast toast = null;

	/** The theme color for some special-needs widgets. */
	private int accentColor = -536870913;

	/** The toolbar complement color for some special-needs widgets. */
	private int themeColor = -536870913;

    /** Whether to show different actions in the track selection context menu. */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The four menu flags above each control both adding an item in onCreateRowContextMenu and
	 * acting on it in onContextItemSelected; this one instead decides whether the toolbar share
	 * item is kept in onCreateOptionsMenu.
	 */
	private boolean shareOptionEnabled = true;

	/** Blink state of the current time text. */
	private boolean indicatorVisible = false;

	/** Service status indicators. */
	private boolean cacheServiceBound = false;

	/** The refresh menu item. */
	private MenuItem refreshMenuItem;

	/** True if the progress indicator needs to be shown. */
	private boolean progressActive;

	/** True if the refresh menu item needs to be shown. */
	private boolean needRefreshAction;

	/** Our handler. */
	private final Handler handler = new Handler();

	/** The toolbar swatch color. */
	private int toolbarColor;

	/** Task that syncs the cache states with the list. */
	private CacheSyncTask cacheSyncTask;

	/** Last display rotation -- for watching configuration changes. */
	private int lastRotation = -1;

    /**
     * Builds the share text: the title, then artist, album and year in parentheses separated by
     * commas, then the uri for streams. For example title Robin, no artist, album Dawn and year
     * 2001 give Robin (Dawn, 2001). Without a title only the uri is used, and a null item or one
     * with neither contributes an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is present,
                // so a title with no details stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    // The first present part opens the parentheses without a comma; later parts
                    // are prefixed with a comma and space.
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Streams also carry their uri so the shared text names the stream address; a
                // space separates it from the title part.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // A title-less item falls back to its uri; the stream check above is not repeated
                // here.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Wraps the collected text in the listening_to resource string as its format argument.
        return getString(R.string.listening_to, text);
    }

    /** Checks for external storage permission but prompts if lacking it. */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        // Parks the action and track so the rationale dialog and onRequestPermissionsResult can
        // later find which ringtone type to apply and to which row.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Do we have the required permission?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested after a positive answer.
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both dialog buttons: the positive button requests the
                // permission with the parked code, and any other button falls through to clearing
                // the parked request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // User chose the positive button. Request the permission now.
                                ActivityCompat.requestPermissions(Audio159123.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            // Falls through to default on purpose, so the negative button and any
                            // other button both forget the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                /* User chose the negative button. Forget the request. */
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                // Dismissing with back or an outside touch does not reach the click listener, so
                // the parked request is cleared here as well.
                DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // The permission request, if any, is made only from the positive button, and its
                // answer arrives in onRequestPermissionsResult.
                showConfirmDialog(message, listener, canceller);
            }
            else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // Result will be received in the onRequestPermissionsResult().
            }
        }
        else {
            // Permission has already been granted. Do it!
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            // Maps the menu group to a RingtoneManager type and applies it; an unknown code sets
            // nothing but still clears the parked request below.
            switch (requestCode) {
                case RINGTONE_MENU_GROUP:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case NOTIFICATION_SOUND_MENU_GROUP: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                }
                case ALARM_SOUND_MENU_GROUP: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                }
            }
            // Clearing here keeps a later onActivityResult from replaying an action that already
            // ran.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Kicks off the playlist loader. */
    private void loadPlaylist(long maxAge) {
        // Start a PlaylistManager LOAD request.
        Intent msgIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.action.LOAD", null,
                this, Audio159123_PlaylistManager.class);
        // The manager reads and writes this JSON file; onCreate and onRestart pass a maximum age
        // in milliseconds, 0 when a track info dialog is pending or shown and one day otherwise.
        msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159123_playlist.json");
        msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver.
        startService(msgIntent);
    }

    /** Helper to show the information from a track info download. */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        // Clears the pending fetch first, so the progress dialog's cancel listener and
        // onSaveInstanceState no longer see a running request.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created with the activity, so this runnable runs on the activity's
            // thread whichever thread calls showTrackInfo; dialog and field updates happen there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog if it's showing.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Separator used to put each metadata value on its own line.
                    String lineSeparator = System.getProperty("line.separator");

                    // Configure the track data variables.
                    if (result != null && result != TrackMetadata.empty()) {
                        // A non-empty stream title is placed under the item title after a blank
                        // line.
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds a block of five lines: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = (
                                (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate));
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Now show the Track Info dialog.
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog only
                    // fills the view while it is true; trackInfoScrollY is reset so a new item
                    // starts at the top.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

	/** Our list item has been selected for tap-playing. */
	@Override
	public final void onRowClick(int index) {
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/** True if there is no TelephonyManager or the device has a phone type. */
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; otherwise a device whose phone
		// type is PHONE_TYPE_NONE has no phone radio and cannot take a ringtone.
		boolean hasTelephony = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			hasTelephony = true;
		}
		else {
			hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasTelephony;
	}

	/** Sets/saves the shuffle mode. */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

		// This UI is sometimes active before the PlaylistManager broadcasts the loaded
		// playlist, so update ours.
		if (playlist != null) {
			// Our playlist is updated first so the change shows even before the service holds any
			// playlist.
			playlist.shuffleMode = newMode;
			// Switching into SHUFFLE reorders the tracks; switching to SEQUENTIAL only records the
			// mode.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the service's playlist too; it is reshuffled only if its tracks differ from ours.
		Playlist loadedPlaylist;
		if (audioService != null) {
			// The service may hold another screen's playlist; that one is given the new mode too.
			loadedPlaylist = audioService.getPlaylist();
		}
		else {
			loadedPlaylist = null;
		}
		if (loadedPlaylist != null) {
			// change starts true, so with no local playlist the service playlist is reshuffled
			// whenever the new mode is SHUFFLE.
			boolean change = true;
			if (playlist != null) {
				if (loadedPlaylist.hasSameTracks(playlist)) {
					// The track lists are the same; no change required.
					change = false;
				}
			}
			loadedPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (change) {
					// Skipped when the tracks match ours, so the service list is not put into a
					// second, different shuffle order.
					loadedPlaylist.shuffle();
				}
			}
		}

		// Synchronize the ui indicator.
		updateShuffleIndicator(newMode);

		// Save the preferences.
		final SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
		// The mode is stored by enum name in the shared file that getShuffleMode reads back with
		// valueOf; commit writes synchronously before the toast.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Key PLAYLIST_MODE holds the shuffle mode, next to REPEAT_MODE written by
				// setRepeatMode.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		// Show a toast if there is a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Sets/saves the repeat mode. */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

		// Update the loaded playlist's mode, if any.
		if (audioService != null) {
			// The service is told first, then the local playlist, so both agree whether or not the
			// manager has delivered ours yet.
			audioService.setRepeatMode(newMode);
		}

		// This UI is sometimes active before the PlaylistManager broadcasts the loaded
		// playlist, so update ours.
		if (playlist != null) {
			// Unlike shuffle, repeat needs no reordering, so only the field changes.
			playlist.repeatMode = newMode;
		}

		// Synchronize the ui indicator.
		updateRepeatIndicator(newMode);

		// Save the preferences.
		final SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name under REPEAT_MODE for getRepeatMode to read back with
				// valueOf.
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		// Show a toast if there is a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    /** Updates the (visual) shuffle mode indicator. */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the button with accentColor and keeps its current drawable; SEQUENTIAL and
        // any other mode restore the shuffle icon with themeColor.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // Only the tint changes here, so the drawable set by the last SEQUENTIAL call
                // stays in place.
                case SHUFFLE: {
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /** Updates the (visual) repeat mode indicator. */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain repeat icon in themeColor, ONE_TRACK the repeat-one icon in
        // accentColor, and ALL_TRACKS the plain icon in accentColor.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Only the last color filter set stays in effect, so the icon ends up in
                    // accentColor with SRC_IN.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /** Requests permission to write Settings. */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // Parks the action and track so onActivityResult can continue with the storage check after
        // the settings screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // User chose the positive button.
                        Intent grantSettingsPermission = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system page where the user grants this package the
                        // write-settings permission.
                        grantSettingsPermission.setData(Uri.parse("package:com.talnovo.birdsonggoldfinchnew"));
                        // Request code 50 is the one onActivityResult tests for to resume the
                        // parked ringtone action.
                        startActivityForResult(grantSettingsPermission, 50);
                        break;
                    }
                    // Falls through to default on purpose, so the negative button and any other
                    // button both forget the request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        /* User chose the negative button. Forget the request. */
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        // Back or an outside touch bypasses the click listener, so the parked request is dropped
        // here too.
        DialogInterface.OnCancelListener canceller = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, canceller);
    }

    /** Shows a confirmation (Yes/No) dialog. */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller) {
        // The same listener is attached to both buttons and tells them apart by its which
        // argument; the cancel listener covers dismissal without a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceller);
        builder.create().show();
    }

	/** Simplifies show/hide the play and pause buttons. */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when the service is playing and holds this activity's playlist;
		// while another playlist plays, this screen still offers play.
		boolean isPlaying = (playing && isPlayingThisPlaylist()) ? true : false;
		// The buttons are found lazily and cached in their fields.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

    /** True if the first parameter is different from the saved html. */
    private boolean differsFromLastHtml(String html) {
        // A null uri counts as not differing; while lastBadHtml is null, any non-null uri differs.
        boolean result = html != null ? !html.equals(lastBadHtml) : false;
        return result;
    }

    /** True if the cached file for the given uri exists. */
    private boolean isCacheFilePresent(String uri) {
        // Needs the bound cache service to map the uri to a file path, and returns false when it
        // is unbound or the uri is null or empty.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
	 * Presents a toast right above the user's head.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is created once and reused, so successive messages go through the
			// same toast with new text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Makes the tint color of the music controls match the theme. */
	private void applyToolbarTheme(int color) {

		// Update the variables.
        if (color == -1) {
			// With -1 the accent becomes the contrast color of the toolbar theme's primary color;
			// if no toolbar theme is set, accentColor keeps its previous value.
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemePrimaryColor(this, themeId));
            }
		}
		else {
			// Our color wins!
			accentColor = color;
		}
		// themeColor starts equal to the accent and is then muted against the toolbar primary when
		// a theme exists.
		themeColor = accentColor;

		// Update the control elements.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			// The muted color goes to the shuffle and repeat indicators, while play, pause, prev,
			// next and both time texts use accentColor.
			themeColor = ThemeUtils.getMutedColor(ThemeUtils.getThemePrimaryColor(this, themeId), accentColor);
		}
		// Each control is looked up and tinted only if the layout contains it.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView time = (TextView) findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(accentColor);
		}
	}

    /** Sets the selected track as ringtone, notification or alarm sound. */
    private void setRingtone(int trackIndex, int type) {

		// Get the common information.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Requires mounted external storage; every failed check below shows a long toast
			// naming the problem instead of starting the service.
			AudioItem selectedTrack = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedTrack = playlist.getItem(trackIndex);
				}
				if (selectedTrack != null) {
					// Live streams cannot become a sound, so the toast names the requested type
					// through getRingtoneTypeName.
					if (selectedTrack.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						// Only the ringtone type needs telephony; notification and alarm sounds
						// are allowed without it.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							// The item, the playlist's folder and the RingtoneManager type are
							// handed to SetRingtoneService, whose outcome returns as a broadcast
							// to SetRingtoneReceiver.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_ITEM", selectedTrack);
							ringtoneIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/** Sets the total time text. */
	private void setTotalTimeText(String timeText) {
		// Looked up lazily and cached in totalTimeView.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/** Plays the selected track. */
	private void playTrackAt(int trackIndex) {

		// Select the track.
		if (playlist != null) {
			// The local selection moves first so the list's current row matches the index sent to
			// the service.
			playlist.setCurrentIndex(trackIndex);
		}

		// Start the AudioService with our playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				// The service takes our playlist, startIndex is reset and autoplay is turned off
				// before the play action names the chosen index.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoplay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// The play intent carries the row index in the TRACK_INDEX extra.
				serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);

				// Start playing.
				titleView = null;
				if (serviceBound ) {
					// Update the seekbar on the controls view.
					updateSeekBar();
				}
				else {
					// If the binding was lost, the same intent is used to bind again;
					// onServiceConnected then refreshes the seek bar.
					serviceBinding = true;
					bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/** Sets the current time text. */
	private void setCurrentTimeText(String timeText) {
		// Looked up lazily and cached, since the progress updater calls this once a second.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(timeText);
		}
	}

    /** Helper to form ringtone type names using this activity's resources. */
    private String getRingtoneTypeName(int type) {
        // Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

	/** Starts the Playlist Manager service to expand the playlist. */
	private void expandPlaylist() {
		// Parks a playlist built from the expander with the saved modes in the manager's static
		// slot, then sends an EXPAND request naming the four track resource arrays and the JSON
		// file, with SAVE_AFTER_EXPANDING set.
		Intent msgIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio159123_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Uses the same playlist id as the resource-built playlist in onCreate.
		expander.id = "Audio159123/playlist_629224_633959_159123";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio159123_PlaylistManager.setLoadedPlaylist(expander.build());
		msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILES_RES_ID", R.array.Audio159123_track_files);
		msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio159123_track_titles);
		msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio159123_track_descriptions);
		msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio159123_track_types);
		msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159123_playlist.json");
		msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		// The spinner stays until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// reaches PlaylistManagerReceiver.
		showRefreshProgress();
	}

	/** Sets the status title. */
	private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when the view is missing, so the saved state still holds the
        // latest title.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

	/** Refreshes the list with the tracks in our playlist. */
	private void refreshList() {
		// Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
		// savePosition stored, or row 0 if none.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				// Create the adapter.
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio159123));
			}
			else {
				// Update the playlist
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Activity-private preferences, separate from the shared file that holds the shuffle
			// and repeat modes.
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Autostart it?
			if (needsRefresh && playlist != null && audioService != null) {
				boolean autoPlay = false;
				boolean isSameFeed = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist; a pause on this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameFeed)) {
					autoPlay = true;
				}
				if (autoPlay) {
					// Play the first track.
					playTrackAt(0);
				}
				// The flag is cleared whether or not playback started, so autostart is tried at
				// most once per request.
				needsRefresh = false;
			}
		}
	}

	/** Gets the saved repeat mode. */
	private Playlist.RepeatMode getRepeatMode() {
		// The saved preference wins; the fallbacks below apply only while result is still null. A
		// stored name that is no RepeatMode constant makes valueOf throw IllegalArgumentException.
		Playlist.RepeatMode result = null;

		// Use the saved repeat mode.
		final SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Alternatively use the currently-playing playlist.
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/** Gets the saved shuffle mode. */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode against PLAYLIST_MODE; an unknown stored name makes valueOf
		// throw IllegalArgumentException, and the fallback order is our playlist, the service,
		// then SEQUENTIAL.
		Playlist.ShuffleMode result = null;

		// Use the saved shuffle mode.
		final SharedPreferences prefs = getSharedPreferences("com.talnovo.birdsonggoldfinchnew.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// Alternatively use the currently-playing playlist.
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/** Saves the list position and current track. */
	private void savePosition() {
		// Stores the first fully visible row, plus the playback state name and current index when
		// a playlist exists; nothing is saved without a layout manager.
		if (layoutManager != null) {
			int listIx = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, row 0 is saved.
			if (listIx == RecyclerView.NO_POSITION) {
				listIx = 0;
			}
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIx);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** True if the AudioService is loaded with our playlist: the one we created. */
	private boolean isPlayingThisPlaylist() {
		// False whenever either side is missing, which keeps the receivers and controls from
		// acting on another screen's playback.
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSameAs(audioService.getPlaylist());
		}
		return result;
	}

	/** Helps us decide whether to use direct ringtone code or redirect to settings page. */
	private boolean canWriteSettings() {
		// Before Android 6.0 writing system settings needs no runtime grant, so it counts as
		// allowed.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(Audio159123.this)) {
			result = false;
		}
		return result;
	}

	/** Hands a newly loaded playlist to the AudioService, keeping its current track. */
	private void syncServicePlaylist(Playlist targetList) {
		// Gives targetList to the service and tries to keep the service's current track selected
		// in it; if the service holds an unrelated playlist, meaning not equal to ours and not
		// isSameAs the target, nothing changes.
		if (audioService != null && targetList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkConsistency();
				// When the service list equals ours, index matching is skipped and only the
				// playback state is copied.
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSameAs(targetList)) {
						return;
					}
					// The service list's index is trusted only if its item is the track the
					// service is actually playing; otherwise that track is searched in targetList,
					// first as an item and then by uri. For example with index 3 but the service
					// playing item X found at 5 in targetList, index 5 is selected.
					int serviceListCurrentIndex = serviceList.getCurrentIndex();
					if (serviceListCurrentIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(serviceListCurrentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceListCurrentIndex = targetList.indexOf(currentItem);
							if (serviceListCurrentIndex == -1) {
								serviceListCurrentIndex = targetList.indexOfUri(currentItem.uri);
							}
						}
						else {
							// Without a current item the index becomes -1, which the validity
							// check below rejects.
							serviceListCurrentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves targetList's own selection as it was.
					if (targetList.isValidIndex(serviceListCurrentIndex)) {
						targetList.setCurrentIndex(serviceListCurrentIndex);
					}
				}

				// Sync states.
				targetList.playbackState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist, so a free service always receives
			// targetList.
			audioService.setPlaylist(targetList);
			audioService.startIndex = 0;
		}
	}

	/** Connects the AudioService to the AudioActivity. */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder's serviceReference gives the service instance; from here on audioService
			// is used by every control and receiver.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// The seek bar needs audioService, so it is wired only now.
			updateSeekBar();

            // Blink the current time while paused.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The current time starts blinking while the service is paused.
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

			if (playlist != null && audioService != null) {

				// Give the service our playlist, or adopt the service's one.
				Playlist serviceList = audioService.getPlaylist();
				// An empty or missing service playlist receives ours; when the service already
				// holds the same playlist, ours is replaced by its instance so both work on one
				// object, and the adapter is pointed at it.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoplay(false);
				}
				else if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.startIndex = 0;
					audioService.setAutoplay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// An autostart requested before the service was connected is carried out now.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			// Set the indicators in the options bar.
			updateShuffleIndicator(getShuffleMode());
			// The indicators show the saved modes, since the service may only now be reachable.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; playTrackAt binds again on its next call because
			// serviceBound is false.
			serviceBound = false;
		}
	};

    /** Connects the AudioCacheService to the AudioActivity. */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceReference gives the cache service instance, after which
            // isCacheFilePresent and the cache menu actions can use it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

			// Start processing this playlist's cache.
			cacheService.playAudio("Audio159123_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioCache belongs to the service connection and is dropped with it.
            cacheServiceBound = false;
            // With the connection gone, the cache object tied to it is dropped.
            audioCache = null;
        }
    };

	/** Blinks the current time text. */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time view between visible and invisible.
			if (currentTimeView != null) {
				if (indicatorVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag for the next run is toggled after the view is set.
				indicatorVisible = !indicatorVisible ? true : false;
			}
		}
	});

	/**
	 * Reads the position from the service, shows it on the seek bar and as text, and reposts
	 * itself every second while the service plays; the chain ends once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 shows 0:00.
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// Continue to update every second
					if (audioService.isPlaying()) {
						// Posting through the seek bar means that after onStop nulls seekBar the
						// next run finds no bar and does not repost.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onCreateRowContextMenu(ContextMenu menu, int index) {
		// Nothing is added for an invalid index, so the system shows no menu.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
                menu.setHeaderTitle(item.title);
                // The row index goes into each item's id and the action into its group id.
                menu.add(SHOW_TRACK_INFO_MENU_GROUP, index, 0, R.string.audio_context_menu_track_info);
            }
			else {
				// A row with no item still gets the sound and share actions, under a generic
				// header.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            // The ringtone item also needs telephony, unlike the notification and alarm items.
            if (ringtoneMenuEnabled && hasTelephony()) {
			    menu.add(RINGTONE_MENU_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
			    menu.add(NOTIFICATION_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
			    menu.add(ALARM_SOUND_MENU_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
			    menu.add(SHARE_MENU_GROUP, index, 0, R.string.audio_context_menu_share);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation is offered only as the shared ParentChecker decides for the material
		// style.
		return styleHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestSettingsPermission.
		if (requestCode == 50) {
			// Back from the write settings screen.
			if (canWriteSettings()) {
				// With the grant now in place, the parked action moves on to the storage check for
				// the same track.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Without the grant the parked request is dropped and nothing is set.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		// The superclass also sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_MENU_GROUP: {
				// Only a granted first result applies the parked ringtone type; an empty result
				// array, as when the request is interrupted, counts as denied.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_MENU_GROUP: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_MENU_GROUP: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// The parked request is forgotten after any answer, granted or not, and after unrelated
		// codes too.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        // This always goes in the ActionBar.
		if (shareOptionEnabled) {
            // When sharing is on, the share item always sits in the toolbar with the share icon.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set the Share icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is only shown for expandable playlists.
		if (needRefreshAction) {
			// The refresh item is kept so showRefreshProgress can swap in a spinner; a progress
			// request made before the menu existed (progressActive) is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshProgress();
			}
		}
		else {
			// Without the refresh action the field is nulled, so showRefreshProgress and
			// hideRefreshProgress only track progressActive.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items leave handled false, so they and any unknown id also go to the
		// superclass.
		boolean handled = false;
		String text;
        int id = item.getItemId();
        switch (id) {
			case R.id.share: {
				// Start the Share intent.
				text = "";
				// The service's current title is preferred unless it is the no_track placeholder.
				// The playlist's current item is the fallback, and the app name is used when
				// both give nothing.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// A streaming current item also contributes its uri after a space.
					if (currentItem != null && currentItem.isStream()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
				else if (playlist != null) {
					// Uses the playlist's current item only when one is selected; with index -1
					// the app-name fallback below applies.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						text = buildListeningText(currentItem);
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(i);
				handled = true;
				break;
			}
			case R.id.stop: {

				// Stop whatever is loaded into our audio service.
				if (audioService != null) {
					// The stop action goes to whatever the service has loaded, not only this
					// screen's playlist.
					startService(new Intent(audioService.getStopAction(), null,
						Audio159123.this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved first so refreshList can scroll back to it when the
				// expanded playlist arrives.
				savePosition();
				expandPlaylist();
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
				// Without a playlist the repeat item is left unhandled and passed to the
				// superclass.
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
			case R.id.goto_current_track: {
				// This item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AudioItem selectedItem;
		int index = -1;
        int group = item.getGroupId();
		// onCreateRowContextMenu stores the track index as the item id and the action as the group
		// id, so both are recovered here.
		index = item.getItemId();

        // Ringtone, notification and alarm each reach checkStoragePermission, directly or after
        // the write-settings screen, with the group id as the request code.
        if (index != -1) {
			switch (group) {
                case RINGTONE_MENU_GROUP: {
                    if (ringtoneMenuEnabled) {
                        // When writing settings is not allowed, the write-settings grant comes
                        // first; onActivityResult then continues to checkStoragePermission with
                        // the same group and index.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            requestSettingsPermission(RINGTONE_MENU_GROUP, index);
                        }
                        else {
                            checkStoragePermission(RINGTONE_MENU_GROUP, index);
                        }
                    }
                    // The item counts as handled even when its flag is off, so it never reaches
                    // the superclass.
                    handled = true;
                    break;
                }
                case NOTIFICATION_SOUND_MENU_GROUP: {
                    if (notificationMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            requestSettingsPermission(NOTIFICATION_SOUND_MENU_GROUP, index);
                        }
                        else {
                            checkStoragePermission(NOTIFICATION_SOUND_MENU_GROUP, index);
                        }
                    }
                    handled = true;
                    break;
                }
                case ALARM_SOUND_MENU_GROUP: {
                    if (alarmMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                            requestSettingsPermission(ALARM_SOUND_MENU_GROUP, index);
                        }
                        else {
                            checkStoragePermission(ALARM_SOUND_MENU_GROUP, index);
                        }
                    }
                    handled = true;
                    break;
                }
				case SHARE_MENU_GROUP: {
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							// getItem is called without an index check here, unlike in
							// onCreateRowContextMenu.
							selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String shareText = buildListeningText(selectedItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appNameId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				}
                case SHOW_TRACK_INFO_MENU_GROUP: {
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
                            boolean isLive = selectedItem.source.isLive();
							// pendingItem is set before showDialog because onPrepareDialog, which
							// runs as the dialog is shown, starts the fetch for it.
							pendingItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;
				}
				case DOWNLOAD_AND_PLAY_MENU_GROUP: {
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Only downloadable non-live items are fetched: directly through the
							// bound cache service, or otherwise with a DOWNLOAD intent whose
							// AUTOPLAY extra is true here and false for the plain download item
							// below.
							if (selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.download(selectedItem.uri, false, true);
								}
								else {
									Intent cacheIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
							}
						}
					}
					handled = true;
					break;
				}
				case DOWNLOAD_MENU_GROUP: {
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
								if (cacheService != null) {
									cacheService.download(selectedItem.uri, false, false);
								}
								else {
									Intent cacheIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					handled = true;
					break;
				}
				case CANCEL_DOWNLOAD_MENU_GROUP: {
					// Cancelling needs the bound cache service; without it the item does nothing.
					if (playlist != null && cacheService != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
					handled = true;
					break;
				}
				case PAUSE_MENU_GROUP: {

					// Pause, but only the current track of our playlist.
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service holds this playlist and the row
						// is its current track; any other row is ignored.
						boolean isSameFeed = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isSameFeed && playlist.isCurrentIndex(index);
						if (isSameFeed && isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getPauseAction(), null,
							Audio159123.this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				}
				case STOP_MENU_GROUP: {

					// Stop, but only the current track of our playlist.
					if (audioService != null && playlist != null) {
						boolean isSameFeed = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isSameFeed && playlist.isCurrentIndex(index);
						if (isSameFeed && isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							startService(new Intent(audioService.getStopAction(), null,
							Audio159123.this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				}
				case PLAY_MENU_GROUP: {
					// Play and play-from-start both go through playTrackAt with the row index.
					playTrackAt(index);
					handled = true;
					break;
				}
				case PLAY_FROM_START_MENU_GROUP: {
					playTrackAt(index);
					handled = true;
					break;
				}
				case RESET_MENU_GROUP: {

					// Reset the position to zero.
					boolean updated = false;
					// For the current track of the playlist being played, the service seeks to 0
					// and the cache's stored progress is reset; for any other row only the cached
					// progress is reset, which needs the cache service.
					if (audioService != null && playlist != null) {
						boolean isSameFeed = playlist.isSameAs(audioService.getPlaylist());
						boolean isCurrentTrack = isSameFeed && playlist.isCurrentIndex(index);
						if (isSameFeed && isCurrentTrack) {
							audioService.startIndex = 0;
							audioService.setAutoplay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							updated = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								updated = true;
							}
						}
					}
					// The list is redrawn only when a position was reset, so row progress displays
					// refresh.
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					handled = true;
					break;
				}
				case DELETE_MEDIA_MENU_GROUP: {
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Deletion goes directly through the bound cache service, or through a
							// DELETE intent when it is not bound.
							if (cacheService != null) {
								cacheService.deleteCache(selectedItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.talnovo.birdsonggoldfinchnew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.FROM_URI", selectedItem.uri);
								startService(cacheIntent);
							}
						}
					}
					handled = true;
					break;
				}
			}
		}

		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets up the views and listeners, restores saved dialog and progress state, then gets the
		// playlist one of three ways: a manager load already running, loading the saved JSON for
		// an expandable playlist, or building it from resources.
		setToolbarTitle(R.string.Audio159123_activity_title);

        // Inflate the custom music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls come from a ViewStub; if inflation returns nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout's own id in place.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

		// Click listeners.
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Initialize the RecyclerView
		// improves performance if RecyclerView is fixed size
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
		recyclerView.setHasFixedSize(true);

		// Layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Setup the state.
		if (appNameId == -1) {
			// Read once; the share actions use it for the app-name fallback.
			appNameId = AppHelper.getAppNameId(this);
		}

		if (savedInstanceState != null) {
            // The keys mirror onSaveInstanceState; missing strings come back as null and missing
            // flags as false.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title view shows the saved status text right away instead of waiting for a
                // broadcast.
                setTrackTitle(statusText);
            }
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autostart stays off unless set later.
        needsRefresh = false;

        // Load the playlist; on its own thread, and only once.
		if (Audio159123_PlaylistManager.isLoadingOrExpanding(this)) {

			// Reuse prior load or start your own?
			if (savedInstanceState == null) {
				// Only on a first start are these flags computed; after recreation they came from
				// the saved state, and the running load delivers the playlist by broadcast.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio159123_track_types, R.array.Audio159123_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Show the refresh progress while expanding.
			if (Audio159123_PlaylistManager.isExpanding(this)) {
				// The spinner is requested now and shown once the menu exists.
				showRefreshProgress();
			}
        }
		else {
            // Expandable playlists load the saved file and expand only if that fails; the others
            // are built synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio159123_track_types, R.array.Audio159123_track_files);
            if (playlistExpandable) {

				// Refresh action: load the saved playlist.
				needRefreshAction = true;
				// The maximum age is 0 while track info is pending or shown, else 24 * 60 * 60 *
				// 1000 = 86,400,000 ms, one day.
				loadPlaylist(showingTrackInfo || pendingItem != null ? 0 : 24 * 60 * 60 * 1000);
			}
			else {

				// Build list from Resources.
	   			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	   			// The same id is used by expandPlaylist.
	   			expander.id = "Audio159123/playlist_629224_633959_159123";
				expander = expander.withResources(this, R.array.Audio159123_track_files, R.array.Audio159123_track_titles, R.array.Audio159123_track_descriptions, R.array.Audio159123_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
    			// The saved shuffle and repeat modes are applied by the expander before the list
    			// is shown.
    			this.playlist = expander.build();
				refreshList();
			}
        }

		// Let the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Attach the ads.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Ads go into contentAdLayout.
		AdManager.load(this, layout);

		// Remember the display rotation.
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// If the display is null, lastRotation stays -1.
		Display display = manager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the default toolbar colors.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
            case TRACK_INFO_DIALOG: {
                // A fresh view is inflated each time the dialog is created and kept in
                // trackInfoView, where onPrepareDialog fills it and onSaveInstanceState reads its
                // scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
                // OK and cancel only clear showingTrackInfo, so the dialog is not restored after
                // recreation.
                dialog = builder.create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
            	// Cancelling the progress dialog cancels the running fetch and removes the dialog,
            	// so it is built fresh next time.
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // pendingItem is only cleared when a task was running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
				dialog = progressDialog;
                break;
            }
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();

        // A fetch still running is cancelled with interruption; the service binding itself was
        // already released in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position is saved whenever the activity leaves the foreground.
		savePosition();
		// Reset here and set in onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: EXPANDED expands again, SAVED loads
		// the file with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {

			// Resume ads.
			AdManager.refresh();

			// What status are we in?
			PlaylistStatus status = Audio159123_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The track info view is filled only while showingTrackInfo is set and the view exists.
		if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {

                // The title always shows, using track_has_no_title when empty.
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section, artist, album, year, trackInfoShoutcast and description alike, is
                // shown with its heading and divider only when its text is non-empty and hidden
                // otherwise.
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
                }
                else {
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

                // Album.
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
                }
                else {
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

                // Year.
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
                }
                else {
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

                // Shoutcast.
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
                }
                else {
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

                // Description.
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
                        // The scroll position is restored only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Each time the progress dialog is shown, one fetch starts for pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
				// Live sources go through MetadataFetchTask; other items through an asset or audio
				// info task.
				if (item.source.isLive()) {
					// A uri equal to lastBadHtml skips the network request.
					if (differsFromLastHtml(item.uri)) {
						pendingItem = item;
                        MetadataFetchTask.LookupListener listener = new TrackLookupListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
					else {
						// Shows the dialog with the empty sentinel, which gives just the title and
						// the description.
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
                    // pendingItem stays set while the fetch runs, so onSaveInstanceState can keep
                    // it.
                    pendingItem = item;

                    // Start the audio info task.
                    TrackInfoListener listener = new TrackInfoReceiver(this, item);
                    // Assets are opened from the playlist folder: folder songs and uri a.mp3 open
                    // songs/a.mp3, and a null or empty folder uses the uri as is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws for a missing asset or one stored compressed, which
                            // lands in the catch below.
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            assetTask.execute(descriptor);
                        }
                        catch (IOException e) {
                            // On failure the pending state is cleared and ShowTrackInfoTask is
                            // posted with the item.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            // Show what we know about the item.
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        // Non-asset items are read from their uri.
                        AudioInfoFetcher fetcher = new AudioInfoFetcher(listener);
                        pendingTask = fetcher;
                        fetcher.execute(item.uri);
                    }
                }
            }

            // Nothing to get info for.
            else if (handler != null) {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // taken down again and the failure is reported.
                handler.post(new TrackInfoFailure(this));
            }
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Highlight the current shuffle mode.
		MenuItem mode = menu.findItem(R.id.shuffle_mode);
		// Marks the checked entries each time the menu is prepared, so they follow changes made
		// with the on-screen indicators.
		if (mode != null) {
			SubMenu sub = mode.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the on item.
				int itemId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				MenuItem item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Highlight the current repeat mode.
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu sub = mode.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// An unknown repeat mode checks the off item.
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						itemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that the instance is being retained; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(savedInstanceState);

        // Preserve dialog state.
        if (pendingItem != null) {
            // pendingItem is written only when set, so a restore without it reads null.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Track Info state too.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live scroll view only while the dialog shows;
        // otherwise no TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The track info texts are kept even when the dialog is closed.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Preserve progress bar state.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		// progressActive is stored as StartProgressWhenActionReady and replayed by
		// onCreateOptionsMenu.
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Preserve the status text.
        savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();

		// Get the preference.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the AudioService.
        if (!serviceBound && !serviceBinding) {
            // serviceBinding keeps a second bind from starting while one is pending; onStop clears
            // both flags after unbinding.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.talnovo.birdsonggoldfinchnew.audio.action.START", null,
                    this, AudioService.class);
            // The START intent passes PLAYER_TYPE 0 rather than the preference just read.
            serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

		// Player event (receiver) listener.
		if (audioReceiver == null) {
			// Listens for five player broadcasts; AudioServiceReceiver acts only when the service
			// holds this playlist.
			IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// A receiver is registered only if none is held, so a repeated onStart without onStop
			// does not register twice.
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		// Ringtone event receiver.
		if (ringtoneReceiver == null) {
			// Ringtone outcome broadcasts from SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager event receiver.
		if (playlistReceiver == null) {
	    	// The manager's results for loading, saving and expanding this screen's playlist.
	    	IntentFilter filter = new IntentFilter("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
        }

        // Setup the UI.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save our (expanded) playlist.
		if (playlistExpandable && !Audio159123_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved unless the manager is already saving or expanding.
			savePlaylist();
		}

		// A cache sync still running is cancelled with interruption.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Release the AudioService.
		if (serviceBound) {
			// Unbinding lets the service stop when nothing else keeps it; onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the receivers.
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

		// Clear the UI.
		titleView = null;
		// These are looked up again after restart, and a nulled seekBar ends the progress updater
		// chain.
		seekBar = null;
		hideRefreshProgress();
		// The blink starts again in onServiceConnected after the rebind in onStart.
		if (blinkTask != null && currentTimeView != null) {
			// The time is left visible while stopped; blinking starts again in onServiceConnected
			// after the rebind in onStart.
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 means no swatch color, so the controls keep their background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// The foreground color drives the tint, with -1 meaning derive it from the toolbar theme.
		applyToolbarTheme(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	/** Shows the progress indicator on the refresh item. */
	private void showRefreshProgress() {
		// If the refresh item exists, the spinner replaces it and nothing waits; otherwise
		// progressActive records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressActive = false;
		}
		else {
			progressActive = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Clearing progressActive also stops a spinner waiting for the menu from showing later.
		progressActive = false;
	}

	/** Wires up the SeekBar. */
	private void updateSeekBar() {
		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist; otherwise it is
			// disabled and the rest of the setup is skipped.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// The bar's range is the track duration in the same units as the positions
					// written to it.
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					// A position of -1 shows 0 and 0:00.
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// The one-second progress chain is started while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Latch the handler.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; setProgress calls from code also arrive here but
						// with fromUser false.
						if (fromUser) {
							if (audioService != null) {
								// A drag seeks only if the service still holds this playlist at
								// that moment; the time text follows the thumb either way.
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText( TimeFormatter.format( progress ) );
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				// Play and pause buttons follow the service state whenever the bar is enabled.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disabled while another playlist or no service is active, so drags cannot seek
				// someone else's track.
				seekBar.setEnabled(false);
			}
		}
	}

	/** Kick off a save request to the PlaylistManager service. */
	private void savePlaylist() {
		// The SAVE request names only the file; the playlist itself goes through the manager's
		// static slot.
		Intent msgIntent = new Intent("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.action.SAVE", null, this, Audio159123_PlaylistManager.class);
		msgIntent.putExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.FILENAME", "Audio159123_playlist.json");
		// The slot is filled before startService so the manager finds the playlist when it handles
		// the request.
		Audio159123_PlaylistManager.setLoadedPlaylist(playlist);
		startService(msgIntent);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play always loads our playlist into the service, even if the service held
				// another, and plays its current index, or 0 without a playlist.
				if (audioService != null) {

					// Start playing.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
					// The TRACK_INDEX extra may be -1 when the playlist has no current track.
					serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop go to whatever the service holds.
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
					Audio159123.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this playlist, prev and next are forwarded to it;
				// otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							Audio159123.this, audioService.getClass()));
				}
				else if (playlist != null) {

					// Moves the local selection back and redraws the list to show it.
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
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							Audio159123.this, audioService.getClass()));
				}
				else if (playlist != null) {

					// The MANUAL reason marks a user-driven step.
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
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode oldMode = getRepeatMode();
				switch (oldMode) {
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

    // What happens when we get SetRingtoneService events.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent msgIntent) {
            // Both outcomes are received, and neither changes the screen.
            final String action = msgIntent.getAction();
            if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set; nothing to update.
            }
            else if ("com.talnovo.birdsonggoldfinchnew.SetRingtoneService.ERROR".equals(action)) {
                // Error setting ringtone; nothing to update.
            }
        }
    }

	// What happens while the Playlist Manager Service is loading.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent msgIntent) {
			// LOADED and EXPANDED both take the manager's loaded playlist, apply the saved modes,
			// reconcile it with the service and refresh the list; LOADED also saves it and updates
			// the seek bar and blink, while EXPANDED ends the spinner. NOT_LOADED falls back to
			// expanding from resources.
			final String action = msgIntent.getAction();
			if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Is the service free or playing our playlist?
				boolean updateService = false;
				// updateService is decided before playlist is replaced, so it compares the service
				// list with our previous playlist; a free service also qualifies.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						updateService = true;
					}
				}

				// Keep the shuffle mode and repeat mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// A null loaded playlist leaves the screen unchanged.
				Playlist loadedPlaylist = Audio159123_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Try to match up the current tracks.
					syncServicePlaylist(playlist);

					// Update the list.
					refreshList();

					// Highlight the loaded playlist's mode.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist, with its modes applied, is written back at once.
					savePlaylist();

					// updateService is only true when audioService was non-null at the check
					// above.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Enable or disable the Seek Bar.
					updateSeekBar();

					// Blink the current time while paused.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Expand the playlist on its own thread.
				expandPlaylist();
			}
			else if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Is the service free or playing our playlist?
				boolean updateService = false;
				// Same ordering as in the loaded case: the service check runs before our playlist
				// is replaced.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						updateService = true;
					}
				}

				// Perform the updates.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Expansion fills the playlist that expandPlaylist parked in the manager's slot.
				Playlist loadedPlaylist = Audio159123_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Try to match up the current tracks.
					syncServicePlaylist(playlist);

					refreshList();

					// Highlight the loaded playlist's mode.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Expanded results are not saved here; expandPlaylist asked the manager to
					// save after expanding.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The wait is over.
				hideRefreshProgress();
			}
			else if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved.
			}
			else if ("com.talnovo.birdsonggoldfinchnew.Audio159123.PlaylistManager.broadcast.ERROR".equals(action)) {

				// Get the status string.
				final String status = msgIntent.getStringExtra("com.talnovo.birdsonggoldfinchnew.PlaylistManager.extra.STATUS");
				// Only ERROR_EXPANDING ends the spinner; other error statuses are ignored.
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							// The wait is over.
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

    // What happens when we get AudioCacheService events.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent msgIntent) {
			// Nothing to update.
        }
    }

	// What happens when we get AudioService events.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent msgIntent) {
			// All five player broadcasts are ignored unless the service holds this activity's
			// playlist.
			final String action = msgIntent.getAction();

			// Don't respond to player events that don't concern us.
			if (isPlayingThisPlaylist()) {
				if ("com.talnovo.birdsonggoldfinchnew.broadcast.STATE_CHANGED".equals(action)) {
					// STATE carries a PlaybackState name; a missing extra makes valueOf throw
					// NullPointerException and an unknown name IllegalArgumentException.
					String state = msgIntent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.STATE");
                    msgIntent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							// Preparing shows pause, takes the title from the service, stops the
							// blink and resets the bar and time to zero.
							updatePlayPauseButtons(true);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
                            }
							setCurrentTimeText("0:00");
							break;
						}
						case Stopped: {
							// The bar is looked up if onStop cleared it, then reset together with
							// the time.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
							if (seekBar != null) {
								seekBar.setProgress(0);
                            }
							setCurrentTimeText( "0:00" );
							updatePlayPauseButtons(false);
							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared unless it already shows the no_track text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
                    }
						case Playing: {
							// updateSeekBar refreshes the range and times and starts the progress
							// chain.
							updateSeekBar();
							updatePlayPauseButtons(true);

							if (blinkTask != null && currentTimeView != null) {
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Paused: {
							// Pausing shows play and starts blinking the current time.
							updatePlayPauseButtons(false);

							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
						}
						default: {
							break;
						}
					}
					// The list is redrawn after every state change so the rows reflect the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.talnovo.birdsonggoldfinchnew.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing SEEK_POSITION extra moves the bar to 0.
						int seekPosition = msgIntent.getIntExtra("com.talnovo.birdsonggoldfinchnew.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.talnovo.birdsonggoldfinchnew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					final String text = msgIntent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.NOW_PLAYING_TEXT");
					String nowPlayingText;
					// A missing or empty text shows the no_track string.
					if (text == null || text.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						nowPlayingText = text;

						// While stopped, clear the title instead of showing the new text.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.talnovo.birdsonggoldfinchnew.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to update for a track change.
				}
				else if ("com.talnovo.birdsonggoldfinchnew.broadcast.ERROR".equals(action)) {
					// Player errors are shown in the title line; a missing message leaves it as it
					// was.
					String message = msgIntent.getStringExtra("com.talnovo.birdsonggoldfinchnew.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/** A task to sync the cache states of the playlist's tracks with the service; runs in the background. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are read; it must be set before execute, since
		 * doInBackground dereferences it.
		 */
		Audio159123 owner;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true when any cache entry changes, so onPostExecute redraws the list only
			// then.
			boolean result = false;
			if (owner.playlist != null && owner.cacheService != null) {

				// Both preferences are read once per run rather than per track.
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean resumeQueued = CachePreferences.isAutoDownload();

				if (owner.audioService != null) {
					// Cache the playing states for this playlist.
					boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() makes no track
					// match, so every PLAYING or STREAMING entry is reset below.
					AudioItem serviceCurrentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// Update the files in the playlist.
					int trackCount = owner.playlist.size();
					// Cancellation is checked before each track, so a cancel from onStop stops the
					// loop at the next item.
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Against AudioItem.empty() this is false for every track.
							boolean isSameTrack = item.isSameAs(serviceCurrentItem);

							// Tracks unknown to the cache are skipped here but can still take the
							// current-track state below.
							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								// Clear the downloaded flag of missing files.
								if (cacheItem.downloaded) {
									boolean isCached = false;
									// The file is checked only when cacheEnabled is on. Otherwise
									// every entry marked downloaded has that flag cleared.
									if (cacheEnabled) {
										// A downloaded flag survives only when the cached file is
										// really on disk.
										isCached = owner.isCacheFilePresent(uri);
									}
									if (!isCached) {
										owner.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}

								// Resume queued items?
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued downloadable non-live items are
								// started again; a PLAYING or STREAMING entry that is not the
								// service's current track of this playlist becomes STOPPED.
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// Clears stale play states left from earlier playback.
									if (!isSamePlaylist || !isSameTrack) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}

							// Update the current track's state from the service.
							if (isSamePlaylist && isSameTrack) {
								// The service's current track becomes STREAMING or PLAYING while
								// playing and PAUSED while paused, and is left alone otherwise;
								// this also runs for uris with no cache entry.
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					// Update the files in the playlist.
					int trackCount = owner.playlist.size();
					// Without a service only the downloaded flags are checked; play states are
					// left as they are.
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;

							if (owner.cacheService.contains(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);

								// Clear the downloaded flag of missing files.
								if (cacheItem.downloaded) {
									boolean isCached = false;
									if (cacheEnabled) {
										isCached = owner.isCacheFilePresent(uri);
									}
									if (!isCached) {
										owner.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}

			// AsyncTask is used raw here, so the flag is boxed into an Object for onPostExecute.
			return new Boolean(result);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			boolean refresh = ((Boolean) result).booleanValue();
			if (!isCancelled() && refresh) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
