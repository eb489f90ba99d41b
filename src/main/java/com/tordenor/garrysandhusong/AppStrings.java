package com.tordenor.garrysandhusong;

import android.content.Context;

/**
 * The app's name as the screens use it in texts.
 */
public final class AppStrings {

    private AppStrings() {
    }

    /**
     * The string id of the application label (app_name).
     */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string resId names, or the application label when resId is 0.
     */
    public static String getTitle(Context context, int resId) {
        if (resId != 0) {
            return context.getString(resId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
