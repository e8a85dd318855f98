/*
 * Drives the Audio295407 screen through the ScreenHost rule, which starts it, taps rows, saves
 * playlists and sets tags and a stream status page. The tests check the list, playback, the
 * track-info dialog and the saved playlist.
 */
package com.welnodex.lagudadalioffline;

import static com.welnodex.lagudadalioffline.ScreenHost.dialogText;
import static com.welnodex.lagudadalioffline.ScreenHost.rows;
import static com.welnodex.lagudadalioffline.ScreenHost.showTrackInfo;
import static com.welnodex.lagudadalioffline.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio295407 screen as the launcher starts it, with the real playlist manager and playback
 * service behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class Audio295407Test {
    /**
     * The rule owns the app, the audio service and the stubbed status page that each test reads.
     */
    @Rule
    public final ScreenHost host = new ScreenHost();
    private ActivityController<Audio295407> controller;
    private Audio295407 screen;

    /**
     * Each launch replaces both the controller and the screen, so the fields always refer to the
     * latest start.
     */
    private void launch() throws Exception {
        controller = host.start("Audio295407");
        screen = controller.get();
    }

    @Test
    public void listsThePlaylistItsManagerExpanded() throws Exception {
        launch();
        assertEquals("Dadali Playlist", screen.getTitle().toString());
        // The rows follow the playlist order.
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
    }

    @Test
    public void tappingATrackPlaysItThroughAudioService() throws Exception {
        launch();
        // Row 1 is the second track.
        host.tap(screen, 1);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheTagsOfATrackOrThatTheyCouldNotBeRead() throws Exception {
        // The second item has no tags added for it, so its lookup finds nothing.
        host.savePlaylist("Audio295407", new AudioItem("track1.wav", "First tone", "A short tone", AudioItem.TrackType.ASSET),
                new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET));
        // The null title tag shows that the dialog takes its title from the item.
        host.addTags("Audio295407/track1.wav", null, "Singer", "Record", "1999");
        launch();

        showTrackInfo(screen, 0);
        // The six entries are title, artist, album, year, description and shoutcast text.
        assertEquals(Arrays.asList("First tone", "Singer", "Record", "1999", "A short tone", ""), trackInfo(screen));
        // The empty shoutcast text goes with the shoutcast heading being hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_heading).getVisibility());
        // Android shows the open dialog again on the recreated screen.
        screen = host.recreate(controller);
        assertEquals(Arrays.asList("First tone", "Singer", "Record", "1999", "A short tone", ""), trackInfo(screen));

        showTrackInfo(screen, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // A failed lookup shows only the toast. No dialog with id 3 is kept.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void liveStreamShowsItsStatusAndOneThatGaveNoneIsNotAskedAgain() throws Exception {
        host.savePlaylist("Audio295407", host.liveStream());
        launch();

        // The stubbed page returns 12 listeners, 9 unique, and the song "Artist - Song", which all
        // appear in the dialog.
        host.statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        showTrackInfo(screen, 0);
        assertEquals("Radio\n\nArtist - Song", dialogText(screen, R.id.title_text));
        assertTrue(dialogText(screen, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));

        host.statusPage = "<html><body>offline</body></html>";
        // The first lookup makes request 1, and this offline lookup makes request 2. The next call
        // gives no status and sends no new request, so the count stays at 2.
        showTrackInfo(screen, 0);
        showTrackInfo(screen, 0);
        // No lookup task is left running after the repeat.
        assertNull(screen.trackInfoTask);
        assertEquals(2, host.statusRequests);
        // Without a status, the title shows no song and the shoutcast text is empty.
        assertEquals(Arrays.asList("Radio", "", "", "", "Live radio", ""), trackInfo(screen));
    }

    @Test
    public void playlistSavedByItsManagerIsLoadedOnTheNextStart() throws Exception {
        launch();
        // Destroying the screen lets the manager queue its save as a started service, which
        // runServices runs.
        controller.pause().stop().destroy();
        host.runStartedServices();
        // Clearing the recorded broadcasts makes index 0 the first broadcast of the second start.
        shadowOf(host.app).clearBroadcastIntents();

        launch();
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
        assertEquals("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.broadcast.PLAYLIST_LOADED",
                shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }
}
