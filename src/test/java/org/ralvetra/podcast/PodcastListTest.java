/*
 * Drives the episode list activity under Robolectric against a local HTTP feed and checks its
 * rows, status texts, the refresh action view, the saved playlist file, share intents and the
 * go-to-current-track intent. Every test calls open(), which launches the activity through AppHost
 * and stores it in list; the helpers at the end then read rows from its RecyclerView and items
 * from its options menu. The playlist manager loads and saves in the background, so each check
 * waits with host.runUntil on a condition instead of asserting at once. For the same reason
 * tearDown waits for the manager to go idle before closing the host. A feed is changed by pointing
 * host.server at another folder: an empty one makes every fetch fail, and feed() makes an edited
 * copy.
 */
package org.ralvetra.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.UnaryOperator;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The episode list: opening it from the feed, refreshing, the saved playlist across restarts,
 * sharing and going to the playing episode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // every row on screen
public class PodcastListTest {
    private static final String BASE = "http://localhost:8031/podcast/";
    /**
     * An extra item that the tests splice in just before </channel>, so it becomes the last item
     * of the feed and shows as row 3.
     */
    private static final String BONUS = "<item><title>Episode 4: Bonus</title><description>Extra</description>"
            + "<enclosure url=\"@BASE@/bonus.wav\" length=\"4044\" type=\"audio/wav\"/></item>";

    /**
     * Each newFolder call gives a new empty folder; served as the podcast folder, an empty one
     * answers every request with 404.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new host for every test, built in setUp and closed in tearDown.
     */
    private AppHost host;
    /**
     * The activity from the latest open(); a test that reopens the list reassigns it, so the
     * helpers always read the newest activity.
     */
    private Podcast31495 list;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        // Null only when the AppHost constructor threw, and then there is nothing to wait for or
        // close.
        if (host != null) {
            try {
                // The manager's status is static: its work ends here, not in the next test.
                host.runUntil(() -> !Podcast31495_PlaylistManager.isLoadingOrExpanding(host.app)
                        && !Podcast31495_PlaylistManager.isSavingOrExpanding(host.app));
            } finally {
                // In finally, so the host is closed even when the wait for the manager throws.
                host.close();
            }
        }
    }

    @Test
    public void opensWithTheFeedsEpisodes() throws Exception {
        open();
        // Waits for both conditions, because the rows can appear before the first episode starts
        // playing and its status turns to "Streaming".
        assertTrue(host.runUntil(() -> rowCount() == 3 && "Streaming".equals(text(0, R.id.status))));
        assertEquals("Episode 3: Questions & Answers", text(0, R.id.title));
        assertEquals("Q&A with listeners\u00a0\u2014 part two", text(0, R.id.description));
        assertEquals("Episode 2: Caf\u00e9 Stories", text(1, R.id.title));
        assertEquals("Stories told over coffee & cake", text(1, R.id.description));
        assertEquals("Not downloaded", text(1, R.id.status));
        assertEquals("Episode 1: Welcome", text(2, R.id.title));
        // The playing item is the episode's URL on the server, which shows that it streams rather
        // than playing a downloaded file.
        assertEquals(BASE + "episode3.wav", host.service(AudioService.class).getCurrentItem().getFile());
    }

    @Test
    public void unfetchableFeedEndsInErrorWithNoRows() throws Exception {
        host.server.setFolder(tmp.newFolder("empty"));
        open();
        // The collapsed refresh action view shows that the progress indicator ended along with the
        // failed fetch.
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.ERROR_EXPANDING
                && !refreshItem().isActionViewExpanded()));
        // One more pump after the wait, so the zero row count is read after pending work has had a
        // chance to run.
        host.pump();
        assertEquals(0, rowCount());
    }

    @Test
    public void refreshShowsTheChangedFeedAndKeepsTheListWhenItFails() throws Exception {
        open();
        // Waits for SAVED and not only for the rows, so the first save is finished before the feed
        // is swapped and refresh starts.
        assertTrue(host.runUntil(() -> rowCount() == 3 && status() == PlaylistManagerStatus.SAVED));
        host.server.setFolder(feed(xml -> xml.replace("</channel>", BONUS + "</channel>")));
        shadowOf(list).clickMenuItem(R.id.refresh);
        // Checked right after the click with no wait, so the click handler itself has to expand
        // the progress view.
        assertTrue("progress shows while expanding", refreshItem().isActionViewExpanded());
        assertTrue(host.runUntil(() -> rowCount() == 4 && !refreshItem().isActionViewExpanded()));
        assertEquals("Episode 4: Bonus", text(3, R.id.title));
        // The list grows to four rows, but the current track index stays 0.
        assertEquals("the playing episode stays the current one", 0, host.service(AudioService.class).getCurrentTrack());

        // A failing second refresh must leave the four rows from the last good fetch in place.
        host.server.setFolder(tmp.newFolder("empty"));
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.ERROR_EXPANDING
                && !refreshItem().isActionViewExpanded()));
        assertEquals(4, rowCount());
        assertEquals("Episode 4: Bonus", text(3, R.id.title));
    }

    @Test
    public void savedPlaylistIsUsedOnRestartUnlessOlderThanADay() throws Exception {
        // The playlist file the manager writes in the app's files directory; its modification time
        // stands for the age of the feed.
        File saved = new File(host.app.getFilesDir(), "Podcast31495_playlist.json");
        ActivityController<Podcast31495> first = open();
        assertTrue(host.runUntil(() -> rowCount() == 3 && status() == PlaylistManagerStatus.SAVED));
        assertTrue(saved.exists());
        // The first activity is destroyed before the second opens, and the wait for SAVED lets any
        // save on stop finish first.
        first.pause().stop().destroy();
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.SAVED));

        host.server.setFolder(tmp.newFolder("empty"));
        // Makes the file one hour younger than the limit, e.g. 23 hours old if the limit is a day,
        // so it still counts as fresh; with the server answering 404, the three rows can only come
        // from this file.
        long expanded = System.currentTimeMillis() - Podcast31495.MAX_AGE_MILLISECS + 3_600_000;
        assertTrue(saved.setLastModified(expanded));
        ActivityController<Podcast31495> second = open();
        assertTrue(host.runUntil(() -> rowCount() == 3 && status() == PlaylistManagerStatus.SAVED));
        assertEquals("Episode 1: Welcome", text(2, R.id.title));
        second.pause().stop().destroy();
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.SAVED));
        // Compared in whole seconds, because file systems may store the time coarser than
        // milliseconds; if the save on destroy reset the time, every restart would make the
        // playlist look fresh.
        assertEquals("saving keeps the age of the feed", expanded / 1000, saved.lastModified() / 1000);

        // Twice the maximum age makes the file stale, so the next open fetches the feed again and
        // finds the bonus item.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * Podcast31495.MAX_AGE_MILLISECS));
        host.server.setFolder(feed(xml -> xml.replace("</channel>", BONUS + "</channel>")));
        open();
        assertTrue("a stale playlist is fetched again", host.runUntil(() -> rowCount() == 4));
    }

    @Test
    public void sharesThePlayingEpisodeAndARow() throws Exception {
        open();
        assertTrue(host.runUntil(() -> rowCount() == 3 && "Streaming".equals(text(0, R.id.status))));

        shadowOf(list).clickMenuItem(R.id.share);
        // Robolectric records started activities, and getNextStartedActivity takes the oldest
        // recorded intent off that queue.
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 3: Questions & Answers " + BASE + "episode3.wav",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        // The row share adds the author and a date in parentheses; only the start and end are
        // compared because the date text depends on how it is formatted.
        list.onContextItemSelected(contextItem(2, "Share"));
        sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 1: Welcome (Rosa Alvetra, "));
        assertTrue(text, text.endsWith(") " + BASE + "episode1.wav"));

        // A pubDate in no known form is left out of the text.
        host.server.setFolder(feed(xml -> xml.replace("Mon, 30 Nov 2026 09:00:00 +0000", "last week")));
        // Waits for SAVED and a collapsed refresh view so that row 2 holds the pubDate that can't
        // be parsed before it is shared.
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertTrue(host.runUntil(() -> status() == PlaylistManagerStatus.SAVED && !refreshItem().isActionViewExpanded()));
        list.onContextItemSelected(contextItem(2, "Share"));
        // With no usable date only the author is left in the parentheses.
        assertEquals("Listening to Episode 1: Welcome (Rosa Alvetra) " + BASE + "episode1.wav",
                shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() throws Exception {
        open();
        assertTrue(host.runUntil(() -> rowCount() == 3 && "Streaming".equals(text(0, R.id.status))));
        // Streams the second row through its context menu; the wait then checks that its status
        // changed.
        list.onContextItemSelected(contextItem(1, "Stream"));
        assertTrue(host.runUntil(() -> "Streaming".equals(text(1, R.id.status))));
        // The go-to item is expected to be visible once an episode is playing.
        assertTrue(menuItem(R.id.goto_current_track).isVisible());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Podcast31495_Episode.class.getName(), intent.getComponent().getClassName());
        // The -1 default tells a missing extra apart from any real index; the expected value is
        // the position of the playing row.
        assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
    }

    /**
     * Returns the controller so tests can pause, stop and destroy this activity before opening
     * another.
     */
    private ActivityController<Podcast31495> open() throws Exception {
        ActivityController<Podcast31495> controller = host.launch();
        list = controller.get();
        return controller;
    }

    /**
     * Read for the whole app from the manager's static status, so it outlives the activity that
     * started the work.
     */
    private PlaylistManagerStatus status() {
        return Podcast31495_PlaylistManager.getStatus(host.app);
    }

    private RecyclerView recycler() {
        return list.findViewById(R.id.recycler);
    }

    /**
     * A list with no adapter yet counts as zero rows, so runUntil can poll before the activity has
     * set one up.
     */
    private int rowCount() {
        RecyclerView.Adapter<?> adapter = recycler().getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Null when the row has no bound view holder; the h1000dp qualifier makes all rows fit on
     * screen, so every row is laid out.
     */
    private View row(int position) {
        RecyclerView.ViewHolder holder = recycler().findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Gives null for a row that is missing, so the equals checks inside the waits come out false
     * instead of throwing.
     */
    private String text(int position, int id) {
        View row = row(position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private MenuItem menuItem(int id) {
        return shadowOf(list).getOptionsMenu().findItem(id);
    }

    private MenuItem refreshItem() {
        return menuItem(R.id.refresh);
    }

    /** The row's context menu as a long press builds it, and its item with this title. */
    private MenuItem contextItem(int position, String title) {
        // Builds the menu the way a long press does and hands the chosen item to
        // onContextItemSelected, with no touch events involved.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no " + title + " in the context menu of row " + position);
    }

    /** A copy of the stand-in podcast folder with its feed edited. */
    private File feed(UnaryOperator<String> edit) throws Exception {
        // newFolder gives a unique folder on every call, so several edits in one test don't
        // collide.
        File folder = tmp.newFolder();
        for (File file : new File("stubs/server/podcast").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        File feed = new File(folder, "feed.xml");
        // Read and written as UTF-8, so non-ASCII text in the feed comes through the edit
        // unchanged.
        String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
        Files.write(feed.toPath(), edit.apply(xml).getBytes(StandardCharsets.UTF_8));
        return folder;
    }
}
