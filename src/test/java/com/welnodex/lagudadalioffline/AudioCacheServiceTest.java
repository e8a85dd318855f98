/*
 * Robolectric tests of AudioCacheService sent action intents as Android would, covering download,
 * cancel, delete, and saving, loading and switching cache files. A server on the loopback address
 * serves an audio body in two halves and an empty HTML page. start delivers each intent to one
 * service instance; runStarted pops the next service the cache asked to start and runs it by hand
 * with a parcelled copy of its intent; await idles the main looper until a condition on the
 * service or its recorded broadcasts holds. The release latch lets a test hold a download halfway.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through its intents as Android would. The services it starts are
 * only recorded by Robolectric, so each test runs them in turn; their files come from a server on
 * the loopback address.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions, broadcasts and extras are all named by this prefix followed by a kind and a name,
     * as intent and broadcasts build them.
     */
    private static final String PREFIX = "com.welnodex.lagudadalioffline.";
    /**
     * Each song response writes this text twice, so a whole download holds it twice in a row.
     */
    private static final String PART = "ID3 audio part ";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Copy-on-write because server handler threads add to it while the test thread reads it.
     */
    private final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /** Holds the second half of each song until released. */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private ServiceController<AudioCacheService> controller;
    /**
     * Raised for each start command, so every delivered intent gets its own start id.
     */
    private int startId;

    @Before
    public void startServer() throws Exception {
        // The cache folder is on the external storage, which Robolectric reports as removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of zero makes the server stream the body without a fixed length, so the
            // first half can reach the client before the second is written.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(PART.getBytes());
                body.flush();
                // Holds the second half until the test counts the latch down.
                release.await();
                body.write(PART.getBytes());
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // An empty HTML body under an mp3 name, so only the content type can lead the downloader
        // to refuse it.
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counting down first frees any handler still waiting for the second half before the
        // server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent intent(String action, String extra, String value) {
        // Builds an action under AudioCache.action with a single string extra, both under the
        // package prefix.
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value);
    }

    /** Sends a start intent to the cache service, creating a new one if there is none. */
    private AudioCacheService start(Intent intent) {
        if (controller == null) {
            // The first intent both builds and creates the service; later calls reuse that
            // instance until a test destroys it and clears the controller.
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        return controller.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** Runs the next service the cache started, with the intent parcelled as Android does. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // Robolectric only records started services, so this pops the oldest one and fails if its
        // class is not the expected type.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(type, parcelled(started)).create().startCommand(0, 1);
    }

    private static Intent parcelled(Intent intent) {
        // Writing and reading back through a Parcel means the started service sees only what
        // survives parcelling, as on a real delivery.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start again from the beginning of the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Lets worker threads finish and their broadcasts arrive until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, before the final
        // assert reports the failure.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** @return the given extra of each broadcast with the given action, oldest first */
    private List<String> broadcasts(String action, String extra) {
        List<String> values = new ArrayList<>();
        // A copy: worker threads may still be adding to the recorded list.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ((PREFIX + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra(PREFIX + "extra." + extra));
            }
        }
        return values;
    }

    @Test
    public void downloadFetchesAnAudioFileOnceAndRefusesHtml() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService service = start(intent("DOWNLOAD", "FROM_URI", uri));
        runStarted(FileDownloader.class);
        // The file is written by the downloader's worker, so the test waits rather than checking
        // at once.
        await(() -> service.isCached(uri));

        File file = new File(service.getPath(uri));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertEquals(PART + PART, new String(Files.readAllBytes(file.toPath())));
        assertEquals(Arrays.asList("audio/*"), acceptHeaders);
        assertEquals(Arrays.asList(uri), broadcasts("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        // A successful download broadcasts its status changes in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                broadcasts("AudioCache.broadcast.STATUS_CHANGE", "STATUS"));

        // The file is there, so a second request is answered from the cache.
        start(intent("DOWNLOAD", "FROM_URI", uri));
        // No service is started for the repeat, and the answer is a broadcast naming the cached
        // file's path.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList(file.getPath()), broadcasts("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));

        String page = url("/page.mp3");
        start(intent("DOWNLOAD", "FROM_URI", page));
        runStarted(FileDownloader.class);
        // The HTML page ends in ERROR, with nothing cached and no file left at its path.
        await(() -> service.getStatus(page) == CacheItem.Status.ERROR);
        assertFalse(service.isCached(page));
        assertFalse(new File(service.getPath(page)).exists());
    }

    @Test
    public void cancelDownloadEndsARunningDownloadInCancelled() throws Exception {
        // With a count of one the server holds the second half, so the download stays in
        // DOWNLOADING while it is cancelled.
        release = new CountDownLatch(1);
        String uri = url("/song.mp3");
        AudioCacheService service = start(intent("DOWNLOAD", "FROM_URI", uri));
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        await(() -> service.getStatus(uri) == CacheItem.Status.DOWNLOADING);

        service.cancelDownload(uri);
        // The intent the service started after cancelDownload goes to the same running downloader
        // with start id 2, and only then is the server let go.
        downloader.withIntent(parcelled(shadowOf(app).getNextStartedService())).startCommand(0, 2);
        release.countDown();
        await(() -> service.getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesADownloadedFileAndLeavesUnknownUris() throws Exception {
        String uri = url("/song.mp3");
        // START sets up the service with no file; the test writes a file itself and records its
        // path and downloaded flag directly.
        AudioCacheService service = start(new Intent(PREFIX + "AudioCache.action.START"));
        new File(service.getCacheDirectory()).mkdirs();
        File file = new File(service.generatePath(uri));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(PART.getBytes());
        }
        service.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);

        String unknown = url("/other.mp3");
        // A delete for an unknown URI does not add it, and no broadcast of any kind has been
        // recorded so far.
        start(intent("DELETE", "FROM_URI", unknown));
        assertFalse(service.contains(unknown));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        start(intent("DELETE", "FROM_URI", uri));
        await(() -> !service.isCached(uri));
        assertFalse(file.exists());
        // After deletion the URI keeps status READY, and a single DELETED broadcast names it.
        assertEquals(CacheItem.Status.READY, service.getStatus(uri));
        assertEquals(Arrays.asList(uri), broadcasts("AudioCache.broadcast.DELETED", "FROM_URI"));
    }

    @Test
    public void savedCacheLoadsInANewServiceAndSwitchingSavesBeforeLoading() throws Exception {
        String uri = url("/song.mp3");
        AudioCacheService first = start(new Intent(PREFIX + "AudioCache.action.START"));
        // The path is stored as a plain string and comes back unchanged after saving and loading.
        first.setPath(uri, "/cache/song.mp3");
        first.setDownloaded(uri, true);
        first.setStatus(uri, CacheItem.Status.DOWNLOADED);
        start(intent("SAVE_CACHE", "FILENAME", "a.dat"));
        runStarted(AudioCacheSaver.class);
        await(() -> broadcasts("AudioCache.broadcast.SAVED", "FILENAME").contains("a.dat"));

        // Destroying and clearing the controller makes the next start build a new service, which
        // can only learn the URI by loading a.dat.
        controller.destroy();
        controller = null;
        AudioCacheService second = start(intent("LOAD_CACHE", "FILENAME", "a.dat"));
        runStarted(AudioCacheLoader.class);
        await(() -> second.contains(uri));
        assertEquals("/cache/song.mp3", second.getPath(uri));
        assertTrue(second.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, second.getStatus(uri));

        // b.dat was never saved: the switch saves a.dat, then loads an empty cache.
        second.switchCache("b.dat");
        // The switch starts the saver for the current file, a.dat, before the loader for b.dat.
        ServiceController<AudioCacheSaver> saver = runStarted(AudioCacheSaver.class);
        assertEquals("a.dat", saver.getIntent().getStringExtra(PREFIX + "extra.FILENAME"));
        // Two SAVED broadcasts: the explicit save earlier and the one made by the switch.
        await(() -> broadcasts("AudioCache.broadcast.SAVED", "FILENAME").size() == 2);
        ServiceController<AudioCacheLoader> loader = runStarted(AudioCacheLoader.class);
        assertEquals("b.dat", loader.getIntent().getStringExtra(PREFIX + "extra.FILENAME"));
        await(() -> broadcasts("AudioCache.broadcast.LOADED", "FILENAME").contains("b.dat"));
        // After loading b.dat the URI from a.dat is no longer in the service.
        assertFalse(second.contains(uri));
    }
}
