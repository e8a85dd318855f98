/*
 * Loads a saved audio cache map on a worker thread and broadcasts the outcome. Each intent names
 * an app-private file. The map read from it, or an empty map if the file is absent, goes back in a
 * result intent that also carries the file name, so a receiver can tell which file answered. The
 * cancelled flag is set from onDestroy and only chooses the reported action; the map is attached
 * either way.
 */
package com.welnodex.lagudadalioffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the application file FILENAME, one intent at a time on a worker
 * thread, and reports it as AudioCacheLoader.broadcast.LOADED with the map in AUDIO_CACHE, or as
 * CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A load that has not reported yet is cancelled.
     */
    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FILENAME");
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.welnodex.lagudadalioffline.extra.FILENAME", filename);
        // A file that was never saved holds an empty cache. Loading it still records its name in
        // AudioCacheService, so the cache is saved back to it later.
        AudioCacheMap cache = new AudioCacheMap();
        try {
            // Checked first so that a missing file gives an empty map instead of a
            // FileNotFoundException, which would be reported as ERROR.
            if (getFileStreamPath(filename).exists()) {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
                    cache.read(in);
                }
            }
            // Checked only after reading, so a cancel during the read still returns the loaded
            // map, just under CANCELLED.
            resultIntent.setAction(this.cancelled ?
                    "com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.CANCELLED" :
                    "com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.LOADED");
            resultIntent.putExtra("com.welnodex.lagudadalioffline.extra.AUDIO_CACHE", cache);
        }
        catch (IOException e) {
            // An ERROR result carries the file name but no AUDIO_CACHE extra.
            resultIntent.setAction("com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(resultIntent);
    }
}
