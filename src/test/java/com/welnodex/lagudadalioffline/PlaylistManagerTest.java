/*
 * Runs one suite against each of five playlist-manager IntentServices, each given as its class
 * plus accessors for its static current playlist and its stored status. A test sets the current
 * playlist, starts the service with an action intent named after the manager, then drains the
 * worker looper and the main looper. It then reads the broadcasts the manager sent, matched by
 * exact action, and the status it keeps for the application. Track data comes from resource arrays
 * named after the manager, such as Audio295409_track_files.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each of the five playlist managers, started as Android starts it, on its own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are shared by every manager; only the action names carry the manager's name.
     */
    private static final String EXTRA = "com.welnodex.lagudadalioffline.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as a load's maximum age; old.json is backdated by two of
     * these.
     */
    private static final long DAY = 86400000L;

    /**
     * The manager's name labels each parameterized run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // The managers name their accessors differently, so method references give the tests one
        // shape.
        return Arrays.asList(
                manager("Audio295407", Audio295407_PlaylistManager.class, Audio295407_PlaylistManager::getCachedPlaylist,
                        Audio295407_PlaylistManager::setCachedPlaylist, Audio295407_PlaylistManager::readStatus),
                manager("Audio295409", Audio295409_PlaylistManager.class, Audio295409_PlaylistManager::getCurrentPlaylist,
                        Audio295409_PlaylistManager::setCurrentPlaylist, Audio295409_PlaylistManager::getStatus),
                manager("Audio295411", Audio295411_PlaylistManager.class, Audio295411_PlaylistManager::getCurrentPlaylist,
                        Audio295411_PlaylistManager::setCurrentPlaylist, Audio295411_PlaylistManager::readStatus),
                manager("Audio295412", Audio295412_PlaylistManager.class, Audio295412_PlaylistManager::getPlaylist,
                        Audio295412_PlaylistManager::setPlaylist, Audio295412_PlaylistManager::getStatus),
                manager("Audio295415", Audio295415_PlaylistManager.class, Audio295415_PlaylistManager::getCurrentPlaylist,
                        Audio295415_PlaylistManager::setCurrentPlaylist, Audio295415_PlaylistManager::readStatus));
    }

    private static Object[] manager(String name, Class<? extends IntentService> type, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        // The order must match the constructor's parameters.
        return new Object[] {name, type, current, setCurrent, status};
    }

    private final String name;
    private final Class<? extends IntentService> type;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlaylistManagerTest(String name, Class<? extends IntentService> type, Supplier<Playlist> current,
            Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
        this.name = name;
        this.type = type;
        this.current = current;
        this.setCurrent = setCurrent;
        this.status = status;
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksAndModes() throws Exception {
        // Shuffle and repeat are set so the load can be checked to restore them.
        Playlist saved = screenPlaylist();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setCurrent.accept(saved);
        // SAVE writes whatever playlist the manager currently holds, so setCurrent has to come
        // first.
        run(request("SAVE", "saved.json"));
        assertEquals("saved.json", sent("PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));

        // Clearing the current playlist means only the load can bring it back.
        setCurrent.accept(null);
        // The file was written moments ago, well inside the one-day limit, so the status is FRESH.
        run(request("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
        assertEquals(1, sent("PLAYLIST_LOADED").size());
        Playlist loaded = current.get();
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            // Tracks are compared index by index, so the order must survive the round trip.
            assertTrue(AudioItem.sameTrack(saved.getItem(i), loaded.getItem(i)));
        }
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
    }

    @Test
    public void missingOrOldPlaylistIsNotLoaded() throws Exception {
        // Nothing has been saved under this name, so the first report is NOT_FOUND.
        run(request("LOAD", "missing.json"));
        setCurrent.accept(screenPlaylist());
        run(request("SAVE", "old.json"));
        // Backdating by two days puts the file past one day's age.
        app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * DAY);
        run(request("LOAD", "old.json"));

        assertEquals(Arrays.asList("NOT_FOUND", "STALE"), statuses("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, status.apply(app));
    }

    @Test
    public void loadWithoutFileNameIsAnError() throws Exception {
        // An empty file name reports ERROR_LOADING rather than a not-loaded status.
        run(request("LOAD", ""));
        assertEquals(Arrays.asList("ERROR_LOADING"), statuses("ERROR"));
    }

    @Test
    public void expandTurnsThePlaylistFileIntoTracksAndSaves() throws Exception {
        // The placeholder has only an id; expansion fills in its tracks from the resource arrays.
        Playlist placeholder = placeholder();
        placeholder.artist = "Dadali";
        placeholder.description = "Their songs";
        placeholder.category = "Pop";
        placeholder.imageUrl = "cover.png";
        setCurrent.accept(placeholder);
        // SAVE_AFTER_EXPANDING also writes the result to expanded.json, which gives exactly one
        // PLAYLIST_SAVED.
        run(expandRequest("files").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(name + "/playlist", sent("PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current.get();
        assertEquals(2, expanded.size());
        assertEquals("First tone", expanded.getItem(0).title);
        // The track URI is the bare file name from the array.
        assertEquals("track2.wav", expanded.getTrackUri(1));
        assertEquals("Second tone", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isAsset());
        // The expanded playlist keeps what the placeholder said of it, each in its own field.
        assertEquals(Arrays.asList("Dadali", "Their songs", "Pop", "cover.png"),
                Arrays.asList(expanded.artist, expanded.description, expanded.category, expanded.imageUrl));
        assertEquals(1, sent("PLAYLIST_SAVED").size());
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void unreadablePlaylistFileIsAnExpandError() throws Exception {
        setCurrent.accept(placeholder());
        // The titles stand in for the files, so the playlist-type entry names no asset.
        run(expandRequest("titles"));

        // The failed expansion broadcasts nothing as expanded, and its error names the playlist.
        assertEquals(0, sent("PLAYLIST_EXPANDED").size());
        assertEquals(Arrays.asList("ERROR_EXPANDING"), statuses("ERROR"));
        assertEquals(name + "/playlist", sent("ERROR").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsTheLoadAndExpansionWaitingBehindIt() throws Exception {
        setCurrent.accept(placeholder());
        // Only created here, so commands can queue before the worker handles any of them.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type).create();
        CountDownLatch busy = new CountDownLatch(1);
        // A task that blocks on the latch keeps the worker busy, so all three commands queue
        // behind it.
        new Handler(worker(controller.get())).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        controller.withIntent(request("LOAD", "missing.json")).startCommand(0, 1);
        controller.withIntent(expandRequest("files")).startCommand(0, 2);
        // A null file name leaves out the FILENAME extra.
        controller.withIntent(request("CANCEL", null)).startCommand(0, 3);
        // The worker is released only once everything has queued, and idle then runs it all.
        busy.countDown();
        idle(controller.get());

        // Each request is reported once, as cancelled, and the expansion's cancel is the last word.
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
        // Neither cancelled request delivered its usual result broadcast.
        assertEquals(0, sent("PLAYLIST_NOT_LOADED").size() + sent("PLAYLIST_EXPANDED").size());
    }

    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = name + "/playlist";
        // Builds a full playlist from the manager's four track arrays.
        return expander.withResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
    }

    private Playlist placeholder() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = name + "/playlist";
        return expander.build();
    }

    private int array(String kind) {
        // For example, manager Audio295409 and kind files look up Audio295409_track_files;
        // getIdentifier gives 0 when no such array exists.
        return app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent request(String action, String fileName) {
        // The action carries the manager's name, and the intent is explicit, so it reaches the
        // class under test.
        Intent intent = new Intent("com.welnodex.lagudadalioffline." + name + ".PlaylistManager.action." + action, null, app, type);
        // A null file name leaves the FILENAME extra out.
        return (fileName == null) ? intent : intent.putExtra(EXTRA + "FILENAME", fileName);
    }

    private Intent expandRequest(String files) {
        // The files argument picks the array used as file names, which lets a test pass titles in
        // their place.
        return request("EXPAND", "expanded.json").putExtra(EXTRA + "FILES_RES_ID", array(files))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles")).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
    }

    /**
     * Starts the manager with the request and waits until its worker thread has handled it.
     */
    private void run(Intent request) throws Exception {
        // The service is created and started as Android starts it, and the test waits until both
        // loopers are idle.
        idle(Robolectric.buildService(type, request).create().startCommand(0, 1).get());
    }

    private static void idle(IntentService service) throws Exception {
        // The worker goes first, so anything it posts to the main thread is run by the second
        // idle.
        shadowOf(worker(service)).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Looper worker(IntentService service) throws Exception {
        // IntentService keeps its worker looper in the private field mServiceLooper, which is read
        // by reflection.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper)looper.get(service);
    }

    private List<Intent> sent(String broadcast) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.welnodex.lagudadalioffline." + name + ".PlaylistManager.broadcast." + broadcast).equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    private List<String> statuses(String broadcast) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : sent(broadcast)) {
            // One status per broadcast, in send order.
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        return statuses;
    }
}
