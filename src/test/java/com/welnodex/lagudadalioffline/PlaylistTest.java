/*
 * Checks how Playlist steps through its tracks, how it shuffles and whether a set of resource
 * arrays can be expanded, under Robolectric so resources resolve. Every playlist is built by the
 * tracks helper through PlaylistExpander, with each track typed ASSET. The first test walks one
 * playlist through every repeat mode, and the second compares a shuffled playlist with one that
 * copied its order.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application, which supplies the resources that expand and isExpandable read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // A new playlist has no current track, so its index is -1 and the first MANUAL step lands
        // on index 0.
        Playlist playlist = tracks("a", "b", "c");
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.isCurrentIndex(0));

        // With repeat off, stepping past the last track returns false and leaves "c" current.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals("c", playlist.getCurrentItem().uri);

        // ONE_TRACK with an AUTOMATIC advance returns true but keeps index 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        // With repeat off, stepping back from the first track returns false and keeps index 0.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.moveToPrevious());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnceAndCanBeCopied() {
        String[] uris = {"a", "b", "c", "d", "e", "f", "g", "h"};
        Playlist shuffled = tracks(uris);
        Playlist copy = tracks(uris);
        // Both playlists are put in SHUFFLE mode before the order is made and copied.
        shuffled.shuffleMode = copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        // Copying from a playlist of the same eight tracks succeeds, while a two-track source is
        // refused; the loop below then shows that the refusal left the copied order in place.
        assertTrue(copy.copyShuffleOrder(shuffled));
        assertFalse(copy.copyShuffleOrder(tracks("a", "b")));

        Set<Integer> visited = new HashSet<>();
        // The loop ends when moveToNext returns false, and at every step the copy must land on the
        // same index; eight distinct indices afterwards show that every track was reached.
        while (shuffled.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(copy.moveToNext(Playlist.AdvanceReason.MANUAL));
            assertEquals(shuffled.getCurrentIndex(), copy.getCurrentIndex());
            visited.add(shuffled.getCurrentIndex());
        }
        assertEquals(uris.length, visited.size());
    }

    @Test
    public void playlistWithAPlaylistFileIsExpandable() {
        // The track types array makes the resources expandable, while the titles array passed in
        // its place does not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio295409_track_types, R.array.Audio295409_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio295409_track_titles, R.array.Audio295409_track_files));
    }

    /**
     * The uris array fills all three string arguments ahead of the types, so each track's uri is
     * also its other two strings.
     */
    private Playlist tracks(String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistExpander("Audio295409/test", "Test").expand(app, uris, uris, uris, types).build();
    }
}
