package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio295415 screen started from its launcher entry, with the real services it starts and
 * binds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio295415Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private AudioService audioService;
    private HttpServer server;
    private String statusPage;
    private int statusRequests;

    @Before
    public void bindTheRealPlayer() throws Exception {
        // The player and the tag reader open their own descriptors, so an asset is known by its
        // place in the apk.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        for (String track : new String[] {"track1.wav", "track2.wav"}) {
            ShadowMediaPlayer.addMediaInfo(asset(track), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        ComponentName name = new ComponentName(app, AudioService.class);
        running.put(name, player);
        audioService = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, audioService.onBind(new Intent(app, AudioService.class)));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private DataSource asset(String track) throws Exception {
        try (AssetFileDescriptor file = app.getAssets().openFd("Audio295415/" + track)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /**
     * Starts the screen with the launcher's intent for its manifest entry, then lets the services
     * it starts answer.
     */
    private ActivityController<Audio295415> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(Audio295415.class.getName())) {
                main.setClassName(app, entry.activityInfo.name);
            }
        }
        assertNotNull(main.getComponent());
        ActivityController<Audio295415> screen = Robolectric.buildActivity(Audio295415.class, main).setup();
        runStartedServices();
        return screen;
    }

    /**
     * Hands each started service its intent on its one running instance, as Android does, until
     * none is left, and waits for the playlist manager's worker thread.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController service = running.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService((Class) Class.forName(intent.getComponent().getClassName())).create();
                running.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, 1);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < list.getChildCount(); row++) {
            titles.add(((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Long-presses the row and picks the context menu entry, as the user does.
     */
    private static void pick(Activity screen, int row, int entry) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(entry).equals(entries.getItemAtPosition(i).toString())) {
                shadowOf(entries).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No context menu entry " + screen.getString(entry));
    }

    private static String shown(Dialog dialog, int id) {
        TextView text = (TextView) dialog.findViewById(id);
        return (text.getVisibility() == TextView.VISIBLE) ? text.getText().toString() : "";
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
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("First tone", title(screen));

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runStartedServices();
        assertEquals("Second tone", title(screen));

        screen.findViewById(R.id.pause).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.prev).performClick();
        runStartedServices();
        assertEquals("First tone", title(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.next).performClick();
        runStartedServices();
        assertEquals("Second tone", title(screen));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());

        screen.findViewById(R.id.play).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals("Second tone", title(screen));
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextStart() throws Exception {
        ActivityController<Audio295415> first = launch();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();

        Audio295415 next = launch().get();
        Menu menu = shadowOf(next).getOptionsMenu();
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheFileTagsEachInItsOwnField() throws Exception {
        DataSource source = asset("track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Disaat Aku Mencintaimu");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dadali");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sendiri");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        Audio295415 screen = launch().get();

        pick(screen, 0, R.string.audio_context_menu_track_info);

        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Disaat Aku Mencintaimu", shown(info, R.id.title_text));
        assertEquals("Dadali", shown(info, R.id.artist_text));
        assertEquals("Sendiri", shown(info, R.id.album_text));
        assertEquals("2010", shown(info, R.id.year_text));
        assertEquals("A short placeholder tone", shown(info, R.id.description_text));
    }

    /**
     * A playlist the screen saved earlier, with an asset track and a live stream at this test's
     * status page server.
     */
    private void savePlaylistWithLiveStream() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            byte[] body = statusPage == null ? new byte[0] : statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statusPage == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        Playlist saved = new Playlist("Audio295415/playlist_777448_611519_295415", Arrays.asList(
                new AudioItem("track1.wav", "First tone", "A short placeholder tone", AudioItem.TrackType.ASSET),
                new AudioItem(stream, "Dadali Radio", "Live", AudioItem.TrackType.LIVE_STREAM)));
        new Playlist.PlaylistStorage(saved).write(app, "Audio295415_playlist.json");
    }

    @Test
    public void liveStreamInfoShowsItsStatusUntilTheStatusPageFails() throws Exception {
        savePlaylistWithLiveStream();
        Audio295415 screen = launch().get();
        assertEquals(Arrays.asList("First tone", "Dadali Radio"), rows(screen));

        statusPage = "<html><body>12,1,40,100,9,128,Dadali - Disaat Aku Mencintaimu</body></html>";
        pick(screen, 1, R.string.audio_context_menu_track_info);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Dadali Radio\n\nDadali - Disaat Aku Mencintaimu", shown(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
        // Robolectric prepares a managed dialog only when it creates it, Android on every
        // showDialog, so the shown dialog is dropped rather than only closed.
        screen.removeDialog(2);

        // A status page that cannot be read shows the stream's own title, and that stream is not
        // asked again.
        statusPage = null;
        pick(screen, 1, R.string.audio_context_menu_track_info);
        pick(screen, 1, R.string.audio_context_menu_track_info);
        assertEquals(2, statusRequests);
        info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Dadali Radio", shown(info, R.id.title_text));
        assertEquals("", shown(info, R.id.shoutcast_text));
    }

    @Test
    public void progressDialogWithoutALookupShowsTheFailureToast() throws Exception {
        ActivityController<Audio295415> controller = launch();
        controller.recreate();
        // Android brings back a progress dialog that was up when the screen went; its lookup ended
        // with the old screen, so the new one has no track to look up.
        controller.get().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void ringtoneIsSetThroughThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        Audio295415 screen = launch().get();

        pick(screen, 0, R.string.audio_context_menu_ringtone);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        runStartedServices();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private void allowWriteSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void shareSendsTheTrackAsText() throws Exception {
        Audio295415 screen = launch().get();

        pick(screen, 1, R.string.audio_context_menu_share);

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Second tone", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainThroughItsManager() throws Exception {
        Audio295415 screen = launch().get();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        app.deleteFile("Audio295415_playlist.json");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runStartedServices();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio295415_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio295415_playlist.json").exists());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(screen));
    }

    @Test
    public void trackInfoAndStatusTextComeBackAfterRecreation() throws Exception {
        ActivityController<Audio295415> controller = launch();
        pick(controller.get(), 1, R.string.audio_context_menu_track_info);
        assertTrue(shadowOf(controller.get()).getDialogById(2).isShowing());

        controller.recreate();
        runStartedServices();
        // Robolectric's showDialog keeps its own table of dialogs, which the instance state does
        // not carry, so the managed dialog is shown again here as Android does on restore.
        controller.get().showDialog(2);

        Dialog info = shadowOf(controller.get()).getDialogById(2);
        assertEquals("Second tone", shown(info, R.id.title_text));
        assertEquals("Tones listed in more.m3u", shown(info, R.id.description_text));
        assertEquals("First tone", title(controller.get()));
        // The recreated screen leaves the player as it was: still the first track, started once.
        assertEquals(AudioService.PlaybackState.Playing, audioService.getPlaybackState());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows(controller.get()));
    }
}
