/*
 * Resolves theme attributes for a context: getResourceId follows references in the theme,
 * getTextColorPrimary reads one styled attribute, and getThemedContext wraps a context in another
 * theme.
 */
package org.ralvetra.podcast;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {
    /**
     * @return the resource the theme attribute points at, or 0 when it is not set
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeId) {
        // Builds a new wrapper on each call and leaves the given context untouched.
        return new ContextThemeWrapper(context, themeId);
    }

    public static int getTextColorPrimary(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // A missing color yields 0; recycle sits in finally so the array is returned even if
            // getColor throws.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
