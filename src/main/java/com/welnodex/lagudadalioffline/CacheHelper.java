/*
 * Declares, per identifier, the queries and setters of a cache entry's status, progress, path and
 * downloaded flag, plus path helpers; CacheListener lets a client follow status changes as they
 * happen.
 */
package com.welnodex.lagudadalioffline;

/**
 * The cache queries and updates that AudioCacheService offers its bound clients. Items are
 * identified by their file URI.
 */
public interface CacheHelper {

    /**
     * Told of every status change of an item.
     */
    interface CacheListener {
        void onStatusChanged(String identifier, CacheItem.Status status);
    }

    CacheItem getItem(String identifier);

    /**
     * @return the folder that holds the downloaded files
     */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String identifier, int progress);

    /**
     * Records progress and status in one call.
     */
    void setItemStatus(String identifier, int progress, CacheItem.Status status);

    void setStatus(String identifier, CacheItem.Status status);

    void setPath(String identifier, String path);

    void setDownloaded(String identifier, boolean downloaded);

    boolean contains(String identifier);

    boolean isCached(String identifier);

    CacheItem.Status getStatus(String identifier);

    String getPath(String identifier);

    String getFileName(String identifier);

    String generatePath(String identifier);
}
