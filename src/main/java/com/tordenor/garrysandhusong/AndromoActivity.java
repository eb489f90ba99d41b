package com.tordenor.garrysandhusong;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. onCreate sets the subclass's layout and then the action bar that the
 * theme gives: hidden when the screen wants no toolbar, with the Up arrow when a parent screen can be
 * reached. The analytics and window-colour hooks are kept for the subclasses; nothing reads them.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called with a toolbar colour and its text colour (-1 = none). There is no palette here, so the
     * base never calls it.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The subclasses inflate their own menu; no common items are added.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * True when one of the activity's parent class names is another class that exists.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents != null) {
                for (String name : parents) {
                    if (name != null && name.length() > 0 && !name.equals(activity.getClass().getName())) {
                        try {
                            Class.forName(name);
                            return true;
                        } catch (ClassNotFoundException e) {
                            // not in this build
                        }
                    }
                }
            }
            return false;
        }
    }
}
