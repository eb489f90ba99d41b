/*
 * An ImageView that tints its image with the color a ColorStateList gives for the current drawable
 * state, applied as a color filter using a PorterDuff mode that defaults to SRC_IN. The list comes
 * from the tintList XML attribute in the constructors or from setTint. It is applied again
 * whenever the drawable state changes and the list is stateful.
 */
package com.tordenor.garrysandhusong;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;

    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        this.loadAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        this.loadAttributes(context, attributeSet, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Color.TRANSPARENT is used when no entry in the list matches the current state.
            int color = this.tintList.getColorForState(getDrawableState(), Color.TRANSPARENT);
            this.setColorFilter(color, this.tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        try {
            int colorResId = 0;
            if (context != null) {
                TintTypedArray tintTypedArray
                    = TintTypedArray.obtainStyledAttributes(
                    context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                colorResId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tintList, 0);
                // A color resource id is resolved through AppCompatResources so that XML color
                // selectors load. A literal color has no id, so it falls back to reading the value
                // directly.
                if (colorResId != 0) {
                    tintList = AppCompatResources.getColorStateList(context, colorResId);
                } else {
                    tintList = tintTypedArray.getColorStateList(R.styleable.TintableImageView_tintList);
                }
                tintTypedArray.recycle();

                // Applied at once so that the initial state's color shows before any state change.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode mode) {
        tintList = colorStateList;
        tintMode = mode;
        if (tintList != null) {
            // Applies the new tint at once. Passing a null list removes the filter, so the image
            // draws untinted.
            super.setColorFilter(tintList.getColorForState(
                getDrawableState(), Color.TRANSPARENT), tintMode);

            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists need reapplying, because a single-color list gives the same color
        // for every state.
        if ((tintList != null) && (tintList.isStateful())) {
            this.applyTint();
        }
    }
}
