/*
 * Runs queued download requests one after another: each checks the target file, connects with the
 * caller's Accept header, rejects listed content types, then copies the body while watching a
 * field that a cancel request sets from the main thread. The copy loop sees that field between
 * chunks. The result broadcast always carries the source URI, and DOWNLOADING is only sent once
 * the response has been accepted.
 */
package com.welnodex.lagudadalioffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file per intent, one at a time on a worker thread, and reports each as
 * FileDownloader.broadcast.DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. CANCEL is handled in
 * onStartCommand on the main thread, so the field it sets is volatile.
 */
public class FileDownloader extends IntentService {

    /**
     * URI whose download is to stop, or null.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request takes effect right away, instead of after the download it stops.
        if (intent != null && "com.welnodex.lagudadalioffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            this.cancelledUri = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FROM_URI");
        }
        // The cancel intent is still passed on, so it is queued like any other and later reaches
        // onHandleIntent, which drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.welnodex.lagudadalioffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // cancellation is handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.TO_PATH");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.welnodex.lagudadalioffline.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel only reaches a download that is running, so an earlier one is forgotten here.
        this.cancelledUri = null;

        // Every outcome reuses this intent, so listeners can match the result to its request by
        // FROM_URI.
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", fromUri);
        try {
            File file = new File(toPath);
            // Without OVERWRITE an existing file ends the request as ERROR before any connection
            // is made; with it, FileOutputStream later truncates the file.
            if (file.exists() && !intent.getBooleanExtra("com.welnodex.lagudadalioffline.extra.OVERWRITE", false)) {
                throw new IOException(toPath + " already exists");
            }
            // A malformed URI throws MalformedURLException, an IOException, so it too ends as an
            // ERROR broadcast.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    intent.getStringExtra("com.welnodex.lagudadalioffline.extra.ACCEPT_HEADER"));
            try (InputStream in = connection.getInputStream()) {
                // An error page, for example, comes as text/html: it is refused before a file is
                // made.
                String mimeType = connection.getContentType();
                // Parameters are cut off before comparing: "text/html; charset=UTF-8" is checked
                // as "text/html". A missing header or a missing list lets any type through.
                if (mimeType != null && unacceptableMimeTypes != null
                        && unacceptableMimeTypes.contains(mimeType.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.welnodex.lagudadalioffline.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.welnodex.lagudadalioffline.extra.TO_PATH", toPath);
                sendBroadcast(downloadingIntent);

                // copy returns false only when a cancel for this URI stopped it; read or write
                // failures throw and end up in the catch below.
                if (copy(in, file, fromUri)) {
                    resultIntent.setAction("com.welnodex.lagudadalioffline.FileDownloader.broadcast.DOWNLOADED");
                    resultIntent.putExtra("com.welnodex.lagudadalioffline.extra.TO_PATH", toPath);
                    resultIntent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY",
                            intent.getBooleanExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", false));
                }
                else {
                    resultIntent.setAction("com.welnodex.lagudadalioffline.FileDownloader.broadcast.CANCELLED");
                }
            }
            finally {
                // Runs whether the copy finished, was cancelled or threw, after try-with-resources
                // has already closed the response stream.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Error broadcasts carry the exception message and no TO_PATH.
            resultIntent.setAction("com.welnodex.lagudadalioffline.FileDownloader.broadcast.ERROR");
            resultIntent.putExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(resultIntent);
    }

    /**
     * Copies the response into the file until it ends or its download is cancelled. A download
     * that does not end leaves no partial file behind.
     *
     * @return true if the whole response was copied
     */
    private boolean copy(InputStream in, File file, String fromUri) throws IOException {
        // complete stays false unless the loop ran out of data, so an exception from read or write
        // also deletes the file in the finally block.
        boolean complete = false;
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // The read comes first, so a chunk read just after a cancel is dropped rather than
            // written; comparing the URI lets a cancel meant for another download pass by.
            while ((count = in.read(buffer)) != -1 && !fromUri.equals(this.cancelledUri)) {
                out.write(buffer, 0, count);
            }
            // count is -1 only when the stream ended; a cancel leaves the last chunk's length in
            // it.
            complete = count == -1;
        }
        finally {
            if (!complete) {
                file.delete();
            }
        }
        return complete;
    }
}
