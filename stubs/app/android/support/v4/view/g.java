// Stand-in for the support library's MenuItemCompat (shrunk name g): expanding and collapsing a
// menu item's action view, handed on to MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Collapses the item's action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Expands the item's action view (the refresh item shows its progress view this way). */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
