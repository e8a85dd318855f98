/*
 * Gives the app's screens a shared lifecycle. onCreate asks the subclass for its layout, then sets
 * up the platform action bar from the subclass's answers. onPostCreate hands the theme's primary
 * colour back through onToolbarSwatchReady, and onStart writes one log line per start. Subclasses
 * only answer the abstract hooks, and the base decides when each one runs. Because setContentView,
 * isToolbarEnabled, isDetailActivity and isParentReachable all run inside super.onCreate, they
 * must not depend on anything the subclass sets later in its own onCreate body.
 */
package com.welnodex.lagudadalioffline;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: an Activity whose platform action bar is its toolbar. The screen supplies
 * its layout and answers the hooks below; the base calls them as the screen is built.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * Log tag for the screen-view line written in onStart.
     */
    private static final String TAG = "AndromoActivity";

    /**
     * Tells whether up navigation has a screen to return to.
     */
    public static class ParentChecker {

        /**
         * True when one of the screen's parent classes is an activity of this app. Every screen
         * passes the theme family "material", which the answer does not depend on.
         */
        public boolean isReachable(AndromoActivity activity, String themeFamily) {
            // Each name is resolved against this app's package through ComponentName(activity,
            // className). getActivityInfo throws NameNotFoundException for a name the manifest
            // does not declare, so the first declared name ends the search. An empty array gives
            // false.
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app; try the next name.
                }
            }

            return false;
        }
    }

    /**
     * The layout is set through the screen's hook before anything else, so the screen can look up
     * its views right after super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        // getActionBar returns null when the theme has no action bar, and then neither branch
        // runs.
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Detail screens always get the up arrow; any other screen gets it only when
                // isParentReachable holds. Pressing it ends in onNavigateUp.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            else {
                // A screen that turns off the toolbar still has the theme's action bar, so the bar
                // is hidden here instead of left showing.
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the screen's onCreate, when its controls exist. There is no artwork palette, so
     * the toolbar colour is the theme's colorPrimary and the body colour is -1 (none).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isToolbarEnabled()) {
            int toolbarColor = ThemeAttributes.getColor(this, R.attr.colorPrimary);

            // Only screens that answer true here get the status bar tinted to the toolbar colour;
            // the others keep the theme's status bar.
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(toolbarColor);
            }

            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    /**
     * Each start is logged as a screen view, the only analytics record kept.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The type and title come from the subclass hooks, so an audio screen logs "Screen view:
        // Audio / " followed by its title. This runs on every start, including a return from
        // another screen.
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    /**
     * Up returns to the screen this one was started from.
     */
    @Override
    public boolean onNavigateUp() {
        // Returning true tells the platform that the up press was handled, so it does not look for
        // a parent activity itself.
        finish();
        return true;
    }

    /**
     * Passes the platform's retain hook on to the overridable method below; subclasses override
     * that one instead of this.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the screen is destroyed for a configuration change; the returned object is kept
     * for the new instance.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        // The base keeps nothing across the change.
        return null;
    }

    /**
     * The action bar shows the activity title, so setting it here sets the toolbar title.
     */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Completes the menu the screen has inflated. The base adds no items of its own (every screen
     * passes false), and true lets the menu show.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean option) {
        // The inflater and the flag are not read; the platform's default answer is returned.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Must call one of the platform setContentView overloads. It runs inside super.onCreate,
     * before the subclass's own onCreate body.
     */
    protected abstract void setContentView();

    /**
     * Read twice: in onCreate to show or hide the action bar, and in onPostCreate to decide
     * whether the colour is passed on.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Consulted only when isDetailActivity is false.
     */
    protected abstract boolean isParentReachable();

    /**
     * Simple class names taken relative to this app's package; ParentChecker resolves each one.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the toolbar colour is known; -1 stands for no colour.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int bodyColor);
}
