package com.welnodex.lagudadalioffline;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty body; this subclass adds nothing here.
     */
    @Override
    public final void a() {
    }

}
