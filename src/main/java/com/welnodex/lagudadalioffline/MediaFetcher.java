/*
 * Given a stream's address, fetches the server's status page at /7.html on the same host and port,
 * strips its HTML and splits the comma list into a FetchResult. Failures are recorded as an error
 * code on the worker thread; onPostExecute then reports the error and substitutes
 * FetchResult.empty(), so onFetchComplete never receives null.
 */
package com.welnodex.lagudadalioffline;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of the SHOUTcast server a live stream comes from, off the main
 * thread, and hands the parsed figures to its callback on the main thread.
 */
public class MediaFetcher extends AsyncTask<String, Void, FetchResult> implements TaskHandle {

    /**
     * The status page could not be read.
     */
    static final int ERROR_UNREADABLE = -1;
    /**
     * The status page was read but holds no stream figures.
     */
    static final int ERROR_UNPARSABLE = -3;

    public interface FetchCallback {

        void onFetchComplete(FetchResult result);

        /**
         * Called before onFetchComplete(FetchResult.empty()) when the stream gave no figures.
         *
         * @param url  the stream's address, so a screen can skip it next time
         * @param code -1 when the status page could not be read, -3 when it held no figures
         */
        void onFetchError(String url, int code);
    }

    private final FetchCallback callback;
    private String url;
    /**
     * Set by doInBackground and read by onPostExecute; AsyncTask runs the two in that order on
     * different threads.
     */
    private int errorCode;

    public MediaFetcher(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FetchResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            // The absolute path replaces the stream's path but keeps scheme, host and port: a
            // stream on port 8000 with path /live resolves to the same host and port with path
            // /7.html.
            page = read(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_UNREADABLE;
            return null;
        }
        FetchResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_UNPARSABLE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        if (result == null) {
            callback.onFetchError(url, errorCode);
            result = FetchResult.empty();
        }
        callback.onFetchComplete(result);
    }

    private static String read(URL statusPage) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        // The server answers anything but a browser with the stream itself.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // Ten seconds each for connecting and for reading, so a silent server fails with a timeout
        // IOException instead of holding the task.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // A non-200 answer counts as unreadable, error code -1.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The page's text is "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title" inside HTML tags; the song title may itself hold commas.
     */
    private static FetchResult parse(String page) {
        // Tags are removed, then the split is limited to seven parts so commas in the title
        // survive: "<body>3,1,10,100,5,128,A, B</body>" gives current 3, status 1, peak 10, max
        // 100, unique 5, bitrate 128, title "A, B".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas, or a non-number among the first six values, counts as unparsable,
        // error -3.
        if (values.length < 7) {
            return null;
        }
        try {
            return new FetchResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
