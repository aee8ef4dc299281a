/*
 * Base flow for each screen: onCreate runs the subclass's setContentView hook and then sets up the
 * action bar, and onPostCreate reads two theme colours and passes them to onToolbarSwatchReady.
 * The first onStart of each instance posts one onDelayedAdLoad call. The up button and
 * ActivityHelper both depend on findParent, which walks the class names from
 * getParentClassNamesArray. Subclasses change behaviour only through the overridable hooks, which
 * by default are empty, false or true.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, shows its title in the action bar,
 * navigates up to its parent screen and calls the subclass hooks once the screen is ready.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go up to one of its parent screens.
     */
    public static class ActivityHelper {
        /**
         * The theme argument is ignored. The result is true only when findParent loads one of the
         * activity's parent class names, so a non-AndromoActivity, or one with an empty list,
         * gives false.
         */
        public boolean isReachable(Activity activity, String theme) {
            return findParent(activity) != null;
        }
    }

    /**
     * Set on the first onStart and never reset, so stopping and restarting the same instance does
     * not post onDelayedAdLoad again. A recreated activity starts with false.
     */
    private boolean delayedAdLoaded = false;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A disabled toolbar is only hidden. The up setting below is still applied to it.
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Subclasses decide this in isParentReachable, which is called here during onCreate,
            // so anything it reads must already be available at that point.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Both colours come from the activity's theme. When an attribute is missing, getColor
        // returns the fallback -1, and onToolbarSwatchReady implementations take -1 to mean no
        // colour.
        TypedArray colors = obtainStyledAttributes(
                new int[]{R.attr.colorPrimary, android.R.attr.textColorPrimaryInverse});
        onToolbarSwatchReady(colors.getColor(0, -1), colors.getColor(1, -1));
        // The TypedArray is recycled only after both reads, because its values cannot be read once
        // it goes back to the pool.
        colors.recycle();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!delayedAdLoaded) {
            delayedAdLoaded = true;
            // The hook is posted to the decor view, so it runs later on the main thread, after
            // onStart and the rest of the current start-up message have returned.
            getWindow().getDecorView().post(this::onDelayedAdLoad);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        // The inflater and isDetail arguments are ignored; only the Menu goes to the framework's
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParent(this);
            if (parent != null) {
                // With CLEAR_TOP, if the parent is already in the task, the screens above it are
                // closed and it comes back instead of a second copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // The screen finishes even when no parent class loads, so up then behaves like back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first class named by the activity's parent list that the app holds, or null.
     */
    static Class<?> findParent(Activity activity) {
        // Only AndromoActivity subclasses have a parent list. Any other activity, and the base
        // class's empty array, give null.
        if (activity instanceof AndromoActivity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Returns the first name that loads. For example, with ["a.Missing", "a.Home"]
                    // the first throws, is skipped, and a.Home is returned.
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next parent
                }
            }
        }
        return null;
    }
}
