package com.welnodex.lagudadalioffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Android's part around a screen under Robolectric: finds the screen among the manifest's
 * launcher entries, starts it with the launcher's intent, lets it bind the real AudioService and
 * hands every service the app starts its intent.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    ScreenHost() {
        // The device's player knows every track: 1:05 long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // An asset is told by its place in the app's package, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        ComponentName name = new ComponentName(app, AudioService.class);
        running.put(name, controller);
        audioService = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, audioService.onBind(new Intent(app, AudioService.class)));
    }

    /**
     * The launcher's intent for the MAIN/LAUNCHER activity whose class is named screenName.
     */
    Intent launcherIntent(String screenName) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            if (entry.activityInfo.name.endsWith("." + screenName)) {
                return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new IllegalArgumentException("The manifest has no launcher entry " + screenName);
    }

    /**
     * Starts the screen and runs what it starts until it waits for nothing more.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> start(Intent launch) throws ClassNotFoundException {
        ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        runStartedServices();
        return screen;
    }

    /**
     * Hands each started service its intent, on the one running instance as Android does, until
     * no more are started.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void runStartedServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController service = running.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService((Class) Class.forName(intent.getComponent().getClassName())).create();
                running.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            idle();
        }
    }

    /**
     * Lets the worker threads of the app's intent services finish, then the main thread.
     */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What the player and the tag reader are handed for an asset of the app.
     */
    DataSource asset(String path) throws IOException {
        try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }
}
