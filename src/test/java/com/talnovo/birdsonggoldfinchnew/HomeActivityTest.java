/*
 * Checks that HomeActivity shows a list of 14 screens, with the expected first and last titles,
 * and that tapping an entry starts the matching Audio activity.
 */
package com.talnovo.birdsonggoldfinchnew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsTheScreensAndATapStartsOne() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The ListView is taken as the first child of the content root.
        ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(14, list.getAdapter().getCount());
        assertEquals(home.getString(R.string.Audio159089_activity_title), list.getAdapter().getItem(0));
        assertEquals(home.getString(R.string.Audio159128_activity_title), list.getAdapter().getItem(13));

        // A click on position 4 has to start the activity class Audio159103.
        list.performItemClick(null, 4, 4);
        assertEquals("com.talnovo.birdsonggoldfinchnew.Audio159103",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
