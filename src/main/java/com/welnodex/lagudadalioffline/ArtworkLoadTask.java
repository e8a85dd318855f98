/*
 * Gives ItemInfoTask a data source for tracks stored in the app's assets. The caller opens the
 * descriptor and passes it to execute; this class points the retriever at the descriptor's offset
 * and length, then closes it.
 */
package com.welnodex.lagudadalioffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, given as an AssetFileDescriptor, off the
 * main thread, and closes the file.
 */
public class ArtworkLoadTask extends ItemInfoTask {

    public ArtworkLoadTask(FetchListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        // The cast fails for any other source type, so only asset descriptors may be passed to
        // this task.
        AssetFileDescriptor file = (AssetFileDescriptor) source;
        try {
            // The retriever holds its own copy of the descriptor once this returns.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        } finally {
            try {
                // Closing happens in finally, so the descriptor is released even when
                // setDataSource throws.
                file.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
