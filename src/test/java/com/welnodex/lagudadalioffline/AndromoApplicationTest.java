/*
 * Checks that the app built from the manifest is an AndromoApplication that publishes itself as
 * the app context.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void startsFromManifestAndSetsAppContext() {
        Application application = RuntimeEnvironment.getApplication();

        assertTrue(application instanceof AndromoApplication);
        // assertSame requires the same object, not just an equal one.
        assertSame(application, AndromoApplication.getAppContext());
    }

}
