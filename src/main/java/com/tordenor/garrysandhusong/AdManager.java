package com.tordenor.garrysandhusong;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which can't be had here: it hides the screen's ad container and
 * fetches nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
