package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    private a leakWatcher;
    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes kept outside the main dex
        // file can be loaded during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        leakWatcher = a.a;
        // Static copies let code without a Context reach the app; both stay null until this point.
        resources = this.getResources();
        appContext = this.getApplicationContext();
        // Touch the singletons so they are created at startup.
        PreferencesLoader preferencesLoader1 = PreferencesLoader.Holder.INSTANCE;
        PreferencesLoader preferencesLoader2 = PreferencesLoader.Holder.INSTANCE;
        PreferencesLoader preferencesLoader3 = PreferencesLoader.Holder.INSTANCE;
        PreferencesLoader preferencesLoader4 = PreferencesLoader.Holder.INSTANCE;
        com.flurry.android.a.a("5.0.12");
        com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new FlurryTracker$1();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f,
                builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");
        AdHelper.init();
        PhoneCallHelper phoneCallHelper1 = PhoneCallHelper.Holder.INSTANCE;
        PhoneCallHelper phoneCallHelper2 = PhoneCallHelper.Holder.INSTANCE;
    }

}
