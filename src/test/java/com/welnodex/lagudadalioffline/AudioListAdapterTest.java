/*
 * Tests that AudioListAdapter binds one row per playlist track, marks the playlist's current track
 * as activated, and routes taps and long presses to its listeners. The nested Host activity plays
 * all three listener roles and records what reaches it. setUp builds a two-track playlist with
 * index 1 current, puts the adapter in a RecyclerView and sets that list as the activity's
 * content, so the rows exist as children before each test runs.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    /** Hosts the list the way a playlist screen does and records what reaches it. */
    public static class Host extends Activity
            implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
        /**
         * -1 means no tap has arrived yet, since row positions start at 0.
         */
        int clicked = -1;
        ContextMenu contextMenu;
        int selectedItemId = -1;

        @Override
        public void onItemClick(int position) {
            clicked = position;
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            contextMenu = menu;
            // The row position becomes the item id, which lets the selection test tell which row's
            // menu was used.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            selectedItemId = item.getItemId();
            // Returning true reports the selection as handled.
            return true;
        }
    }

    private Host host;
    private RecyclerView list;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        Playlist playlist = new Playlist("songs/playlist", Arrays.asList(
                new AudioItem("one.mp3", "One", "", AudioItem.TrackType.ASSET),
                new AudioItem("two.mp3", "Two", "", AudioItem.TrackType.ASSET)));
        // With the second track current, only row 1 should come out activated.
        playlist.setCurrentIndex(1);

        list = new RecyclerView(host, null);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new AudioListAdapter(host, host, host, playlist, R.layout.audio_list_row_audio295409));
        // Once the list is the activity's content it is laid out, so getChildAt can reach both
        // rows.
        host.setContentView(list);
    }

    @Test
    public void bindsOneRowPerTrackAndMarksTheCurrentOne() {
        assertEquals(2, list.getChildCount());
        assertEquals("One", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Two", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(1).isActivated());
    }

    @Test
    public void tapPlaysAndLongPressOpensTheMenuTheActivityHandles() {
        list.getChildAt(1).performClick();
        assertEquals(1, host.clicked);

        assertTrue(list.getChildAt(0).performLongClick());
        // Item 0 was added by onCreateItemContextMenu for the long-pressed row 0, so its id should
        // come back through onContextItemSelected as 0.
        host.contextMenu.performIdentifierAction(0, 0);
        assertEquals(0, host.selectedItemId);
    }
}
