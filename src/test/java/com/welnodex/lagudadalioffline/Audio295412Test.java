package com.welnodex.lagudadalioffline;

import static com.welnodex.lagudadalioffline.ScreenHost.choose;
import static com.welnodex.lagudadalioffline.ScreenHost.dialogText;
import static com.welnodex.lagudadalioffline.ScreenHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio295412 screen as the launcher starts it, with the real player, playlist manager and
 * ringtone service behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class Audio295412Test {
    private ScreenHost host;
    private ActivityController<Audio295412> controller;
    private Audio295412 screen;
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
        controller = host.start(host.launcherIntent("Audio295412"));
        screen = controller.get();
    }

    /**
     * Saves a playlist whose second track is a live stream with a status page, for the screen to
     * load instead of its resources.
     */
    private void savePlaylistWithLiveStream() throws Exception {
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        statusServer.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Dadali - Sahabat</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        String stream = "http://127.0.0.1:" + statusServer.getAddress().getPort() + "/;stream.mp3";
        new Playlist.PlaylistStorage(new Playlist("Audio295412/playlist_777448_611519_295412", Arrays.asList(
                new AudioItem("track1.wav", "First tone", "A short placeholder tone", AudioItem.TrackType.ASSET),
                new AudioItem(stream, "Dadali Radio", "Live", AudioItem.TrackType.LIVE_STREAM))))
                .write(host.app, "Audio295412_playlist.json");
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void chooseTrackInfo(int row) throws Exception {
        choose(screen, row, R.string.audio_context_menu_track_info);
        ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
        ScreenHost.idle();
    }

    @Test
    public void listShowsThePlaylistExpandedFromItsFile() throws Exception {
        launch();

        assertEquals("Dadali Collection", screen.getTitle().toString());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
        assertTrue(host.app.getFileStreamPath("Audio295412_playlist.json").exists());
    }

    @Test
    public void controlsAndATapChangeWhatPlays() throws Exception {
        // A first start plays the first track.
        launch();
        assertTrue(host.audioService.isPlaying());
        assertEquals("First tone", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));

        list().getChildAt(1).performClick();
        host.runStartedServices();
        assertEquals("Second tone", host.audioService.getCurrentItem().title);
        assertEquals("Second tone", text(R.id.track_title));
        assertTrue(list().getChildAt(1).isActivated());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.prev);
        assertEquals("First tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Second tone", text(R.id.track_title));

        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.stop, 0);
        host.runStartedServices();
        assertTrue(host.audioService.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        for (String toast : new String[] {"Repeating the current song", "Repeating all songs"}) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        controller.pause().stop().destroy();
        host.runStartedServices();

        launch();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheFileTags() throws Exception {
        DataSource track = host.asset("Audio295412/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_TITLE, "Disaat Aku Mencintaimu");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dadali");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        launch();

        chooseTrackInfo(0);

        assertEquals("Disaat Aku Mencintaimu", dialogText(R.id.title_text));
        assertEquals("Dadali", dialogText(R.id.artist_text));
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("2010", dialogText(R.id.year_text));
        assertEquals("A short placeholder tone", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStatus() throws Exception {
        savePlaylistWithLiveStream();
        launch();
        assertEquals(Arrays.asList("First tone", "Dadali Radio"), rows(screen));

        chooseTrackInfo(1);

        assertEquals("Dadali Radio\n\nDadali - Sahabat", dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        assertEquals("Live", dialogText(R.id.description_text));
    }

    @Test
    public void lookupThatEndsAsTheScreenIsRelaunchedShowsUnableToGetTrackInfo() throws Exception {
        savePlaylistWithLiveStream();
        launch();
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        choose(screen, 1, R.string.audio_context_menu_track_info);
        ScreenHost.idle();

        // The status arrives and its display is queued; the state is saved before it runs.
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller.pause().stop().destroy();
        Robolectric.buildActivity(Audio295412.class, host.launcherIntent("Audio295412")).setup(state);
        ScreenHost.idle();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForBothPermissionsThenSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        launch();

        choose(screen, 0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("package:com.welnodex.lagudadalioffline", settings.intent.getDataString());

        // The user allows it on the system screen, then the storage permission.
        host.setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.runStartedServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        launch();

        choose(screen, 1, R.string.audio_context_menu_share);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Second tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManager() throws Exception {
        savePlaylistWithLiveStream();
        launch();
        assertEquals(Arrays.asList("First tone", "Dadali Radio"), rows(screen));

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.runStartedServices();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
        assertEquals(PlaylistStatus.SAVED, Audio295412_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void trackInfoAndNowPlayingComeBackAfterRecreation() throws Exception {
        launch();
        list().getChildAt(1).performClick();
        host.runStartedServices();
        chooseTrackInfo(0);

        controller.recreate();
        screen = controller.get();
        host.runStartedServices();

        assertEquals("Second tone", text(R.id.track_title));
        assertEquals("First tone", dialogText(R.id.title_text));
        assertEquals("A short placeholder tone", dialogText(R.id.description_text));
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
    }
}
