/*
 * Saves an audio cache map on a worker thread and broadcasts the outcome with the file name
 * attached. The map is taken from the request intent's AUDIO_CACHE parcel. A cancel seen before
 * writing starts skips the file entirely; once writing begins, it runs to the end.
 */
package com.welnodex.lagudadalioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the application file FILENAME, one intent at a time on a worker
 * thread, and reports it as AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile so the worker thread sees the flag that onDestroy sets on the main thread.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A save that has not started writing yet is cancelled.
     */
    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.welnodex.lagudadalioffline.extra.AUDIO_CACHE");
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.welnodex.lagudadalioffline.extra.FILENAME", filename);
        if (this.cancelled) {
            resultIntent.setAction("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.CANCELLED");
        }
        else {
            // MODE_PRIVATE replaces any earlier contents. Closing the stream at the end of the try
            // block flushes the buffer.
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
                cache.write(out);
                // The close runs after this line, so an IOException from the final flush still
                // switches the action to ERROR in the catch.
                resultIntent.setAction("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.SAVED");
            }
            catch (IOException e) {
                resultIntent.setAction("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.ERROR");
            }
        }
        sendBroadcast(resultIntent);
    }
}
