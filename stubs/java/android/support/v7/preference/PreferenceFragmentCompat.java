// Stand-in for preference-v7's PreferenceFragmentCompat: the platform's PreferenceFragment, calling the
// onCreatePreferences hook once created.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always a null rootKey; the library reads it from the arguments.
        onCreatePreferences(savedInstanceState, null);
    }

    /** The subclass adds its preferences here. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

}
