package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import res.StyleableIds;

/**
 * An image view which allows a drawable to be tinted.
 */
public class TintableImageView extends ImageView {
    /**
     * Null means no tint has been set, and applyTint leaves the current color filter alone.
     */
    private ColorStateList tint;
    /**
     * Used by applyTint; bindTint always resets it to SRC_IN.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Creates a new tintable image view.
     * @param context The context the view is running in through which it can access current theme,
     *                resources, etc.
     */
    public TintableImageView(Context context) {
        // Reads no attributes, so tint stays null until bindTint sets one.
        super(context);
    }

    /**
     * Creates a new tintable image view.
     * @param context The context the view is running in through which it can access current theme,
     *                resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    /**
     * Creates a new tintable image view.
     * @param context The context the view is running in through which it can access current theme,
     *                resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme containing a reference to a style
     *                     resource that supplies default values for the view. Can be 0 to not look
     *                     for defaults.
     */
    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Applies the current tint to the drawable.
     */
    private void applyTint() {
        if (tint != null) {
            // Picks the color for the current drawable state, or 0 when the list has no match.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    /**
     * Loads the tint attributes from the attributes set.
     * @param context The context to use.
     * @param attrs The attributes to load.
     * @param defStyleAttr Default style information.
     */
    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr)
    {
        // A missing color resource is swallowed, so tint keeps whatever value it had before.
        try {
            // Without a context nothing is loaded and tint stays null.
            if (context == null) {
                return;
            }

            final TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(
                    context,
                    attrs,
                    StyleableIds.TintableImageView,
                    defStyleAttr,
                    0
            );

            // a non-zero resource id refers to a color state list resource
            int colorId = attributes.getResourceId(0, 0);

            if (colorId != 0) {
                tint = AppCompatResources.getColorStateList(context, colorId);
            } else {
                // Handles an inline color value; the result may be null when the attribute is
                // absent.
                tint = attributes.getColorStateList(0);
            }

            attributes.recycle();
            // Runs after recycle because it only uses the tint field, not the typed array.
            applyTint();
        } catch (Resources.NotFoundException ignored) {
            // resource not found -- ignore exception
        }
    }

    /**
     * Binds a tint to the image.
     * @param view The view to be bound.
     * @param tint The tint to bind to the view.
     */
    public static void bindTint(TintableImageView view, ObservableInt tint) {
        // A single int becomes a one-color list, so the same color applies in every drawable
        // state.
        ColorStateList colorStateList = ColorStateList.valueOf(tint.get());
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;

        view.tint = colorStateList;
        view.tintMode = mode;

        if (colorStateList != null) {
            view.setColorFilter(colorStateList.getColorForState(view.getDrawableState(), 0), mode);
            // Forces a redraw so the new filter shows at once.
            view.invalidate();
        } else {
            view.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists change color with pressed or focused states; a single-color tint
        // keeps the filter that was already set.
        if (tint != null && tint.isStateful()) {
            applyTint();
        }
    }
}
