package com.talnovo.birdsonggoldfinchnew;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import res.StyleableIds;

/**
 * A custom layout that manages animation for displaying content.
 */
public class SlidingPanel extends LinearLayout {
    /**
     * Fallback value only; the constructor replaces it with the styled attribute, which itself
     * defaults to 300.
     */
    private int duration = 300;
    private boolean animating = false;
    /**
     * Loaded once in the constructor from R.anim.fade and kept for reuse.
     */
    private Animation fadeAnimation = null;

    /**
     * Initializes a new {@link SlidingPanel}.
     * @param context The context to use.
     * @param attrs The attribute set used to instantiate the layout.
     */
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // load attributes
        TypedArray attributes = context.obtainStyledAttributes(
                attrs,
                StyleableIds.SlidingPanel,
                0,
                0
        );

        // load the duration attribute
        duration = attributes.getInt(0, 300);

        // release the attributes
        attributes.recycle();

        // load the resources
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Sliding panel save state object.
     */
    static class SavedState extends BaseSavedState {
        /**
         * Holds a View visibility constant as a plain int.
         */
        int visibility;

        /**
         * Reconstructs a {@link SlidingPanel.SavedState}.
         * @param parcel The parcel to reconstruct the state from.
         */
        private SavedState(Parcel parcel) {
            super(parcel);
            // Must be read after the base state and in the same order writeToParcel writes it, or
            // the fields come back shifted.
            this.visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Written after the base state; the parcel constructor reads it back in exactly this
            // order.
            dest.writeInt(visibility);
        }

        /**
         * Parcel generator.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    // Rebuilds the state by reading fields in the order writeToParcel wrote them.
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * The visibility change listener.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        // Setting GONE only when the animation finishes keeps the panel drawn for the whole
        // animation.
        @Override
        public final void onAnimationEnd(Animation animation) {
            // hide the view when the animation has ended
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };
}
