/*
 * Runs MediaFetcher against a local HTTP server that serves a status page, and ArtworkLoadTask
 * against a bundled audio asset, recording every callback into one list in arrival order. The
 * server's handler reads the page field on each request, so a test sets page before calling fetch;
 * while it is null the server answers 404 with no body. fetch blocks on the task and then drains
 * the main looper, so callbacks posted there have run before the assertions read calls.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoFetchTest {

    private HttpServer server;
    private String page;
    /**
     * Callback arguments in arrival order: a FetchResult per completion, a URL then an Integer
     * code per error, or a TrackInfo from the artwork task.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which fetch reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path answers; the tests rely on the fetcher turning the stream URL built in
        // fetch into a request for /7.html.
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String fetch() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        MediaFetcher fetcher = new MediaFetcher(new MediaFetcher.FetchCallback() {
            @Override
            public void onFetchComplete(FetchResult result) {
                calls.add(result);
            }

            @Override
            public void onFetchError(String failedUrl, int code) {
                calls.add(failedUrl);
                calls.add(code);
            }
        });
        fetcher.execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    @Test
    public void statusPageIsParsed() throws Exception {
        // The first six comma-separated fields are numbers; the title keeps its own comma, so
        // everything after the sixth comma must be taken as the song title.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
        fetch();
        FetchResult result = (FetchResult) calls.get(0);
        assertEquals(1, calls.size());
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Artist - Song, live", result.getSongTitle());
    }

    @Test
    public void badPagesReportTheirUrlThenAnEmptyResult() throws Exception {
        // page is still null here, so this first request gets a 404.
        String url = fetch();
        page = "<html><body>offline</body></html>";
        fetch();
        // Each failure adds three entries, the URL, the code (-1 for the 404, -3 for the
        // unparsable page) and the shared empty result, so index 3 holds the URL again.
        assertEquals(url, calls.get(0));
        assertEquals(-1, calls.get(1));
        assertSame(FetchResult.empty(), calls.get(2));
        assertEquals(-3, calls.get(4));
        assertSame(FetchResult.empty(), calls.get(5));
    }

    @Test
    public void artworkLoadTaskReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio295409/track2.wav");
        // The shadow matches metadata by this descriptor, offset and length, so the task must read
        // the same range of the asset to see these tags.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new ArtworkLoadTask(calls::add).execute(file).get();
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Song", info.title);
        assertEquals("Singer", info.artist);
        assertEquals("Record", info.album);
        assertEquals("1999", info.year);
    }
}
