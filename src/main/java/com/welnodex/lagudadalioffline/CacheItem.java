/*
 * A plain mutable record of one cached file's status, download progress, local path and whether
 * the download finished; the cache map reads and writes the public fields directly.
 */
package com.welnodex.lagudadalioffline;

/**
 * One entry of the audio cache: the state of a remote file and of its local copy.
 */
public class CacheItem {

    /**
     * Download states, and the playback states the screens set on cached items.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public int progress;
    /**
     * Local path of the copy, or "" before one is assigned.
     */
    public String path = "";
    public boolean downloaded;

    /**
     * @return a new item that is in no cache
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
