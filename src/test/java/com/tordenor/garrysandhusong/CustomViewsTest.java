/*
 * Checks two custom image views under Robolectric: TintableImageView, whose color filter follows a
 * color state list and the view's enabled state and can be swapped or cleared, and
 * AspectRatioImageView, which derives one or both measured sides from its drawable's proportions
 * within the given measure specs. Views are built on one set-up activity with attributes from
 * Robolectric's attribute set builder. aspectView gives each measured view a 200 by 100 bitmap, so
 * every expected size below follows from a 2:1 ratio.
 */
package com.tordenor.garrysandhusong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own activity and no
     * view state carries over.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tintableImageViewTintsByStateAndRetints() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintList, "@android:color/primary_text_light").build());
        // The expected colors come from the same list the tintList attribute names, so the checks
        // do not depend on what that platform list holds; the negated state_enabled selects the
        // disabled color.
        ColorStateList list = activity.getColorStateList(android.R.color.primary_text_light);
        int enabled = list.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        int disabled = list.getColorForState(new int[] {-android.R.attr.state_enabled}, 0);

        // The first check expects the enabled color with SRC_IN, the mode used when only a list is
        // given.
        view.refreshDrawableState();
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A one-color list with MULTIPLY replaces both the list and the mode; the filter is
        // compared by color and mode.
        view.setTint(ColorStateList.valueOf(0xFF00FF00), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        // A null list removes the filter entirely rather than leaving the last one.
        view.setTint(null, PorterDuff.Mode.SRC_IN);
        assertNull(view.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewMeasuresFromItsDrawable() {
        AspectRatioImageView byWidth = aspectView("width");
        // The width is fixed at exactly 400, so the height follows as 400 × 100 / 200 = 200, well
        // under the 1000 cap.
        byWidth.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400, byWidth.getMeasuredWidth());
        assertEquals(200, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = aspectView("height");
        // The height is fixed at exactly 50, so the width follows as 50 × 200 / 100 = 100.
        byHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
        assertEquals(100, byHeight.getMeasuredWidth());
        assertEquals(50, byHeight.getMeasuredHeight());

        AspectRatioImageView both = aspectView("width|height");
        // Both sides are free up to 300: a width of 300 needs a height of 150, which fits, while a
        // height of 300 would need a width of 600, so the width limits.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // In a vertical scroller the height is unbounded: the width alone sets the scale.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithNoSuchAncestorMeasuresWithoutACap() {
        // The view asks for a width ratio of an ancestor with id title_text, but its only parents
        // are the activity's own frames, so no such ancestor exists and the expected size is the
        // uncapped 400 by 200 of the plain "width" case.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustSide, "width").addAttribute(R.attr.ratioParent, "@id/title_text")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(aspectView("width").getDrawable());
        // Attaching the view gives it a parent chain to search during measure.
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    private AspectRatioImageView aspectView(String adjustSide) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustSide, adjustSide).build());
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Matching the bitmap density to the display keeps BitmapDrawable from scaling, so its
        // intrinsic size stays 200 by 100.
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }
}
