/*
 * Opens every screen listed on the home screen after row 0 through its real click path, then
 * drives it with a ServiceRunner standing in for Android's service handling. After each UI action,
 * services.run() carries out the service work the screen started, so the assertions see its
 * effects. The blink check advances the main looper's clock in 500 ms steps and records whether
 * the current-time view is visible after each step. The rotation test stalls the track-info
 * AsyncTask, recreates the activity, and shows the restored dialog before any playlist is loaded
 * again.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen besides Audio159089 (which has its own tests) opened from the home screen, with ServiceRunner
 * playing Android's part for the services: it plays a track and shows the track info of the track that its
 * own playlist manager expanded from the bundled .m3u. The current time under the seek bar stays while the
 * track plays and blinks only while it is paused.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The test name is "Audio159" followed by the SCREENS entry of that row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio159{0}")
    public static Collection<Object[]> screens() {
        Collection<Object[]> screens = new ArrayList<>();
        // The row number is passed along as the list position that open() clicks on the home
        // screen.
        for (int row = 1; row < HomeActivity.SCREENS.length; row++) {
            screens.add(new Object[] {HomeActivity.SCREENS[row], row});
        }
        return screens;
    }

    private final int row;

    /**
     * The screen name is used only in the test name; the test works from the row number.
     */
    public ScreensTest(String screen, int row) {
        this.row = row;
    }

    @Test
    public void playsATrackAndShowsTrackInfo() throws Exception {
        // Every media source reports a duration of 62000 ms and no preparation delay, so playback
        // can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(62000, 0));
        // Every bundled clip reads as one data source that names its artist.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Goldfinch");
        ServiceRunner services = new ServiceRunner();
        Activity screen = open(services).get();
        RecyclerView list = screen.findViewById(R.id.recycler);

        // Adapter position 1 is the track the test expects to see as "Song 2".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        services.run();
        assertTrue(services.service(AudioService.class).isPlaying());
        assertEquals("Song 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        View time = screen.findViewById(R.id.time_current);
        // While the track plays, the view stays visible at all three 500 ms ticks.
        assertEquals("VVV", blinkTicks(time));
        screen.findViewById(R.id.pause).performClick();
        services.run();
        assertTrue(services.service(AudioService.class).isPaused());
        // While paused, the view changes visibility every 500 ms, so three ticks read hidden,
        // shown, hidden.
        assertEquals("-V-", blinkTicks(time));
        screen.findViewById(R.id.play).performClick();
        services.run();
        assertTrue(services.service(AudioService.class).isPlaying());
        assertEquals("VVV", blinkTicks(time));

        // A ContextMenuBuilder gives the item view a real menu to fill, so the screen's own menu
        // items and handler are used.
        ContextMenu menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // "Track info" comes first
        services.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Song 3 comes from the bundled .m3u, so the screen's own playlist manager expanded it.
        assertEquals("Song 3", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        // Unlike Audio159089, these screens' track info shows what the file itself says.
        assertEquals("Goldfinch", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void aTrackInfoLookupRunningAtARotationStartsAgainBeforeThePlaylistIsBack() throws Exception {
        ServiceRunner services = new ServiceRunner();
        ActivityController<? extends Activity> controller = open(services);
        // Replacing the executor after open() keeps the inline executor for the screen's startup
        // and leaves the lookup started below never finishing.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { }); // the lookup is still running
        ContextMenu menu = new ContextMenuBuilder(controller.get());
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView
                .createContextMenu(menu);
        controller.get().onContextItemSelected(menu.getItem(0));

        // recreate() goes through the same teardown and rebuild as a rotation, while the lookup is
        // still pending.
        Activity screen = controller.recreate().get();
        // What Android's restoreManagedDialogs does for the "getting track info" dialog, while the
        // playlist manager has not yet loaded the list again.
        screen.showDialog(3);
        // The restored dialog must show even though the playlist manager has not loaded the list
        // again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private ActivityController<? extends Activity> open(ServiceRunner services) throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The activity is built from the recorded intent, so the screen receives exactly the
        // extras the home screen sent.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Running the services here lets the screen's playlist manager finish its work, so the
        // list is filled before the test looks at it.
        services.run();
        return controller;
    }

    /** Whether the view shows (V) or not (-) after each of three blink ticks. */
    private static String blinkTicks(View view) {
        StringBuilder seen = new StringBuilder();
        for (int tick = 0; tick < 3; tick++) {
            // idleFor moves the paused main looper's clock forward 500 ms and runs the blink
            // callbacks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.append(view.getVisibility() == View.VISIBLE ? 'V' : '-');
        }
        return seen.toString();
    }
}
