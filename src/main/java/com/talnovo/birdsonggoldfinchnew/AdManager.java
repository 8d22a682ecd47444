package com.talnovo.birdsonggoldfinchnew;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ads are not rebuilt: this is a plain stand-in with the calls the screens make. It shows no ads;
 * load hides the ad container so it takes no room.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Hides the screen's ad container (which may be null).
     */
    public static void load(Activity activity, LinearLayout contentAdLayout) {
        if (contentAdLayout != null)
            contentAdLayout.setVisibility(View.GONE);
    }

    /**
     * Nothing to refresh.
     */
    public static void refresh() {
    }
}
