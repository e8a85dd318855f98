/*
 * Turns playback positions into short text.
 */
package com.welnodex.lagudadalioffline;

import java.util.Locale;

/**
 * Formats playback times for the controls' time texts.
 */
final class TimeFormatter {

    /**
     * A time in milliseconds as minutes and two-digit seconds, "m:ss"; minutes are not capped at
     * an hour, so long streams read "75:02".
     */
    static String format(int millis) {
        // Integer division drops the milliseconds. For example, 65000 becomes 65 seconds, which
        // prints as "1:05", and 999 prints as "0:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
