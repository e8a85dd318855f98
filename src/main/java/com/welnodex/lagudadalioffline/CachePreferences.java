/*
 * Reads the cache switches from the application's default shared preferences and checks the
 * external storage state, all through static calls with no instance.
 */
package com.welnodex.lagudadalioffline;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, and whether the storage that holds the cache can be used. Callers
 * have no Context at hand, so the application's is used.
 */
public final class CachePreferences {

    /**
     * Private, so the class is only used through its static methods.
     */
    private CachePreferences() {
    }

    /**
     * @return whether cached copies are used; on unless turned off
     */
    public static boolean isCacheEnabled() {
        // The default true applies when the key was never stored.
        return getPreferences().getBoolean("cache_enabled", true);
    }

    /**
     * @return whether queued items are downloaded without asking; off unless turned on
     */
    public static boolean isAutoDownloadEnabled() {
        return getPreferences().getBoolean("auto_download", false);
    }

    /**
     * @return whether the external storage, which holds the cache folder, is mounted
     */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only, removed or shared media report the storage as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static SharedPreferences getPreferences() {
        // Fetched through the application context on every call instead of being kept in a field.
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }
}
