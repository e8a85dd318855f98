/*
 * Exercises the first playlist screen end to end through the ScreenHost rule. It covers the list
 * and its saved copy, playback controls and modes, the track-info dialog across recreation and
 * slow lookups, setting sounds through SetRingtoneService with its permission and storage checks,
 * and sharing.
 */
package com.welnodex.lagudadalioffline;

import static com.welnodex.lagudadalioffline.ScreenHost.assertChecked;
import static com.welnodex.lagudadalioffline.ScreenHost.choose;
import static com.welnodex.lagudadalioffline.ScreenHost.confirm;
import static com.welnodex.lagudadalioffline.ScreenHost.dialogText;
import static com.welnodex.lagudadalioffline.ScreenHost.row;
import static com.welnodex.lagudadalioffline.ScreenHost.rows;
import static com.welnodex.lagudadalioffline.ScreenHost.sharedText;
import static com.welnodex.lagudadalioffline.ScreenHost.showTrackInfo;
import static com.welnodex.lagudadalioffline.ScreenHost.text;
import static com.welnodex.lagudadalioffline.ScreenHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The first playlist screen as the launcher starts it, with the real playback service, playlist
 * manager and ringtone service behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class Audio295409Test {
    /**
     * Each test gets a fresh app, audio service and stubbed pages from the rule.
     */
    @Rule
    public final ScreenHost host = new ScreenHost();
    private ActivityController<Audio295409> controller;
    private Audio295409 screen;

    /**
     * launch replaces the controller and the screen, so later helpers use the newest start.
     */
    private void launch() throws Exception {
        controller = host.start("Audio295409");
        screen = controller.get();
    }

    @Test
    public void listShowsThePlaylistTracks() throws Exception {
        launch();
        assertEquals("Dadali Songs", screen.getTitle().toString());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));

        // The playlist expanded at the first start is saved; the next start reads it back.
        screen = host.restart(controller).get();
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
        // Exactly one PLAYLIST_LOADED broadcast is recorded, and it comes from the restart reading
        // back the saved playlist.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(sent ->
                "com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(sent.getAction())).count());
    }

    @Test
    public void tappingATrackPlaysItWithItsTitleSeekBarAndTime() throws Exception {
        launch();
        // Tapping row 1 starts the second track.
        host.tap(screen, 1);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertEquals("Second tone", text(screen, R.id.track_title));
        // The playing row is shown as activated.
        assertTrue(row(screen, 1).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds, 65000, which TimeFormatter
        // prints as "1:05".
        assertEquals(65000, seekBar.getMax());
        assertEquals("1:05", text(screen, R.id.time_total));

        // Two seconds of main-looper time advance the progress to 2000 and the text to "0:02".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(screen, R.id.time_current));

        // Passing true for fromUser makes this a user seek to 30000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        // Dividing by 1000 compares whole seconds, so any position from 30000 to 30999 passes.
        assertEquals(30, host.audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void pausePlayPreviousNextAndStopChangeWhatPlays() throws Exception {
        // A fresh start plays the first track.
        launch();
        assertEquals("First tone", text(screen, R.id.track_title));

        // Pause swaps its own button for play.
        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("First tone", host.audioService.getCurrentItem().title);

        host.click(screen, R.id.next);
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertEquals("Second tone", text(screen, R.id.track_title));

        // prev returns from the second track to the first.
        host.click(screen, R.id.prev);
        assertEquals("First tone", host.audioService.getCurrentItem().title);

        host.selectOption(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Stopping clears the title and resets both the time text and the seek bar to zero.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void whileAnotherPlaylistPlaysNextOnlyMovesTheSelection() throws Exception {
        launch();
        // A playlist from another folder now plays in the service.
        host.audioService.setPlaylist(new Playlist("Audio295411/other", Arrays.asList(
                new AudioItem("other.wav", "Other tone", "", AudioItem.TrackType.ASSET))));

        // performClick is used directly, so no queued service start is expected.
        screen.findViewById(R.id.next).performClick();
        assertTrue(row(screen, 1).isActivated());
        // No service start shows that the player was left alone and only the list selection moved.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKeptAcrossARestart() throws Exception {
        launch();
        // Shuffle toggles on from its default, and a toast confirms it.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // One tap on repeat sets ONE_TRACK and swaps the icon to its repeat-one drawable.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The menu option sets ALL_TRACKS directly rather than cycling through the modes.
        host.selectOption(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        // After the restart, both the menu checks and the service modes still match the last
        // choices.
        assertChecked(host.restart(controller).get(), R.id.shuffle_mode_on, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        // The null title tag again shows that the title comes from the item.
        host.addTags("Audio295409/track1.wav", null, "Singer", "Record", "1999");
        launch();

        showTrackInfo(screen, 0);
        // The description comes from the playlist item, not the tags.
        assertEquals(Arrays.asList("First tone", "Singer", "Record", "1999", "A short placeholder tone", ""), trackInfo(screen));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        // The saved playlist holds only the live stream.
        host.savePlaylist("Audio295409", host.liveStream());
        host.statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        launch();

        showTrackInfo(screen, 0);
        // The song from the status page is appended to the stream's title after a blank line. The
        // other status numbers fill the shoutcast text.
        assertEquals(Arrays.asList("Radio\n\nArtist - Song", "", "", "", "Live radio",
                "Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps"), trackInfo(screen));
    }

    @Test
    public void lookupThatEndsAsTheScreenIsRelaunchedShowsUnableToGetTrackInfo() throws Exception {
        host.savePlaylist("Audio295409", host.liveStream());
        host.statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        launch();

        // The lookup for row 0 ends while the screen is being relaunched.
        host.relaunchAsLookupEnds(controller, 0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoDialogAndStatusTextComeBackAfterRecreation() throws Exception {
        // Preparing track 2 fails with an IOException, so playback reports it cannot play that
        // track.
        ShadowMediaPlayer.addException(host.asset("Audio295409/track2.wav"), new IOException("unreadable"));
        launch();
        host.tap(screen, 1);
        showTrackInfo(screen, 0);

        // Both the error status and the open dialog for row 0 must survive the recreation.
        screen = host.recreate(controller);
        assertEquals("Unable to play Second tone", text(screen, R.id.track_title));
        assertEquals("First tone", dialogText(screen, R.id.title_text));
        assertEquals("A short placeholder tone", dialogText(screen, R.id.description_text));
    }

    @Test
    public void lookupUnderWayStartsAgainAfterRecreation() throws Exception {
        // The paused executor holds the lookup until runAll, so it is still under way when the
        // screen is recreated.
        PausedExecutorService lookups = new PausedExecutorService();
        // Every AsyncTask started from now on goes to this executor.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        launch();
        showTrackInfo(screen, 0);

        screen = host.recreate(controller);
        // The lookup finishes only after recreation, so its result must reach the new screen.
        lookups.runAll();
        ScreenHost.idle();

        // Once the lookup has been handled, no pending item is left.
        assertNull(screen.pendingTrackItem);
        assertEquals("First tone", dialogText(screen, R.id.title_text));
    }

    @Test
    public void setAsNotificationSoundAsksForBothPermissionsThenSetsIt() throws Exception {
        launch();
        // The helper chooses the notification sound for row 0 and allows both permission requests.
        host.chooseSoundAndAllowIt(screen, 0, R.string.audio_context_menu_notification_sound);
        // A default notification uri shows that the whole flow ran through SetRingtoneService.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withBothPermissionsAnAlarmSoundIsSetAtOnceAndRingtonesNeedAPhone() throws Exception {
        // Mounted storage and the write permission granted up front mean no prompt appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        // The started intent carries the three extras that onStartCommand reads, under the
        // service's key prefix.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem track = set.getParcelableExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Second tone", track.title);
        // The screen's folder is the one the service resolves asset paths against.
        assertEquals("Audio295409", set.getStringExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_FOLDER"));
        // 0 is used as the default here, so a missing extra would fail the check.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_TYPE", 0));

        // Without a phone, the long-press menu must leave out the ringtone entry.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        row(screen, 0).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Checks every menu entry, so the ringtone entry cannot appear at any position.
        for (int i = 0; i < entries.getCount(); i++) {
            assertFalse(entries.getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_ringtone)));
        }
    }

    @Test
    public void soundsAreRefusedWithoutPermissionOrStorageOrForALiveStream() throws Exception {
        // Row 1 of this saved playlist is a live stream.
        host.savePlaylistWithLiveStream("Audio295409");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();

        // The app tells why it needs storage before asking; the user then refuses.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        // The rationale dialog comes before the system request. Confirming it triggers the request
        // that is denied below.
        confirm(screen, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied request starts no service.
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(screen, 1, R.string.audio_context_menu_alarm_sound);
        // The live stream is refused even with the permission granted.
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, a track is refused as well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Cannot set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        launch();
        // Sharing row 1 names that row's track.
        assertEquals("Listening to Second tone", sharedText(screen, 1));

        // The toolbar's share action tells what plays now.
        host.selectOption(screen, R.id.share);
        // A fresh start plays the first track, so the toolbar's share action names it.
        assertEquals("Listening to First tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedTextNamesArtistAlbumAndYearAndAStreamsAddress() throws Exception {
        AudioItem song = new AudioItem("track1.wav", "Song", "", AudioItem.TrackType.ASSET);
        // No album is set, so only the artist and year appear in the parentheses.
        song.artist = "Ann";
        song.year = "1999";
        AudioItem radio = host.liveStream();
        host.savePlaylist("Audio295409", song, radio);
        launch();

        // The tag values follow the title in parentheses, separated by a comma.
        assertEquals("Listening to Song (Ann, 1999)", sharedText(screen, 0));
        // A stream adds its uri after its title instead of tags.
        assertEquals("Listening to Radio " + radio.uri, sharedText(screen, 1));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        // The saved one-track playlist is what the first start shows.
        host.savePlaylist("Audio295409", new AudioItem("track1.wav", "Old tone", "", AudioItem.TrackType.ASSET));
        launch();
        assertEquals(Arrays.asList("Old tone"), rows(screen));

        // Refreshing asks the manager to expand the playlist again, replacing the saved track with
        // the two bundled tracks.
        assertEquals(Arrays.asList("First tone", "Second tone"), host.refresh(screen));
    }

    @Test
    public void playerThatConnectsAfterTheListStartsTheFirstTrackOnlyWhenStopped() throws Exception {
        // The host starts the screen twice with the player connecting after the list is ready, and
        // checks that the first track starts only when nothing was playing.
        host.startTwiceConnectingLate("Audio295409");
    }
}
