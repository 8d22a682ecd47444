/*
 * Hand-built arrays of one attribute each, so each value is read at index 0 of the TypedArray
 * obtained with them.
 */
package res;

import com.talnovo.birdsonggoldfinchnew.R;

/**
 * The attribute sets that the app's custom views read with obtainStyledAttributes.
 */
public final class StyleableIds {
    public static final int[] SlidingPanel = { R.attr.duration };
    public static final int[] TintableImageView = { R.attr.tint };

    private StyleableIds() {
    }
}
