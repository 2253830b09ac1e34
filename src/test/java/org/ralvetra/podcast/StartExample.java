/*
 * Launches the episode list through AppHost, waits until the RecyclerView has laid out at least
 * one child, then prints the activity title and one line per row, built by rowText from the texts
 * in that row's views.
 */
package org.ralvetra.podcast;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under the host and prints what the episode list shows.
 * Run with: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            Podcast31495 list = host.<Podcast31495>launch().get();
            RecyclerView recycler = list.findViewById(R.id.recycler);
            // Fails with this message when no row appears within the runUntil wait.
            assertTrue("the list shows no episodes", host.runUntil(() -> recycler.getChildCount() > 0));
            System.out.println("== " + list.getTitle());
            // Prints only the children that are laid out, not the adapter's full item count.
            for (int i = 0; i < recycler.getChildCount(); i++) {
                System.out.println(rowText(recycler.getChildAt(i)));
            }
        } finally {
            // Closes the host even when the assertion fails.
            host.close();
        }
    }

    /**
     * Walks the view tree depth first and joins the visible, non-empty TextView texts, each
     * followed by " | "; hidden or empty texts and views that are not text add nothing.
     */
    private static String rowText(View view) {
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.getVisibility() == View.VISIBLE && text.length() > 0 ? text + " | " : "";
        }
        StringBuilder row = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                row.append(rowText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return row.toString();
    }
}
