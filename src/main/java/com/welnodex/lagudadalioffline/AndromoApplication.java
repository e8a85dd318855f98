/*
 * Application subclass that sets up process-wide state once per process. Multidex is installed
 * before anything else loads. onCreate stores the application context and resources in static
 * fields for global lookup, then starts Flurry analytics, the ad helper and the app's helper
 * singletons. getAppContext returns null until onCreate has run.
 */
package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;
import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {

    private RefWatcher leakWatcher;
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called in attachBaseContext right after super, so classes in secondary dex files can be
        // loaded before onCreate touches classes such as the singletons below.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        leakWatcher = RefWatcher.DISABLED;
        resources = this.getResources();
        appContext = this.getApplicationContext();
        // Touch the singletons so they are created at startup.
        PreferencesLoader preferencesLoader = PreferencesLoader.Holder.INSTANCE;
        FlurryAgent.setVersionName("5.0.12");
        FlurryAgent.Builder builder = new FlurryAgent.Builder();
        builder.logEnabled = false;
        builder.logLevel = 2;
        FlurryAgent.Builder.listener = new FlurrySessionListener();
        FlurryAgent.init(FlurryAgent.Builder.listener, builder.logEnabled, builder.logLevel, builder.d, builder.e,
                builder.f, builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");
        AdHelper.init();
        PhoneCallHelper phoneCallHelper = PhoneCallHelper.Holder.INSTANCE;
    }

}
