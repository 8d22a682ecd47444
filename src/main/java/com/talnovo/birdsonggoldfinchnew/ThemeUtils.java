/*
 * Static helpers that resolve colours and resource ids against a Context's theme and derive the
 * control colours from them. The primary colour goes in, the contrast colour is computed from it,
 * and the muted colour is blended from the two.
 */
package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Colours for the music controls, taken from the theme: the controls sit on the toolbar theme's
 * primary colour, so their active colour is the contrast colour of it and the inactive colour a
 * dimmed blend of the two.
 */
public final class ThemeUtils {
    /**
     * ARGB with alpha 0xDF, so both control colours are slightly translucent.
     */
    private static final int LIGHT_ON_DARK = 0xDFFFFFFF;
    private static final int DARK_ON_LIGHT = 0xDF000000;

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute refers to (e.g. a style), 0 if the theme does not set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        // Resolves a single attribute against the current theme; the TypedArray is recycled in
        // finally, even if the lookup throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * colorPrimary as seen through the given style laid over the context's theme; an overlay
     * without colorPrimary gives the context theme's value.
     */
    public static int getThemePrimaryColor(Context context, int styleRes) {
        return getAttrColor(new ContextThemeWrapper(context, styleRes), R.attr.colorPrimary);
    }

    /**
     * Near-white on a dark background, near-black on a light one.
     */
    public static int getContrastColor(int background) {
        // Alpha is forced to opaque first, so a translucent background is judged by its colour
        // alone; a luminance below 0.5 counts as dark.
        return ColorUtils.calculateLuminance(background | 0xFF000000) < 0.5 ? LIGHT_ON_DARK : DARK_ON_LIGHT;
    }

    /**
     * The foreground colour blended half-way toward the background.
     */
    public static int getMutedColor(int background, int foreground) {
        // A ratio of 0.5 weights both colours equally; for example, 0xDFFFFFFF on opaque black
        // gives 0xEF7F7F7F.
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }

    /**
     * The colour a theme attribute holds, transparent if the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.TRANSPARENT);
        } finally {
            a.recycle();
        }
    }
}
