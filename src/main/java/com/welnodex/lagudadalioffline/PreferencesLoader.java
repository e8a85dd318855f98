/*
 * Touching Holder.INSTANCE creates the one PreferencesLoader, and its constructor loads the
 * default shared preferences.
 */
package com.welnodex.lagudadalioffline;

import android.preference.PreferenceManager;

/**
 * Loads the app's default preferences once, at startup, so later reads find them in memory.
 */
public final class PreferencesLoader {

    private PreferencesLoader() {
        // Created after AndromoApplication.onCreate has set the app context.
        PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }

    public static final class Holder {
        /**
         * The JVM initializes Holder only on its first use, so the preferences load at that moment
         * and never again.
         */
        public static final PreferencesLoader INSTANCE = new PreferencesLoader();
    }

}
