/*
 * Tests that a minimal AndromoActivity subclass builds its layout, toolbar colour and options menu
 * only through the hooks it overrides.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs the activity on the JVM with the app's real resources.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the playlist screens are written: its layout comes only through the hook. */
    public static class Screen extends AndromoActivity {
        /**
         * Holds the toolbar colour handed to onToolbarSwatchReady, so the test can check which
         * colour the base class chose.
         */
        int toolbarColor;

        @Override
        protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override
        protected boolean isToolbarEnabled() { return true; }
        @Override
        protected boolean isDetailActivity() { return false; }
        @Override
        protected boolean getHandleCustomWindowColor() { return false; }
        @Override
        protected boolean isParentReachable() { return false; }
        @Override
        public String[] getParentClassNamesArray() { return new String[0]; }
        @Override
        protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override
        protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int bodyColor) { this.toolbarColor = toolbarColor; }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
            // The screen's own menu is inflated first, then the base class's three-argument
            // version adds to it.
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }
    }

    @Test
    public void buildsTheScreenThroughItsHooks() {
        // setup() takes the activity through create, start, resume and visible, so the menu and
        // toolbar are built before the checks.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        // The recycler comes from audio_main, which only the setContentView hook inflates.
        assertNotNull(screen.findViewById(R.id.recycler));
        // With getHandleCustomWindowColor returning false, the toolbar colour reported is the
        // app's primary colour.
        assertEquals(screen.getColor(R.color.primary), screen.toolbarColor);
        assertNotNull(shadowOf((Activity) screen).getOptionsMenu().findItem(R.id.share));
    }
}
