/*
 * Plays Android's part around an activity in Robolectric tests, used as a JUnit ExternalResource.
 * The constructor sets up the media, data source and AsyncTask shadows and creates the one
 * AudioService, registering its binder so any bindService to it connects to that instance. start,
 * restart and recreate find the screen through the launcher query and then call
 * runStartedServices, which looks each started intent up in the running map so every component
 * keeps a single instance. The user-action helpers end by draining started services or calling
 * idle, so assertions after them see a settled state. liveStream opens a local HTTP server whose
 * answers follow statusPage, and after stops that server.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Does Android's part around a screen under Robolectric: finds the screen among the manifest's
 * launcher entries, starts it with the launcher's intent, lets it bind the real AudioService and
 * hands every service the app starts its intent. It also does what the user does on a screen and
 * serves a live stream's status page on this machine.
 */
final class ScreenHost extends ExternalResource {
    /**
     * The application that queries, service intents, assets and storage all go through.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single AudioService instance; the screen's binding, its started intents and the tests'
     * assertions all reach this object.
     */
    final AudioService audioService;
    /**
     * What the live stream's server answers at its status page; it finds none while null.
     */
    String statusPage;
    /**
     * Counts requests to the status page; the server's handler increments it.
     */
    int statusRequests;
    /**
     * Started services by component, so a repeated startService reaches the existing instance
     * instead of creating another, as Android does; AudioService is entered first.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Incremented for every delivered intent, so start ids begin at 1 and never repeat.
     */
    private int startId;
    /**
     * Null until liveStream creates it; after stops it only when set.
     */
    private HttpServer statusServer;

    ScreenHost() {
        // The device's player knows every track: 1:05 long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // An asset is told by its place in the app's package, whichever descriptor opened it.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset at " + offset);
        // A lookup's background part runs as it starts; its result waits for the main thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only created here, not started; it receives a start command only when the app starts it
        // and runStartedServices delivers the intent.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        ComponentName name = new ComponentName(app, AudioService.class);
        running.put(name, controller);
        audioService = controller.get();
        // Any bindService to this component receives this instance's binder, so the screen and the
        // tests share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(name, audioService.onBind(new Intent(app, AudioService.class)));
    }

    @Override
    protected void after() {
        // Stopping with a delay of 0 ends the server at once.
        if (statusServer != null) {
            statusServer.stop(0);
        }
    }

    /**
     * The launcher's intent for the MAIN/LAUNCHER activity whose class is named screenName.
     */
    private Intent launcherIntent(String screenName) {
        // Lists the MAIN/LAUNCHER activities in the app's own package.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            // The leading dot makes only the whole simple name match: "X" matches "a.b.X" but not
            // "a.b.YX". The first match wins, and it gets the launcher's NEW_TASK flag.
            if (entry.activityInfo.name.endsWith("." + screenName)) {
                return main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        // Thrown when no launcher activity has that simple name.
        throw new IllegalArgumentException("The manifest has no launcher entry " + screenName);
    }

    /**
     * Starts the screen from its launcher entry and runs what it starts until it waits for nothing
     * more.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> start(String screenName) throws ClassNotFoundException {
        Intent launch = launcherIntent(screenName);
        // The class is loaded from the resolved component, and setup runs the activity through
        // create, start, resume and visible before the services it started receive their intents.
        ActivityController<T> screen = Robolectric.buildActivity((Class<T>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        runStartedServices();
        return screen;
    }

    /**
     * Starts the screen twice from its launcher entry, its player each time connecting only once
     * the playlist is there, as a player that is slow to bind does. The first start finds the
     * player stopped and plays the first track; the user taps the second and leaves, and the next
     * start leaves that track playing.
     */
    void startTwiceConnectingLate(String screenName) throws ClassNotFoundException {
        // Marks AudioService unbindable so bindService does not connect by itself; each start is
        // connected by hand only after setup has finished.
        ComponentName player = new ComponentName(app, AudioService.class);
        shadowOf(app).declareComponentUnbindable(player);
        for (String playing : new String[] {"First tone", "Second tone"}) {
            ActivityController<Activity> screen = start(screenName);
            // Takes the most recently bound connection, which is the one this start made.
            List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
            // Connects with the same instance's binder, then delivers whatever the connection
            // started before checking what is playing.
            bound.get(bound.size() - 1).onServiceConnected(player, audioService.onBind(new Intent(app, AudioService.class)));
            runStartedServices();
            assertTrue(audioService.isPlaying());
            assertEquals(playing, audioService.getCurrentItem().title);
            // Taps the second row, so the second start must find "Second tone" still playing.
            tap(screen.get(), 1);
            // Destroys the screen before the next start, as leaving it does.
            screen.pause().stop().destroy();
        }
    }

    /**
     * Ends the screen as Android does when the user leaves it, and starts it again.
     */
    <T extends Activity> ActivityController<T> restart(ActivityController<T> screen) throws ClassNotFoundException {
        // Services started while the screen goes down receive their intents before the new start;
        // the new launcher entry is found by the old activity's simple name.
        screen.pause().stop().destroy();
        runStartedServices();
        return start(screen.get().getClass().getSimpleName());
    }

    /**
     * Recreates the screen as Android does when the device's configuration changes.
     */
    <T extends Activity> T recreate(ActivityController<T> screen) throws ClassNotFoundException {
        // The controller keeps the new instance, and services that it started receive their
        // intents before it is returned.
        screen.recreate();
        runStartedServices();
        return screen.get();
    }

    /**
     * Starts the row's track info lookup and lets its result arrive as Android relaunches the
     * screen, which it does within one message: the state is saved before the queued display runs.
     */
    <T extends Activity> void relaunchAsLookupEnds(ActivityController<T> screen, int row) {
        // The paused executor holds back the lookup's background work, so choose's idle finds no
        // result to deliver.
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        showTrackInfo(screen.get(), row);
        // runAll runs the background work, which queues the result; runOneTask then runs exactly
        // one main-thread message, leaving the later queued display in place while the state is
        // saved and the screen destroyed.
        lookups.runAll();
        shadowOf(Looper.getMainLooper()).runOneTask();
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        screen.pause().stop().destroy();
        // Builds a fresh screen of the same class from its launcher intent and restores the saved
        // state; idle then runs everything still queued, against the new screen.
        Robolectric.buildActivity(screen.get().getClass(), launcherIntent(screen.get().getClass().getSimpleName())).setup(state);
        idle();
    }

    /**
     * Hands each started service its intent, on the one running instance as Android does, until
     * no more are started.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void runStartedServices() throws ClassNotFoundException {
        // Services started during a delivery are also picked up by this loop, which ends only when
        // none are left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Raw types let one controller type hold any service class; a component without an
            // instance is created once and kept for later intents.
            ServiceController service = running.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService((Class) Class.forName(intent.getComponent().getClassName())).create();
                running.put(intent.getComponent(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // Each delivery is followed by idle, so intent service workers finish before the next
            // intent is handed out.
            idle();
        }
    }

    /**
     * Lets the worker threads of the app's intent services finish, then the main thread.
     */
    static void idle() {
        // Worker loopers whose thread is still alive are run first, then the main looper, so
        // results the workers posted are delivered; loopers whose thread has ended are skipped.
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
        // The descriptor is closed when the method returns; with the constructor's transform the
        // source is named by its offset, so it matches the one the app builds for the same asset.
        try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
            return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        }
    }

    /**
     * The tags the tag reader finds in an asset of the app; a null tag is left out.
     */
    void addTags(String path, String title, String artist, String album, String year) throws IOException {
        // Tags and keys are parallel arrays in the order title, artist, album, year.
        DataSource track = asset(path);
        String[] tags = {title, artist, album, year};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            if (tags[i] != null) {
                ShadowMediaMetadataRetriever.addMetadata(track, keys[i], tags[i]);
            }
        }
    }

    /**
     * A playlist saved before the screen starts, which its manager then loads instead of the
     * screen's resources.
     */
    void savePlaylist(String screenName, AudioItem... tracks) throws IOException {
        // The name drops the first five characters of screenName: "Audio295409" gives
        // "Audio295409/playlist_777448_611519_295409". A screenName shorter than "Audio" makes
        // substring throw.
        Playlist saved = new Playlist(screenName + "/playlist_777448_611519_" + screenName.substring("Audio".length()), Arrays.asList(tracks));
        // Written to screenName + "_playlist.json", for example "Audio295409_playlist.json".
        new Playlist.PlaylistStorage(saved).write(app, screenName + "_playlist.json");
    }

    /**
     * A live stream whose server answers its status page with statusPage.
     */
    AudioItem liveStream() throws IOException {
        // Port 0 lets the system choose a free port, which the returned URI reads back; a backlog
        // of 0 takes the server's default.
        statusServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        statusServer.createContext("/7.html", exchange -> {
            statusRequests++;
            // A null statusPage answers 404 with no body; an empty one answers 200, also with no
            // body, because a length of -1 means none is sent.
            byte[] body = (statusPage == null) ? new byte[0] : statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((statusPage == null) ? 404 : 200, (body.length == 0) ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        statusServer.start();
        // The stream's URI points at the server's root on the same host and port as the status
        // page.
        return new AudioItem("http://127.0.0.1:" + statusServer.getAddress().getPort() + "/;stream.mp3", "Radio", "Live radio",
                AudioItem.TrackType.LIVE_STREAM);
    }

    /**
     * The screen's first tone, then a live stream, saved for the screen to load.
     */
    void savePlaylistWithLiveStream(String screenName) throws IOException {
        // An ASSET track first, then the live stream, so the stream is the second row.
        savePlaylist(screenName, new AudioItem("track1.wav", "First tone", "A short placeholder tone", AudioItem.TrackType.ASSET), liveStream());
    }

    /**
     * The titles the screen's track list shows, row by row.
     */
    static List<String> rows(Activity screen) {
        // Only the rows the RecyclerView has attached are read, so rows outside its layout are not
        // listed.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int row = 0; row < list.getChildCount(); row++) {
            titles.add(((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static View row(Activity screen, int row) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row of the screen's track list and runs the services it starts.
     */
    void tap(Activity screen, int row) throws ClassNotFoundException {
        // Clicks the row's view, then delivers the intents the click started.
        row(screen, row).performClick();
        runStartedServices();
    }

    void click(Activity screen, int id) throws ClassNotFoundException {
        screen.findViewById(id).performClick();
        runStartedServices();
    }

    void selectOption(Activity screen, int id) throws ClassNotFoundException {
        // Acts on the menu as a selection would, then delivers the started services' intents.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        runStartedServices();
    }

    /**
     * Whether the items of the screen's options menu are checked as the user opens it.
     */
    static void assertChecked(Activity screen, int... items) {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Prepares the menu first, as Android does when it opens, so the check marks follow the
        // current state.
        screen.onPrepareOptionsMenu(menu);
        for (int item : items) {
            assertTrue(menu.findItem(item).isChecked());
        }
    }

    /**
     * Refreshes the playlist from the options menu, whose action view shows while the manager
     * works and goes once it has answered, and gives the rows the screen then lists.
     */
    List<String> refresh(Activity screen) throws ClassNotFoundException {
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The action view must be expanded right after the selection and collapsed only after the
        // services' intents have been delivered.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        runStartedServices();
        assertFalse(refresh.isActionViewExpanded());
        return rows(screen);
    }

    /**
     * Turns shuffle on and repeat to all tracks with the indicators, as their toasts tell.
     */
    void shuffleAndRepeatAll(Activity screen) throws ClassNotFoundException {
        // Expects shuffle and repeat both off at the start: one shuffle click turns shuffle on,
        // and two repeat clicks go through one track to all tracks, each step checked by its
        // toast.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        for (String toast : new String[] {"Repeating the current song", "Repeating all songs"}) {
            click(screen, R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Long-presses the row of the screen's track list, picks the entry of its context menu and
     * lets what it starts finish.
     */
    static void choose(Activity screen, int row, int entry) {
        // The long press must be handled, and its context menu is the latest dialog; entries are
        // matched by their text, and a missing entry ends in an AssertionError.
        assertTrue(row(screen, row).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No entry " + screen.getString(entry));
    }

    /**
     * Picks the track info entry of the row's context menu and lets the lookup finish.
     */
    static void showTrackInfo(Activity screen, int row) {
        choose(screen, row, R.string.audio_context_menu_track_info);
    }

    /**
     * Says yes to the question in front.
     */
    static void confirm(Activity screen, int question) {
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message must be the expected question before its positive button is
        // pressed.
        assertEquals(screen.getString(question), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The text the track of the row sends with the context menu's share entry.
     */
    static String sharedText(Activity screen, int row) {
        choose(screen, row, R.string.audio_context_menu_share);
        // The share entry must start an ACTION_SEND activity for "text/plain", whose EXTRA_TEXT is
        // returned.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The text of a view in the screen's dialog in front, "" while the view is hidden.
     */
    static String dialogText(Activity screen, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing and owned by this screen; a view that is invisible or gone
        // reads as "".
        assertTrue(dialog.isShowing());
        assertEquals(screen, dialog.getOwnerActivity());
        TextView text = (TextView) dialog.findViewById(id);
        return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : "";
    }

    /**
     * What the screen's track info dialog in front shows: title, artist, album, year, description
     * and the stream's status, "" for each that is hidden.
     */
    static List<String> trackInfo(Activity screen) {
        List<String> fields = new ArrayList<>();
        // The fields are listed in this order: title, artist, album, year, description, stream
        // status.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text, R.id.shoutcast_text}) {
            fields.add(dialogText(screen, id));
        }
        return fields;
    }

    /**
     * Whether the user has let the app change system settings.
     */
    private void setWriteSettingsMode(int mode) {
        // Sets the WRITE_SETTINGS app op for this process's uid and package; MODE_ERRORED refuses
        // it, MODE_ALLOWED grants it.
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Picks a sound entry of the row's context menu while the app may change neither system
     * settings nor storage, then goes through both permission steps as the user allows them, and
     * runs the service that sets the sound.
     */
    void chooseSoundAndAllowIt(Activity screen, int row, int entry) throws ClassNotFoundException {
        // External storage is reported mounted, and changing settings is refused, before the entry
        // is picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        choose(screen, row, entry);
        confirm(screen, R.string.write_settings_permission_request);
        // The confirmed question must open the system's write-settings screen for this package,
        // started for a result.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // The user allows it on the system screen, then the storage permission.
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        // With the op now allowed, an OK result must make the screen ask for
        // WRITE_EXTERNAL_STORAGE, which is granted before the answer is passed back.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, storage.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // Delivers the intent the grant started, so the service that sets the sound runs.
        runStartedServices();
    }
}
