/*
 * Single-value enum naming the only playback kind, streaming.
 */
package com.welnodex.lagudadalioffline;

/**
 * How the screens have their tracks played: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
