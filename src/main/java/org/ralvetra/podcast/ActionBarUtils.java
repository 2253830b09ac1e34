/*
 * Looks up the app's screens in string-array resources: a class name's index in one array selects
 * the title at the same index in another. Lookups are exact string matches against the name
 * Class.getName gives, with -1 when the name is absent.
 */
package org.ralvetra.podcast;

import android.content.Context;

import java.util.Arrays;

/**
 * Finds the app's screens in the activity class name and title arrays.
 */
public final class ActionBarUtils {
    /**
     * @return the index of the context's own class in the array, or -1
     */
    public static int getActivityIndexFromClassNamesArray(Context context, int classNamesArrayId) {
        String[] classNames = context.getResources().getStringArray(classNamesArrayId);
        return Arrays.asList(classNames).indexOf(context.getClass().getName());
    }

    /**
     * @return the title at index, or "" when the index is out of range
     */
    public static String getActivityTitleFromIndex(Context context, int index, int titlesArrayId) {
        String[] titles = context.getResources().getStringArray(titlesArrayId);
        return (index >= 0 && index < titles.length) ? titles[index] : "";
    }

    /**
     * Searches the fixed activity_000_classes array for a given name, instead of the context's own
     * class in a passed array.
     */
    public static int getIndexFromFullyQualifiedClassName(Context context, String className) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return Arrays.asList(classNames).indexOf(className);
    }
}
