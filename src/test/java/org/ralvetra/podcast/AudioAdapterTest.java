/*
 * Each test builds a fresh AudioAdapter over a Playlist through show, swaps data with setPlaylist,
 * and reads rows back after forcing a layout pass. The listener lambdas append to heard, so the
 * order of click and menu callbacks can be checked.
 */
package org.ralvetra.podcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioAdapter rows in a RecyclerView, joined as the list joins it in its audio mode.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioAdapterTest {
    private Activity activity;
    private RecyclerView recycler;
    private AudioAdapter adapter;
    /**
     * Entries look like "click 2" or "menu 1", in the order the callbacks fire.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(recycler);
    }

    @Test
    public void untitledTracksGetDefaultTitles() {
        show(playlist(item("Intro", ""), item("", ""), item(null, "")));
        assertEquals("Intro", text(0, R.id.title));
        // An empty or null title is expected to become "Track" plus its 1-based position when the
        // list has several rows.
        assertEquals("Track 2", text(1, R.id.title));
        assertEquals("Track 3", text(2, R.id.title));

        adapter.setPlaylist(playlist(item("", "")));
        // A single untitled row is expected to read "Track" with no number.
        assertEquals("Track", text(0, R.id.title));
    }

    @Test
    public void descriptionIsShownOnlyWhenThereIsOne() {
        show(playlist(item("A", "About us"), item("B", null)));
        assertEquals("About us", text(0, R.id.description));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.description).getVisibility());
        // A null description hides the view as GONE, not INVISIBLE.
        assertEquals(View.GONE, row(1).findViewById(R.id.description).getVisibility());

        // Rebinding a row that showed a description clears it.
        adapter.setPlaylist(playlist(item("A", ""), item("B", "Second")));
        assertEquals("", text(0, R.id.description));
        assertEquals(View.GONE, row(0).findViewById(R.id.description).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.description).getVisibility());
    }

    @Test
    public void playMarkerShowsOnTheCurrentTrackWithThePlayerState() {
        Playlist playlist = playlist(item("A", ""), item("B", ""));
        playlist.setCurrentTrack(1);
        playlist.setPlayerState(AudioService.State.Playing);
        show(playlist);
        // Rows that are not current keep their marker INVISIBLE, which still takes up its space.
        assertEquals(View.INVISIBLE, marker(0).getVisibility());
        assertEquals(View.VISIBLE, marker(1).getVisibility());
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, icon(1));

        playlist.setPlayerState(AudioService.State.Paused);
        adapter.setPlaylist(playlist);
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, icon(1));

        playlist.setPlayerState(AudioService.State.Stopped);
        adapter.setPlaylist(playlist);
        // Each player state maps to its own icon; calling setPlaylist with the same object rebinds
        // the rows.
        assertEquals(R.drawable.ic_stop_black_24dp, icon(1));

        // -1 means there is no current track, so every marker is hidden.
        playlist.setCurrentTrack(-1);
        adapter.setPlaylist(playlist);
        assertEquals(View.INVISIBLE, marker(0).getVisibility());
        assertEquals(View.INVISIBLE, marker(1).getVisibility());
    }

    @Test
    public void rowGesturesReachTheListenersWithThePosition() {
        show(playlist(item("A", ""), item("B", ""), item("C", "")));
        row(2).performClick();
        // createContextMenu reaches the menu listener, which receives the row's adapter position.
        row(1).createContextMenu(new ContextMenuBuilder(activity));
        assertEquals(Arrays.asList("click 2", "menu 1"), heard);
    }

    private void show(Playlist playlist) {
        adapter = new AudioAdapter(activity, position -> heard.add("click " + position),
                (menu, view, info, position) -> heard.add("menu " + position), playlist, R.layout.podcast_list_row_podcast31495);
        recycler.setAdapter(adapter);
    }

    private View row(int position) {
        // A fixed 1080x1920 measure and layout runs on every lookup, because a new adapter or
        // playlist only requests layout, and view holders are found only after a pass.
        recycler.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private ImageView marker(int position) {
        return row(position).findViewById(R.id.play_marker);
    }

    private int icon(int position) {
        // The resource id the marker's drawable was created from, as Robolectric recorded it.
        return shadowOf(marker(position).getDrawable()).getCreatedFromResId();
    }

    private Playlist playlist(AudioItem... items) {
        // A default-built Playlist, with the items set afterwards.
        Playlist playlist = new Playlist.Builder(activity).build();
        playlist.setItems(Arrays.asList(items));
        return playlist;
    }

    private static AudioItem item(String title, String description) {
        // The link is built from the title, so a null title gives a link ending in null.mp3; every
        // item is a stream, with its remaining fields empty or zero.
        return new AudioItem("http://host/" + title + ".mp3", title, description, AudioItem.TrackType.STREAM, "", "", "", 0);
    }
}
