/*
 * Runs MediaMetadataRetriever on a worker thread over the first source given to execute, builds a
 * TrackInfo from it, and hands the result, or null on failure, to the listener on the main thread.
 */
package com.welnodex.lagudadalioffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the audio file at a uri (a path or an http address) off the main thread.
 */
public class ItemInfoTask extends AsyncTask<Object, Void, TrackInfo> implements TaskHandle {

    private final FetchListener listener;

    public ItemInfoTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only sources[0] is used; a bad path or a source that is no String throws a
            // RuntimeException, which turns into null.
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to free
            }
        }
    }

    void setDataSource(MediaMetadataRetriever retriever, Object uri) {
        retriever.setDataSource((String) uri, new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoFetched(trackInfo);
    }
}
