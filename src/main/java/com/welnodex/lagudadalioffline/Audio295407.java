/*
 * Runs one playlist screen. onCreate registers for the playlist manager's broadcasts, binds
 * AudioService and asks the manager to LOAD. The receiver either puts the cached playlist into the
 * RecyclerView or, when nothing loaded, asks the manager to EXPAND one from resource arrays. A
 * track-info request opens a progress dialog and starts a lookup; the helper classes then write
 * the trackInfo* fields and show dialog 2, and onSaveInstanceState keeps those fields across
 * recreation. onStop hands the shown playlist back to the manager to save, and onDestroy cancels
 * any lookup and releases the receiver and the binding.
 */
package com.welnodex.lagudadalioffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen listing one playlist, which Audio295407_PlaylistManager loads from its saved file or
 * expands from the resource arrays. A tap plays a track through AudioService; a track's context
 * menu shows its track info.
 */
public class Audio295407 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Marks this screen's context-menu entries, so onContextItemSelected can pass entries of other
     * groups to the platform.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; the track-info steps use them too, and
     * UnableToGetTrackInfoRunnable removes the same number.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Prefix of the manager's action and broadcast names. It ends in a dot so that "action.LOAD"
     * or "broadcast.PLAYLIST_LOADED" can be appended.
     */
    private static final String MANAGER = "com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.";
    /**
     * Prefix of the extras sent to the manager, e.g. MANAGER_EXTRA + "FILENAME".
     */
    private static final String MANAGER_EXTRA = "com.welnodex.lagudadalioffline.PlaylistManager.extra.";
    /**
     * Sent with every manager request, so LOAD, EXPAND and SAVE all name the same file.
     */
    private static final String PLAYLIST_FILE = "Audio295407_playlist.json";

    /**
     * Shared by all instances; it holds no state of its own.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Written by the track-info helpers and read by refreshTrackInfoViews; the saved-instance
     * bundle carries them across recreation.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The address of the last live stream whose status page gave nothing; its info is then shown
     * without asking the server again.
     */
    volatile String lastBadUrl;
    /**
     * Set by the track-info steps as dialog 2 opens.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup; null once its result is shown.
     */
    TaskHandle trackInfoTask;

    /**
     * Content of dialog 2. It is null until onCreateDialog builds it, and until then
     * refreshTrackInfoViews and prepareTrackInfoDialog do nothing.
     */
    private View trackInfoView;
    private RecyclerView recyclerView;
    /**
     * Stays null until a manager broadcast delivers it; onItemClick and onStop skip their work
     * while it is null.
     */
    private Playlist playlist;
    /**
     * Binding completes some time after onCreate, so this is null until onServiceConnected runs,
     * and again after a disconnect.
     */
    private AudioService audioService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service runs in this process, so its binder is cast to LocalBinder and the
            // service is taken from serviceRef.
            audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
        }

        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    private BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No saved playlist was found, so the screen asks for one built from the resource
                // arrays instead.
                expandPlaylist();
            }
            else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED leave the playlist in the manager's cache.
                playlist = Audio295407_PlaylistManager.getCachedPlaylist();
                // Each broadcast sets a new adapter, replacing the list on show. This screen fills
                // the adapter's first three parameters, since it implements both listener
                // interfaces.
                recyclerView.setAdapter(new AudioListAdapter(Audio295407.this, Audio295407.this, Audio295407.this, playlist,
                                                             R.layout.audio_list_row_audio295409));
            }
        }
    };

    /**
     * Every request names the file the manager keeps the playlist in.
     */
    private Intent managerIntent(String action) {
        // The intent names the manager class directly, so the action string only picks the
        // operation. For example, managerIntent("SAVE") carries the action MANAGER + "action.SAVE"
        // and FILENAME Audio295407_playlist.json.
        return new Intent(MANAGER + "action." + action, null, this, Audio295407_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
    }

    /**
     * The manager expands the playlist it holds, here an empty one whose id names the tracks'
     * assets folder, and saves the result for the next start.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio295407/playlist_777448_611519_295407";
        // The empty playlist goes into the manager's static cache before the request, since the
        // intent carries only resource ids and not the playlist itself.
        Audio295407_PlaylistManager.setCachedPlaylist(expander.build());
        startService(managerIntent("EXPAND")
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio295407_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio295407_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio295407_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio295407_track_types)
                .putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Runs after super.onCreate has set the layout and the action bar, so the title lands on a
        // bar that already exists.
        setToolbarTitle(R.string.Audio295407_activity_title);

        // Android shows an open track info dialog again after a recreation, so its fields come back
        // with it.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
        }

        // findViewById works here because the base class's onCreate has already called
        // setContentView.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Registered for the screen's whole life, so a result that arrives while it is stopped
        // still fills the list.
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");

        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This registration is undone in onDestroy; the two calls must stay paired.
        registerReceiver(playlistManagerReceiver, filter);

        // BIND_AUTO_CREATE creates the service for the binding if it is not running; audioService
        // stays null until onServiceConnected runs.
        bindService(new Intent("com.welnodex.lagudadalioffline.audio.action.START", null, this, AudioService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);

        // Answered by PLAYLIST_LOADED, or by PLAYLIST_NOT_LOADED when no saved playlist is younger
        // than the manager's default day.
        startService(managerIntent("LOAD"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys must match those read in onCreate. A null field is stored as null and read back
        // as null.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list as shown is kept for the next start, unless the manager is already saving it.
        if (playlist != null && !Audio295407_PlaylistManager.isSaving(this)) {
            // The playlist is handed over through the cache, because the SAVE intent carries only
            // the file name.
            Audio295407_PlaylistManager.setCachedPlaylist(playlist);
            startService(managerIntent("SAVE"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled and dropped, so the field no longer refers to it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // The receiver and the service binding were both set up in onCreate and are released here
        // in the matching callback.
        unregisterReceiver(playlistManagerReceiver);
        unbindService(serviceConnection);
    }

    /**
     * Nothing plays before the service is bound.
     */
    @Override
    public void onItemClick(int position) {
        if (audioService != null && playlist != null) {
            // The whole playlist goes to the service, and the tapped position picks the first
            // track; tapping the third row, for example, sends TRACK_INDEX 2.
            audioService.setPlaylist(playlist);
            audioService.setContinuePlayback(false);
            // The play action string comes from the service itself.
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", position));
        }
    }

    /**
     * The entry's item id is the track position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An item is looked up only once the playlist exists; with no item, no menu entry is
        // added.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries of other groups go to the platform handler.
        if (menuItem.getGroupId() != MENU_GROUP_TRACK_INFO) {
            return super.onContextItemSelected(menuItem);
        }

        // onCreateItemContextMenu set the item id to the track position, so it indexes the
        // playlist directly.
        AudioItem item = playlist.getItem(menuItem.getItemId());

        // The progress dialog opens before any lookup starts; the helpers remove it when they show
        // dialog 2.
        showDialog(DIALOG_GETTING_TRACK_INFO);

        if (item.trackType.isLiveStream()) {
            // A match skips the server request, and FetchResult.empty() makes showTrackInfo show
            // only the item's own fields.
            if (item.uri.equals(lastBadUrl)) {
                showTrackInfo(this, item, FetchResult.empty());
            }
            else {
                MediaFetcher fetcher = new MediaFetcher(new Audio295407_TrackInfoFetchCallback(this, item));

                // Kept so that the progress dialog's cancel listener and onDestroy can cancel it.
                trackInfoTask = fetcher;
                fetcher.execute(item.uri);
            }
        }
        else {
            FetchListener listener = new Audio295407_TrackInfoFetchListener(this, item);
            // Both kinds of task report to the same listener, which fills dialog 2.
            ItemInfoTask task = item.isAsset() ? new ArtworkLoadTask(listener) : new ItemInfoTask(listener);

            // openFd throws IOException when the asset path does not exist, and then no task is
            // started.
            try {
                // Other tracks than assets are read at their address.
                task.execute(item.isAsset() ? getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri)) : item.uri);
                // Stored only after execute returns, so a failed open leaves no task to cancel.
                trackInfoTask = task;
            }
            catch (IOException e) {
                // Run directly rather than posted, since this already runs on the main thread.
                new UnableToGetTrackInfoRunnable(this).run();
            }
        }

        // True marks the menu item as handled on every path.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        switch (which) {
            case DIALOG_TRACK_INFO:
                // Inflated once. The platform keeps this dialog between showDialog calls, so the
                // same view is refilled for each track.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();

            case DIALOG_GETTING_TRACK_INFO:
                // A new progress dialog is built on each show, because the helpers drop it with
                // removeDialog.
                ProgressDialog progress = new ProgressDialog(this);

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // A lookup given up on shows nothing when it ends.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                    }
                });
                return progress;

            default:
                // Other ids get the platform default.
                return super.onCreateDialog(which);
        }
    }

    /**
     * On its first show dialog 2 is created after the track-info steps filled the fields, so its
     * views are filled here.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        if (which == DIALOG_TRACK_INFO) {
            refreshTrackInfoViews(this);
        }
    }

    /**
     * A live stream's info with the status its server reported; FetchResult.empty() stands for
     * none, which leaves only the item's title and description, as
     * Audio295407_TrackInfoFallbackRunnable shows them.
     */
    static void showTrackInfo(Audio295407 host, AudioItem item, FetchResult result) {
        // The fallback removes the progress dialog and shows dialog 2 with the item's own title
        // and description; the server status is added on top afterwards.
        new Audio295407_TrackInfoFallbackRunnable(host, item).run();

        // The check is by reference, so only the exact object from FetchResult.empty() counts as
        // no result.
        if (result != FetchResult.empty()) {
            // An empty song title keeps the plain item title; otherwise the song goes below a
            // blank line, e.g. "My Station\n\nSong A".
            if (result.getSongTitle().length() > 0) {
                host.trackInfoTitle = item.title + "\n\n" + result.getSongTitle();
            }

            // A streamStatus of 0 reads as offline and any other value as online. Each following
            // line comes from a format string, with the current and unique listener counts sharing
            // one line.
            host.trackInfoShoutcast = host.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + "\n" + host.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + "\n" + host.getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + "\n" + host.getString(R.string.metadata_max_listeners, result.maxListeners)
                    + "\n" + host.getString(R.string.metadata_bitrate, result.bitrate);
            // The fallback has already shown dialog 2, so its views are refilled in place with the
            // new title and status.
            refreshTrackInfoViews(host);
        }
    }

    /**
     * The lookup has ended, so there is nothing left to cancel.
     */
    static void clearTrackInfo(Audio295407 host) {
        // Only drops the reference; nothing is cancelled here.
        host.trackInfoTask = null;
    }

    /**
     * Fills dialog 2's views, once it exists, from the trackInfo* fields. Each section shows only
     * with its text.
     */
    static void refreshTrackInfoViews(Audio295407 host) {
        View view = host.trackInfoView;

        // Before dialog 2 is first created there are no views to fill, and the call does nothing.
        if (view != null) {
            ((TextView)view.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(host.trackInfoTitle)
                    ? host.getString(R.string.track_has_no_title) : host.trackInfoTitle);
            showSection(view, host.trackInfoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
            showSection(view, host.trackInfoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
            showSection(view, host.trackInfoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
            showSection(view, host.trackInfoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
            showSection(view, host.trackInfoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
        }
    }

    private static void showSection(View view, String text, int headingId, int lineId, int textId) {
        // Empty or null text hides the heading, the divider line and the text together, so no
        // heading shows without content.
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        TextView textView = (TextView)view.findViewById(textId);

        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Dialog 2 is kept between lookups, so a new track's info would open where the last one was
     * scrolled to.
     */
    static void prepareTrackInfoDialog(Audio295407 host) {
        if (host.trackInfoView != null) {
            // Scrolls the dialog's root view back to its top.
            host.trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Hook answers for the base class: toolbar shown, status bar left alone, up arrow only when a
     * parent screen is reachable, and the toolbar colour unused.
     */
    protected void setContentView() { setContentView(R.layout.audio_main); }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected boolean isDetailActivity() { return false; }
    protected boolean isToolbarEnabled() { return true; }
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio295407_activity_title); }
    protected boolean isParentReachable() { return sParentChecker.isReachable(this, "material"); }
    protected void onToolbarSwatchReady(int toolbarColor, int bodyColor) {}

    @Override
    public String[] getParentClassNamesArray() {
        // Read from a string-array resource, so the parent list can change without touching this
        // class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
