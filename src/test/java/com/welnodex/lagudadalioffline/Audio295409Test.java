package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The first playlist screen as the launcher starts it, with the real playback service, playlist
 * manager and ringtone service behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class Audio295409Test {
    private static final String PLAYLIST_ID = "Audio295409/playlist_777448_611519_295409";

    private ScreenHost host;
    private ActivityController<Audio295409> controller;
    private Audio295409 screen;
    private HttpServer statusServer;

    @Before
    public void setUp() {
        host = new ScreenHost();
    }

    @After
    public void stopStatusServer() {
        if (statusServer != null) {
            statusServer.stop(0);
        }
    }

    private void launch() throws Exception {
        controller = host.start(host.launcherIntent("Audio295409"));
        screen = controller.get();
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        host.runStartedServices();
        launch();
    }

    /**
     * A playlist saved before the start, which the screen then loads instead of its resources.
     */
    private void savePlaylist(AudioItem... tracks) throws Exception {
        new Playlist.PlaylistStorage(new Playlist(PLAYLIST_ID, Arrays.asList(tracks))).write(host.app, "Audio295409_playlist.json");
    }

    /**
     * A live stream whose server's status page reads as given.
     */
    private AudioItem liveStream(String statusPage) throws Exception {
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        statusServer.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        return new AudioItem("http://127.0.0.1:" + statusServer.getAddress().getPort() + "/;stream.mp3", "Radio", "Live radio",
                AudioItem.TrackType.LIVE_STREAM);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < list().getChildCount(); row++) {
            titles.add(((TextView) list().getChildAt(row).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void selectOption(int id) throws Exception {
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        host.runStartedServices();
    }

    /**
     * Long-presses the row and picks the entry of its context menu.
     */
    private void choose(int row, int entry) {
        list().getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("No entry " + screen.getString(entry));
    }

    /**
     * Picks the entry and says yes to the question it asks.
     */
    private void chooseAndConfirm(int row, int entry, int question) {
        choose(row, entry);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(question), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
    }

    private void finishTrackInfoLookup() throws Exception {
        ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
        ScreenHost.idle();
    }

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen, dialog.getOwnerActivity());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void setWriteSettingsMode(int mode) {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), "com.welnodex.lagudadalioffline", mode);
    }

    @Test
    public void listShowsThePlaylistTracks() throws Exception {
        launch();
        assertEquals("Dadali Songs", screen.getTitle().toString());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows());

        // The playlist expanded at the first start is saved; the next start reads it back.
        restart();
        assertEquals(Arrays.asList("First tone", "Second tone"), rows());
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(sent ->
                "com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(sent.getAction())).count());
    }

    @Test
    public void tappingATrackPlaysItWithItsTitleSeekBarAndTime() throws Exception {
        launch();
        list().getChildAt(1).performClick();
        host.runStartedServices();

        assertTrue(host.audioService.isPlaying());
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertEquals("Second tone", text(R.id.track_title));
        assertTrue(list().getChildAt(1).isActivated());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(65000, seekBar.getMax());
        assertEquals("1:05", text(R.id.time_total));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ScreenHost.idle();
        assertEquals(30, host.audioService.getCurrentPosition() / 1000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void pausePlayPreviousNextAndStopChangeWhatPlays() throws Exception {
        // A fresh start plays the first track.
        launch();
        assertEquals("First tone", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("First tone", host.audioService.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertEquals("Second tone", text(R.id.track_title));

        click(R.id.prev);
        assertEquals("First tone", host.audioService.getCurrentItem().title);

        selectOption(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void whileAnotherPlaylistPlaysNextOnlyMovesTheSelection() throws Exception {
        launch();
        host.audioService.setPlaylist(new Playlist("Audio295411/other", Arrays.asList(
                new AudioItem("other.wav", "Other tone", "", AudioItem.TrackType.ASSET))));

        screen.findViewById(R.id.next).performClick();
        assertTrue(list().getChildAt(1).isActivated());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shuffleAndRepeatChangeTheModesAndAreKeptAcrossARestart() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        selectOption(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());

        restart();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        DataSource track = host.asset("Audio295409/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        launch();

        choose(0, R.string.audio_context_menu_track_info);
        finishTrackInfoLookup();

        assertEquals("First tone", dialogText(R.id.title_text));
        assertEquals("Singer", dialogText(R.id.artist_text));
        assertEquals("Record", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("A short placeholder tone", dialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() throws Exception {
        savePlaylist(liveStream("<html><body>12,1,40,100,9,128,Artist - Song</body></html>"));
        launch();

        choose(0, R.string.audio_context_menu_track_info);
        finishTrackInfoLookup();

        assertEquals("Radio\n\nArtist - Song", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("Live radio", dialogText(R.id.description_text));
    }

    @Test
    public void lookupThatEndsAsTheScreenIsRelaunchedShowsUnableToGetTrackInfo() throws Exception {
        savePlaylist(liveStream("<html><body>12,1,40,100,9,128,Artist - Song</body></html>"));
        launch();
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        choose(0, R.string.audio_context_menu_track_info);
        ScreenHost.idle();

        // The result arrives and its display is queued; Android relaunches a screen within one
        // message, so the state is saved before the queued display runs.
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        Robolectric.buildActivity(Audio295409.class, host.launcherIntent("Audio295409")).setup(state);

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoDialogAndStatusTextComeBackAfterRecreation() throws Exception {
        ShadowMediaPlayer.addException(host.asset("Audio295409/track2.wav"), new IOException("unreadable"));
        launch();
        list().getChildAt(1).performClick();
        host.runStartedServices();
        choose(0, R.string.audio_context_menu_track_info);
        finishTrackInfoLookup();

        controller.recreate();
        screen = controller.get();
        host.runStartedServices();

        assertEquals("Unable to play Second tone", text(R.id.track_title));
        assertEquals("First tone", dialogText(R.id.title_text));
        assertEquals("A short placeholder tone", dialogText(R.id.description_text));
    }

    @Test
    public void lookupUnderWayStartsAgainAfterRecreation() throws Exception {
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        launch();
        choose(0, R.string.audio_context_menu_track_info);
        ScreenHost.idle();

        controller.recreate();
        screen = controller.get();
        lookups.runAll();
        ScreenHost.idle();

        assertNull(screen.pendingTrackItem);
        assertEquals("First tone", dialogText(R.id.title_text));
    }

    @Test
    public void setAsNotificationSoundAsksForBothPermissionsThenSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        launch();

        chooseAndConfirm(0, R.string.audio_context_menu_notification_sound, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.welnodex.lagudadalioffline", settings.intent.getDataString());

        // The user allows it on the system screen, then the storage permission.
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withBothPermissionsAnAlarmSoundIsSetAtOnceAndRingtonesNeedAPhone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        choose(1, R.string.audio_context_menu_alarm_sound);
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem track = set.getParcelableExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_ITEM");
        assertEquals("Second tone", track.title);
        assertEquals("Audio295409", set.getStringExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_TYPE", 0));

        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        list().getChildAt(0).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            assertFalse(entries.getItemAtPosition(i).toString().equals(screen.getString(R.string.audio_context_menu_ringtone)));
        }
    }

    @Test
    public void soundsAreRefusedWithoutPermissionOrStorageOrForALiveStream() throws Exception {
        savePlaylist(new AudioItem("track1.wav", "First tone", "", AudioItem.TrackType.ASSET), liveStream("offline"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();

        // The app tells why it needs storage before asking; the user then refuses.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        chooseAndConfirm(0, R.string.audio_context_menu_alarm_sound, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(host.app).getNextStartedService());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Cannot set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        launch();
        choose(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Second tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // The toolbar's share action tells what plays now.
        selectOption(R.id.share);
        assertEquals("Listening to First tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedTextNamesArtistAlbumAndYearAndAStreamsAddress() throws Exception {
        AudioItem song = new AudioItem("track1.wav", "Song", "", AudioItem.TrackType.ASSET);
        song.artist = "Ann";
        song.year = "1999";
        AudioItem radio = liveStream("offline");
        savePlaylist(song, radio);
        launch();

        choose(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Song (Ann, 1999)", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Radio " + radio.uri, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        savePlaylist(new AudioItem("track1.wav", "Old tone", "", AudioItem.TrackType.ASSET));
        launch();
        assertEquals(Arrays.asList("Old tone"), rows());

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();

        assertEquals(Arrays.asList("First tone", "Second tone"), rows());
        assertFalse(refresh.isActionViewExpanded());
    }
}
