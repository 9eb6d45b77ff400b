/*
 * Screen lifecycle for the audio screens. onCreate sets the layout and shows or hides the action
 * bar, and decides on the Up arrow. onPostCreate reads the toolbar theme's colours, may tint the
 * status bar, then calls onToolbarSwatchReady. Up is handled in onOptionsItemSelected. A detail
 * screen finishes; any other screen asks ParentReachability.findParent for the first declared
 * parent class and starts it. Subclasses steer all of this through the overridable hooks, not by
 * replacing the lifecycle methods.
 */
package com.drasaria.chandra.nandini;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate sets the screen's layout through the no-arg setContentView()
 * hook, so a subclass can look up its views right after super.onCreate. The action bar of the
 * theme is the toolbar: it carries the title and, when a parent screen is reachable, the Up arrow.
 * Once the subclass's onCreate has run, onToolbarSwatchReady hands it the toolbar theme's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * The toolbar colours are known: toolbarColor is the toolbar's background, highlightColor the
     * colour drawn on it. -1 means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int highlightColor) {
    }

    /**
     * Returning false makes onCreate hide the action bar entirely, and the Up arrow setting is
     * never applied.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen goes back to the screen that opened it when Up is pressed. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** True to colour the status bar with the toolbar colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the parent screens Up may go to, in order of preference. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * The "material" style is passed but ignored by isReachable, so this is true exactly when
     * findParent finds a parent.
     */
    protected boolean isParentReachable() {
        return new ParentReachability().isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is fetched, so a bar supplied by the layout's
        // setup can be found.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow shows for a detail screen even when no parent class is declared,
                // because its Up just finishes.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass's onCreate has built its views by now.
        int toolbarColor = -1;
        int highlightColor = -1;
        // The screen theme's toolbar_theme attribute points at a separate theme. A resource id of
        // 0 means the attribute is absent, so both colours stay -1.
        TypedArray attrs = obtainStyledAttributes(new int[] { R.attr.toolbar_theme });
        int toolbarTheme = attrs.getResourceId(0, 0);
        attrs.recycle();
        if (toolbarTheme != 0) {
            // The colours are read from the toolbar theme, not the screen theme: colorPrimary for
            // the background and textColorPrimary for the foreground. Each falls back to -1 when
            // unset.
            TypedArray colors = obtainStyledAttributes(toolbarTheme, new int[] { R.attr.colorPrimary, android.R.attr.textColorPrimary });
            toolbarColor = colors.getColor(0, -1);
            highlightColor = colors.getColor(1, -1);
            colors.recycle();
        }

        // Window.setStatusBarColor exists only from API 21. Below that, or with no toolbar colour,
        // the status bar is left alone.
        if (getHandleCustomWindowColor() && (toolbarColor != -1) && (Build.VERSION.SDK_INT >= 21)) {
            getWindow().setStatusBarColor(toolbarColor);
        }

        onToolbarSwatchReady(toolbarColor, highlightColor);
    }

    /**
     * Without an action bar, the title goes to the activity instead, so the call has an effect
     * either way.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu the subclass has inflated with inflater. The flag asks for no
     * extra items here: the base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The inflater and flag are not used. The result is whatever the framework's
        // onCreateOptionsMenu returns for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button (android.R.id.home) is handled here. Every other item goes to the
        // framework.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            String parent = ParentReachability.findParent(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings forward an instance of the parent already in
                // the task, drops the screens above it, and avoids stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // This is reached for non-Up items and when Up finds no parent class.
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether Up can reach one of a screen's parents: a screen of this app other than itself. */
    public static class ParentReachability {

        public ParentReachability() {
        }

        /** The style name does not change the answer: every style shows the Up arrow. */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Walks getParentClassNamesArray in order, skipping nulls and the screen's own class.
         * getActivityInfo throws NameNotFoundException for a class not declared as an activity of
         * this app, so the first declared one wins. Example: {"x.A" (undeclared), own class, "x.B"
         * (declared)} returns "x.B". A screen that is not an AndromoActivity, or a null array,
         * gives null.
         */
        static String findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
                if (parents != null) {
                    for (String parent : parents) {
                        if ((parent != null) && ! parent.equals(activity.getClass().getName())) {
                            try {
                                activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                                return parent;
                            } catch (PackageManager.NameNotFoundException e) {
                                // not a screen of this app
                            }
                        }
                    }
                }
            }
            return null;
        }
    }
}
