/*
 * Lists every state a playlist manager reports. Loading ends fresh, stale, not found, failed or
 * cancelled. Expanding has running, done, failed and cancelled states, and saving has running,
 * done and failed.
 */
package com.welnodex.lagudadalioffline;

/**
 * What a playlist manager is doing or last did. The managers store the constant's name in their
 * shared preferences and send it in their broadcasts, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
