/*
 * A LinearLayout that takes a slide duration from its XML attributes (300 if unset) and loads a
 * fade animation when it is built. It keeps an animation listener whose end callback hides the
 * panel. SavedState carries one visibility value through a Parcel after the superclass state.
 */
package com.tordenor.garrysandhusong;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel whose hide animation ends by setting it GONE; duration comes from slideDuration.
 */
public class SlidingPanel
        extends LinearLayout {

    /**
     * Default used when the slideDuration attribute is absent; the constructor overwrites it with
     * the attribute value or the same 300 fallback.
     */
    private int duration = 300;

    private boolean animating = false;

    private Animation fadeAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the panel also stops taking space in the layout once
            // the animation finishes.
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        duration = typedArray.getInt(R.styleable.SlidingPanel_slideDuration, 300);
        // The TypedArray is read before it is recycled, because values must not be read from it
        // afterwards.
        typedArray.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

    }

    static class SavedState
            extends BaseSavedState {

        /**
         * Parcelable needs this static CREATOR to rebuild saved instances and arrays of them from
         * a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Fields must be read in the same order writeToParcel writes them: superclass state
            // first, then visibility.
            visibility = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(visibility);
        }
    }
}
