/*
 * Robolectric tests of the Audio295415 screen through the ScreenHost rule, checking what the
 * screen shows and what the audio service it binds is doing after each tap, click or option
 * choice. Each test calls launch for a fresh screen; the static helpers read rows, text and dialog
 * fields, and the host carries the app, a status page string with a count of status requests, and
 * restart, recreate and refresh actions. Live-stream tests save a playlist whose second row is a
 * stream before launching, then set the status page the lookup reads.
 */
package com.welnodex.lagudadalioffline;

import static com.welnodex.lagudadalioffline.ScreenHost.assertChecked;
import static com.welnodex.lagudadalioffline.ScreenHost.dialogText;
import static com.welnodex.lagudadalioffline.ScreenHost.rows;
import static com.welnodex.lagudadalioffline.ScreenHost.sharedText;
import static com.welnodex.lagudadalioffline.ScreenHost.showTrackInfo;
import static com.welnodex.lagudadalioffline.ScreenHost.text;
import static com.welnodex.lagudadalioffline.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio295415 screen started from its launcher entry, with the real services it starts and
 * binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class Audio295415Test {
    @Rule
    public final ScreenHost host = new ScreenHost();

    /**
     * The name also prefixes the playlist file and the tagged track path used below.
     */
    private ActivityController<Audio295415> launch() throws Exception {
        return host.start("Audio295415");
    }

    @Test
    public void launchListsThePlaylistExpandedFromItsFile() throws Exception {
        Audio295415 screen = launch().get();

        assertEquals("Dadali Favourites", screen.getTitle().toString());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
    }

    @Test
    public void controlsAndATapChangeWhatPlays() throws Exception {
        Audio295415 screen = launch().get();
        // A fresh start plays the first track once the list is there.
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("First tone", text(screen, R.id.track_title));

        // Row index 1 is the second row.
        host.tap(screen, 1);
        assertEquals("Second tone", text(screen, R.id.track_title));

        host.click(screen, R.id.pause);
        // Pausing shows the play button in place of pause.
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Prev from the paused second track plays the first again, which shows the pause button.
        host.click(screen, R.id.prev);
        assertEquals("First tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.click(screen, R.id.next);
        assertEquals("Second tone", text(screen, R.id.track_title));

        // Stop goes through the options menu rather than a button.
        host.selectOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());

        // Play after stop starts the track that was current when it stopped, the second one, not
        // the first row.
        host.click(screen, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("Second tone", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() throws Exception {
        ActivityController<Audio295415> first = launch();
        host.shuffleAndRepeatAll(first.get());

        // The new screen instance from restart shows the modes the first one chose, and the
        // service keeps repeating all tracks.
        assertChecked(host.restart(first).get(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheFileTagsEachInItsOwnField() throws Exception {
        // All four tags are set, and each shows in its own field, ahead of the description and an
        // empty last field.
        host.addTags("Audio295415/track1.wav", "Disaat Aku Mencintaimu", "Dadali", "Sendiri", "2010");
        Audio295415 screen = launch().get();

        showTrackInfo(screen, 0);

        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        assertEquals(Arrays.asList("Disaat Aku Mencintaimu", "Dadali", "Sendiri", "2010", "A short placeholder tone", ""), trackInfo(screen));
    }

    @Test
    public void liveStreamInfoShowsItsStatusUntilTheStatusPageFails() throws Exception {
        host.savePlaylistWithLiveStream("Audio295415");
        Audio295415 screen = launch().get();
        assertEquals(Arrays.asList("First tone", "Radio"), rows(screen));

        // Worked example: this page gives 12 listeners with 9 unique, and the text after the last
        // comma is the now-playing title.
        host.statusPage = "<html><body>12,1,40,100,9,128,Dadali - Disaat Aku Mencintaimu</body></html>";
        showTrackInfo(screen, 1);
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        // The title is the stream name and the page's now-playing text with a blank line between.
        assertEquals("Radio\n\nDadali - Disaat Aku Mencintaimu", dialogText(screen, R.id.title_text));
        assertTrue(dialogText(screen, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));

        // A status page that cannot be read shows the stream's own title, and that stream is not
        // asked again.
        host.statusPage = null;
        // Worked number: one request came from the earlier lookup and one from this failed call,
        // so the repeat call below makes none and the count stays at 2.
        showTrackInfo(screen, 1);
        showTrackInfo(screen, 1);
        assertEquals(2, host.statusRequests);
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        // With the page unread the dialog still shows, with only the stream's name, its "Live
        // radio" description and an empty status field.
        assertEquals(Arrays.asList("Radio", "", "", "", "Live radio", ""), trackInfo(screen));
    }

    @Test
    public void progressDialogWithoutALookupShowsTheFailureToast() throws Exception {
        // recreate hands back the new screen instance of the launched controller.
        Audio295415 screen = host.recreate(launch());
        // Android brings back a progress dialog that was up when the screen went; its lookup ended
        // with the old screen, so the new one has no track to look up.
        screen.showDialog(3);
        // Idling the main looper runs the work the dialog posted, so the toast and the dismissal
        // happen before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The dialog with id 3 is gone once the failure toast has shown.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void ringtoneIsSetThroughThePermissionSteps() throws Exception {
        Audio295415 screen = launch().get();
        host.chooseSoundAndAllowIt(screen, 0, R.string.audio_context_menu_ringtone);
        // Only the system default ringtone URI is checked after the permission steps.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        assertEquals("Listening to Second tone", sharedText(launch().get(), 1));
    }

    @Test
    public void refreshExpandsThePlaylistAgainThroughItsManager() throws Exception {
        Audio295415 screen = launch().get();
        // Deleting the saved file makes refresh expand the playlist again and write the file back,
        // with the manager's status at SAVED.
        host.app.deleteFile("Audio295415_playlist.json");

        assertEquals(Arrays.asList("First tone", "Second tone"), host.refresh(screen));
        assertEquals(PlaylistStatus.SAVED, Audio295415_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audio295415_playlist.json").exists());
    }

    @Test
    public void trackInfoAndStatusTextComeBackAfterRecreation() throws Exception {
        ActivityController<Audio295415> controller = launch();
        showTrackInfo(controller.get(), 1);
        assertTrue(shadowOf(controller.get()).getDialogById(2).isShowing());

        // The info dialog for row 1 comes back with its title and description.
        Audio295415 screen = host.recreate(controller);
        assertEquals("Second tone", dialogText(screen, R.id.title_text));
        assertEquals("Tones listed in more.m3u", dialogText(screen, R.id.description_text));
        // The now-playing label still shows the first track after recreation.
        assertEquals("First tone", text(screen, R.id.track_title));
        // The recreated screen leaves the player as it was: still the first track, started once.
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        // The list still holds both tones after recreation.
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
    }

    @Test
    public void playerThatConnectsAfterTheListStartsTheFirstTrackOnlyWhenStopped() throws Exception {
        host.startTwiceConnectingLate("Audio295415");
    }
}
