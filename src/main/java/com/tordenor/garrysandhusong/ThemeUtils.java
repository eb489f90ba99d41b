package com.tordenor.garrysandhusong;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads styles and colours from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style a theme attribute points at, or 0.
     */
    public static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the style laid over its theme.
     */
    public static Context loadStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The primary text colour of a themed context.
     */
    public static int extractColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The secondary text colour of a themed context, or fallback.
     */
    public static int extractColorOr(Context themed, int fallback) {
        return resolveColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The colour of a theme attribute (black when the theme has none).
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, Color.BLACK);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
