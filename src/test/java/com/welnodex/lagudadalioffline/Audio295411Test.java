/*
 * Robolectric tests that start the Audio295411 screen through the ScreenHost rule, drive it with
 * taps, button clicks and option choices, and check both its views and the audio service the host
 * exposes. Each test gets a fresh screen from launch. The static ScreenHost helpers read rows,
 * view text and dialog fields, while the host instance carries the app, a status page string for
 * live streams, and actions such as restart and recreate. ManagedDialogsShadow is installed for
 * every test so dialogs can be looked up by id through shadowOf.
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
 * The Audio295411 screen started from its launcher entry, with the real services it starts and
 * binds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class Audio295411Test {
    /**
     * JUnit needs a rule field to be public; a new host is made with each test instance, so no
     * state passes between tests.
     */
    @Rule
    public final ScreenHost host = new ScreenHost();

    private ActivityController<Audio295411> launch() throws Exception {
        // The same name prefixes the playlist file and the tagged track path used below, as in
        // Audio295411_playlist.json and Audio295411/track1.wav.
        return host.start("Audio295411");
    }

    @Test
    public void launchListsThePlaylistExpandedFromItsFile() throws Exception {
        Audio295411 screen = launch().get();

        assertEquals("Dadali Hits", screen.getTitle().toString());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
    }

    @Test
    public void controlsAndATapChangeWhatPlays() throws Exception {
        Audio295411 screen = launch().get();
        // A fresh start plays the first track.
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("First tone", text(screen, R.id.track_title));

        // Row index 1 is the second row, so both the service and the title label move to "Second
        // tone".
        host.tap(screen, 1);
        assertEquals("Second tone", host.audioService.getNowPlayingText());
        assertEquals("Second tone", text(screen, R.id.track_title));

        // Pausing swaps the two buttons: play shows and pause is hidden.
        host.click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Prev from the paused second track goes back to the first and starts it playing, which
        // brings the pause button back.
        host.click(screen, R.id.prev);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getPlaybackState());
        assertEquals("First tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.click(screen, R.id.next);
        assertEquals("Second tone", text(screen, R.id.track_title));

        // Stop is reached through the options menu rather than a button, and it leaves play
        // visible.
        host.selectOption(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() throws Exception {
        ActivityController<Audio295411> first = launch();
        host.shuffleAndRepeatAll(first.get());

        // restart gives a new screen instance, so the checked radio ids and the service's repeat
        // mode show what the first screen kept.
        assertChecked(host.restart(first).get(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        // The title tag is null, so the info title falls back to the row's own name, "First tone";
        // the last field stays empty for a file track.
        host.addTags("Audio295411/track1.wav", null, "Dadali", "Sendiri", "2010");
        Audio295411 screen = launch().get();

        showTrackInfo(screen, 0);

        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        assertEquals(Arrays.asList("First tone", "Dadali", "Sendiri", "2010", "A short placeholder tone", ""), trackInfo(screen));
    }

    @Test
    public void liveStreamInfoShowsItsStatusOrAFailureToast() throws Exception {
        host.savePlaylistWithLiveStream("Audio295411");
        Audio295411 screen = launch().get();
        assertEquals(Arrays.asList("First tone", "Radio"), rows(screen));

        showTrackInfo(screen, 1);
        // With no status page set the lookup fails with a toast, and neither the dialog with id 3
        // nor the info dialog is left.
        assertEquals("Unable to reach the stream's server for track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));

        // Worked example: this page gives 12 listeners with 9 unique, and the text after the last
        // comma becomes the now-playing title that ends the dialog title.
        host.statusPage = "<html><body>12,1,40,100,9,128,Dadali - Disaat Aku Mencintaimu</body></html>";
        showTrackInfo(screen, 1);
        assertTrue(shadowOf(screen).getDialogById(2).isShowing());
        assertTrue(dialogText(screen, R.id.title_text).endsWith("Dadali - Disaat Aku Mencintaimu"));
        // Only the start is checked, because the status text goes on with more lines after the
        // listener count.
        assertTrue(dialogText(screen, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
    }

    @Test
    public void notificationSoundIsSetThroughThePermissionSteps() throws Exception {
        Audio295411 screen = launch().get();
        // Row 0 becomes the default notification sound once the helper has gone through the
        // permission steps; a non-null URI is all that is checked.
        host.chooseSoundAndAllowIt(screen, 0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        assertEquals("Listening to Second tone", sharedText(launch().get(), 1));
    }

    @Test
    public void refreshExpandsThePlaylistAgainThroughItsManager() throws Exception {
        Audio295411 screen = launch().get();
        // Deleting the saved playlist file makes refresh expand the playlist again, which writes
        // the file back and leaves the manager's status at SAVED.
        host.app.deleteFile("Audio295411_playlist.json");

        assertEquals(Arrays.asList("First tone", "Second tone"), host.refresh(screen));
        assertEquals(PlaylistStatus.SAVED, Audio295411_PlaylistManager.readStatus(host.app));
        assertTrue(host.app.getFileStreamPath("Audio295411_playlist.json").exists());
    }

    @Test
    public void trackInfoDialogComesBackAfterRecreation() throws Exception {
        ActivityController<Audio295411> controller = launch();
        showTrackInfo(controller.get(), 1);
        assertTrue(shadowOf(controller.get()).getDialogById(2).isShowing());

        // After recreation the info dialog for row 1 is back with its title and description, and
        // the list still holds both tones.
        Audio295411 screen = host.recreate(controller);
        assertEquals("Second tone", dialogText(screen, R.id.title_text));
        assertEquals("Tones listed in more.m3u", dialogText(screen, R.id.description_text));
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
    }

    @Test
    public void playerThatConnectsAfterTheListStartsTheFirstTrackOnlyWhenStopped() throws Exception {
        // All checks for this case are made inside the host helper.
        host.startTwiceConnectingLate("Audio295411");
    }
}
