/*
 * Inflates the generated data binding for a dashboard row, sets a DashboardItem and sometimes an
 * ItemViewHolder, and checks what executePendingBindings writes into the views. The tests cover
 * subtitle visibility following whether a subtitle is present, clicks and long clicks passing the
 * root view and the holder to the item, and a property-change notification rebinding only the
 * subtitle's visibility. Values reach the views only when executePendingBindings runs, so each
 * setItem is followed by it before any assert.
 */
package org.ralvetra.podcast.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralvetra.podcast.DashboardItem;
import org.ralvetra.podcast.ItemViewHolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GroupListIconGreyTitleSubtitle02BindingTest {
    private GroupListIconGreyTitleSubtitle02Binding binding;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        // With attachToParent false the parent only supplies layout params, and the row stays
        // detached.
        binding = GroupListIconGreyTitleSubtitle02Binding.inflate(
                LayoutInflater.from(context), parent, false);
    }

    @Test
    public void bindsTextsAndShowsOrHidesSubtitle() {
        binding.setItem(new DashboardItem("Episodes", "All downloaded", 0, null));
        binding.executePendingBindings();

        assertEquals("Episodes", binding.itemTitle.getText().toString());
        assertEquals("All downloaded", binding.itemSubtitle.getText().toString());
        assertEquals(View.VISIBLE, binding.itemSubtitle.getVisibility());

        // A null subtitle hides the subtitle view (GONE), and setting a new item rebinds the title
        // as well.
        binding.setItem(new DashboardItem("Settings", null, 0, null));
        binding.executePendingBindings();

        assertEquals("Settings", binding.itemTitle.getText().toString());
        assertEquals(View.GONE, binding.itemSubtitle.getVisibility());
    }

    @Test
    public void clicksReachItemWithHolder() {
        final List<String> calls = new ArrayList<>();
        final List<Object> args = new ArrayList<>();
        // The anonymous subclass records the order of the calls and the arguments of each one.
        DashboardItem item = new DashboardItem("Episodes", "Sub", 0, null) {
            @Override
            public void onClick(View view, ItemViewHolder holder) {
                calls.add("click");
                args.add(view);
                args.add(holder);
            }

            @Override
            public boolean onLongClick(View view, ItemViewHolder holder) {
                calls.add("longClick");
                args.add(view);
                args.add(holder);
                return true;
            }
        };
        // The holder wraps the binding's own root view, the same view that receives the clicks.
        ItemViewHolder holder = new ItemViewHolder(binding.getRoot());
        binding.setItem(item);
        binding.setHolder(holder);
        binding.executePendingBindings();

        binding.itemRoot.performClick();
        // performLongClick returning true shows that the item's return value comes back through
        // the listener.
        assertTrue(binding.itemRoot.performLongClick());

        assertEquals(2, calls.size());
        assertEquals("click", calls.get(0));
        assertEquals("longClick", calls.get(1));
        // Both calls must get the same root view and the same holder instance.
        assertSame(binding.itemRoot, args.get(0));
        assertSame(holder, args.get(1));
        assertSame(binding.itemRoot, args.get(2));
        assertSame(holder, args.get(3));
    }

    @Test
    public void hasSubtitleChangeUpdatesOnlyVisibility() {
        // Mutable values let the test change what the item reports without setting a new item.
        final AtomicBoolean hasSubtitle = new AtomicBoolean(true);
        final String[] title = {"Before"};
        DashboardItem item = new DashboardItem(null, "Sub", 0, null) {
            @Override
            public String getTitle() {
                return title[0];
            }

            @Override
            public boolean getHasSubtitle() {
                return hasSubtitle.get();
            }
        };
        binding.setItem(item);
        binding.executePendingBindings();
        assertEquals(View.VISIBLE, binding.itemSubtitle.getVisibility());
        // Nothing is pending after the first execute, so the later pending state can only come
        // from the notification.
        assertFalse(binding.hasPendingBindings());

        hasSubtitle.set(false);
        // The title changes too, so that its old text afterwards proves the title was not read
        // again.
        title[0] = "After";
        item.notifyPropertyChanged(25);
        assertTrue(binding.hasPendingBindings());
        binding.executePendingBindings();

        assertEquals(View.GONE, binding.itemSubtitle.getVisibility());
        // Field 25 recomputes visibility alone, so the title keeps its earlier text.
        assertEquals("Before", binding.itemTitle.getText().toString());
    }
}
