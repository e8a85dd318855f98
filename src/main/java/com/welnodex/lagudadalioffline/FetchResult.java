/*
 * Immutable snapshot of a stream server's figures, built by MediaFetcher from its status page; a
 * single all-zero instance stands for missing data.
 */
package com.welnodex.lagudadalioffline;

/**
 * Status of a live stream as its server's status page reports it: whether the stream is up, its
 * listener counts, its bitrate and the song now playing.
 */
public class FetchResult {

    /**
     * Zero counts and an empty title, so screens can show it without null checks.
     */
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    /**
     * Non-zero while the stream is online.
     */
    public final int streamStatus;
    public final int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    /**
     * Arguments follow the order of the status page's comma-separated values, not the order of the
     * fields: current listeners, status, peak, max, unique, bitrate, title.
     */
    FetchResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one result that stands for "no stream data"; callers compare against it by reference.
     */
    public static FetchResult empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
