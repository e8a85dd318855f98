/*
 * Runs a screen that lists one fixed set of audio tracks and drives their playback through a bound
 * AudioService. onStart binds the service and registers three broadcast receivers, and onStop
 * undoes both; between them, service broadcasts update the seek bar, time labels, title and
 * play/pause buttons, while taps and context-menu choices become intents sent back to the service.
 * The playlist is either built directly from resource arrays in onCreate or, when it is
 * expandable, loaded, expanded and saved by Audio295412_PlaylistManager, whose broadcasts hand the
 * result back through its static getPlaylist. Most methods share the playlist field, the
 * audioService reference and the shuffle and repeat modes kept in a shared preferences file.
 * Track-info dialogs, setting a track as a ringtone or other sound behind a two-step permission
 * chain, and sharing all start from the list's context menu.
 */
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the music controls and its own item-click and
 * context-menu listener for the adapter, so setupAdapter passes this for all three roles, and
 * every tap ends in one of the methods below.
 */
public class Audio295412 extends AndromoActivity implements View.OnClickListener,
AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /* Constants */

    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the value kept in
     * pendingRequestCode; onRequestPermissionsResult and requestStoragePermission map each one
     * back to a RingtoneManager type. Code 50 tags only the return from the system write-settings
     * screen, handled in onActivityResult.
     */
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    /**
     * Dialog IDs for the managed showDialog, onCreateDialog and onPrepareDialog calls; the
     * progress dialog is removed after each fetch, so it is rebuilt and its fetch restarted on
     * every showDialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back under the same names in onCreate;
     * renaming one without the other drops that value after a rotation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Despite its key name, this entry stores the lastBadUrl field.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /* Inner classes */

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receives the service's playback broadcasts while the activity is started, since the
         * receiver is registered in onStart and unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is ignored unless the service is bound and playing this activity's
            // playlist, so broadcasts about another playlist leave these controls untouched.
            if (isPlayingCurrentPlaylist()) {
                if ("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.STATE");
                    int playerType = intent.getIntExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
                    // The STATE extra must carry the exact name of a PlaybackState constant,
                    // because Enum.valueOf throws on a missing or unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        // A new track is loading, so the title is refreshed from the service, the
                        // Pause button is shown and the position display restarts at zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Stopping the blinker can leave the time label hidden mid-blink, so
                            // it is made visible explicitly here and in the Stopped and Playing
                            // cases.
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // onStop sets seekBar to null, so a Stopped broadcast that arrives
                            // after a restart looks the view up again before resetting it.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stopped player blanks the title unless the title already shows the
                            // no_track text, which is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // While paused, the Play button returns and the blinker makes the
                        // current-time label flash.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        case Playing:
                            // updateSeekBar reads the duration and position again, re-attaches the
                            // seek listener and, because the service is playing, schedules
                            // progressUpdater.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        default:
                            break;
                    }

                    // notify the RecyclerView's adapter so it can update the list item(s)

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    // Rows show the playing state of their track, so the whole list is redrawn on
                    // each state change.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welnodex.lagudadalioffline.broadcast.POSITION_CHANGED".equals(action)) {
                    // The SEEK_POSITION value goes straight into the seek bar, so it must use the
                    // same units as the duration updateSeekBar sets as the bar's maximum.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.welnodex.lagudadalioffline.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.welnodex.lagudadalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.NOW_PLAYING_TEXT");
                    String title;

                    // A non-empty text becomes the title, except while the service is stopped and
                    // the title shows something other than no_track, in which case the title is
                    // blanked; an empty or missing text shows no_track.
                    if (text != null && text.length() != 0) {
                        title = text;

                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }

                    setTrackTitle(title);
                } else if ("com.welnodex.lagudadalioffline.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.welnodex.lagudadalioffline.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a broadcast without a message
                    // changes nothing.
                    String message = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welnodex.lagudadalioffline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts, taking the finished playlist from
     * Audio295412_PlaylistManager.getPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old playlist; a service with no playlist at all also counts as
                // playing this one.
                boolean playingCurrentPlaylist = (
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))
                        );
                // The modes come from preferences and overwrite those stored in the loaded
                // playlist, so the user's latest shuffle and repeat choice wins over the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio295412_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track is carried into the new list before the adapter
                    // gets it, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back at once, so the file keeps the modes
                    // just applied.
                    savePlaylistToFile();

                    // if the service is playing audio from the playlist, refresh its list of tracks

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    // The new playlist replaces the one that was blinking, so a paused player
                    // restarts the blinker for the fresh controls.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist could not be loaded from the file, so expand it again
                expandPlaylist();
            } else if ("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, but without saving here, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean playingCurrentPlaylist = (
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist))
                        );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio295412_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service is playing audio from the playlist, refresh its list of
                    // tracks.

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The refresh progress stops whether or not a playlist came back.
                hideRefreshIcon();
            } else if ("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra, when present, must name a PlaylistStatus constant for valueOf
                // to accept it.
                String statusName = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        // Only a failed expansion needs the refresh progress stopped; other error
                        // statuses are ignored here.
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;

                        default:
                            break;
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

    /*
     * Returns a title string for use in Share text.
     */
    private String buildTitleText(AudioItem audioItem) {
        // For example, title Song, artist Ann and year 2001 with no album give Song (Ann, 2001);
        // album only gives Song (Best Of); an item with a shareable URI gets a space and the URI
        // appended.
        String trackName;

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                trackName = title;

                // also look for artist, album, and/or year and add to title if available
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year is
                // present, and the items inside are comma-separated in that fixed order.
                if (haveArtist || haveAlbum || haveYear) {
                    trackName += " (";

                    if (haveArtist) {
                        trackName += artist;

                        if (haveAlbum) {
                            trackName += ", " + album;
                        }

                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveAlbum) {
                        trackName += album;

                        if (haveYear) {
                            trackName += ", " + year;
                        }
                    } else if (haveYear) {
                        trackName += year;
                    }

                    trackName += ")";
                }

                // Only URIs the item reports as shareable are added to the text, so items without
                // one share just their title.
                if (audioItem.hasShareableUri()) {
                    trackName += (trackName.length() > 0) ? " " : "";
                    trackName += audioItem.uri;
                }
            } else {
                // Without a title, the URI alone is used, or an empty string, which is returned
                // unwrapped so the caller names the app instead.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    trackName = audioItem.uri;
                } else {
                    trackName = "";
                }
            }
        } else {
            trackName = "";
        }

        // A non-empty name is wrapped in the listening_to string; an empty result stays empty so
        // the share code can fall back to the app's label.
        return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
    }

    /* Member variables */

    private Playlist playlist;

    /**
     * -1 means unresolved; onCreate fills it from AppIconResolver, and the share code uses it to
     * name the app when there is no track title.
     */
    int launcherIndex = -1;

    /**
     * Remember which sound type and track a permission chain was started for, with -1 meaning
     * nothing pending; they are cleared after a permission result, a refusal, a dialog cancel or a
     * direct success.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * At most one of these two buttons is visible at a time; updatePlayPauseButtons looks each up
     * lazily and swaps their visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Set when the service connection completes and cleared in onDestroy; almost every caller
     * checks it for null because taps can arrive before the bind finishes.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheHelper cacheStatus;
    /**
     * Cancelled and cleared in onStop so a running sync stops with the screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * A single Toast is reused so a quick series of mode changes replaces the text instead of
     * queuing several toasts.
     */
    private Toast statusToast = null;

    /**
     * Both colors are replaced when onCreate calls applyTheme, and again whenever the toolbar
     * swatch arrives.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound is true between onServiceConnected and a disconnect or unbind; bindRequested is
     * true from bindService until onStop unbinds, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates both the context-menu entry and the action behind it; all start enabled
     * here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // handler and runnables for blinking current time view when playback is paused

    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on that
     * thread; it defers dialog work out of the current dialog callback.
     */
    private final Handler handler = new Handler();

    /**
     * Each run flips the label once: with blinkOn false it hides the label and sets blinkOn, the
     * next run shows it again; a null label skips the flip.
     */
    private Blinker blinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            // flip blink state
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // updates the seekbar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself one second later only while the service reports it is playing, so the
        // loop ends on its own after a pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    // A position of -1 is shown as 0:00 instead of being formatted.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the service's LocalBinder, and its serviceRef holds the running
            // AudioService, so the activity calls the service directly from here on.
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // If the service was already paused when the bind completed, the time label starts
            // blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // When the service already holds a non-empty playlist with the same ID, the activity
            // adopts the service's copy so the current index and state agree; a playlist with
            // another ID is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setContinuePlayback(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it is given this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setContinuePlayback(false);
                }

                // Both this callback and setupAdapter check initialLoad, and whichever runs first
                // clears it. The first track is therefore started at most once per fresh creation,
                // and by setupAdapter's rule: only when the service is stopped, or paused on
                // another playlist.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }

            // The indicators are redrawn here because the modes may have changed while the service
            // was not bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy, so
            // later calls may still reach it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder scheme as the audio service; once bound, the cache switches to a data
            // file named for this screen.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio295412_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the connection also drops the cached status object, which depends on the
            // bound service.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    // saved instance state

    private String statusText;
    /**
     * These track-info fields are filled before showDialog(DIALOG_SHOW_TRACK_INFO), read by
     * onPrepareDialog to fill the dialog, and saved and restored across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Non-null while a metadata fetch runs; the progress dialog's cancel listener and onDestroy
     * cancel it.
     */
    TaskHandle trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved as a Parcelable so a recreated activity
     * can restart the fetch.
     */
    AudioItem gettingTrackItem;
    /**
     * Volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * Read from the default display in onCreate; -1 means no display was available.
     */
    private int displayRotation = -1;

    // true if the playlist can be expanded by the PlaylistManager and saved to a file

    private boolean playlistExpandable;

    // refresh icon for expanding playlist
    private boolean retainingConfig;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; startProgressWhenReady
     * remembers a showRefreshIcon call made before the menu existed, and onCreateOptionsMenu
     * replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;

    // true on first creation, until the first track has been started if nothing else is playing
    private boolean initialLoad;

    // list and list item setup

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* Common Activity method overrides */

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio295412_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable when the checker accepts this activity with the
        // material style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent candidates come from a string-array resource of class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* Callbacks */

    /**
     * Called when the user taps one of the music controls.
     *
     * @param v the View that was tapped
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's ID; a null view or an unknown ID does nothing.
        if (v != null) {
            int id = v.getId();

            // Play first hands this activity's playlist to the service, so pressing it starts this
            // list even if the service was playing another one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    // Playback resumes at the playlist's current index, or at track 0 when there
                    // is no playlist.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    intent.putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra(
                            "com.welnodex.lagudadalioffline.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and Stop go to the service whichever playlist it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist it does the move; otherwise only the local
                // current index moves and the list redraws, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // With no playlist at all the user is told instead.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    // The MANUAL reason marks a user-driven skip.
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Called when the user taps a track in the visible list.
     *
     * @param position position of the track being tapped
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called when the user long presses a track in the visible list.
     *
     * @param menu the context menu that will be displayed
     * @param position position of the track being long-pressed
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group ID names the action and its item ID carries the track position, which
        // onContextItemSelected decodes; invalid positions produce no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, offered only when the position has an item.
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device that can place calls, since a ringtone there would
            // never ring.
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission is now granted the pending
        // request moves on to the storage check, otherwise the pending values are cleared.
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                // For example, picking Ringtone on row 4 stores code 1 and track 4, sends the user
                // to settings, and on return calls requestStoragePermission(1, 4), which ends in
                // setRingtoneOrSound(4, TYPE_RINGTONE).
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The superclass still sees every result, including the settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track position set in onCreateItemContextMenu; an ID of -1 belongs to
        // some other menu and goes straight to the superclass.
        int position = item.getItemId();
        boolean handled;

        if (position != -1) {
            switch (item.getGroupId()) {
                // Track info stores the item and opens the progress dialog; onPrepareDialog then
                // starts the fetch for gettingTrackItem.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Must be set before showDialog, because onPrepareDialog reads this
                            // field to choose the fetch.
                            gettingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound needs two grants in turn: system-settings write access
                        // first, then storage permission, and each step resumes the next with the
                        // stored code and position.
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;

                case 2:
                    // notification sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case 3:
                    // alarm sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // The share text falls back to listening_to with the app's label
                                // when the item yields no text.
                                String titleText = buildTitleText(audioItem);
                                String shareText = (titleText.length() != 0)
                                        ? titleText
                                        : getString(
                                                R.string.listening_to,
                                                AppIconResolver.getLabel(this, launcherIndex));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download-and-play and plain download differ only in the autoplay flag; both use
                // the bound cache service if there is one and otherwise start it with a DOWNLOAD
                // intent.
                case 11:
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Only downloadable items that are not live streams are fetched.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // stop download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; there is no intent fallback
                        // for it.
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                    // play
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // play stream
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the chosen row is its current track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // mark as played
                    if (audioService != null && playlist != null) {
                        boolean markedAsPlayed = false;

                        // On the playing track the service also seeks to 0; on any other track
                        // only the cache progress for its URI is reset, which needs the cache
                        // service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            markedAsPlayed = true;

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                            markedAsPlayed = true;
                        }

                        // The list is redrawn only when a reset happened, so rows showing progress
                        // update.
                        if (markedAsPlayed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // delete from disk
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        // Deleting uses the bound cache service if there is one, otherwise a
                        // DELETE intent with the item's URI.
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.welnodex.lagudadalioffline.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every listed group reports the item as handled even when its checks stopped the
            // action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first; it presumably calls setContentView(), so views exist for the
        // lookups below.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio295412_activity_title);

        // The music controls are inflated from a stub; with NO_ID the inflated root keeps the ID
        // from its own layout instead of taking one from the stub.
        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View inflatedView = musicStub.inflate();
            if (inflatedView == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Every control routes taps to onClick; a control missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check here and in several later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The launcher index stays as found if already resolved.
        if (launcherIndex == -1) {
            launcherIndex = AppIconResolver.getDefaultIndex(this);
        }

        // true if track info was being shown or fetched before the activity was recreated
        boolean restoringTrackInfo;

        // Restores track-info state, the status title, the refresh-progress flags and the
        // expandable flag saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved fetch item or an open info dialog both count as restoring track info.
            restoringTrackInfo = (gettingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // The title is restored at once so the controls do not stay blank until the service
            // reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        // Only a fresh creation may auto-start the first track; a recreated activity never does.
        initialLoad = (savedInstanceState == null);

        // When the manager is not already loading, this decides between loading an expandable
        // playlist and building a fixed one here; while it is loading, its broadcast will deliver
        // the playlist.
        if (!Audio295412_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio295412_track_types,
                    R.array.Audio295412_track_files);

            if (playlistExpandable) {
                // the playlist can be expanded in the background, so show the refresh action

                needRefreshAction = true;

                // load the saved playlist; while track info is being restored, any saved copy
                // is too old

                long ageLimit = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;

                loadPlaylist(ageLimit);
            } else {
                // build a new playlist from the files embedded in the app and update the list
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This ID must equal the one in expandPlaylist. isSamePlaylist checks between the
                // activity, the manager and the service depend on it.
                expander.playlistId = "Audio295412/playlist_777448_611519_295412";
                // The expander reads titles, descriptions, file names and track types from
                // parallel resource arrays, and the build uses the current preference modes.
                Playlist.PlaylistExpander builder = expander.withResources(
                        this,
                        R.array.Audio295412_track_files,
                        R.array.Audio295412_track_titles,
                        R.array.Audio295412_track_descriptions,
                        R.array.Audio295412_track_types);
                // AUTOMATIC is the same expand policy expandPlaylist uses.
                builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                // A fixed playlist is ready at once, so the adapter is set up here rather than
                // after a broadcast.
                setupAdapter();
            }
        } else {
            // On a fresh creation the expandable flag and refresh action are worked out; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio295412_track_types,
                        R.array.Audio295412_track_files);

                needRefreshAction = playlistExpandable;
            }

            // The options menu does not exist yet, so showRefreshIcon only sets
            // startProgressWhenReady, and onCreateOptionsMenu starts the progress.
            if (Audio295412_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display, when one is available.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyTheme to take the primary color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Builds the two managed dialogs; any other ID goes to the superclass.
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                       .setCancelable(true)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                             @Override
                             public void onClick(DialogInterface dialog, int which) {
                                 // Closing the info dialog by button or cancel clears
                                 // showingTrackInfo, so a later recreation does not reopen it.
                                 showingTrackInfo = false;
                             }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                 showingTrackInfo = false;
                             }
                       })
                       .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog aborts a running fetch and forgets its item; with
                // no task running, only the dialog's own cancel happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown in the toolbar with its icon when sharing is enabled, and
        // removed from the menu when not.
        if (shareMenuEnabled) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and any progress requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running would call back into a destroyed activity, so it is cancelled
        // first.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Dropping the service reference makes later null checks skip service calls.
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handled items return true; unhandled ones, and any item left with handled false, go to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.share:
                String titleText = "";

                // A prepared service shares its now-playing text, skipping the no_track text, plus
                // the current item's shareable URI; for example Intro and URI u give
                // listening_to(Intro) followed by a space and u.
                if (audioService != null && audioService.isPrepared()) {
                    // if a track is loaded, share its title
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        titleText = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service the playlist's current item is described by
                    // buildTitleText, provided it has a current index.
                    titleText = buildTitleText(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app's label.
                String shareText = (titleText.length() != 0)
                        ? titleText
                        : getString(R.string.listening_to, AppIconResolver.getLabel(this, launcherIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items change the mode only when a playlist exists.
            case R.id.repeat_mode_off:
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

            case R.id.refresh:
                // The scroll position and player state are saved before the list may be replaced
                // by the expansion.
                savePreferences();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item only shows a no_current_track message.
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Preferences are written on every pause, so the scroll position and current track survive
        // even if the process is killed.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields each time it is shown, and starts the
        // right fetch each time the progress dialog is shown.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows its heading, separator line and text only when it has
                // content, and hides all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }

                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The description is the only part that may need scrolling, so the saved
                        // scroll position is restored here.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; scrolling before the content
                            // is measured would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }

                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams are queried for stream metadata, asset files are read through an asset
            // file descriptor, and other items are fetched from their URI.
            final AudioItem audioItem = gettingTrackItem;

            if (audioItem != null) {
                // live streams are queried for Shoutcast metadata
                if (audioItem.trackType.isLiveStream()) {
                    // A live stream is queried only if its URI differs from lastBadUrl. Otherwise
                    // the dialog opens at once with an empty result.
                    if (hasNewUrl(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        // The callback receives the result and eventually reaches showTrackInfo,
                        // which removes the progress dialog.
                        MediaFetcher fetcher = new MediaFetcher(new Audio295412_TrackInfoFetchCallback(this, audioItem));
                        trackInfoTask = fetcher;
                        fetcher.execute(audioItem.uri);
                    } else {
                        // The stream URI matches lastBadUrl, so the dialog is filled without
                        // querying again.
                        showTrackInfo(audioItem, FetchResult.empty());
                    }
                } else {
                    // Asset and remote items share one listener that clears the fetch state,
                    // removes the progress dialog and opens the info dialog.
                    gettingTrackItem = audioItem;
                    FetchListener listener = new FetchListener() {
                        @Override
                        public void onTrackInfoFetched(TrackInfo info) {
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // A file that could not be read shows only the item's own title and
                            // description.
                            String title = (info != null) ? info.title : null;
                            // An empty or missing title from the file falls back to the item's own
                            // title.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                            // With no info, artist, album and year are empty strings, so
                            // onPrepareDialog hides their rows.
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };
                    if (audioItem.isAsset()) {
                        // the media file is in the app's assets, so read its metadata through an
                        // asset file descriptor

                        ArtworkLoadTask artworkTask = new ArtworkLoadTask(listener);
                        trackInfoTask = artworkTask;

                        try {
                            String filename = audioItem.uri;
                            // A non-empty playlist folder is prefixed, so folder music and file
                            // a.mp3 open music/a.mp3; an empty folder opens a.mp3.
                            String basePath = playlist.folder;

                            if (basePath != null && !"".equals(basePath)) {
                                filename = basePath + "/" + filename;
                            }

                            AssetFileDescriptor file = getAssets().openFd(filename);
                            artworkTask.execute(file);
                        } catch (IOException e) {
                            // An unopenable asset ends the fetch and shows info with an empty
                            // result, which keeps only the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, FetchResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // set up and run an ItemInfoTask to retrieve metadata from the remote media
                        // file

                        ItemInfoTask infoTask = new ItemInfoTask(listener);
                        // Remote metadata is read from the item's URI in the background, and the
                        // result comes back through the shared listener.
                        trackInfoTask = infoTask;
                        infoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on a later pass of the
                // main loop instead of while it is being prepared, and the user is told.
                if (handler != null) {
                    // The runnable is given this activity and is posted to run on a later pass of
                    // the main loop.
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleMenu;

        // Checks the submenu entry matching the current shuffle mode; SHUFFLE and any unknown mode
        // check the on entry.
        if (shuffle != null && ((shuffleMenu = shuffle.getSubMenu()) != null)) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            int modeItemId;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    modeItemId = R.id.shuffle_mode_off;
                    break;
                case SHUFFLE:
                default:
                    modeItemId = R.id.shuffle_mode_on;
                    break;
            }

            shuffle = shuffleMenu.findItem(modeItemId);
            if (shuffle != null) {
                shuffle.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        SubMenu repeatMenu;

        if (repeat != null && ((repeatMenu = repeat.getSubMenu()) != null)) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int modeItemId;

            // OFF and any unknown mode check the off entry.
            switch (repeatMode) {
                case OFF:
                default:
                    modeItemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    modeItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeItemId = R.id.repeat_mode_all;
                    break;
            }

            repeat = repeatMenu.findItem(modeItemId);
            if (repeat != null) {
                repeat.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // Only one permission is requested, so the first result decides; an empty result
                // array, as on an interrupted request, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists can change while the activity is stopped, so only they are
        // checked again on restart.
        if (playlistExpandable) {
            AdHelper.refresh();

            // check the playlist expansion state and update the list if necessary
            PlaylistStatus status = Audio295412_PlaylistManager.getStatus(this);

            // An EXPANDED status starts a fresh expansion rather than taking the manager's
            // finished playlist directly.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Saved playlists older than one day are rejected by the load. Statuses other than
                // EXPANDED and SAVED leave the list as it is.
                long ageLimit = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(ageLimit);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change, and cleared
        // again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The fetch item is written only while a fetch is pending, so onCreate reads null
        // otherwise.
        if (gettingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        }

        // lastBadUrl is saved so a recreated activity still skips the stream that gave no info.
        outState.putString(KEY_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Null strings are stored as they are and come back as null.
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service unless it is bound or a bind is already pending.

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed; binding alone does not deliver this
            // START action to the service's onStartCommand.
            Intent startIntent = new Intent(
                    "com.welnodex.lagudadalioffline.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            startIntent.putExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
            // The connection result arrives later in onServiceConnected, so audioService is still
            // null for the rest of this method on a first bind.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // register a receiver for service broadcasts
        if (audioServiceReceiver == null) {
            // The receivers are registered on every start and unregistered on every stop, so the
            // screen gets broadcasts only while started; the null checks stop double registration.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.welnodex.lagudadalioffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // A freshly constructed receiver is never null, so registration always follows.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welnodex.lagudadalioffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start the service is not connected yet, so this disables the seek bar until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already writing the file.
        if (playlistExpandable && !Audio295412_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // A running cache sync is cancelled; its loop checks isCancelled on each track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was asked for is undone, connected or not. Unbinding resets both flags so
        // the next onStart binds again.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and set to null so onStart registers a new one.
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

        // Views are looked up again after a restart; hideRefreshIcon also clears
        // startProgressWhenReady.
        titleView = null;
        seekBar = null;
        // Progress is hidden because the manager's finish broadcast would not reach an
        // unregistered receiver.
        hideRefreshIcon();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int appliedHeaderColor) {
        // A swatch of -1 leaves the controls' background alone.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The applied header color is passed on; if it is -1, applyTheme falls back to the toolbar
        // theme's color.
        applyTheme(appliedHeaderColor);
    }

    /* Support methods */

    /*
     * Sets the service's playlist to the supplied Playlist, carrying the service's current track
     * and player state over when both playlists have the same ID.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a bound service or a playlist; with a service that holds no
        // playlist, the new one is set directly.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            // Playlist.getLock is called here before the service's playlist is compared and
            // updated.
            if (servicePlaylist != null) {
                Playlist.getLock();

                // This compares against the playlist field; callers assign the field first, so it
                // is the same list as the parameter.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // the service playlist and specified playlist don't have the same ID, so
                        // simply return to avoid mismatching playlists

                        return;
                    }

                    // the service playlist and specified playlist have the same ID, so find the
                    // service's current item in the specified playlist

                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item there is the track the
                    // service is playing; otherwise the track is looked up in the new list by
                    // item, then by URI.
                    if (trackIndex == -1 ||
                            !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // For example, if a reload moved the playing track from index 3 to 5,
                            // the item search finds 5 and the new list's current index becomes 5.
                            trackIndex = playlist.indexOfItem(currentItem);

                            if (trackIndex == -1) {
                                // find by URI
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // A track not found, -1, leaves the new list's current index unchanged.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // The playback state is copied whenever the service had a playlist, even when the
                // two lists were equal.
                playlist.playerState = audioService.getPlaybackState();
            }

            // A playlist with a different ID never reaches this point, because of the return
            // above.
            audioService.setPlaylist(playlist);

            audioService.playerType = 0;
        }
    }

    /*
     * Applies the specified theme color to the controls of interest on the screen.
     */
    private void applyTheme(int primaryColor) {
        // -1 means no color was supplied, so the primary color of the toolbar theme attribute is
        // used; without that attribute themeColor keeps its previous value.
        if (primaryColor == -1) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                themeColor = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.obtainTheme(this, toolbarTheme));
            }
        } else {
            themeColor = primaryColor;
        }

        // The secondary color falls back to themeColor and is taken from the toolbar theme when
        // there is one.
        secondaryColor = themeColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeAttributes.getSecondaryColor(
                    ThemeAttributes.obtainTheme(this, toolbarTheme), themeColor);
        }

        // tint the controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Transport buttons and time labels use the theme color.
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(themeColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(themeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // The shuffle and repeat indicators start in the secondary color; the indicator
            // updaters later tint them by mode.
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if (totalTextView != null) {
            totalTextView.setTextColor(themeColor);
        }
    }

    /*
     * Returns the display name of the specified ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        // Maps the three RingtoneManager types to display names used in error messages.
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
                // Any other type throws; the callers here pass only the three types above.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /*
     * Sets the track at the specified position as ringtone, notification or alarm sound through
     * the SetRingtoneService.
     */
    private void setRingtoneOrSound(int position, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid position, not
        // a live stream, and a voice-capable device for ringtones; the first failure shows its own
        // message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;

                // Invalid positions are treated the same as a missing item.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // A live stream has no file to use as a sound.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds still work on a device that cannot place
                        // calls.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the RingtoneManager
                        // type, and does the file work and settings change itself.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Asks the user for permission to modify system settings, opening the system settings
     * screen if the user agrees.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The pending values are stored before the dialog so onActivityResult can resume after the
        // settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings screen for this app
                                // only.
                                permissionIntent.setData(Uri.parse("package:com.welnodex.lagudadalioffline"));
                                startActivityForResult(permissionIntent, REQUEST_CODE_SYSTEM_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Turn off flags so we don't prompt again.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Turn off flags so we don't prompt again.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /*
     * Requests permission to read and write files on the external storage disk using a system
     * dialog prompt.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        // The values are stored first, so onRequestPermissionsResult knows which track and sound
        // the system dialog was for.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Without the storage permission, either an explanation dialog is shown or the system
        // dialog is requested directly.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // The explanation comes first when the system suggests it, and the request follows
            // only if the user agrees.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is pressed, which still holds the value stored above.
                                        ActivityCompat.requestPermissions(
                                                Audio295412.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Turn off flags so we don't prompt again.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Turn off flags so we don't prompt again.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );

            } else {
                // The request code comes back to onRequestPermissionsResult, which maps it to a
                // sound type.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // We already have permission, so simply proceed.

            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Nothing is pending once the sound has been set directly.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Starts the PlaylistManager service and tells it to load the playlist from its file.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The load runs in the manager's service; the outcome returns as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.action.LOAD",
                null,
                this,
                Audio295412_PlaylistManager.class);

        intent.putExtra(
                "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME",
                "Audio295412_playlist.json");
        // The age limit in milliseconds is passed along, such as one day from onCreate and
        // onRestart, or 0 while track info is restored.
        intent.putExtra(
                "com.welnodex.lagudadalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /*
     * Saves the playlist to a persistent file.
     */
    private void savePlaylistToFile() {
        // Saving uses the same JSON file name as loading and expanding.
        Intent intent = new Intent(
                "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.action.SAVE",
                null,
                this,
                Audio295412_PlaylistManager.class);

        intent.putExtra(
                "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME",
                "Audio295412_playlist.json");
        // The playlist goes to the manager through a static setter rather than the intent, so it
        // must be set before the service starts.
        Audio295412_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /*
     * Returns whether the service is playing this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // False while unbound, without a playlist, or when the service plays a playlist with
        // another ID.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     * Displays a permission dialog with okay and cancel buttons.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /*
     * Returns true if the host device can write system settings, false if it can't.
     */
    private boolean canWriteSettings() {
        boolean result;

        // Before API level 23 there is no per-app grant for writing settings, so it counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /*
     * Returns whether the host device supports placing phone calls, true if it does, false if it
     * doesn't.
     */
    private boolean isVoiceCapable() {
        // A device with no TelephonyManager counts as voice-capable; only PHONE_TYPE_NONE counts
        // as not.
        boolean voiceCapable = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Tablets without telephony report PHONE_TYPE_NONE.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            voiceCapable = false;
        }

        return voiceCapable;
    }

    /*
     * Initializes the time and seekbar UI elements and sets up the seekbar's change listener.
     */
    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only when the service plays this playlist; otherwise it is shown
            // disabled.
            boolean playerAvailable = (audioService != null &&
                    isPlayingCurrentPlaylist());

            if (playerAvailable) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // The duration becomes the bar's maximum, so progress values and positions
                    // share the service's units.
                    seekBar.setMax(duration);

                    if (titleView == null) {
                        // the titleView wasn't set yet, so set it now
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    // -1 means no position is known and shows as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    // A duration of -1 also shows as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The progress loop starts only while playing; progressUpdater reschedules
                    // itself from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        // Only user drags seek; the progress set by broadcasts and progressUpdater
                        // has fromUser false and so does not seek the player to where it already
                        // is.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow the service's own playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With another playlist playing or no service, dragging is disabled.
                seekBar.setEnabled(false);
            }
        }
    }

    /*
     * Shows either the Play or the Pause button, based on whether this playlist is currently
     * playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // show the Pause button only while this activity's playlist is playing
        boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

        // The buttons are looked up lazily because this can run before onCreate has found them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Sets the specified title into the track title view in the music controls section.
     */
    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so onSaveInstanceState can save it and
        // onCreate restore it.
        statusText = title;

        // Found lazily because onStop and playTrack set the field to null.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /*
     * Sets the specified string into the time_total text view in the music controls section.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /*
     * Sets the specified string into the time_current text view in the music controls section.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /*
     * Sets up the adapter, or hands it the current playlist.
     */
    private void setupAdapter() {
        // Creates the adapter once, passing this activity as context, click listener and menu
        // listener; later calls only hand it the new playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter starts with the playlist field as it is now, which may still be
                // null.
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio295412));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The list scrolls back to the first row savePreferences stored, or 0 if none was
            // stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Shares the initialLoad rule with onServiceConnected: only whichever runs first with
            // both the playlist and the service present starts track 0.
            if (initialLoad && playlist != null && audioService != null) {
                boolean inCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // For example, a service paused on another playlist is switched to this one, while
                // one paused on this playlist is left paused.
                if ((audioService.isStopped())  ||
                        (audioService.isPaused() && !inCurrentPlaylist)) {
                    playTrack(0);
                }

                initialLoad = false;
            }
        }
    }

    /*
     * Returns an enum value that indicates the mode for repeating tracks in the playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE from a preference file whose name is not specific to this screen, so
        // any code using that name shares the mode; OFF is the default.
        Playlist.RepeatMode repeatMode = null;

        // The activity's own getPreferences file holds only the scroll and track state written by
        // savePreferences.
        SharedPreferences prefs = getSharedPreferences(
                "com.welnodex.lagudadalioffline.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            // valueOf never returns null and throws on an unknown stored name, so the fallback
            // below applies only when no preferences are available.
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        // The fallback order is the playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /*
     * Sets the specified repeat mode, and also updates the playlist and service if they exist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // The same mode goes to the service, the local playlist, the indicator and preferences, so
        // all four agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.welnodex.lagudadalioffline.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so a following getRepeatMode reads the new value.
                editor.commit();
            }
        }

        // Menu choices pass a null message and so show no toast; the indicator taps pass one.
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /*
     * Returns an enum value that indicates the mode for shuffling tracks in the playlist.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences(
                "com.welnodex.lagudadalioffline.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            String modeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /*
     * Sets the specified shuffle mode, and also updates the playlist and service if they exist.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        // Turning shuffle on reshuffles the local playlist at once.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is changed separately because it may be a different object from
        // the local one.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean setShuffleOrder = true;

                if (playlist != null) {
                    // The service list copies the local order when copyShuffleOrder returns true,
                    // so the visible list and playback agree; otherwise it shuffles on its own.
                    setShuffleOrder = !audioServicePlaylist.copyShuffleOrder(playlist);
                }

                if (setShuffleOrder) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(
                "com.welnodex.lagudadalioffline.AudioActivity",
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /*
     * Sets the track being played by the service to the track with the specified index.
     */
    private void playTrack(int trackIndex) {
        // set the playlist's current track
        if (playlist != null) {
            // The index is set before the item is looked up, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the adapter must hold the same playlist as the
        // field; recyclerView must already exist.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // Nothing happens without an item at that index or without a bound service.
        if (audioItem != null) {
            if (audioService != null) {
                // The service is given this playlist first, so the index in the intent refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setContinuePlayback(false);

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                intent.putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                titleView = null;

                // When not yet bound, the play intent also serves to bind, and onServiceConnected
                // updates the controls; when bound, the seek bar is updated at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /*
     * Saves the current list scroll position and playlist state to the activity's preferences.
     */
    private void savePreferences() {
        // Needs the layout manager; before onCreate creates it, nothing is saved.
        if (layoutManager != null) {
            // Only a fully visible row counts, so a partly scrolled-off top row is skipped and
            // restoring never starts mid-row.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // With no fully visible row, index 0 is stored.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (playlist != null) {
                        // The playback state is stored by enum name and the current index may be
                        // -1.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    /*
     * Shows the refresh progress on the Refresh action, or remembers to do so once the action
     * exists.
     */
    private void showRefreshIcon() {
        // Expanding the refresh item's action view shows its progress, and the pending flag is
        // cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        } else {
            // Without a menu item yet, the request waits for onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
    }

    /*
     * Hides the refresh progress on the Refresh action.
     */
    private void hideRefreshIcon() {
        // The collapse happens only if the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in any case so a later menu creation does not restart progress.
        startProgressWhenReady = false;
    }

    /*
     * Hands a new playlist description to the PlaylistManager and starts the service to expand
     * the playlist from the track resources and save it afterwards.
     */
    private void expandPlaylist() {
        // The intent is built with the application context, and the result returns as a
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent(
                "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio295412_PlaylistManager.class);

        // Only the description is built here; the manager fills the tracks from the resource IDs
        // sent below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must equal the ID in onCreate, or isSamePlaylist would treat the expanded list as a
        // different playlist.
        expander.playlistId = "Audio295412/playlist_777448_611519_295412";
        expander.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Handed over through a static setter before the service starts, the same way as when
        // saving.
        Audio295412_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra(
            "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio295412_track_files);
        intent.putExtra(
            "com.welnodex.lagudadalioffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio295412_track_titles);
        intent.putExtra(
            "com.welnodex.lagudadalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio295412_track_descriptions);
        intent.putExtra(
            "com.welnodex.lagudadalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio295412_track_types);
        intent.putExtra(
            "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME",
            "Audio295412_playlist.json");
        // The manager saves after expanding, which is why PLAYLIST_EXPANDED does not save again.
        intent.putExtra(
            "com.welnodex.lagudadalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);

        // show the refresh progress to indicate that the playlist is being updated
        showRefreshIcon();
    }

    /*
     * Displays a short status message in the activity's Toast.
     */
    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Ends a stream-info fetch: clears the fetch state at once, then on the handler's thread
     * removes the progress dialog, fills the info fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final FetchResult info) {
        // Clearing these first means a cancel or a state save in the meantime finds no fetch
        // pending.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            // Posted so the dialogs are changed from the handler's thread instead of the calling
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss getting track info dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // FetchResult.empty() is compared by reference, so only that exact object
                    // counts as no data.
                    if (info != null && info != FetchResult.empty()) {
                        String title;
                        String lineSeparator = System.getProperty("line.separator");

                        // A song title is added below the item title after a blank line, so
                        // station Radio and song Live give Radio, an empty line, then Live.
                        if (info.getSongTitle().length() > 0) {
                            title = audioItem.title + lineSeparator +
                                    lineSeparator + info.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        trackInfoTitle = title;

                        // A non-zero streamStatus shows as online; listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        String networkStatus = (info.streamStatus != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        // Each line uses a formatted string resource with the values from the
                        // fetch result.
                        networkStatus +=
                                lineSeparator +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + lineSeparator +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator +
                                getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) + lineSeparator +
                                getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);

                        trackInfoShoutcast = networkStatus;
                    } else {
                        // Without data the dialog shows only the item title, and the stream
                        // section is hidden because its text is empty.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // no artist, album or year info here, so leave blank
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // set a description if there is one
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    hasNewUrl(audioItem.uri);
                }
            });
        }
    }

    /*
     * The fetch has ended, so cancelling the progress dialog or saving the state finds nothing
     * pending.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /*
     * onPrepareDialog fills the dialog from the trackInfo fields on each showDialog; a new track's
     * info opens scrolled to the top.
     */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /*
     * The info dialog's only button closes it, so there is nothing to change for a new track.
     */
    void updateTrackInfoButtons() {
    }

    /**
     * OFF draws the plain icon in the secondary color, ONE_TRACK the repeat-one icon in the theme
     * color, and ALL_TRACKS the plain icon in the theme color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            // Only the three modes and a default exist; the default looks the same as OFF.
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter replaces this one, so ALL_TRACKS ends up tinted with
                    // themeColor.
                    indicatorRepeat.setColorFilter(
                            ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SEQUENTIAL and any unknown mode draw the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // SHUFFLE only changes the tint to the theme color and keeps the current
                    // drawable.
                    shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * 
     * @return prefix for an analytics event name
     */
    private static String getAnalyticsEventName() {
        // Gives audio_event.
        String eventActivityType = "Audio".toLowerCase();
        String eventName = eventActivityType + "_event";

        return eventName;
    }

    /*
     * Returns true if the specified URI differs from the last one for which no Shoutcast info
     * could be retrieved.
     */
    private boolean hasNewUrl(String url) {
        // A null URI never counts as new. While lastBadUrl is null, every non-null URI does.
        return (url != null && !url.equals(lastBadUrl));
    }

    /*
     * Returns true if the cached file for the specified URI exists on disk.
     */
    private boolean cachedFileExists(String uri) {
        // False without a bound cache service or with an empty or null URI; otherwise checks the
        // cache's path for the URI on disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /*
     * Background task to synchronize the items in the playlist with those in the audio cache.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs in the background and reconciles each playlist item's cache entry with the files on
         * disk and the player's state; it reads the activity and its services through the activity
         * field.
         */
        Audio295412 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // changed records whether any cache entry was altered, so the list is redrawn only
            // when needed.
            boolean changed;

            // Without a playlist or a bound cache service there is nothing to sync, and changed
            // stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With the audio service bound, entries are also matched to playback; without it,
                // only the downloaded flags are checked.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, every item is compared against
                    // AudioItem.empty() instead of a real track.
                    AudioItem currentTrack = playingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrackAs(currentTrack);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // An entry marked downloaded is unmarked when caching is off or
                                // its file is gone; for example, a deleted file with caching on
                                // still clears the flag.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // With auto-download on, queued downloadable non-live items are
                                // started; otherwise an entry left PLAYING or STREAMING that is
                                // not the current track of this playlist is set to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!playingThisPlaylist || !isCurrentTrack)) {
                                    // The entry is stopped so rows stop showing playback on tracks
                                    // that are no longer playing.
                                    activity.audioCacheService.setStatus(
                                            uri,
                                            CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry then follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(
                                                uri,
                                                CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The same downloaded-flag check as above, for when the audio service is not
                    // bound.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // Only entries the cache contains are checked, and their downloaded
                            // flag is read straight from getItem.
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            // A cancelled task does not touch the list.
            boolean completed = !isCancelled();
            Boolean changed = (Boolean) results;

            if (completed) {
                // The list is redrawn only if an entry changed and the recycler view exists.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
