/*
 * Gives every screen the same start-up: onCreate asks the subclass for its layout, sets the Up
 * arrow, reads toolbar colours from the theme and hands them to the subclass. Subclasses answer
 * the abstract questions, such as where Up leads, whether a toolbar is shown and what to report to
 * analytics, and this class acts on the answers. Each resume logs a screen view, and the Up item
 * either finishes a detail screen or returns to the parent named in the class list.
 */
package org.ralvetra.podcast;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

/**
 * Base of the app's screens: it sets the content view through the subclass hook, sets up the
 * action bar, Up navigation and the media control colours, and reports screen views.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Up leads somewhere only when the screen list names a screen other than this one.
     */
    public static class ParentCheck {
        /**
         * Any listed name other than this activity's own counts; an empty list, or one naming only
         * this class, gives false.
         */
        public boolean isParentReachable(AndromoActivity activity, String themeName) {
            String ownName = activity.getClass().getName();
            for (String className : activity.getParentClassNamesArray()) {
                if (!className.equals(ownName)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before the content view is set, so the title is removed
        // ahead of setContentView.
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView();

        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // The action bar's colour is the dark swatch and its text colour the light one.
        int primaryColor = ThemeUtils.getResourceId(this, android.R.attr.colorPrimary);
        // -1 marks a colour the theme lacks; both values reach onToolbarSwatchReady either way, so
        // subclasses must handle -1.
        int darkColor = primaryColor != 0 ? getColor(primaryColor) : -1;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        int lightColor = toolbarTheme != 0
                ? ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        // The status bar is coloured only when the subclass takes over window colours and the
        // theme has a primary colour.
        if (getHandleCustomWindowColor() && darkColor != -1) {
            getWindow().setStatusBarColor(darkColor);
        }
        onToolbarSwatchReady(darkColor, lightColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to a screen counts as another view.
        AnalyticsUtils.trackAndromoEvent(getActivityTypeForAnalytics(), "Screen View", getActivityTitleForAnalytics(), null);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes the menu the subclass inflated; the preferences item stays only when asked for.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up closes a detail screen and brings back its parent otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                for (String className : getParentClassNamesArray()) {
                    if (!className.equals(getClass().getName())) {
                        // The first listed class other than this one is started; CLEAR_TOP brings
                        // an existing instance of it forward and closes the screens above it.
                        startActivity(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;
                    }
                }
            }
            // A detail screen simply finishes, showing whatever lies beneath it; the item counts
            // as handled either way.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Called from onCreate, before the subclass's own onCreate goes on.
     */
    protected abstract void setContentView();

    protected abstract void onToolbarSwatchReady(int darkColor, int lightColor);
}
