package com.welnodex.lagudadalioffline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons through onClick and to row taps and row context menus from
 * AudioListAdapter. onStart binds the service and registers three receivers, and onStop undoes
 * both, so service-driven updates arrive only while the activity is started.
 */
public class Audio295409 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Context menu group ids. The menu item id is the list position, so onContextItemSelected
     * reads the track from getItemId and the action from getGroupId. onCreateItemContextMenu adds
     * the track info, ringtone, notification, alarm and share groups; onContextItemSelected
     * dispatches the remaining groups as well.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE_TRACK = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_SAVE_TRACK_AUTOPLAY = 11;
    private static final int MENU_GROUP_SAVE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_QUEUED_TRACK = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK_NEXT = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_REWIND_TRACK = 18;
    private static final int MENU_GROUP_SAVE_DELETE_TRACK = 19;

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once and onPrepareDialog fills
     * it on every show; the progress dialog is removed with removeDialog when the lookup ends or
     * is cancelled.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 serve both as the storage permission request code and as pendingRequestCode,
     * and onRequestPermissionsResult maps them to RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM. REQUEST_WRITE_SETTINGS is the startActivityForResult code for the system
     * write-settings screen and must stay distinct from them.
     */
    private static final int REQUEST_SINGLE_RINGTONE = 1;
    private static final int REQUEST_SINGLE_NOTIFICATION = 2;
    private static final int REQUEST_SINGLE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shared by all instances; isParentReachable asks it with the value "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
    private static boolean sFirstLaunch = true;

    /**
     * Root of the track info dialog's content, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState find its children by id, so it stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * -1 until onCreate resolves it through AppIconResolver.getDefaultIndex.
     */
    int launcherIndex = -1, trackInfoScrollY;

    /**
     * Text of the track info dialog. setTrackInfo writes them, onPrepareDialog shows each
     * non-empty one and hides the section of each null or empty one, and onSaveInstanceState and
     * onCreate carry them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info lookup is running. onContextItemSelected sets it before showing the
     * progress dialog, onPrepareDialog starts the lookup from it, and showTrackInfo,
     * clearTrackInfo, the progress dialog's cancel and onDestroy clear it. A non-null value is
     * saved under "GettingTrackInfo", and onCreate treats its restoration as a lookup in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, kept so that cancelling the progress dialog or onDestroy can cancel it
     * with interruption.
     */
    TaskHandle trackInfoTask;
    /**
     * Compared with a live stream's uri in hasNewUrl; a match skips the stream fetch. Saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadUrl;

    /**
     * playlistExpandable decides whether loading goes through the playlist manager and whether
     * onStop and onRestart save or reload. initialRefreshPending is true only for a launch without
     * saved state and allows one automatic start of track 0. retainingInstance is set by
     * onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean playlistExpandable, initialRefreshPending, retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action shown while the playlist is being expanded. It is non-null only after
     * onCreateOptionsMenu ran with needRefreshAction set; before that, expandRefreshAction records
     * the request in startProgressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list shown and handed to the service. It may be replaced by the service's own instance
     * when the service already holds an equivalent playlist, after which both sides change one
     * object.
     */
    private Playlist playlist;
    private CacheHelper cacheConnectionRef;

    /**
     * audioService is set in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding. serviceBindRequested is set before bindService so onStart and playTrackAt do
     * not bind twice, and onStop unbinds only when it is set.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Views looked up on first use. onStop sets seekBar and trackTitleView to null so they are
     * looked up again, and a null trackTitleView lets bindPlaybackControls write the service's
     * now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved under
     * "StatusText" and reapplied in onCreate.
     */
    private String statusText;
    /**
     * Ringtone request waiting for permissions; -1 in both means none. They live across the
     * write-settings screen and the permission dialog, and every end of that flow, granted or
     * refused, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True from showTrackInfo until the track info dialog is dismissed with OK or cancelled; it
     * decides whether onSaveInstanceState records the scroll offset and whether onPrepareDialog
     * fills the dialog.
     */
    boolean showingTrackInfo;
    /**
     * startProgressWhenReady remembers a refresh progress request made before the options menu
     * existed, and onCreateOptionsMenu replays it. needRefreshAction keeps the refresh item in the
     * menu; both survive recreation through the saved state.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    private Toast toast = null;
    /**
     * Tints for the controls; applyToolbarTheme replaces the initial values in onCreate and again
     * when a toolbar palette arrives. iconColor tints the buttons, the texts and an active shuffle
     * or repeat mode, activeIconColor the shuffle and repeat indicators in their off state.
     */
    private int iconColor = -536870913, activeIconColor = -536870913, toolbarColor;

    /**
     * Switches for the context menu entries. Each handler in onContextItemSelected checks its
     * switch again, and showShareAction decides whether the toolbar share item is shown or
     * removed.
     */
    private boolean showRingtoneOption = true, showNotificationOption = true, showAlarmOption = true;
    private boolean showShareOption = true, showShareAction = true;

    /**
     * Phase of the paused-time blink: the blinker runnable shows the current time when this is
     * true and hides it when false, then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrackAt completes. It reconciles the two
        // playlists, shows the paused state, and performs the delayed first auto-play when
        // refreshList ran before the service existed.
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a LocalBinder holding a reference to the service; audioService must be
            // set before bindPlaybackControls, which reads it.
            audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            serviceBound = true;

            bindPlaybackControls();

            // A service that is already paused when it connects shows the blinking time, just as a
            // Paused broadcast would.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Pass the playlist to the service, unless the service already has the same
            // playlist, in which case the service's copy is used.

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();

                // With a non-empty service playlist: if it is equivalent, the activity adopts the
                // service's instance and points the adapter at it, keeping the service's current
                // index; if it is a different list, the service keeps it untouched. Only a null or
                // empty service playlist receives the activity's list.
                if (current != null && current.size() != 0) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        // playerType is set to 0 with each playlist handoff in this class.
                        audioService.playerType = 0;
                        audioService.setContinuePlayback(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setContinuePlayback(false);
                }

                // If the initial auto-play was delayed until this service connection
                // was made, play track 0 now.

                if (initialRefreshPending) {
                    // playTrackAt does nothing while audioService is null. A fresh launch whose
                    // refreshList ran before this connection therefore starts track 0 here, by
                    // refreshList's rule.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    // Cleared whether or not playback started, so the auto-play runs at most once
                    // per fresh launch.
                    initialRefreshPending = false;
                }
            }

            // The indicators follow the stored preferences rather than the service's own modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; serviceBindRequested stays set, so onStart will not
            // bind again until onStop has unbound.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            cacheServiceBound = true;

            // Loads this activity's cache file. The download, delete and progress calls below use
            // the bound service when audioCacheService is non-null and fall back to start intents
            // for download and delete otherwise.
            audioCacheService.loadCache("Audio295409_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropped together with the bound flag when the cache service goes away.
            cacheConnectionRef = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheStatusTask cacheStatusTask;

    /**
     * Blink step for the paused state. Each run flips currentTimeView between visible and
     * invisible; Blinker.start is called on Paused and stop on Stopped, Playing and Preparing,
     * where the view is made visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Refreshes the seek bar and the elapsed time from the service, then reposts itself on the
        // seek bar after 1000 ms while the service is playing, so the loop ends by itself once
        // playback stops. bindPlaybackControls starts it.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // -1 from getCurrentPosition means there is no position; the label then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);    // Set the progress bar to the minimum.
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The next run does nothing once onStop has set seekBar to null, so the
                        // loop also ends when the activity stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the outcomes of SetRingtoneService; onStart registers it for both actions and
         * onStop unregisters it.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.welnodex.lagudadalioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's outcomes. A loaded or expanded list replaces the
         * playlist, takes the stored shuffle and repeat modes, is synced into the service and
         * shown; a missing list is expanded from resources instead; an expansion error only ends
         * the refresh progress.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one equivalent to the list shown until now. For example, a service
                // playing this list before a reload is given the reloaded copy below.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                                            audioService.getPlaylist().isSamePlaylist(playlist));

                // Get the repeat and shuffle play mode settings before the playlist is replaced.

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager leaves its result in a static slot; null means nothing usable and
                // leaves the current list in place.
                Playlist pl = Audio295409_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;

                    // Stored preferences win over the modes saved in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before refreshList lets the new list take the service's current
                    // track, so the playing row is marked when the list is drawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    // Even when syncServicePlaylist returned early, a service that had no playlist
                    // or the previous one is given the new instance.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Controls are rebound because the new playlist instance can change what
                    // isPlayingThisPlaylist reports.
                    bindPlaybackControls();

                    // If this playlist is paused in the service, blink the current time.

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reports that no list was loaded, so the list is expanded from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                                            audioService.getPlaylist().isSamePlaylist(playlist));
                // Get the repeat and shuffle play mode settings.

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist pl = Audio295409_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Ends the refresh progress after every expansion result, even when the manager
                // left no playlist.
                collapseRefreshAction();
            }
            else if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // is acted on.
                String statusString = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the AudioService, carrying over the service's current track
    // and player state when the service is playing an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist, and a service without a playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svc = audioService.getPlaylist();

            if (svc != null) {
                Playlist.getLock();

                // When the service holds the activity's current list, the index is not carried
                // over and only the player state is copied. Otherwise the service must hold a list
                // equivalent to the new one, or this returns without handing the new list over.
                if (!svc.isEqualTo(playlist)) {
                    if (!svc.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Starts from the service playlist's current index; when it is -1 or its item
                    // is not the track the service is playing, the service's current item is
                    // looked up in the new list, first as an item and then by uri. Example: index
                    // 3 points at a track the service is not playing, and the playing track sits
                    // at index 5 of the new list, so 5 is used.
                    int currentTrack = svc.getCurrentIndex();

                    if (currentTrack == -1 || !AudioItem.sameTrack(svc.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOfItem(currentItem);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            // No current item in the service means no track to carry over.
                            currentTrack = -1;
                        }
                    }

                    // An index not valid for the new list, such as -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list records whether the service is playing, paused or stopped;
                // savePlaybackState later stores this value.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Shows the playlist. The adapter is created once and afterwards only given the new list; the
     * list then scrolls to the position savePlaybackState stored under "listIndex", or 0 when none
     * was saved.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(Audio295409.this, this, this, playlist, R.layout.audio_list_row_audio295409));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // First auto-play of a fresh launch. Track 0 starts when the service is stopped, or
            // paused on a different playlist; a service paused on this same list stays paused.
            // Without a playlist or a service the flag stays set, and onServiceConnected applies
            // the same rule later.
            if (initialRefreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }

                initialRefreshPending = false;
            }
        }
    }

    /**
     * Looks the view up on first use; when the layout has no such view, the text is dropped.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText is updated before the view check, so the title survives recreation even when
        // the view has not been found.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself goes through the manager's
        // static current-playlist slot, set before the service starts.
        Intent intent = new Intent("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.action.SAVE", null, this, Audio295409_PlaylistManager.class);

        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295409_playlist.json");
        Audio295409_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, the player state and the current track index.
        // NO_POSITION, for example with an empty list, is saved as 0, and nothing is stored before
        // the layout manager exists. commit writes synchronously, so the values are on disk when
        // onPause returns.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Starts expansion of the playlist from resources in the manager service. A placeholder
        // list built by the expander, with the stored modes and this activity's class name, goes
        // into the static slot first; the resource array ids travel in the intent, and the manager
        // is asked to save after expanding. The refresh progress shows until PLAYLIST_EXPANDED or
        // an expansion error arrives.
        Intent intent = new Intent("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio295409_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistId = "Audio295409/playlist_777448_611519_295409"; expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC; expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode(); expander.activityClassName = getClass().getName();

        Audio295409_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295409_track_files);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295409_track_titles);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295409_track_descriptions);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295409_track_types);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295409_playlist.json");
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        // Applies a shuffle mode to the activity's list and to the service's list, updates the
        // indicator, stores the mode under "PLAYLIST_MODE" and shows the toast when text is given.
        // Switching to SEQUENTIAL only sets the mode field; no reordering is requested here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffling the activity's list first gives copyShuffleOrder below an order to
                // copy.
                playlist.shuffle();
            }
        }

        Playlist current = null;
        if (audioService != null) {
            current = audioService.getPlaylist();
        }

        if (current != null) {
            current.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The same instance, or a list of the same tracks, takes the order shuffled above
                    // instead of being shuffled a second time.
                    if (!current.copyShuffleOrder(playlist)) {
                        current.shuffle();
                    }
                }
                else {
                    current.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Same preferences file that loadShuffleMode and loadRepeatMode read, so this value wins
        // over the playlist's own mode on the next load.
        SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // Sets the repeat mode on the service through its setter and on the activity's list
        // directly, then updates the indicator, stores the mode under "REPEAT_MODE" and shows the
        // toast when text is given. A null or empty toast text, as from the options menu, shows
        // nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current image and only tints it with iconColor; every other mode
        // restores the shuffle image and tints it with activeIconColor. A missing indicator view
        // is skipped.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode playbackMode) {
        // Repeat all and off share the repeat image and differ only in tint, while repeat one
        // switches to its own image. Any mode not listed gets the off look.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (playbackMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL when absent. valueOf returns a constant
        // or throws IllegalArgumentException, so the fallback through the playlist and the service
        // runs only when getSharedPreferences returns null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Same pattern for "REPEAT_MODE", defaulting to OFF when the key is absent.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        // First step for devices that need write-settings access. The request is parked in the
        // pending fields, then a confirm dialog either opens the system write-settings screen for
        // this package, whose return lands in onActivityResult with REQUEST_WRITE_SETTINGS, or
        // clears the parked request on cancel or dismissal.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.welnodex.lagudadalioffline"));
                                          startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                          break;

                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingRequestCode = -1;
                                          pendingItemId = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              public void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingItemId = -1;
                              }
                          });
    }

    private void requestStoragePermissionThenSave(int requestCode, int itemId) {
        // Second step. Without WRITE_EXTERNAL_STORAGE, a rationale dialog or a direct request asks
        // for it, and onRequestPermissionsResult finishes the job using pendingItemId. With the
        // permission already held, the track is set at once and the pending fields are cleared; a
        // request code other than 1 to 3 then does nothing.
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                                                      PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Uses pendingRequestCode rather than the parameter
                                                  // because the dialog answers later; both hold the
                                                  // same value unless another request replaced it in
                                                  // the meantime.
                                                  ActivityCompat.requestPermissions(Audio295409.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                              pendingRequestCode);
                                                  break;

                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                 pendingRequestCode = -1;
                                                 pendingItemId = -1;
                                                 break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      public void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingItemId = -1;
                                      }
                                  });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                            requestCode);
            }
        }
        else {
            switch (requestCode) {
                case REQUEST_SINGLE_RINGTONE:
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SINGLE_NOTIFICATION:
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SINGLE_ALARM:
                    setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position
        // goes to playTrackAt, which checks it against the adapter.
        if (position >= 0) {
            playTrackAt(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu for an invalid position. The item id of every entry is the position, read back
        // in onContextItemSelected, and the ringtone entry also requires a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is not read; canWriteSettings decides. If access is now granted and a
        // request is parked, the storage step continues; otherwise the parked request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermissionThenSave(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        // Every request code, this one included, is passed on to the base class afterwards.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the activity's list to the service and starts its current index, or 0
            // without a playlist. Nothing happens before the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list, previous and next are sent to it; otherwise
                // only the activity's current index moves and the list is redrawn, so the next
                // play starts from there.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist's field.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its toast.
                // Example: a stored ONE_TRACK becomes ALL_TRACKS.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id carries the list position set in onCreateItemContextMenu; -1 goes straight
        // to the base class.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SHARE_TRACK:
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // Share "Now Playing" text.
                                String shareText = buildNowPlayingText(audioItem);

                                // An empty line, for example for a track with neither title nor
                                // uri, falls back to the launcher label.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppIconResolver.getLabel(this, launcherIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) { startActivity(intent); }
                    }
                    break;

                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            track.trackType.isLiveStream();
                            // Parks the track; showDialog creates or reuses the progress dialog,
                            // and onPrepareDialog starts the lookup for this item.
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case MENU_GROUP_SET_RINGTONE:
                    if (showRingtoneOption) {
                        // With write-settings access the storage step runs now; without it the
                        // settings flow comes first and resumes from onActivityResult.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(REQUEST_SINGLE_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SINGLE_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(REQUEST_SINGLE_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SINGLE_NOTIFICATION, position);
                        }
                    }
                    break;

                case MENU_GROUP_SET_ALARM:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSave(REQUEST_SINGLE_ALARM, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_SINGLE_ALARM, position);
                        }
                    }
                    break;

                case MENU_GROUP_SAVE_TRACK_AUTOPLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        // Only downloadable tracks that are not live streams are saved. This group
                        // and MENU_GROUP_SAVE_TRACK differ only in the third download argument and
                        // the AUTOPLAY extra; without a bound cache service the same request goes
                        // out as a start intent.
                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", track.uri);
                                intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_SAVE_TRACK:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", track.uri);
                                intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_SAVE_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.uri);
                            }
                            else {
                                Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL_QUEUED_TRACK:
                    // Cancelling a queued download uses only the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_TRACK: {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_GROUP_PLAY_TRACK_NEXT: {
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }

                case MENU_GROUP_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this list and the
                        // selected row is its current track; on any other row nothing changes.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case MENU_GROUP_REWIND_TRACK: {
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist = false;

                        // Rewinding the current track seeks the service to 0 and resets the cached
                        // progress; for another track only the cached progress is reset, which
                        // needs the bound cache service. The list is redrawn only when something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            updatePlaylist = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            updatePlaylist = true;
                        }

                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Order matters here: the controls must be inflated before their views are looked up, the
        // layout manager set before refreshList scrolls, and the saved flags restored before the
        // loading decision below reads showingTrackInfo and showTrackInfo.
        super.onCreate(savedState);
        boolean showTrackInfo = false;

        setToolbarTitle(R.string.Audio295409_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);

        if (controls != null) {
            // The control bar stub is replaced by the music_controls layout; if inflation yields
            // nothing, the stub is hidden.
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View realControls = controls.inflate();

            if (realControls == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields for updatePlayPauseButtons; the other buttons are only
        // wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (launcherIndex == -1) {
            launcherIndex = AppIconResolver.getDefaultIndex(this);
        }

        if (savedState != null) {
            // Restores the track info dialog state; a restored pendingTrackItem means a lookup was
            // still running, which below asks for a playlist load with max age 0.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedState.getString("LastBad7Html");

            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");

            if (statusText != null) {
                // Reapplied through setTrackTitle so the title view shows it at once.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch may auto-play; a recreated activity leaves the service doing
        // whatever it was doing.
        initialRefreshPending = (savedState == null);

        // When the manager is not already loading, the list is loaded now: an expandable list
        // through the manager, answered by PlaylistManagerReceiver, and any other list built from
        // the resource arrays on the spot.
        if (!Audio295409_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio295409_track_types, R.array.Audio295409_track_files);

            if (playlistExpandable) {
                // needRefreshAction keeps the refresh item in the options menu for expandable
                // lists.
                needRefreshAction = true;
                // While a track info dialog is shown or being restored, the max age is 0.
                loadPlaylistCached((!showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.playlistId = "Audio295409/playlist_777448_611519_295409";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Audio295409_track_files, R.array.Audio295409_track_titles,
                                            R.array.Audio295409_track_descriptions, R.array.Audio295409_track_types);
                loadedExpander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC; loadedExpander.shuffleMode = loadShuffleMode();
                loadedExpander.repeatMode = loadRepeatMode(); loadedExpander.activityClassName = getClass().getName();

                // Built synchronously, so the list shows before the service connects; the
                // auto-play then waits for onServiceConnected, since audioService is still null
                // here.
                playlist = loadedExpander.build();

                refreshList();
            }
        }
        else {
            // A load is already running, for example one started before recreation, and its result
            // is handled by PlaylistManagerReceiver. Only a fresh launch recomputes the flags,
            // since saved state already holds them.
            if (savedState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio295409_track_types,
                                                                    R.array.Audio295409_track_files);
            }

            if (Audio295409_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no palette color yet, so the colors come from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;

        switch (which) {
            case DIALOG_TRACK_INFO:
                // Inflated once and kept in trackInfoView, because onCreateDialog runs only the
                // first time an id is shown; later shows reuse the dialog and only onPrepareDialog
                // runs.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops recording the dialog's scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup, clears the
                        // parked track and removes the dialog, so the next request builds a new
                        // one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(which);
                break;
        }

        return dialog;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The binding itself is undone in onStop; here the running lookup is cancelled and the
        // service reference dropped so nothing is called on it later.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its share icon; with showShareAction off
        // it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set. A progress request made
        // before the menu existed is replayed now that refreshMenuItem is set.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload takes the inflater and a flag, and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries apply only with a playlist; otherwise the item falls through to
                // the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so the base class also receives them
                // after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.share:
            {
                // Share text is chosen in order: the service's now-playing text plus the shareable
                // uri of its current item when the service is prepared; else the line built for
                // the playlist's current track; else the launcher label. Example: now playing
                // "Song" with a web uri gives the listening_to text for "Song", a space and the
                // uri.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Share "Now Playing" text.
                    String nowPlaying = audioService.getNowPlayingText();

                    // A now-playing text equal to the no_track string counts as nothing playing.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Share selected item text.
                    AudioItem audioItem = playlist.getCurrentItem();

                    shareText = buildNowPlayingText(audioItem);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppIconResolver.getLabel(this, launcherIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first so refreshList can return to it after
                // PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list location in the playlist and the current track and player state.

        savePlaybackState();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        // The track info dialog is filled only while showingTrackInfo is set and its view exists.
        // The title falls back to track_has_no_title; artist, album, year, stream status and
        // description each show heading, rule line and text when non-empty and hide all three
        // otherwise.
        if (which == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading;
                View line;
                TextView text;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast!= null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The description area restores the scroll offset saved in
                        // onSaveInstanceState, or 0 for a newly shown track.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out; a
                            // scroll before layout would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (which == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the parked track, keeping the task in trackInfoTask so a
            // cancel can stop it.
            if (pendingTrackItem != null) {
                AudioItem item = pendingTrackItem;

                if (item.trackType.isLiveStream()) {
                    // Live streams: fetch the stream info unless this address failed before.

                    if (hasNewUrl(item.uri)) {
                        pendingTrackItem = item;
                        MediaFetcher fetchInfoTask = new MediaFetcher(new Audio295409_TrackInfoFetchCallback(this, item));

                        trackInfoTask = fetchInfoTask;
                        fetchInfoTask.execute(item.uri);
                    }
                    else {
                        // A uri equal to lastBadUrl skips the fetch and shows the info without
                        // stream data.
                        showTrackInfo(item, FetchResult.empty());
                    }
                }
                else {
                    // Handle regular audio items.

                    pendingTrackItem = item;
                    Audio295409_TrackInfoFetchListener callback = new Audio295409_TrackInfoFetchListener(this, item);

                    // Assets are opened here and passed as a file descriptor to the artwork
                    // loader; any other uri goes to ItemInfoTask.
                    if (item.isAsset()) {
                        ArtworkLoadTask artworkLoadTask = new ArtworkLoadTask(callback);

                        trackInfoTask = artworkLoadTask;

                        try {
                            // Assets under a playlist folder are opened with the folder prefixed:
                            // folder "music" and uri "a.mp3" open "music/a.mp3". A null or empty
                            // folder uses the uri as it is.
                            // A lookup restored with a recreated screen starts before its playlist
                            // is loaded again; the folder then follows from the playlist id.
                            String assetsPath = item.uri, folder = (playlist != null) ? playlist.folder
                                    : Playlist.folderOf("Audio295409/playlist_777448_611519_295409");

                            if (folder != null && !"".equals(folder)) {
                                assetsPath = folder + "/" + item.uri;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(assetsPath);
                            artworkLoadTask.execute(assetFd);
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup state and posts the
                            // fallback runnable for the item, so the progress dialog is not left
                            // waiting on a task.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio295409_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        ItemInfoTask fetchInfoTask = new ItemInfoTask(callback);

                        trackInfoTask = fetchInfoTask;
                        fetchInfoTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // Without a parked track the failure runnable is posted rather than run inside
                // onPrepareDialog.
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes; a missing
        // item or submenu leaves the menu as it is.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int id = R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem modeMenuItem = subMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenuItem = subMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Uses the parked item id, since the callback carries only the request code. An empty
        // grantResults, as when the request is interrupted, or a denial sets nothing; the parked
        // request is cleared in every case.
        switch (requestCode) {
            case REQUEST_SINGLE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SINGLE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SINGLE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists refresh on restart: an EXPANDED status from the manager re-runs
        // expansion, and a SAVED status reloads the saved file with a one-day max age.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio295409_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistCached(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The running lookup's track is saved so onCreate knows a track info lookup was under way.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog is shown; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll location of the track info view so it can be restored
            // when the dialog is prepared again.

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * False only when the TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        // Devices without a phone radio cannot use a track as a ringtone.

        boolean telephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }

        return telephony;
    }

    /**
     * Hooks overridden from AndromoActivity: the layout, window color handling, toolbar use,
     * analytics type and title, and the parent check.
     */
    protected void setContentView() { setContentView(R.layout.audio_main); }
    protected boolean getHandleCustomWindowColor() { return false; }
    protected boolean isDetailActivity() { return false; }
    protected boolean isToolbarEnabled() { return true; }
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295409_activity_title);
    }
    protected boolean isParentReachable() { return sParentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start so a changed player preference applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService unless it is bound or a bind has been requested.

        if (!serviceBound) {
            // Binding uses an intent with the START action and player type 0; onServiceConnected
            // completes the setup when the service answers.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent intent = new Intent("com.welnodex.lagudadalioffline.audio.action.START", null, this, AudioService.class);

                intent.putExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so a start after a stop registers it again and none is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED");

            filter.addAction("com.welnodex.lagudadalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.welnodex.lagudadalioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with any service reference kept from before;
        // onServiceConnected repeats this once the bind completes.
        bindPlaybackControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable && !Audio295409_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds only a bind this activity requested; audioService itself stays referenced until
        // onDestroy.
        if (serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these ends the progress loop and makes bindPlaybackControls set the title again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        // Hides the refresh progress and clears startProgressWhenReady; a later expansion shows it
        // again.
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onToolbarSwatchReady(int toolbarPaletteColor, int bodyPaletteColor) {
        // -1 means the palette had no toolbar color, and the control bar background is then left
        // as it is. The body color always goes to applyToolbarTheme, where -1 selects the theme
        // colors.
        if (toolbarPaletteColor != -1) {
            toolbarColor = toolbarPaletteColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(bodyPaletteColor);
    }

    private void setAsRingtoneOrSound(int itemId, int ringtoneType) {
        // Needs mounted external storage, a playlist, a valid index and a track that is not a live
        // stream; the ringtone type also needs telephony, while notification and alarm sounds do
        // not. Each failure shows its own toast; success hands item, folder and type to
        // SetRingtoneService, whose outcome comes back to SetRingtoneReceiver.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }

                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to their display strings; any other type throws
        // IllegalArgumentException, and the callers here pass only TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM.
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Builds the share line, wrapped in the listening_to string. After a title, the artist,
     * album and year follow in parentheses, in that order and only when present: title "Song",
     * artist "Ann", album "Live" gives "Song (Ann, Live)". A web link also gets its uri after a
     * space. Without a title the uri alone is used, and without either the line is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            nowPlaying = audioItem.title;

            // Missing title: the uri is used alone, and a null or empty uri gives an empty line.
            if (nowPlaying == null || nowPlaying.length() == 0) {
                nowPlaying = audioItem.uri;

                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = "";
                }
                else {
                    nowPlaying = audioItem.uri;
                }
            }
            else {
                String artist = audioItem.artist, album = audioItem.album, year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0),
                        hasAlbum = (album != null && album.length() > 0),
                        hasYear = (year != null && year.length() > 0);

                // Example with only an album: title "Song" and album "Live" give "Song (Live)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += (", " + album);
                        }

                        if (hasYear) {
                            nowPlaying += (", " + year);
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying += album;

                        if (hasYear) {
                            nowPlaying += (", " + year);
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            }
        }

        // An empty line stays empty so callers can substitute the launcher label.
        if (nowPlaying.length() > 0) {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
        }

        return nowPlaying;
    }

    // Fills the track info fields shown by the track info dialog.
    private void setTrackInfo(AudioItem item, FetchResult result) {
        // A result other than FetchResult.empty() is stream metadata: the title becomes the item
        // title, a blank line and the current song title, and the stream block lists status,
        // current and unique listeners, peak, maximum and bitrate, one per line. Otherwise only
        // the item title is used and the stream section is hidden.
        if (result != null && result != FetchResult.empty()) {
            String newline = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // Online is shown when streamStatus is non-zero, offline when it is 0.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied here, so their dialog sections stay hidden;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final FetchResult result) {
        // Cleared at once on the calling thread so the lookup counts as finished; the dialog work
        // is posted to the handler created with the activity, so callbacks may call this from
        // another thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed and the fields, the scroll offset and the
                    // showing flag are set before showDialog, because onPrepareDialog reads them
                    // while showing.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Entry point for the stream fetch callback.
     */
    static void showTrackInfo(Audio295409 host, AudioItem item, FetchResult result) {
        host.showTrackInfo(item, result);
    }

    /**
     * The lookup has ended, so cancelling the progress dialog or saving the state finds nothing
     * pending.
     */
    static void clearTrackInfo(Audio295409 host) {
        host.trackInfoTask = null;
        host.pendingTrackItem = null;
    }

    /**
     * Nothing to redraw here: onPrepareDialog fills the dialog's views from the trackInfo* fields
     * on every showDialog.
     */
    static void refreshTrackInfoViews(Audio295409 host) {
    }

    /**
     * A new track's info opens scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio295409 host) {
        host.trackInfoScrollY = 0;
    }

    /**
     * False for a null uri or for one equal to lastBadUrl.
     */
    private boolean hasNewUrl(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    private boolean cachedFileExists(String uri) {
        // False while the cache service is unbound or for a null or empty uri; otherwise asks the
        // service for the cache path and checks that the file exists.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Below API level M write-settings access needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void playTrackAt(int position) {
        // The index is set on the activity's list even without a service, so the row shows as
        // current. The adapter lookup validates the position; with no track there, nothing is
        // sent.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = null;

        if (adapter != null) {
            track = ((AudioListAdapter)adapter).getItem(position);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setContinuePlayback(false);

                // The play intent carries the position as TRACK_INDEX, and the same intent serves
                // for bindService when no bind is active.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing the cached title view makes bindPlaybackControls write the service's
                // now-playing text.
                trackTitleView = null;

                // Bind the service if it is not yet bound; otherwise bind the controls now.

                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    bindPlaybackControls();
                }
            }
        }
    }

    private void expandRefreshAction() {
        // Shows the refresh progress as an expanded action view; before the menu exists the
        // request is remembered and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void loadPlaylistCached(long periodMilliSecs) {
        // Asks the manager to load the saved playlist file with the given maximum age; onCreate
        // passes one day, or 0 while a track info dialog is shown or restored. The answer arrives
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistIntent = new Intent("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.action.LOAD", null, this, Audio295409_PlaylistManager.class);

        playlistIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295409_playlist.json");
        playlistIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", periodMilliSecs);
        startService(playlistIntent);
    }

    private void bindPlaybackControls() {
        // Controls are live only when the service holds this list; otherwise the seek bar is
        // disabled. A prepared service fills the max, the elapsed and total times, -1 showing as
        // 0:00, and the title when its view is not yet cached; a playing one starts
        // progressUpdater.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int trackDuration = audioService.getDuration();

                    if (trackDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(trackDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. User drags always move the
                // time label, but seek the service only when it still holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                // Only seek on the active playlist.
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds an equivalent list, whether playing, paused or stopped;
        // callers check the playback state themselves.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows and play hides only while playing this list; in every other case play shows.
        boolean playingNow = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingNow) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingNow) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarTheme(int bodyPaletteColor) {
        // -1 takes the icon color from the toolbar theme's primary color and keeps the current
        // value if the theme attribute is missing; any other value is used as is. activeIconColor
        // comes from the theme's secondary color with iconColor passed along, and equals iconColor
        // without a theme.
        if (bodyPaletteColor == -1) {
            int themeId;

            themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.iconColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.obtainTheme(this, themeId));
            }
        }
        else {
            this.iconColor = bodyPaletteColor;
        }

        this.activeIconColor = this.iconColor;

        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.activeIconColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainTheme(this, themeId), this.iconColor);
        }

        // Buttons and texts get iconColor; the shuffle and repeat indicators get activeIconColor
        // until updateShuffleIndicator or updateRepeatIndicator retint them.
        ImageView imageButton = (ImageView)findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        imageButton = (ImageView)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    private static String getEventKey() {
        // Builds "audio_event" from the lower-cased type name and a fixed suffix.
        StringBuilder keyBuilder = new StringBuilder();

        keyBuilder.append("Audio".toLowerCase());
        keyBuilder.append("_event");

        return keyBuilder.toString();
    }

    private void showToast(final String message) {
        // Null or empty messages are ignored. One Toast is created and reused, so each new message
        // replaces the text of that toast before it is shown.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        // Both buttons get the same click listener, which tells them apart by its which argument;
        // dismissing with back goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reconciles cached track states with the files on disk and with the service's playback, off
     * the main thread. audioActivity must be set before execute, since doInBackground reads it.
     * The result is whether any cache entry changed, and onPostExecute then redraws the list.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio295409 audioActivity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean trackChanged = false;

            // Needs a playlist and a bound cache service; otherwise nothing changes and false is
            // returned.
            if (audioActivity.playlist != null && audioActivity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (audioActivity.audioService != null) {
                    boolean playingThisPlaylist = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                    AudioItem serviceAudioItem = null;

                    if (playingThisPlaylist) {
                        serviceAudioItem = audioActivity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service holds another list, the empty item is used so no track
                        // here matches the current one.
                        serviceAudioItem = AudioItem.empty();
                    }

                    int trackCount = audioActivity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        // Stops early when cancelled, returning the changes made so far.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = audioActivity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uriString = audioItem.uri;
                            boolean currentItem = audioItem.isSameTrackAs(serviceAudioItem);

                            if (audioActivity.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = audioActivity.audioCacheService.getItem(uriString);

                                // A downloaded item whose file is gone is no longer downloaded.

                                if (cacheItem.downloaded && !(cacheEnabled && audioActivity.cachedFileExists(uriString))) {
                                    audioActivity.audioCacheService.setDownloaded(uriString, false);
                                    trackChanged = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued tracks with auto-download on start downloading, if
                                // downloadable and not live streams. Any other track whose status
                                // says PLAYING or STREAMING but is not the service's current track
                                // of this list is set to STOPPED. Example: with auto-download off,
                                // a QUEUED track is only checked for those two statuses and stays
                                // QUEUED.
                                if (!autoDownload || status != CacheItem.Status.QUEUED) {
                                    if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {

                                        if (!playingThisPlaylist || !currentItem) {
                                            audioActivity.audioCacheService.setStatus(uriString, CacheItem.Status.STOPPED);
                                            trackChanged = true;
                                        }
                                    }
                                }
                                else {
                                    if ((audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())) {
                                        audioActivity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                            }

                            // Update the item's cache status from the service's playback state.

                            if (playingThisPlaylist && currentItem) {
                                // The current track of this list is marked STREAMING or PLAYING
                                // while the service plays it and PAUSED while paused; a stopped
                                // service leaves its status as set above. Each write counts as a
                                // change even when the status was already the same.
                                if (audioActivity.audioService.isPlaying()) {
                                    if (audioActivity.audioService.isStreaming()) {
                                        audioActivity.audioCacheService.setStatus(uriString, CacheItem.Status.STREAMING);
                                        trackChanged = true;
                                    }
                                    else {
                                        audioActivity.audioCacheService.setStatus(uriString, CacheItem.Status.PLAYING);
                                        trackChanged = true;
                                    }
                                }
                                else if (audioActivity.audioService.isPaused()) {
                                    audioActivity.audioCacheService.setStatus(uriString, CacheItem.Status.PAUSED);
                                    trackChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the downloaded flags are checked against the files.
                    int trackCount = audioActivity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = audioActivity.playlist.getItem(i);

                        if (audioItem != null) {
                            String uriString = audioItem.uri;

                            if (audioActivity.audioCacheService.contains(uriString)
                                    && audioActivity.audioCacheService.getItem(uriString).downloaded
                                    && !(cacheEnabled && audioActivity.cachedFileExists(uriString))) {
                                audioActivity.audioCacheService.setDownloaded(uriString, false);
                                trackChanged = true;
                            }
                        }
                    }
                }
            }

            return trackChanged;
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object data) {
            boolean trackChanged = (Boolean)data;

            // A cancelled task leaves the list alone; otherwise the adapter is redrawn only when
            // an entry changed.
            if (!this.isCancelled()) {
                if (trackChanged && audioActivity.recyclerView != null) {
                    RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Player broadcasts from the service, registered from onStart to onStop.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                // Broadcasts are ignored unless the service is playing this playlist.

                if ("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.STATE");
                    intent.getIntExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);

                    // The state extra is a PlaybackState name, and valueOf throws for anything
                    // else. Stopped resets the bar, time and buttons and blanks a real title;
                    // Paused shows play and blinks the time; Playing rebinds the controls, which
                    // restarts the progress loop; Preparing shows the new title and the pause
                    // button with the time at 0:00.
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // A title equal to no_track is left as it is; any other title is
                            // blanked on stop.
                            if (statusText != null &&!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Playing:
                            bindPlaybackControls();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                    }

                    // Refresh the adapter so the list reflects the player state.

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.welnodex.lagudadalioffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while the seek bar reference is set, which
                    // bindPlaybackControls or a Stopped broadcast does.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.welnodex.lagudadalioffline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.welnodex.lagudadalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.NOW_PLAYING_TEXT");

                    // An empty text becomes no_track. While the service is stopped and a real
                    // title is shown, the new text is replaced by an empty title, matching the
                    // Stopped handling.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.welnodex.lagudadalioffline.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.welnodex.lagudadalioffline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE");

                    // Error messages replace the track title; a missing message changes nothing.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
