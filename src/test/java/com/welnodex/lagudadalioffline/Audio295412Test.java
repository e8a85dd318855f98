/*
 * Robolectric tests of the Audio295412 screen through the ScreenHost rule, covering the list,
 * playback controls, kept shuffle and repeat modes, track info for files and live streams, sounds,
 * sharing, refresh and recreation. Unlike the other screen tests, launch stores the controller and
 * the screen in fields, so every test calls launch before touching them and reassigns screen after
 * each recreation, since the old instance is no longer the one shown.
 */
package com.welnodex.lagudadalioffline;

import static com.welnodex.lagudadalioffline.ScreenHost.assertChecked;
import static com.welnodex.lagudadalioffline.ScreenHost.dialogText;
import static com.welnodex.lagudadalioffline.ScreenHost.row;
import static com.welnodex.lagudadalioffline.ScreenHost.rows;
import static com.welnodex.lagudadalioffline.ScreenHost.sharedText;
import static com.welnodex.lagudadalioffline.ScreenHost.showTrackInfo;
import static com.welnodex.lagudadalioffline.ScreenHost.text;
import static com.welnodex.lagudadalioffline.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
 * The Audio295412 screen as the launcher starts it, with the real player, playlist manager and
 * ringtone service behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class Audio295412Test {
    @Rule
    public final ScreenHost host = new ScreenHost();
    /**
     * Set only by launch, and null until it runs.
     */
    private ActivityController<Audio295412> controller;
    private Audio295412 screen;

    private void launch() throws Exception {
        controller = host.start("Audio295412");
        screen = controller.get();
    }

    @Test
    public void listShowsThePlaylistExpandedFromItsFile() throws Exception {
        launch();

        assertEquals("Dadali Collection", screen.getTitle().toString());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
        // Launching saves the expanded playlist as a JSON file in the app's files folder.
        assertTrue(host.app.getFileStreamPath("Audio295412_playlist.json").exists());
    }

    @Test
    public void controlsAndATapChangeWhatPlays() throws Exception {
        // A first start plays the first track.
        launch();
        assertTrue(host.audioService.isPlaying());
        assertEquals("First tone", text(screen, R.id.track_title));
        // The total time label shows the first track's length as minutes and two-digit seconds.
        assertEquals("1:05", text(screen, R.id.time_total));

        host.tap(screen, 1);
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertEquals("Second tone", text(screen, R.id.track_title));
        // The activated row marks the track now playing.
        assertTrue(row(screen, 1).isActivated());

        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        // Play after pause resumes and brings the pause button back.
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.click(screen, R.id.prev);
        assertEquals("First tone", text(screen, R.id.track_title));
        host.click(screen, R.id.next);
        assertEquals("Second tone", text(screen, R.id.track_title));

        host.selectOption(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Unlike pause, stop clears the track title to an empty string.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() throws Exception {
        launch();
        host.shuffleAndRepeatAll(screen);

        assertChecked(host.restart(controller).get(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
        // Both the shuffle and the repeat mode are checked against the service after the restart.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        // The third tag is null, so its field in the info list is an empty string.
        host.addTags("Audio295412/track1.wav", "Disaat Aku Mencintaimu", "Dadali", null, "2010");
        launch();

        showTrackInfo(screen, 0);
        assertEquals(Arrays.asList("Disaat Aku Mencintaimu", "Dadali", "", "2010", "A short placeholder tone", ""), trackInfo(screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() throws Exception {
        host.savePlaylistWithLiveStream("Audio295412");
        // The status page is set before launch, so the first lookup already finds it.
        host.statusPage = "<html><body>12,1,40,100,9,128,Dadali - Sahabat</body></html>";
        launch();
        assertEquals(Arrays.asList("First tone", "Radio"), rows(screen));

        showTrackInfo(screen, 1);
        // The stream's info joins its name and the page's now-playing text with a blank line,
        // leaves the tag fields empty, and puts the page's numbers in the last field: 12 listeners
        // (9 unique), peak 40, maximum 100, 128 kbps.
        assertEquals(Arrays.asList("Radio\n\nDadali - Sahabat", "", "", "", "Live radio",
                "Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps"), trackInfo(screen));
    }

    @Test
    public void lookupThatEndsAsTheScreenIsRelaunchedShowsUnableToGetTrackInfo() throws Exception {
        host.savePlaylistWithLiveStream("Audio295412");
        host.statusPage = "<html><body>12,1,40,100,9,128,Dadali - Sahabat</body></html>";
        launch();

        // The lookup for row 1 ends while the screen is being relaunched, so a toast shows instead
        // of the dialog.
        host.relaunchAsLookupEnds(controller, 1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() throws Exception {
        launch();
        // The result is checked only through the system default ringtone URI.
        host.chooseSoundAndAllowIt(screen, 0, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        launch();
        assertEquals("Listening to Second tone", sharedText(screen, 1));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        host.savePlaylistWithLiveStream("Audio295412");
        launch();
        assertEquals(Arrays.asList("First tone", "Radio"), rows(screen));

        // Refresh replaces the saved live-stream entry with the file's two tones and leaves the
        // manager's status at SAVED.
        assertEquals(Arrays.asList("First tone", "Second tone"), host.refresh(screen));
        assertEquals(PlaylistStatus.SAVED, Audio295412_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void trackInfoAndNowPlayingComeBackAfterRecreation() throws Exception {
        launch();
        host.tap(screen, 0);
        host.click(screen, R.id.pause);
        showTrackInfo(screen, 1);

        // The recreated screen shows the paused first track, its activated row and the info dialog
        // for row 1 all at once.
        screen = host.recreate(controller);
        assertEquals("First tone", text(screen, R.id.track_title));
        assertTrue(row(screen, 0).isActivated());
        assertEquals("Second tone", dialogText(screen, R.id.title_text));
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));

        // The recreated screen resumes the paused track and goes on from it.
        host.click(screen, R.id.play);
        // Play resumes the track that was paused before recreation rather than starting another.
        assertTrue(host.audioService.isPlaying());
        assertEquals("First tone", host.audioService.getCurrentItem().title);
        // A second recreation keeps the position, so next moves from the first track to the
        // second.
        screen = host.recreate(controller);
        host.click(screen, R.id.next);
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
    }

    @Test
    public void playerThatConnectsAfterTheListStartsTheFirstTrackOnlyWhenStopped() throws Exception {
        host.startTwiceConnectingLate("Audio295412");
    }
}
