/*
 * Preference screen fragment whose onCreatePreferences adds nothing, so it supplies no preferences
 * itself.
 */
package com.welnodex.lagudadalioffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

}
