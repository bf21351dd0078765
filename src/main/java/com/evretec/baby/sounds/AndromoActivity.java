package com.evretec.baby.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. The action bar serves as the toolbar; each screen gives its
 * layout through setContentView() and answers the getters below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Shows the title in the toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Lets a screen's own options menu finish the shared part of the menu.
     *
     * @return whether the menu is shown
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called when a color for the toolbar has been picked; -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int priority) {
    }

    /**
     * Tells whether a screen can go up to a parent.
     */
    public static class ParentHelper {

        /**
         * True when the manifest names a parent for the screen. The theme does not change the
         * answer here.
         */
        public boolean isReachable(Activity activity, String theme) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }
}
