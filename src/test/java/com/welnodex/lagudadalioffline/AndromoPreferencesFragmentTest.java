/*
 * Checks that AndromoPreferencesFragment can be added to a plain activity that has no preference
 * resources.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoPreferencesFragmentTest {

    @Test
    public void attachesToActivityWithoutPreferences() {
        // A plain Activity is enough, because the fragment needs no host of its own type.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();

        // commitNow adds the fragment synchronously, so isAdded is already true on the next line.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        assertTrue(fragment.isAdded());
        // No preferences were added, so the fragment has no preference screen.
        assertNull(fragment.getPreferenceScreen());
    }

}
