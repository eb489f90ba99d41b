/*
 * An ImageView that sizes itself in onMeasure to follow its drawable's aspect ratio. The
 * constructor reads styled attributes once into final fields: which sides may be adjusted, an
 * optional ancestor id, and width and height fractions of that ancestor. onMeasure takes the
 * available content size from the measure specs minus padding, may lower it to a fraction of the
 * named ancestor, then fits the image inside both bounds, derives height from width, or derives
 * width from height. In every other case it falls back to ImageView's own measuring.
 */
package com.tordenor.garrysandhusong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When only this is set, the height follows the available width; with adjustHeight also set,
     * the image is scaled to fit inside both bounds.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;

    /**
     * View id of the ancestor whose size caps the available space, or NO_ID.
     */
    private final int parentId;

    /**
     * Fractions of the ancestor's size, both defaulting to 1.0; when both are 1.0 the ancestor cap
     * is skipped even with parentId set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        // Read against the AspectRatioImageView styleable with defStyle as the default style; the
        // array is recycled once all five values are read.
        TypedArray varyViewHeightAttrs = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // adjustSide is a bit flag: bit 0x1 enables width adjustment, bit 0x2 height adjustment;
        // value 3 enables both, 0 neither.
        adjustWidth = (varyViewHeightAttrs.getInt(R.styleable.AspectRatioImageView_adjustSide, 0) & 0x1) == 0x1;
        // Example: adjustSide 2 gives 2 & 1 = 0 (adjustWidth false) and 2 & 2 = 2 (adjustHeight
        // true).
        adjustHeight = (varyViewHeightAttrs.getInt(R.styleable.AspectRatioImageView_adjustSide, 0) & 0x2) == 0x2;
        // NO_ID means no ancestor was given and turns off the ancestor cap below.
        parentId = varyViewHeightAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);

        widthRatio = varyViewHeightAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = varyViewHeightAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        varyViewHeightAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthImage = MeasureSpec.getSize(widthMeasureSpec);
        int heightImage = MeasureSpec.getSize(heightMeasureSpec);

        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();

        // Content size, e.g. a 300 px width spec with 8 px padding on each side gives 284.
        double widthDesired = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
        double heightDesired = MeasureSpec.getSize(heightMeasureSpec)
                - paddingH;
        // These bounds start at the desired size and can only be lowered by the ancestor cap,
        // never raised.
        double widthTmp = widthDesired;
        double heightTmp = heightDesired;

        // Limits the available size to a fraction of the ancestor with parentId.
        if (parentId != View.NO_ID
                && (widthRatio != 1.00d || heightRatio != 1.00d)) {
            // Walks up the view tree until the first ancestor whose id matches; if none matches,
            // the loop ends at the root (whose parent is no View) with no cap applied.
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams ps = parentView.getLayoutParams();
                    if (ps != null) {
                        // A positive layout width is used directly; MATCH_PARENT and WRAP_CONTENT
                        // are negative and fall back to the measured width. Example: width 1000,
                        // ratio 0.5, padding 16 gives 484.
                        double widthP = (ps.width > 0) ? (ps.width * widthRatio)
                                - paddingW
                                : parentView.getMeasuredWidth() * widthRatio
                                        - paddingW;
                        double heightP = (ps.height > 0) ? (ps.height * heightRatio)
                                - paddingH
                                : parentView.getMeasuredHeight() * heightRatio
                                        - paddingH;

                        // A cap applies only if positive and smaller, e.g. 484 against a desired
                        // 600 gives 484; an ancestor not yet measured yields a non-positive value
                        // and leaves the bound as is.
                        if (heightP > 0 && heightDesired > heightP) {
                            heightTmp = heightP;
                        }
                        if (widthP > 0 && widthDesired > widthP) {
                            widthTmp = widthP;
                        }
                    }
                    // Stops at the first matching ancestor, even when its layout params are null.
                    break;
                } else {
                    parentView = parentView.getParent() instanceof View
                            ? (View) parentView.getParent() : null;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double height = drawable.getIntrinsicHeight();
                double width = drawable.getIntrinsicWidth();

                // A drawable without an intrinsic size reports -1, so this case and its siblings
                // fall back to the default measure.
                if (width > 0 && height > 0) {
                    // Gets the width and height bounds divided by intrinsic
                    // (original) image dimensions; an UNSPECIFIED side sets no bound, and with
                    // neither bounded the image keeps its own size.
                    double scale = Math.min(
                            widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                                    : Math.abs(widthTmp / width),
                            heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
                                    : Math.abs(heightTmp / height));
                    if (Double.isInfinite(scale)) {
                        scale = 1;
                    }

                    // Adding 0.5 before the int cast rounds to the nearest pixel; the padding is
                    // added back so the spec covers the whole view.
                    widthImage = (int) (scale * width + 0.5f) + paddingW;
                    heightImage = (int) (scale * height + 0.5f) + paddingH;

                    // Both sides are forced to EXACTLY so ImageView keeps these sizes.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthImage,
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                            heightImage, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                // Sets the view height from the available width and the
                // aspect ratio of the image:
                double width = drawable.getIntrinsicWidth();
                if (width > 0) {
                    double height = drawable.getIntrinsicHeight();
                    // Example: intrinsic 200x100 and widthTmp 284 give 100 * 284 / 200 = 142; the
                    // width spec is passed on unchanged, so only the height is fixed here.
                    height = (int) (height * widthTmp / width + 0.5f)
                            + paddingH;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) height,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                // Sets the view width from the available height and the
                // aspect ratio of the image:
                double height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    double width = drawable.getIntrinsicWidth();
                    // Mirror of the case above: e.g. intrinsic 200x100 and heightTmp 50 give 200 *
                    // 50 / 100 = 100 plus padding.
                    width = (int) (width * heightTmp / height + 0.5f) + paddingW;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) width,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
