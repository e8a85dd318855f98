package com.welnodex.lagudadalioffline;

/**
 * Receives the tags that ArtworkLoadTask or ItemInfoTask read, on the main thread.
 */
public interface FetchListener {

    /**
     * @param trackInfo the file's tags, or null when the file could not be read
     */
    void onTrackInfoFetched(TrackInfo trackInfo);
}
