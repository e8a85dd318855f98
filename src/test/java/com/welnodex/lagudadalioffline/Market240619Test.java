/*
 * Tests that Market240619.runIntent builds the right store link for the configured store and
 * starts a VIEW activity for it. Each test sets the static MarketLinks.store, where null gives the
 * Google Play links, and the @After method puts null back. appTakes registers a fake viewer for a
 * link scheme, so the package manager can tell which links would open. withSublink swaps in the
 * store sub-link string, and nextLink takes the next started activity, checks it is a VIEW and
 * returns its link.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market240619Test {

    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);

    @After
    public void shippedStore() {
        // The field is static, so without this reset a test's store would carry into later tests.
        MarketLinks.store = null;
    }

    @Test
    public void googlePlayOpensMarketLinkOrElseWebPage() {
        // Robolectric now refuses to start an activity that nothing resolves, so only links a fake
        // viewer accepts get through.
        shadowApplication.checkActivities(true);
        appTakes("http");

        // With only http handled, the market link cannot open and the web page is used instead.
        new Market240619().runIntent(application);
        assertEquals("http://play.google.com/store/apps/details?id=com.welnodex.lagudadalioffline", nextLink());

        // The http viewer is still registered, yet once market links resolve the market link wins.
        appTakes("market");
        new Market240619().runIntent(application);
        assertEquals("market://details?id=com.welnodex.lagudadalioffline", nextLink());
    }

    @Test
    public void googlePlayWebPageFollowsTheKindOfLink() {
        shadowApplication.checkActivities(true);
        appTakes("http");
        appTakes("https");

        // The kind of sub-link picks the page: developer and dev pages sit under apps/ on http and
        // https respectively, while a search goes straight under store/.
        new Market240619().runIntent(withSublink("developer?id=Welnodex"));
        assertEquals("http://play.google.com/store/apps/developer?id=Welnodex", nextLink());
        new Market240619().runIntent(withSublink("dev?id=42"));
        assertEquals("https://play.google.com/store/apps/dev?id=42", nextLink());
        new Market240619().runIntent(withSublink("search?q=dadali"));
        assertEquals("http://play.google.com/store/search?q=dadali", nextLink());
    }

    @Test
    public void amazonOpensAppPageOrToastsForLinkWithoutApp() {
        MarketLinks.store = "amazon";

        // With amazon the app page uses the amzn link scheme with the package name.
        new Market240619().runIntent(application);
        assertEquals("amzn://apps/android?p=com.welnodex.lagudadalioffline", nextLink());

        new Market240619().runIntent(withSublink("developer?id=Welnodex"));
        // For a sub-link, amazon starts nothing and shows the unable-to-open toast instead.
        assertNull(shadowApplication.getNextStartedActivity());
        assertEquals(application.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateStoreOpensItsAppLinkOrNothing() {
        // Any other store value is a format pattern; %1$s is replaced by the package name.
        MarketLinks.store = "samsungapps://ProductDetail/%1$s";

        new Market240619().runIntent(application);
        assertEquals("samsungapps://ProductDetail/com.welnodex.lagudadalioffline", nextLink());

        new Market240619().runIntent(withSublink("developer?id=Welnodex"));
        // Here a sub-link starts nothing, and unlike amazon it shows no toast.
        assertNull(shadowApplication.getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private String nextLink() {
        // Each call takes the next intent off the shadow's queue, so successive calls see
        // successive launches.
        Intent intent = shadowApplication.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private void appTakes(String scheme) {
        // Each scheme gets its own component, and addActivityIfNotPresent makes a repeated
        // registration harmless.
        ComponentName viewer = new ComponentName(application, "Viewer_" + scheme);
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    /** The application, with the store sub-link the app would ship in place of the shipped one. */
    private Context withSublink(String sublink) {
        Resources shipped = application.getResources();
        // Built on the shipped assets, metrics and configuration, so every string except the
        // sub-link stays as shipped.
        Resources resources = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market240619_sublink ? sublink : super.getString(id);
            }
        };
        return new ContextWrapper(application) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the overridden resources in view even for code that
                // switches to the application context.
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

}
