package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;

/**
 * The app's name, used as share text when a track has neither title nor URI.
 */
public final class AppHelper {
    private AppHelper() {
    }

    /**
     * The string resource of the app name; never -1, which the screens use for "not read yet".
     */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    /**
     * The string with the given id, or the application label for an id that is not positive.
     */
    public static String getAppName(Context context, int id) {
        if (id > 0)
            return context.getString(id);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
