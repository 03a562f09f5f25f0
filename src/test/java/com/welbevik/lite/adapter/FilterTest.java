/*
 * Exercises MediaListAdapter's text, category and favorite filters on a three-item list, and the
 * drag handler of Main's media list. Filtering runs through Android's Filter, which publishes its
 * results on the main looper. For that reason each filter() call must be followed by idle() before
 * getCount() is read. names(adapter) joins media numbers in display order, so "13" means items 1
 * and 3.
 */
package com.welbevik.lite.adapter;

import android.app.Activity;
import android.os.Looper;

import com.welbevik.lite.R;
import com.welbevik.lite.StandIn;
import com.welbevik.lite.activity.Contact;
import com.welbevik.lite.activity.Main;
import com.woxthebox.draglistview.DragListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    private static MediaItem item(String no, String name, String categoryNo, String description) {
        // Only the number, name, category and description vary; the other fields match the values
        // the player tests launch with.
        return new MediaItem(no, name, categoryNo, "", description, "", "", "", "mainplayer", "true", "direct", "", "", "", "", "", "");
    }

    private static List<MediaItem> items() {
        // Item 1 has the two categories 1 and 12, split by "|"; the list is an ArrayList so the
        // adapter gets a list it can change.
        return new ArrayList<>(Arrays.asList(item("1", "News One", "1|12", "daily"), item("2", "Sport", "2", "NEWS at nine"), item("3", "Film", "12", "")));
    }

    /**
     * Media numbers are single digits here, so the joined string reads back without separators.
     */
    private static String names(MediaListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            names.append(adapter.getMedia(i).getMediaNo());
        return names.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's list: a text looks through the whole list; the other filters narrow what is shown until the filter is reset. */
    @Test
    public void playerListFilters() throws Exception {
        Activity activity = Robolectric.buildActivity(Contact.class).setup().get();
        MediaListAdapter adapter = new MediaListAdapter(activity, items());
        adapter.setFavorites(Arrays.asList("3", "2"));
        // "news" matches item 1 by its name and item 2 by the description "NEWS at nine", so case
        // does not matter.
        adapter.getTextFilter().filter("news");
        idle();
        assertEquals("12", names(adapter));
        adapter.getTextFilter().filter("nine");
        idle();
        assertEquals("2", names(adapter));
        // After "nine" left only item 2, "n" brings back item 1 too, so the search starts again
        // from the full list.
        adapter.getTextFilter().filter("n");
        idle();
        assertEquals("12", names(adapter));
        // Until a reset, every getter hands back the filter made first: here the text one.
        adapter.getCategoryFilter().filter("2");
        idle();
        // The text filter gets "2"; neither names nor descriptions contain "2", so nothing is
        // shown.
        assertEquals("", names(adapter));
        adapter.resetFilter();
        adapter.getCategoryFilter().filter("12");
        idle();
        // "12" matches item 1 through "1|12" and item 3 exactly, but not item 2 with category "2".
        assertEquals("13", names(adapter));
        adapter.resetFilter();
        adapter.getFavoriteFilter().filter("1");
        idle();
        // Favorites were set as "3","2", yet the result is "23": the adapter keeps list order, and
        // the "1" passed here names no item.
        assertEquals("23", names(adapter));
        adapter.resetFilter();
        adapter.getTextFilter().filter("");
        idle();
        assertEquals("123", names(adapter));
    }

    /** A drag up moves the item from its place to the new one, shifting those between down. */
    @Test
    public void dragReorder() throws Exception {
        Main main = StandIn.startMain();
        // Reads the DragListView's private listener through StandIn.field, so a drag end can be
        // fired without touch events.
        DragListView.DragListListener drag = (DragListView.DragListListener) StandIn.field(main.findViewById(R.id.mediaDragList), "mDragListListener");
        // Before the drag the first six were Tone, Tone HLS, Tone file, Tone playlists, Callback
        // tone, JSON tone. Moving index 4 to 1 puts Callback tone second and shifts the three
        // between down one place.
        drag.onItemDragEnded(4, 1);
        // Main.medias is static, so the new order is read from there rather than from the view.
        assertEquals(Arrays.asList("Tone", "Callback tone", "Tone HLS", "Tone file", "Tone playlists", "JSON tone"), names(Main.medias).subList(0, 6));
    }

    private static List<String> names(List<MediaItem> items) {
        List<String> names = new ArrayList<>();
        for (MediaItem item : items)
            names.add(item.getMediaName());
        return names;
    }
}
