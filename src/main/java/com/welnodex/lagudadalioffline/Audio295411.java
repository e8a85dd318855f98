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
 * Serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener. Taps on the controls reach onClick, row taps reach onItemClick, and long
 * presses reach onCreateItemContextMenu.
 */
public class Audio295411
    extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean sDefaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady from the vibrant swatch color and painted as the background of
     * the music controls bar. A swatch value of -1 leaves it unchanged.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTitleText, kept even when the title view can't be found. It is saved
     * with the instance state and shown again in onCreate. AudioServiceReceiver compares it with
     * R.string.no_track to decide whether a stop or a new now-playing text should blank the title.
     */
    private String statusText;

    /**
     * Obtained in playerConnection.onServiceConnected and cleared in onDestroy; it is null until
     * the binding completes, so callers test it for null, either directly or through
     * isPlayingCurrentPlaylist.
     */
    private AudioService audioService;

    /**
     * Registered in onStart only while null, then unregistered and nulled in onStop, so each start
     * holds exactly one registration. setRingtoneReceiver and playlistManagerReceiver follow the
     * same pattern.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Set once cacheConnection connects. The download and delete context-menu actions call it
     * directly when present and otherwise send the matching intent to AudioCacheService.
     * Cancelling a download and the cache status pass only work while it is present.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption and dropped in onStop. A cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so it doesn't redraw the list after the screen stops.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Inflated afresh each time onCreateDialog builds dialog 2. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. It is saved and restored with the instance state,
     * reset to 0 by prepareTrackInfoDialog, and applied by a scrollTo posted to the dialog's
     * scroll view.
     */
    int trackInfoScrollY;

    /**
     * These strings feed the sections of info dialog 2, and onPrepareDialog hides any section
     * whose string is null or empty. showTrackInfo sets artist, album and year to empty strings,
     * and all of them travel through the saved instance state.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3) so that onPrepareDialog
     * knows what to fetch, and the live-stream callback checks it before showing a result. It is
     * saved as a Parcelable, and when present on restore it makes onCreate load the playlist with
     * a zero age limit.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running fetch task. Cancelling progress dialog 3 or destroying the activity cancels it
     * with interruption.
     */
    TaskHandle trackInfoTask;

    /**
     * The source that hasNewUrl treats as already seen. It is saved and restored with the instance
     * state.
     */
    volatile String lastBadUrl;

    /**
     * True when Playlist.isExpandable reports that the resource track list needs expanding. In
     * that case the list goes through Audio295411_PlaylistManager: it is loaded in onCreate,
     * reloaded or re-expanded in onRestart, and saved in onStop.
     */
    private boolean playlistExpandable;

    private boolean initialLoad;

    private boolean configChangeInProgress;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Asks for the refresh progress to be shown as soon as the options menu exists.
     * showRefreshAction sets it while refreshMenuItem is still null, and onCreateOptionsMenu acts
     * on it.
     */
    private boolean progressWhenReady;

    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;

    /**
     * True while info dialog 2 is meant to be on screen. It is set just before showDialog(2) and
     * cleared by the dialog's OK button or by cancelling. It is saved with the instance state, and
     * when restored as true it makes onCreate load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;

    /**
     * The list the adapter shows. onServiceConnected can swap it for the service's own instance
     * when both hold the same tracks, and each load or expansion broadcast replaces it with the
     * manager's list.
     */
    private Playlist playlist;

    private CacheHelper cacheHelper;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * titleView doubles as a flag: updateSeekBar reloads the title from the service only while it
     * is null, so playTrack and onStop set it to null to force that reload. seekBar is also
     * dropped in onStop and found again on next use.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Index passed to AppIconResolver.getLabel for the fallback share text; it stays -1 until
     * onCreate asks AppIconResolver for the default.
     */
    int launcherIndex = -1;

    /**
     * The ringtone request that is waiting on a permission step: 1 is ringtone, 2 notification and
     * 3 alarm, with the row in pendingPermissionTrack. A value of -1 in either field means nothing
     * is pending. The type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;

    private int pendingPermissionTrack = -1;

    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use and then reused, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBindRequested is set before bindService, while serviceBound is set only when the
     * connection arrives. onStop unbinds whenever a bind was requested, even if the connection
     * never came.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These flags gate the context-menu entries and the share action. Each context-menu flag is
     * checked both when the menu is built and again when a selection is handled.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Starts false, so the first blink tick hides the time. stopBlinking doesn't reset it, so a
     * later run continues from the phase it left.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper. The fetch callbacks use it for dialog and toast work.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; it is -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Player binding: on connect it syncs the playlist with the service, may start the first
     * track, and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a LocalBinder from the same process, so the service object is taken
            // from its serviceRef without going through IPC.
            Audio295411.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audio295411.this.serviceBound = true;
            // Controls are refreshed before the playlists are compared, so the seek bar reflects
            // whatever the service is already doing.
            Audio295411.this.updateSeekBar();

            // If the service is already paused when the screen connects, the current time starts
            // blinking at once, just as it does when a pause happens while the screen is open.
            if (Audio295411.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                Audio295411.this.startBlinking();
            }
            if ((Audio295411.this.playlist != null) && (Audio295411.this.audioService != null))
            {
                Playlist servicePlaylist = Audio295411.this.audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // When the service already plays a list identical to ours, this adopts the
                    // service's instance, so the adapter shows its live index and state rather
                    // than a separate copy. Continued playback is cleared and the player type is
                    // reset to 0.
                    if (Audio295411.this.playlist.isSamePlaylist(servicePlaylist))
                    {
                        Audio295411.this.playlist = servicePlaylist;
                        Audio295411.this.audioService.playerType = 0;
                        Audio295411.this.audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audio295411.this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service holds no tracks yet, so it gets our playlist with player type 0
                    // and continued playback cleared.
                    Audio295411.this.audioService.setPlaylist(Audio295411.this.playlist);
                    Audio295411.this.audioService.playerType = 0;
                    Audio295411.this.audioService.setContinuePlayback(false);
                }

                // initialLoad is true only for a launch without saved state and is cleared after
                // the first try, so track 0 auto-plays at most once per launch, by the same rule as
                // in refreshAdapter. refreshAdapter clears the same flag if it gets there first.
                if (Audio295411.this.initialLoad)
                {
                    // Track 0 starts when the service is stopped, or when it is paused on some
                    // other list. If it is paused on this same list, it is left alone so the
                    // user's pause stands; a service that is playing is also left alone.
                    if ((Audio295411.this.audioService.isStopped()) || ((Audio295411.this.audioService.isPaused()) && (!Audio295411.this.playlist.isSamePlaylist(Audio295411.this.audioService.getPlaylist()))))
                        Audio295411.this.playTrack(0);
                    Audio295411.this.initialLoad = false;
                }
            }

            // Shuffle and repeat icons come from the preferences, so they are updated even when no
            // playlist exists yet.
            Audio295411.this.updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            Audio295411.this.serviceBound = false;
        }
    };

    /**
     * Cache binding: on connect it points the cache service at this screen's own cache file; on
     * disconnect it drops the flag and the helper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            Audio295411.this.audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio295411.this.cacheServiceBound = true;
            Audio295411.this.audioCacheService.switchCache("Audio295411_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            Audio295411.this.cacheServiceBound = false;
            Audio295411.this.cacheHelper = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible. Invisible
     * keeps the view's space, so the layout doesn't shift while paused.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio295411.this.currentTimeView != null)
            {
                if (Audio295411.this.blinkOn)
                    Audio295411.this.currentTimeView.setVisibility(View.VISIBLE);
                else
                    Audio295411.this.currentTimeView.setVisibility(View.INVISIBLE);
                Audio295411.this.blinkOn = !Audio295411.this.blinkOn;
            }
        }
    });

    /**
     * Ticks once a second while the service reports that it is playing. Each tick copies the
     * position into the seek bar and the time label, and the runnable stops rescheduling itself as
     * soon as playback isn't running. updateSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio295411.this.audioService != null)
            {
                if (Audio295411.this.seekBar != null)
                {
                    int position = Audio295411.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label then shows 0:00.
                    if (position != -1)
                    {
                        Audio295411.this.seekBar.setProgress(position);
                        Audio295411.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        Audio295411.this.seekBar.setProgress(position);
                        Audio295411.this.setCurrentTime("0:00");
                    }

                    if (Audio295411.this.audioService.isPlaying())
                        Audio295411.this.seekBar.postDelayed(Audio295411.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text wrapped in R.string.listening_to. For example, title "Song", artist
     * "A" and album "B" give "Song (A, B)"; with only an album, the result is "Song (B)". The
     * source follows after a space when the item asks for it. Without a title, the source alone is
     * used; with neither, the text is empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackText = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // For example, with no artist, album "B" and year "2001", the branches give "Song
                // (B, 2001)"; with only a year they give "Song (2001)". When none of the three is
                // present, the parentheses are skipped entirely.
                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                trackText = title;
            }
            else
            {
                String source = item.uri;
                if ((source != null) && (source.length() > 0))
                {
                    trackText = item.uri;
                }
            }
        }

        // The text goes inside R.string.listening_to only when it is non-empty. Both callers
        // replace an empty answer with the app label wrapped in the same string.
        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Records the pending request first, because the rationale dialog, onActivityResult and
     * onRequestPermissionsResult all read it back. If storage can already be written, the sound is
     * applied at once; otherwise the type doubles as the permission request code. For example,
     * type 2 is requested with code 2, and onRequestPermissionsResult maps code 2 to
     * TYPE_NOTIFICATION for pendingPermissionTrack.
     */
    private void requestStoragePermission(int ringtoneType, final int trackNum)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackNum;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // In the rationale dialog, the positive button requests the permission. The
                // negative button, any other button or a cancel drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from the field, not the parameter, so it is
                            // whatever is pending when the button is pressed.
                            ActivityCompat.requestPermissions(Audio295411.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio295411.this.pendingPermissionType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio295411.this.pendingPermissionType = -1;
                            Audio295411.this.pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio295411.this.pendingPermissionType = -1;
                        Audio295411.this.pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
            }
        }
        else
        {
            // Menu type 3 means alarm, which is RingtoneManager.TYPE_ALARM in setAsRingtoneType and
            // getTypeLabel. Types 1 and 2 are the same numbers there.
            switch (ringtoneType)
            {
            case 1:
                setAsRingtoneType(trackNum, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneType(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneType(trackNum, RingtoneManager.TYPE_ALARM);
            }

            // Once the sound is applied directly, nothing waits on a permission result, so the
            // pending pair is cleared.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks Audio295411_PlaylistManager to load the playlist saved under the JSON file name,
     * passing the age limit in milliseconds. The answer arrives as a broadcast: PLAYLIST_LOADED
     * installs the list, and PLAYLIST_NOT_LOADED starts an expansion through loadPlaylistExpanded.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.action.LOAD", null, this, Audio295411_PlaylistManager.class);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295411_playlist.json");
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Marks the fetch as finished at once, then posts the dialog work to the handler, so that work
     * runs on the handler's thread whichever thread the fetch callback used.
     */
    void showTrackInfo(final AudioItem item, final FetchResult info)
    {
        clearTrackInfoState();

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it anew through onCreateDialog.
                    Audio295411.this.removeDialog(3);
                    // A null result, or the empty result given for a live source equal to
                    // lastBadUrl, shows only the item's title and leaves the stream section empty.
                    if ((info != null) && (info != FetchResult.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        // When a song title exists, it follows the item title after a blank line:
                        // item "Radio" and song "News" give "Radio", an empty line, then "News".
                        if (info.getSongTitle().length() > 0)
                            Audio295411.this.trackInfoTitle = (item.title + newline + newline + info.getSongTitle());
                        else
                            Audio295411.this.trackInfoTitle = item.title;
                        // The stream section has five lines: online or offline from streamStatus
                        // (any nonzero value counts as online), current and unique listeners,
                        // peak, maximum and bitrate.
                        Audio295411.this.trackInfoShoutcast = (info.streamStatus != 0 ? Audio295411.this.getString(R.string.metadata_status_online) : Audio295411.this.getString(R.string.metadata_status_offline)) + newline + Audio295411.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Audio295411.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Audio295411.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Audio295411.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        Audio295411.this.trackInfoTitle = item.title;
                        Audio295411.this.trackInfoShoutcast = "";
                    }
                    Audio295411.this.trackInfoArtist = "";
                    Audio295411.this.trackInfoAlbum = "";
                    Audio295411.this.trackInfoYear = "";
                    // The description always comes from the item itself, never from the fetch
                    // result.
                    Audio295411.this.trackInfoDescription = item.description;
                    Audio295411.this.prepareTrackInfoDialog();
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // views only while it is true.
                    Audio295411.this.showingTrackInfo = true;
                    Audio295411.this.showDialog(2);
                    Audio295411.this.hasNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The lookup has ended, so cancelling the progress dialog or saving the state finds nothing
     * pending.
     */
    void clearTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Nothing to redraw here: onPrepareDialog fills the dialog's views from the trackInfo* fields
     * on every showDialog(2).
     */
    void refreshTrackInfoView()
    {
    }

    /**
     * A new track's info opens scrolled to the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Shuffle keeps the current drawable and tints it with the accent color; sequential or any
     * other mode restores the plain shuffle icon in the dim color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (shuffleMode)
            {
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SEQUENTIAL:
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each one when
     * shuffle is turned on. It then updates the icon, stores the mode and shows the optional help
     * toast. Turning shuffle off only changes the mode field; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String help)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is not shuffled again when copyShuffleOrder gives it the order of
                // the local list, which was shuffled above. Otherwise it is shuffled on
                // its own.
                boolean needsShuffle = playlist != null ? !servicePlaylist.copyShuffleOrder(playlist) : true;
                if (needsShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored by enum name under PLAYLIST_MODE in the shared AudioActivity preferences, where
        // getShuffleMode reads it back. commit writes synchronously, so a read right after sees
        // the new value.
        SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((help != null) && (help.length() > 0))
            showToast(help);
    }

    /**
     * Off, and any unknown mode, shows the plain repeat icon in the dim color. One-track switches
     * to the repeat-one icon, and all-tracks to the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service and to the local list, updates the icon, stores the name
     * under REPEAT_MODE for getRepeatMode, and shows the optional help toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String help)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((help != null) && (help.length() > 0))
            showToast(help);
    }

    /**
     * Both buttons share one listener, so callers tell them apart by the which argument.
     * Cancelling the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is
     * playing this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean nowPlaying)
    {
        // nowPlaying alone isn't enough: while the service plays some other list, this screen
        // still shows the play button.
        boolean showPause = (nowPlaying) && (isPlayingCurrentPlaylist());
        if (playButton == null)
        {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True when a cached copy of the given source exists on disk.
    private static boolean isCachedFilePresent(Audio295411 activity, String source)
    {
        // With no cache service bound, or with a null or empty source, it answers false without
        // touching the disk; otherwise the cache service maps the source to its file path.
        return activity.audioCacheService != null && source != null && source.length() > 0
                && new File(activity.audioCacheService.getPath(source)).exists();
    }

    /**
     * Compares the source with lastBadUrl. For example, with lastBadUrl "a", source "a" gives
     * false and "b" gives true. With lastBadUrl null, any non-null source gives true, and a null
     * source always gives false.
     */
    private boolean hasNewUrl(String source)
    {
        boolean newUrl = false;
        if (source != null)
        {
            newUrl = !source.equals(lastBadUrl);
        }

        return newUrl;
    }

    /**
     * Records the pending request, then asks the user whether to open the system screen that lets
     * this app modify system settings. That screen is started with request code 50, and
     * onActivityResult picks the request up from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackNum)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackNum;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI sends the settings screen straight to this application's
                    // entry.
                    intent.setData(Uri.parse("package:com.welnodex.lagudadalioffline"));
                    Audio295411.this.startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Audio295411.this.pendingPermissionType = -1;
                    Audio295411.this.pendingPermissionTrack = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Audio295411.this.pendingPermissionType = -1;
                Audio295411.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the playing position. If the
     * service's list matches the local one, only the playback state is copied. Otherwise the
     * service must already hold the same playlist (isSamePlaylist) as the new one, or the method
     * returns without touching the service at all. With no service list, the new list is set without any index or
     * state work.
     */
    private static void applyPlaylist(Audio295411 activity, Playlist newPlaylist)
    {
        if ((activity.audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.getLock();

                if (!servicePlaylist.isEqualTo(activity.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // When the service's current index doesn't hold the item it is actually
                    // playing, the item is looked up in the new list, first as an item and then by
                    // its uri. For example, a track playing at index 3 of the old list that sits
                    // at index 5 of the new one gives index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.sameTrack(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that isn't valid for the new list, including -1 from a failed
                    // lookup, leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Playback state is copied whenever a service list exists, so the new list carries
                // the service's current state.
                newPlaylist.playerState = activity.audioService.getPlaybackState();
            }

            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied: the accent then comes from the toolbar theme's
     * primary color, and if that theme can't be resolved the previous accent stays. The dim color
     * is the theme's secondary color derived from the accent, or the accent itself when there is
     * no theme. Play, pause, previous, next, the title and both times get the accent, while the
     * shuffle and repeat icons get the dim color.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.obtainTheme(this, themeId));
            }
        }
        else
        {
            accentColor = color;
        }

        dimColor = accentColor;
        int themeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            dimColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainTheme(this, themeId), accentColor);
        }

        ImageView indicator = (ImageView)findViewById(R.id.play);
        if (indicator != null)
        {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.pause);
        if (indicator != null)
        {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }
        indicator = (ImageView)findViewById(R.id.prev);
        if (indicator != null)
        {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.next);
        if (indicator != null)
        {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the row holds an
     * item, the item isn't a live stream, and, for ringtones only, that the device can make calls.
     * The first failed check shows a toast. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the type, and its result comes back to SetRingtoneReceiver as
     * RINGTONE_SET or ERROR.
     */
    private void setAsRingtoneType(int position, int ringtoneType)
    {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    if (!item.trackType.isLiveStream())
                    {
                        if ((isVoiceCapable()) || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // getTypeLabel throws for unknown types, but every caller here passes one
                        // of the three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily, and the text is dropped without error when the layout lacks
     * the view; setCurrentTime works the same way.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = ((TextView)findViewById(R.id.time_total));
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
        {
            currentTimeView = ((TextView)findViewById(R.id.time_current));
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Moves the local index first, then takes the item from the adapter; with no adapter, or no
     * item at that row, nothing is sent. Otherwise the service receives this list and a play
     * action with the track index. If the service isn't bound yet, the same intent is used to
     * bind, and onServiceConnected refreshes the controls; if it is bound, updateSeekBar does so
     * now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes updateSeekBar fetch the new now-playing text from the
            // service.
            titleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        String eventCategory = "Audio";
        return eventCategory.toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String result = "";
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    private void setTitleText(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = ((TextView)findViewById(R.id.track_title));
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Starts an expansion. A playlist carrying this screen's id, its shuffle and repeat modes and
     * its class name, but built without the resource arrays, is placed in the manager's static
     * holder, and the arrays' resource ids go in the intent instead. The manager is told to save
     * after expanding, and the refresh progress stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void loadPlaylistExpanded()
    {
        Intent intent = new Intent("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio295411_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio295411/playlist_777448_611519_295411";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio295411_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295411_track_files);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295411_track_titles);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295411_track_descriptions);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295411_track_types);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295411_playlist.json");
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current list. It then scrolls to
     * the row saved by savePlaylistState, or to row 0 when nothing was saved.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio295411));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences opens this activity's own file, which is separate from the shared
            // AudioActivity file that holds the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Runs only if the service is already bound; when the connection comes later,
            // onServiceConnected applies the same first-launch rule instead.
            if ((initialLoad) && (playlist != null) && (audioService != null))
            {
                boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!matchesService)))
                {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * The preferences decide, and with no stored value the OFF default is used. The playlist, the
     * service and OFF are consulted only when no preferences object comes back. A stored name that
     * isn't a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Follows the same order as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as
     * the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, using 0 when no row is
     * fully visible. When a playlist exists, it also stores the player state name and the current
     * index. refreshAdapter scrolls back to the stored row.
     */
    private void savePlaylistState() {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its list is the same playlist as this screen's.
     * Previous, next, seeking, the pause button and the service receiver all depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the answer
     * is true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Makes the time visible again, so a blink stopped during its hidden phase doesn't leave the
     * time hidden.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For a device of type PHONE_TYPE_NONE the ringtone menu item is hidden, and
     * setAsRingtoneType refuses TYPE_RINGTONE with a toast.
     */
    private boolean isVoiceCapable()
    {
        boolean voiceCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                voiceCapable = false;
            }
        }
        return voiceCapable;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is built, it
     * only records the request in progressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and drops any deferred request in every case.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Sets zero progress and a 0:00 time, which is used when the service stops.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, because onStop drops it. The bar is enabled only while
     * the service plays this screen's list. Once the service is prepared, the maximum is the track
     * duration, the position and total time are shown (0:00 for -1), and the once-a-second
     * progressUpdater starts if playback is running. The title is reloaded from the service only
     * when titleView is null.
     */
    private void updateSeekBar()
    {
        seekBar = ((SeekBar)findViewById(R.id.seekbar));
        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // Reinstalled on every call. Only user drags act: they seek the service while it
                // plays this list, and they update the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent, so it is
     * stored there before the save action is sent with the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.action.SAVE", null, this, Audio295411_PlaylistManager.class);
        intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295411_playlist.json");
        Audio295411_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other tap plays that row through playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the row, which onContextItemSelected
     * reads back: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm and 4 share. An
     * invalid row gets no menu items at all, and a row without an item gets the generic title and
     * no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && (playlist.isValidIndex(position)))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((showRingtoneItem) && (isVoiceCapable()))
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio295411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code isn't used; canWriteSettings is asked again instead. If the grant is now there,
     * the pending request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play gives the service this list and starts the current row, or row 0 when there is no list;
     * pause and stop send their actions. Previous and next go through the service only while it
     * plays this list, and otherwise just move the local index and redraw the rows. The shuffle
     * icon toggles, and the repeat icon cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to
     * OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without the service on this list, this only changes the local current index;
                    // nothing starts playing.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id is the row and the group id is the action, as set in onCreateItemContextMenu; an
     * id of -1 goes to the base class. For the three sound types, a missing write-settings grant
     * is requested first, and onActivityResult then continues with the storage permission. Groups
     * this switch doesn't know also go to the base class, and every known group reports the item
     * as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
            case 1:
                if (showRingtoneItem)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (showNotificationItem)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (showAlarmItem)
                {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (showShareItem)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String link = getNowPlayingText(audioItem);
                            if (link.length() == 0)
                            {
                                link = getString(R.string.listening_to, AppIconResolver.getLabel(this, launcherIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();
                        // pendingTrackInfoItem must be set before showDialog(3), because
                        // onPrepareDialog reads it to start the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Groups 11 and 12 differ only in the last download argument and the AUTOPLAY extra,
            // which are true for 11 and false for 12. Items that aren't downloadable, and live
            // streams, are skipped without a message.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri, false, false);
                            // The break leaves the switch, so the intent fallback isn't sent as
                            // well.
                            break;
                        }
                        Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it, nothing happens.
            case 13:
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row, just as a tap does.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is currently playing from this list;
            // other rows are ignored.
            case 16:
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                {
                    audioService.playerType = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Rewinds to the start. For the row now playing, it seeks the service to 0, and with
            // the cache service bound it also resets the saved progress of that row's track to 0.
            // The rows are redrawn only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null))
                {
                    boolean updateList;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        updateList = true;
                    }
                    else
                    {
                        updateList = false;
                    }
                    if (updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                // Unknown groups return from here directly, skipping the handled flag below.
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Order matters here. The controls stub is inflated before any control is looked up, the list
     * and its layout manager exist before refreshAdapter can run, and theme colors are applied
     * last, once every control view is in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio295411_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton)findViewById(R.id.prev);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton)findViewById(R.id.next);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            indicator.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (launcherIndex == -1)
        {
            launcherIndex = AppIconResolver.getDefaultIndex(this);
        }

        // restoring becomes true when the info dialog was showing or a fetch was under way; either
        // case forces a zero age limit on the playlist load below.
        boolean restoring = false;
        if (savedInstanceState != null)
        {
            restoring = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingTrackInfoItem != null)
                restoring = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        initialLoad = savedInstanceState == null;

        // When the manager is idle, an expandable list is loaded through it, and a plain list is
        // built at once from the four resource arrays and shown. When the manager is busy, a fresh
        // launch only computes the flags (a restore already has them from the bundle), and a
        // running expansion gets its progress shown; the result then arrives by broadcast.
        if (!Audio295411_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio295411_track_types, R.array.Audio295411_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // While restoring, 0 is passed instead of a day.
                long maxAge = (showingTrackInfo) || (restoring) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio295411/playlist_777448_611519_295411";
                expander = expander.withResources(this, R.array.Audio295411_track_files, R.array.Audio295411_track_titles, R.array.Audio295411_track_descriptions, R.array.Audio295411_track_types);

                expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null)
            {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio295411_track_types, R.array.Audio295411_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            if (Audio295411_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, and dialog 3 is the indeterminate progress shown while that
     * info is fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        Audio295411.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Audio295411.this.showingTrackInfo = false;
                    }
                }).create();

            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling does nothing when no task is running. Otherwise the task is
                    // interrupted, the pending item is dropped (the live-stream callback checks it
                    // before showing a result), and the dialog is removed.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        Audio295411.this.removeDialog(3);
                    }
                }
            });

            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is pinned to the action bar with its icon; otherwise it is
        // removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // A deferred progress request left by showRefreshAction is honored now that the item
        // exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled and the service reference dropped; the binding itself was
        // already released in onStop.
        super.onDestroy();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Share prefers the service. When it is prepared, its now-playing text is wrapped in
     * listening_to, unless that text is the no_track placeholder, and the current item's shareable
     * uri is appended. Without a prepared service, the local current item is used, and an empty
     * result falls back to the app label.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.share:
            String link = "";
            if ((audioService != null) && (audioService.isPrepared()))
            {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                {
                    link = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && (currentItem.hasShareableUri()))
                {
                    if (link.length() > 0)
                        link = link + " ";
                    link = link + currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                link = getNowPlayingText(playlist.getCurrentItem());
            }

            if (link.length() == 0)
            {
                link = getString(R.string.listening_to, AppIconResolver.getLabel(this, launcherIndex));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(sendIntent);
            handled = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Returning false lets super.onOptionsItemSelected see the shuffle items too.
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        // The repeat choices count as handled only when a playlist exists; otherwise they go to
        // the base class unchanged.
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.refresh:
            // The scroll position is saved first, so refreshAdapter can restore it when the
            // expanded list arrives.
            savePlaylistState();

            loadPlaylistExpanded();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // The visible row and the playback details are saved every time the screen pauses.
        super.onPause();
        savePlaylistState();
        configChangeInProgress = false;
    }

    /**
     * Dialog 2 is filled from the stored strings each time it is shown. For dialog 3, the pending
     * item decides the fetch: a live stream goes to MediaFetcher unless its uri equals lastBadUrl,
     * an asset file is read by ArtworkLoadTask through an asset file descriptor, and any other uri
     * goes to ItemInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Nothing is filled unless showingTrackInfo is true; otherwise the views keep their
            // previous contents.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section shows its heading, divider and text only when it has content.
                // Otherwise all three are hidden.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view has taken the new text.
                        // The offset is either the saved one or 0 for a new track.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public final void run() { scrollview.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    // A live source equal to lastBadUrl is not fetched again. The dialog opens
                    // with an empty result instead.
                    if (hasNewUrl(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        MediaFetcher.FetchCallback listener = new MediaFetcher.FetchCallback()
                        {
                            // -1: the stream's status page could not be read; -3: it held no figures.
                            public final void onFetchError(String url, int code)
                            {
                                if (code == -1)
                                    onError();
                                else
                                    onNoMetadata();
                            }

                            public final void onFetchComplete(FetchResult info)
                            {
                                // After onError or onNoMetadata the item is already dropped: their
                                // toast stands and no dialog follows it.
                                if (pendingTrackInfoItem != null)
                                    showTrackInfo(item, info);
                            }

                            // Clears the fetch state at once, then posts the dialog removal and
                            // the toast to the handler.
                            public final void onError()
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio295411.this.removeDialog(3);
                                            Audio295411.this.showToast(Audio295411.this.getString(R.string.no_service_to_fetch_metadata));
                                        }
                                    });
                                }
                            }

                            public final void onNoMetadata()
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            Audio295411.this.removeDialog(3);
                                            Audio295411.this.showToast(Audio295411.this.getString(R.string.no_metadata_to_fetch));
                                        }
                                    });
                                }
                            }
                        };
                        // The fetcher is stored as trackInfoTask before it starts, so cancelling
                        // dialog 3 can reach it.
                        MediaFetcher fetcher = new MediaFetcher(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, FetchResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    FetchListener infoListener = new FetchListener()
                    {
                        // A null TrackInfo counts as an error.
                        public final void onTrackInfoFetched(TrackInfo info)
                        {
                            if (info == null)
                                onError();
                            else
                                onSuccess(info);
                        }

                        // The file's tags fill the artist, album and year sections.
                        public final void onSuccess(TrackInfo info)
                        {
                            new TrackInfoFetchListener(Audio295411.this, item).onTrackInfoFetched(info);
                        }

                        public final void onError()
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio295411.this.removeDialog(3);
                            Audio295411.this.showToast(Audio295411.this.getString(R.string.no_service_to_fetch_metadata));
                        }
                    };
                    // Asset items are read from the APK's assets through a file descriptor; other
                    // items are fetched by uri.
                    if (item.isAsset())
                    {
                        ArtworkLoadTask artworkTask = new ArtworkLoadTask(infoListener);
                        trackInfoTask = artworkTask;

                        try
                        {
                            String fileName = item.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the asset name: folder "music" and uri
                            // "a.mp3" open "music/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            if ((folder != null) && (!"".equals(folder)))
                                fileName = folder + "/" + fileName;
                            // openFd throws IOException when the asset is missing or stored
                            // compressed. The catch then clears the fetch and posts a toast and
                            // the removal of the dialog.
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            artworkTask.execute(fd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        Audio295411.this.trackInfoTask = null;
                                        Audio295411.this.pendingTrackInfoItem = null;
                                        Audio295411.this.showToast(Audio295411.this.getString(R.string.unable_to_access_track));
                                        Audio295411.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // ItemInfoTask is stored as trackInfoTask before it executes, so
                        // cancelling dialog 3 can reach it.
                        ItemInfoTask infoTask = new ItemInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // No pending item means there is nothing to fetch: the state is cleared, a toast
                // explains, and the progress dialog is removed.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            Audio295411.this.trackInfoTask = null;
                            Audio295411.this.pendingTrackInfoItem = null;
                            Audio295411.this.showToast(Audio295411.this.getString(R.string.unable_to_access_track));
                            Audio295411.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes, so the menu shows the same modes as
     * the icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = 0;
                switch (repeatMode)
                {
                case OFF:
                    repeatId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatId = R.id.repeat_mode_off;
                }

                MenuItem modeItem = subMenu.findItem(repeatId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestStoragePermission. A grant applies
     * that type to the pending row, and a denial does nothing more. The pending pair is cleared
     * afterwards whatever the outcome, including for other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        case 2:
        case 3:
            // An empty result array means the request was interrupted.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
            {
                switch (requestCode)
                {
                case 1:
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only expandable lists are refreshed. An EXPANDED status from the manager leads to another
     * expansion, SAVED leads to a reload with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio295411_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadPlaylistExpanded();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change as under way; onPause clears the mark.
        configChangeInProgress = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch and dialog state so onCreate can restore it. The pending item is written
     * only when present, and the scroll offset is read from the live view only while the info
     * dialog is showing; otherwise that key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Re-reads the player type, binds to the player unless it is already bound or a bind is
     * pending, registers the three receivers, and syncs the seek bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested once per start; playTrack may also bind. Both flags are reset in
        // onStop after unbinding, so the next onStart binds again. BIND_AUTO_CREATE creates the
        // service if it isn't running.
        if ((!serviceBound) && (!serviceBindRequested))
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.welnodex.lagudadalioffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The service broadcasts handled by AudioServiceReceiver are state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welnodex.lagudadalioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop, unless the manager is already saving or expanding.
        if ((playlistExpandable) && (!Audio295411_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }
        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next start looks them up again and updateSeekBar
        // reloads the title.
        titleView = null;
        seekBar = null;
        // Collapsing here also clears any deferred progress request.
        hideRefreshAction();
    }

    /**
     * A vibrant color of -1 keeps the bar's background. darkColor goes to applyThemeColors, where
     * -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkColor) {
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(darkColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.welnodex.lagudadalioffline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. A loaded or expanded list replaces the local
     * one and is pushed to the service, a missing saved list triggers an expansion, and an
     * ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should take the new list is decided before playlist is
                // replaced, by comparing the service's list with the old local one. It is true
                // when the service has no list or plays the same playlist.
                boolean ourService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes are applied to the loaded list, so the preferences win over the
                // modes the list arrived with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio295411_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio295411.this, playlist);

                    Audio295411.this.refreshAdapter();

                    updateIndicators();

                    // A loaded list is written back here, whereas loadPlaylistExpanded asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (ourService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();

                    // The time blinks when the service sits paused on this list, matching what
                    // onServiceConnected does.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                loadPlaylistExpanded();
            }
            else if ("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean ourService = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio295411_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio295411.this, playlist);

                    Audio295411.this.refreshAdapter();

                    updateIndicators();

                    if (ourService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The refresh progress ends whether or not a list came with the broadcast.
                hideRefreshAction();
            }
            else if ((!"com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && ("com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.ERROR".equals(action)))
            {
                String message = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that isn't a
                    // PlaylistStatus constant; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only while the service plays this screen's list, so broadcasts about another list never
     * touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist())
            {
                if ("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateValue = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.STATE");
                    intent.getIntExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
                    // valueOf throws NullPointerException for a missing state name and
                    // IllegalArgumentException for an unknown one.
                    AudioService.PlaybackState mediaState = AudioService.PlaybackState.valueOf(stateValue);
                    switch (mediaState)
                    {
                    // Preparing shows the new title and the pause button, and zeroes the time
                    // before any position exists.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped blanks the title, unless it already shows the no_track placeholder.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTitleText("");
                        }
                        break;

                    // Playing reruns updateSeekBar, which sets the duration and starts the
                    // progress ticks.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }

                    // The adapter rebinds every row after any state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.welnodex.lagudadalioffline.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.welnodex.lagudadalioffline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.welnodex.lagudadalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String newStatus = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track. A non-empty text that arrives while the
                    // service is stopped is replaced by an empty title, unless the title currently
                    // shows no_track.
                    if ((newStatus == null) || (newStatus.length() == 0))
                    {
                        newStatus = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    {
                        newStatus = "";
                    }

                    setTitleText(newStatus);
                }
                else if ((!"com.welnodex.lagudadalioffline.broadcast.TRACK_CHANGED".equals(action))
                        && ("com.welnodex.lagudadalioffline.broadcast.ERROR".equals(action)))
                {
                    // An error replaces the title with the service's message when one is given.
                    String message = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the player and the files on disk.
    final class CacheStatusTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if ((playlist != null) && (audioCacheService != null))
            {
                // Both preferences are read once per run.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean canDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() takes the current
                    // item's place, and isCurrentItem is only acted on together with
                    // isCurrentPlaylist below.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop stops early on cancellation, returning whatever had changed so far.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String source = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrackAs(currentItem);
                            if (audioCacheService.contains(source))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(source);
                                // A downloaded mark is cleared when storage is unavailable or the
                                // cached file is gone. For example, a file removed from disk turns
                                // downloaded from true to false on the next pass.
                                if ((cacheItem.downloaded) && !((storageAvailable) && (isCachedFilePresent(Audio295411.this, source))))
                                {
                                    audioCacheService.setDownloaded(source, false);
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are started when auto-download is allowed, unless
                                // they aren't downloadable or are live streams.
                                if ((canDownload) && (status == CacheItem.Status.QUEUED))
                                {
                                    if ((audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream()))
                                    {
                                        audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                                {
                                    audioCacheService.setStatus(source, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item the service is playing from this list is marked STREAMING
                            // or PLAYING according to the service's streaming flag, or PAUSED when
                            // paused; a stopped service leaves the mark as it is.
                            if ((isCurrentPlaylist) && (isCurrentItem))
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(source, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(source, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(source, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String source = audioItem.uri;
                            if ((audioCacheService.contains(source)) && (audioCacheService.getItem(source).downloaded) && !((storageAvailable) && (isCachedFilePresent(Audio295411.this, source))))
                            {
                                audioCacheService.setDownloaded(source, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * A cancelled run, or one that changed nothing, leaves the list alone; otherwise every row
         * is rebound.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if ((!isCancelled()) && (changed) && (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
