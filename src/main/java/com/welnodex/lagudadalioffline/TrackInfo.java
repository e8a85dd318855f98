/*
 * Copies four metadata tags out of a retriever into plain fields.
 */
package com.welnodex.lagudadalioffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. Each field is null when the file does not carry that tag.
 */
public class TrackInfo {

    /**
     * Each field is set once in the constructor. The retriever is not kept afterwards.
     */
    public final String title, artist, album, year;

    /**
     * Reads the tags from a retriever whose data source is already set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        // The title tag is read here, but TrackTagsListener shows the item's own title instead.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
