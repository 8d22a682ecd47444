package com.talnovo.birdsonggoldfinchnew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the audio screens. It sets the content view through the subclass hook, offers Up
 * navigation to the parent (home) screen named by getParentClassNamesArray, and gives the
 * subclasses a few hooks they override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached: true when one of the class names the screen
     * gives as its parents loads and is not the screen's own class. The style argument is not
     * used.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        public boolean isReachable(AndromoActivity activity, String style) {
            return activity != null && findParentClass(activity) != null;
        }
    }

    /**
     * The content view is set here, before the subclass's onCreate goes on, because the subclasses
     * look up their views right after calling super.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && isParentReachable() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Shows a title from a string resource in the action bar, or as the window title without one.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * There is no analytics; the value is not used.
     */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Fully qualified class names of the parent screens, tried in order.
     */
    public abstract String[] getParentClassNamesArray();

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Would receive the toolbar colours of a palette; there is none, so this is never called.
     * -1 means no colour was found.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /**
     * Ends the subclasses' onCreateOptionsMenu(Menu); the menu is already inflated by then, so it is
     * shown. The flag is not used.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /**
     * Up goes back to the parent screen, reusing it when it is still in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The first parent class that loads and is not the activity's own class, else null.
     */
    private static Class<?> findParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                if (name == null || name.length() == 0)
                    continue;
                try {
                    Class<?> c = Class.forName(name);
                    if (c != activity.getClass())
                        return c;
                } catch (ClassNotFoundException e) {
                    // try the next name
                }
            }
        }
        return null;
    }
}
