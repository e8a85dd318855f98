// Stand-in for preference-v7's PreferenceFragmentCompat: the platform's PreferenceFragment, calling the a() hook once created.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** onCreatePreferences: the subclass adds its preferences here. */
    public abstract void a();

}
