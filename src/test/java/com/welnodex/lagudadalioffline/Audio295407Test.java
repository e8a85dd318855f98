package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The Audio295407 screen as the launcher starts it, with the real playlist manager and playback
 * service behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio295407Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private AudioService audioService;
    private ActivityController<Audio295407> controller;
    private Audio295407 screen;
    private HttpServer statusServer;
    private String statusPage;
    private int statusRequests;

    @Before
    public void bindTheRealAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An asset is told by its place in the app's package, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        ComponentName name = new ComponentName(app, AudioService.class);
        running.put(name, service);
        audioService = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, audioService.onBind(new Intent(app, AudioService.class)));
    }

    @After
    public void stopStatusServer() {
        if (statusServer != null) {
            statusServer.stop(0);
        }
    }

    /**
     * Starts the screen that the manifest's launcher entry names, and runs what it starts.
     */
    private void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.equals(Audio295407.class.getName())) {
                controller = Robolectric.buildActivity(Audio295407.class, main.setClassName(app, entry.activityInfo.name)).setup();
            }
        }
        screen = controller.get();
        runStartedServices();
    }

    /**
     * Hands each started service its intent, on its one running instance as Android does, and
     * lets the managers' worker threads and then the main thread finish.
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

    private void savePlaylist(AudioItem... tracks) throws Exception {
        new Playlist.PlaylistStorage(new Playlist("Audio295407/playlist_777448_611519_295407", Arrays.asList(tracks)))
                .write(app, "Audio295407_playlist.json");
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < list.getChildCount(); row++) {
            titles.add(((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Long-presses the row, picks its track info entry and waits for the lookup it starts.
     */
    private void showTrackInfo(int row) throws Exception {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), entries.getItemAtPosition(0).toString());
        shadowOf(menu).clickOnItem(0);
        if (screen.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    private AudioItem liveStream() throws Exception {
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        statusServer.createContext("/7.html", exchange -> {
            statusRequests++;
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        return new AudioItem("http://127.0.0.1:" + statusServer.getAddress().getPort() + "/;stream.mp3", "Radio", "Live radio",
                AudioItem.TrackType.LIVE_STREAM);
    }

    @Test
    public void listsThePlaylistItsManagerExpanded() throws Exception {
        launch();
        assertEquals("Dadali Playlist", screen.getTitle().toString());
        assertEquals(Arrays.asList("First tone", "Second tone"), rows());
    }

    @Test
    public void tappingATrackPlaysItThroughAudioService() throws Exception {
        launch();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        runStartedServices();

        assertTrue(audioService.isPlaying());
        assertEquals("Second tone", audioService.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheTagsOfATrackOrThatTheyCouldNotBeRead() throws Exception {
        savePlaylist(new AudioItem("track1.wav", "First tone", "A short tone", AudioItem.TrackType.ASSET),
                new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET));
        try (AssetFileDescriptor file = app.getAssets().openFd("Audio295407/track1.wav")) {
            DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        launch();

        showTrackInfo(0);
        assertEquals("First tone", dialogText(R.id.title_text).getText().toString());
        assertEquals("Singer", dialogText(R.id.artist_text).getText().toString());
        assertEquals("Record", dialogText(R.id.album_text).getText().toString());
        assertEquals("1999", dialogText(R.id.year_text).getText().toString());
        assertEquals("A short tone", dialogText(R.id.description_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_heading).getVisibility());

        showTrackInfo(1);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void liveStreamShowsItsStatusAndOneThatGaveNoneIsNotAskedAgain() throws Exception {
        savePlaylist(liveStream());
        launch();

        statusPage = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>";
        showTrackInfo(0);
        assertEquals("Radio\n\nArtist - Song", dialogText(R.id.title_text).getText().toString());
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().startsWith("Stream is online\nListeners: 12 (9 unique)"));

        statusPage = "<html><body>offline</body></html>";
        showTrackInfo(0);
        showTrackInfo(0);
        assertNull(screen.trackInfoTask);
        assertEquals(2, statusRequests);
        assertEquals("Radio", dialogText(R.id.title_text).getText().toString());
        assertEquals(View.GONE, dialogText(R.id.shoutcast_text).getVisibility());
        assertEquals("Live radio", dialogText(R.id.description_text).getText().toString());
    }

    @Test
    public void playlistSavedByItsManagerIsLoadedOnTheNextStart() throws Exception {
        launch();
        controller.pause().stop().destroy();
        runStartedServices();
        shadowOf(app).clearBroadcastIntents();

        launch();
        assertEquals(Arrays.asList("First tone", "Second tone"), rows());
        assertEquals("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.broadcast.PLAYLIST_LOADED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
