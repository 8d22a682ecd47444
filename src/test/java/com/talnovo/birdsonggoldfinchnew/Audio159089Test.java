/*
 * Robolectric tests that reach Audio159089 through the home screen's first row, as a user would.
 * They check what the screen shows and what the player service does after taps, menus, context
 * menus, dialogs and rotations. Each test gets a fresh ServiceRunner and activity from
 * openFromHome. The helpers that act on the screen call services.run() afterwards, so queued
 * service work and its answers land before the assertions. ShadowMediaPlayer reports every clip as
 * 62 s long, which is where expectations such as "1:02" and a seek bar maximum of 62000 come from.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio159089 opened from the home screen as a user opens it, with ServiceRunner playing Android's
 * part for the player, the playlist manager and the ringtone service. Each clip "lasts" 62 s.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio159089Test {
    private ServiceRunner services;
    private ActivityController<Audio159089> controller;
    private Audio159089 screen;

    @Before
    public void openFromHome() {
        // Every data source gets a 62000 ms duration and no preparation delay; this is set before
        // the screen starts, so the first prepare already sees it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(62000, 0));
        services = new ServiceRunner();
        screen = open();
    }

    private Audio159089 open() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
        // The controller is kept so that tests can pause, destroy or recreate this activity.
        controller = Robolectric.buildActivity(Audio159089.class, shadowOf(home).getNextStartedActivity()).setup();
        // Runs the service work the new screen requested, so the rows exist before a test looks at
        // them.
        services.run();
        return controller.get();
    }

    private AudioService player() {
        return services.service(AudioService.class);
    }

    /**
     * Only laid-out rows have a holder; a position without one makes this helper throw
     * NullPointerException.
     */
    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        services.run();
    }

    private void tapRow(int position) {
        row(position).performClick();
        services.run();
    }

    /** The options menu as the action bar builds it, with the check marks of onPrepareOptionsMenu. */
    private Menu optionsMenu() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void choose(Menu menu, int id) {
        screen.onOptionsItemSelected(menu.findItem(id));
        services.run();
    }

    /** Builds a row's context menu as a long press does, and picks the entry with the given title. */
    private void contextMenu(int position, int titleRes) {
        // createContextMenu on the row runs the adapter's context-menu listener, which passes the
        // row position to the screen to fill the menu.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first entry whose title equals the string is chosen; if none matches, the test
            // fails with an AssertionError.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                services.run();
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + screen.getString(titleRes));
    }

    /**
     * Song 3's description is empty, so the adapter hides that view with GONE.
     */
    @Test
    public void listsTheScreensTracksExpandedByItsManager() {
        assertEquals("Song 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A short tone", ((TextView) row(0).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Song 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Song 3", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.GONE, row(2).findViewById(R.id.row_description).getVisibility());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aTapPlaysThatTrack() {
        // The tap goes through the adapter's click listener to the screen and on to the player;
        // the play icon shows only on row 1 and is INVISIBLE on the others.
        tapRow(1);

        assertTrue(player().isPlaying());
        assertEquals("Song 2", player().getCurrentItem().title);
        assertEquals("Song 2", text(R.id.track_title));
        // The 62000 ms from the media info provider formats as 1:02.
        assertEquals("1:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_icon).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_icon).getVisibility());
    }

    @Test
    public void controlsDriveThePlayerAndTheSeekBar() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Advances the main-looper clock by 500 ms, so delayed posts from the paused screen run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Song 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Song 1", player().getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(62000, seekBar.getMax());
        // Calling the listener with fromUser true acts like a drag to 30000 ms; the player
        // position and the "0:30" label follow it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        services.run();
        assertEquals(30000, player().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));

        choose(optionsMenu(), R.id.stop);
        assertTrue(player().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetByMenuAndIndicatorsAndKeptForTheNextVisit() {
        tapRow(0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        // The filter from before the tap is kept to show that the indicator's tint changes when
        // shuffle turns on.
        ColorFilter off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        choose(optionsMenu(), R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // From ONE_TRACK, a tap on the repeat indicator moves to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        // Destroying the screen and reopening it from home shows, through the menu's check marks,
        // that shuffle and repeat outlive this activity instance.
        controller.pause().stop().destroy();
        screen = open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        // clickMenuItem with android.R.id.home acts as the action bar's Up button.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes Up return to the existing home activity instead of stacking a new one,
        // and the screen finishes itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // No row was tapped, so there is no current track and the only result is a toast.
        choose(optionsMenu(), R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingTrackOrTheLongPressedOne() {
        tapRow(1);
        choose(optionsMenu(), R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The options-menu share uses the playing track, while the context-menu share on row 0
        // uses that row even though Song 2 is playing.
        assertEquals("Listening to Song 2", share.getStringExtra(Intent.EXTRA_TEXT));

        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Song 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTracksFields() {
        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Song 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The artist heading and the shoutcast_text view stay GONE for this track.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aTrackInfoLookupRunningAtARotationStartsAgainBeforeThePlaylistIsBack() {
        // An executor that never runs the task keeps the lookup pending, so the rotation happens
        // while it is still in progress.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { }); // the lookup is still running
        contextMenu(0, R.string.audio_context_menu_track_info);

        // recreate() rebuilds the activity as a configuration change does; no services.run()
        // follows, which is what keeps the list from coming back.
        screen = controller.recreate().get();
        // What Android's restoreManagedDialogs does for the "getting track info" dialog, while the
        // playlist manager has not yet loaded the list again.
        screen.showDialog(3);
        // Creating dialog 3 must therefore work without any playlist items.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setsAnAlarmSoundAfterTheSettingsAndStoragePrompts() {
        Context app = screen.getApplicationContext();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // With OP_WRITE_SETTINGS errored the app may not write system settings, so the screen
        // first sends the user to the settings page.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // External storage is reported as mounted for the copy into the public alarms folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        // button1 is the dialog's positive button; confirming the prompt starts the settings
        // activity for a result.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        services.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Granting the op and then delivering RESULT_OK resumes the request, which next asks for
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The grant is recorded on the application before the result callback, so a permission
        // check inside the callback succeeds.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets SetRingtoneService copy the track and set the default, which the alarm uri check
        // then sees.
        services.run();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refreshHasTheManagerExpandTheListAgain() {
        Menu menu = optionsMenu();
        // Chosen without services.run(), so the in-progress state is visible: an action view on
        // the refresh item and an EXPAND request started.
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertTrue(shadowOf(screen.getApplication()).peekNextStartedService().getAction().endsWith("action.EXPAND"));

        services.run();
        // Once the manager's answer arrives, the action view is removed and the rows are bound
        // again.
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals("Song 3", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void trackInfoAndStatusAreKeptAcrossARotation() {
        tapRow(0);
        // Stopping leaves no current track, so after the rotation the title shows the no_track
        // text.
        choose(optionsMenu(), R.id.stop);
        contextMenu(1, R.string.audio_context_menu_track_info);

        screen = controller.recreate().get();
        // This time the service work runs after recreation, so the screen has the playlist and
        // status back before dialog 2 is built.
        services.run();
        // Robolectric's ShadowActivity keeps managed dialogs itself and does not restore them; this
        // is what Android's restoreManagedDialogs does for the dialog that was showing.
        screen.showDialog(2);

        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Song 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A higher tone", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
