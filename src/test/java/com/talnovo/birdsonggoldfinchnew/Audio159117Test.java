package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio159117 opened from the home screen, with ServiceRunner playing Android's part for the services. */
@RunWith(RobolectricTestRunner.class)
public class Audio159117Test {
    @Test
    public void playsATrackAndShowsTrackInfo() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(62000, 0));
        // Every bundled clip reads as one data source that names its artist.
        DataSource.setFileDescriptorTransform((fd, offset) -> "clip");
        ShadowMediaMetadataRetriever.addMetadata("clip", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Goldfinch");
        ServiceRunner services = new ServiceRunner();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 7, 7);
        Audio159117 screen = Robolectric.buildActivity(Audio159117.class, shadowOf(home).getNextStartedActivity())
                .setup().get();
        services.run();
        RecyclerView list = screen.findViewById(R.id.recycler);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        services.run();
        assertTrue(services.service(AudioService.class).isPlaying());
        assertEquals("Song 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        ContextMenu menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(2).itemView.createContextMenu(menu);
        screen.onContextItemSelected(menu.getItem(0)); // "Track info" comes first
        services.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Song 3", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
        // Unlike Audio159089, this screen's track info shows what the file itself says.
        assertEquals("Goldfinch", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
    }
}
