/*
 * Shows one audio playlist in a RecyclerView under a control bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives a bound AudioService by handing it the playlist and
 * sending it action intents. The playlist is built straight from resource arrays, or, when those
 * need expanding, it comes from Audio295415_PlaylistManager. That manager is driven by load,
 * expand and save intents and answers with broadcasts that PlaylistManagerReceiver applies.
 * Service state flows back through AudioServiceReceiver broadcasts and a one-second progress
 * runnable. Shuffle and repeat modes live in shared preferences and are copied to both the
 * activity's and the service's playlist. Context menu rows set a track as a ringtone (after
 * write-settings and storage permission steps), share it, show its track info, or manage cached
 * downloads. Binding and receivers are set up in onStart and torn down in onStop.
 */
package com.welnodex.lagudadalioffline;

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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows and buttons all end in playTrackAt, onClick or
 * onContextItemSelected.
 */
public class Audio295415 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean initialized = true;

  /**
   * Lowercasing "Audio" and appending "_event" gives "audio_event".
   */
  private static String getAnalyticsEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Static, so every instance shares one checker; isParentReachable asks it with the key
   * "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 means not resolved yet; onCreate fills it from AppIconResolver, and the share actions use
   * the matching app label as fallback text.
   */
  int launcherIndex = -1;

  /**
   * Starting value only: onCreate calls applyToolbarColors, which replaces it with a theme color
   * or the swatch text color, and inactiveIconColor is derived from it.
   */
  private int activeIconColor = -536870913;

  private int inactiveIconColor = -536870913;

  /**
   * Set only by onToolbarSwatchReady, and only when the swatch reports a background other than -1.
   */
  private int toolbarColor;

  /**
   * Holds 1 (ringtone), 2 (notification) or 3 (alarm) while a permission step is in progress, else
   * -1; it survives the trip to the settings screen or permission prompt, so onActivityResult and
   * onRequestPermissionsResult know what to set.
   */
  private int pendingPermissionType = -1;

  /**
   * Row index that goes with pendingPermissionType; both are set together and reset to -1
   * together.
   */
  private int pendingTrackIndex = -1;

  /**
   * Filled in onServiceConnected and set to null in onDestroy; each use checks it for null,
   * because broadcasts and clicks can arrive before the bind completes.
   */
  private AudioService audioService; // player

  private boolean serviceBound;

  /**
   * Keeps onStart from binding twice and lets onStop unbind only when a bind was requested;
   * playTrackAt also sets it when it binds.
   */
  boolean serviceStartRequested = false;

  /**
   * Loaded from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Cache service
  private AudioCacheService cacheService;

  /**
   * Tracks the cache binding; onServiceDisconnected clears it along with cacheHelper.
   */
  private boolean cacheServiceBound;

  private CacheHelper cacheHelper;

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  // View state properties
  private View trackInfoView;

  /**
   * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
   * restored with a post in onPrepareDialog; new info resets it to 0.
   */
  int trackInfoScrollY;

  /**
   * These six strings fill the track info dialog in onPrepareDialog; a null or empty value hides
   * that row's heading, line and text.
   */
  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  /**
   * The track whose info is being looked up; non-null means a lookup is pending. It is saved as a
   * parcelable, so a recreated activity can prepare the progress dialog for the same track again.
   */
  AudioItem pendingTrackItem;

  /**
   * Handle of the running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
   */
  TaskHandle trackInfoTask;

  /**
   * Compared in hasNewUrl and saved under the key "LastBad7Html"; volatile, so a read sees the
   * latest write from any thread.
   */
  volatile String lastBadUrl;

  /**
   * True when the resource arrays mark the playlist as expandable; it selects the manager path in
   * onCreate and gates reload on restart and save on stop.
   */
  private boolean playlistExpandable;

  /**
   * True only after a fresh launch; cleared by whichever of onServiceConnected or
   * refreshPlaylistAdapter first sees both a playlist and the service.
   */
  private boolean startPlaybackOnConnect;

  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Null until onCreateOptionsMenu keeps the refresh action; startRefreshAnimation records
   * startProgressWhenReady instead when there is no item to expand yet.
   */
  private MenuItem refreshMenuItem;

  /**
   * Deferred request to show refresh progress; onCreateOptionsMenu acts on it, and it is saved
   * across recreation.
   */
  private boolean startProgressWhenReady;

  /**
   * One Toast reused by showToast, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;

  /**
   * Whether the options menu keeps the refresh action; set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;

  static final int GOTO_TRACK_INFO_DIALOG = 2;

  static final int GETTING_TRACK_INFO_DIALOG = 3;

  /**
   * Request code for the system write-settings screen; kept apart from the codes 1 to 3 that
   * onRequestPermissionsResult handles.
   */
  static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  /**
   * True while the track info dialog is meant to be open; saved and restored, and it forces an
   * immediate playlist reload in onCreate.
   */
  boolean showingTrackInfo;

  /**
   * Last text written to the title view; saved and restored so the bar shows it after recreation,
   * and compared with the no_track string by the receiver.
   */
  private String statusText;

  /**
   * Looked up lazily; playTrackAt and onStop set it to null, and updateSeekBar rewrites the title
   * from the service only while it is null.
   */
  private TextView trackTitleView;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Re-found in each updateSeekBar; set to null in onStop, which stops progressUpdater because it
   * returns at once on a null seek bar.
   */
  private SeekBar seekBar;

  private Playlist playlist;

  /**
   * The three receivers are registered in onStart only when null, and unregistered and set to null
   * in onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;

  private SetRingtoneReceiver setRingtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * These flags choose which context menu entries are added and which actions are honoured.
   */
  private boolean ringtoneEnabled = true;

  private boolean notificationSoundEnabled = true;

  private boolean alarmSoundEnabled = true;

  private boolean shareEnabled = true;

  private boolean shareMenuVisible = true;

  /**
   * Phase of the blink, flipped on each Blinker tick.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so it posts to the thread that created the activity; lookups use it
   * to run dialog changes there.
   */
  private final Handler handler = new Handler();

  // UI properties
  private int displayRotation = -1;

  /**
   * Links the activity to AudioService; on connect it settles which playlist instance both sides
   * share.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
      // Gets the service object through the binder's serviceRef.
      audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
      serviceBound = true;
      // Runs first so the seek bar, times and buttons reflect the service as soon as it is
      // reachable.
      updateSeekBar();

      // A service that was paused before this activity bound starts the current-time blink
      // straight away.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist theList = audioService.getPlaylist();
        if ((theList != null) && (theList.size() != 0)) {
          // When the service already holds the same playlist, the activity adopts the service's
          // instance, so both see one current index and state.
          if (playlist.isSamePlaylist(theList)) { // playlist already set?
            // Use the playlist instance stored in the service
            playlist = theList;
            audioService.playerType = 0;
            audioService.setContinuePlayback(false);
            // The adapter is switched to that same instance, so row highlighting follows the
            // service's position.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(theList);
            }
          }
        } else {
          // A service with no playlist, or an empty one, is given this activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setContinuePlayback(false);
        }
        // Autoplay of the first track happens at most once, and only after a fresh launch (see
        // onCreate), by the list refresh's rule. The flag is cleared so a later reconnect does not
        // restart playback.
        if (startPlaybackOnConnect) {
          // Starts track 0 when the service is stopped, or is paused on a different playlist;
          // paused on this list is left alone.
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(0);
          }
          startPlaybackOnConnect = false;
        }
      }

      // Set shuffle indicator
      updateShuffleIndicator(loadShuffleMode());
      // Set repeat indicator
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService keeps its reference.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
      cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
      cacheServiceBound = true;
      // Points the cache service at this activity's own cache file.
      cacheService.switchCache("Audio295415_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheHelper = null;
    }
  };

  /**
   * Each tick toggles the current-time view, so repeated ticks make it blink; nothing happens
   * while that view has not been looked up.
   */
  private Blinker blinkController = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Refreshes the seek bar and current time, and reposts itself every 1000 ms while the service
   * plays; it stops once playback stops or the seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) return;
      if (seekBar == null) return;

      int currentPosition = audioService.getCurrentPosition();
      // -1 means the service has no position; the text then reads 0:00 rather than formatting -1.
      if (currentPosition != -1) {
        seekBar.setProgress(currentPosition);
        setCurrentTimeText(TimeFormatter.format(currentPosition));
      } else {
        seekBar.setProgress(currentPosition);
        setCurrentTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * Group ids 1 to 4 and 6 match the cases in onContextItemSelected, and the row position is used
   * as the item id, so the handler can tell which track was chosen.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Positions outside the playlist get no menu entries at all.
    if ((playlist != null) && (playlist.isValidIndex(position))) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // The track info entry is offered only when the row has an item; otherwise the generic
        // header is used.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Do not add ringtone menu item on devices without a telephone.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Second permission step: it needs WRITE_EXTERNAL_STORAGE, then hands the track to
   * setTrackAsRingtone with the RingtoneManager type matching permissionType.
   */
  private void handleStoragePermission(final int permissionType, final int trackIndex) {
    // Stored before asking, so the dialog listeners and onRequestPermissionsResult can finish or
    // abandon the request.
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Show an explanation to the user; after the user confirms,
        // request the permission again.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending type (1 to 3), which onRequestPermissionsResult
                // maps back to a ringtone type.
                ActivityCompat.requestPermissions(Audio295415.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            permissionType);
      }
    } else {
      // Permission has already been granted
      switch (permissionType) {
        // Already granted: 1, 2 and 3 map to ringtone, notification and alarm; other values do
        // nothing.
        case 1:
          setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared after acting at once, so a later permission result cannot repeat the action.
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // The id holds the row position set in onCreateItemContextMenu.
    int index = item.getItemId();
    if (index != AdapterView.INVALID_POSITION) {
      switch (item.getGroupId()) {
        case 1: // Set as ringtone.
          if (ringtoneEnabled) {
            // Each sound type first needs write-settings access (always granted below Android M);
            // without it the user is sent to the system screen, and the flow resumes in
            // onActivityResult.
            if (canWriteSettings()) {
              handleStoragePermission(1, index);
            } else {
              requestWriteSettingsPermission(1, index);
            }
          }
          break;
        case 2: // Set as notification sound.
          if (notificationSoundEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(2, index);
            } else {
              requestWriteSettingsPermission(2, index);
            }
          }
          break;
        case 3: // Set as alarm sound.
          if (alarmSoundEnabled) {
            if (canWriteSettings()) {
              handleStoragePermission(3, index);
            } else {
              requestWriteSettingsPermission(3, index);
            }
          }
          break;
        case 4: // Share track
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(index);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem); // "Listening to..."
                // buildNowPlayingText returns "" for an item with no title and no URL; the app
                // label is shared then.
                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppIconResolver.getLabel(this, launcherIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else { // audioItem == null
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else { // playlist == null
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case 6: // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              audioItem.trackType.isLiveStream();
              pendingTrackItem = audioItem;
              // Showing the progress dialog starts the lookup, because onPrepareDialog reads
              // pendingTrackItem and begins the fetch.
              showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
          break;
        case 11: // Download and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            // Only downloadable, non-live items are sent to the cache.
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
              // A bound cache service takes the request directly; otherwise an intent starts the
              // service, and AUTOPLAY is true here and false for cache-only downloads.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", true);
                startService(intent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12: // Download (just to cache)
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13: // Cancel download
          // Cancelling works only through a bound cache service; without one nothing happens.
          if ((playlist != null) && (cacheService != null)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14: // Play right away
          playTrackAt(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 15: // Stream
          playTrackAt(index);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // Pause
          if ((audioService != null) && (playlist != null)) {
            // Pause and Stop act only when the row is the service's current track on this same
            // playlist, so another row's menu cannot pause the playing track.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 0;
              audioService.setContinuePlayback(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 17: // Stop
          if ((audioService != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 0;
              audioService.setContinuePlayback(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case 18: // Go to beginning (0:00)
          if ((audioService != null) && (playlist != null)) {
            // Tracks whether row state changed and the list needs a redraw.
            boolean changed;
            // For the playing track the player seeks to 0 and the cached progress is reset; for
            // other tracks only cached progress can be reset, so without a cache service nothing
            // changes.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 0;
              audioService.setContinuePlayback(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getTrackUri(index), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getTrackUri(index), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // Delete download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteItem(audioItem.uri);
              } else {
                Intent intent = new Intent("com.welnodex.lagudadalioffline.AudioCache.action.DELETE", null,
                    this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        default: // Call parent class handling
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      // A row id of INVALID_POSITION carries no track, so the base class handles it.
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Hands this playlist to the service before the play intent, so the service plays this
          // list from its current index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          serviceIntent.putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
          startService(serviceIntent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      } else if (id == R.id.prev) {
        // When the service is on this list it moves and plays; otherwise only the local index
        // moves and the list redraws, with no playback started.
        if (isPlayingCurrentPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.moveToPrevious();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        } else if (playlist != null) {
          playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE from the saved mode, not from the button's look.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycle through three repeat modes: off, repeat one, repeat all
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the system write-settings screen; the result code is not used, the access itself
    // is checked again, and if granted the storage step runs with the saved type and row.
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
          handleStoragePermission(pendingPermissionType, pendingTrackIndex);
        }
      } else {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio295415_activity_title);

    // The control bar is a ViewStub filled with music_controls; all button lookups that follow
    // depend on that inflation.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Resolved once; a value already set is kept.
    if (launcherIndex == -1) {
      launcherIndex = AppIconResolver.getDefaultIndex(this);
    }

    // True when a lookup was pending or the info dialog was open; it forces the playlist load
    // below to ignore the cached file's age.
    boolean needTrackInfoTimestamp = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys must match those written in onSaveInstanceState.
      lastBadUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        needTrackInfoTimestamp = true;
      } else {
        needTrackInfoTimestamp = showingTrackInfo;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the saved title back on the bar before any service update arrives.
      if (statusText != null) {
        setTrackTitleText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Autoplay is armed only when there is no saved state.
    startPlaybackOnConnect = (savedInstanceState == null);
    // If the manager is still loading or expanding for an earlier instance, no new request is
    // made; the pending broadcast will deliver the list.
    if (!Audio295415_PlaylistManager.isLoadingOrExpanding(this)) {
      // Expandable playlists are loaded from the manager's saved file; PLAYLIST_LOADED or
      // PLAYLIST_NOT_LOADED arrives at PlaylistManagerReceiver later.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio295415_track_types, R.array.Audio295415_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A max age of 0 forces a reload when the track info dialog was open or a lookup was
        // pending. Otherwise the limit is one day.
        loadPlaylist(showingTrackInfo || needTrackInfoTimestamp ? 0L : DateUtils.DAY_IN_MILLIS);
      } else {
        // A fixed playlist is built here from the resource arrays and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id as expandPlaylist uses, so both paths yield the same playlist identity.
        builder.playlistId = "Audio295415/playlist_777448_611519_295415";
        builder = builder.withResources(this, R.array.Audio295415_track_files, R.array.Audio295415_track_titles, R.array.Audio295415_track_descriptions, R.array.Audio295415_track_types);
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        playlist = builder.build();
        // Creates or updates the adapter and, on a fresh launch with the service connected, may
        // start track 0.
        refreshPlaylistAdapter();
      }
    } else {
      // With saved state the restored flags are kept; otherwise they are worked out from the
      // resources.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio295415_track_types, R.array.Audio295415_track_files);
        needRefreshAction = playlistExpandable;
      }
      // The spinner is only requested here; with no menu yet, startProgressWhenReady defers it.
      if (Audio295415_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume buttons adjust media volume, not ringer volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // Records the current rotation of the default display.
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarColors to take the active color from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * The framework creates each dialog once and keeps it until removeDialog; onPrepareDialog fills
   * it on each showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {

      case GOTO_TRACK_INFO_DIALOG: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear the flag, so a recreated activity does not reopen the
                // dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
      }

      case GETTING_TRACK_INFO_DIALOG: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling stops the lookup and drops the dialog, so the next request builds a fresh
            // one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        });
        return dialog;
      }

      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Shown as an always-visible action with the share icon, or removed from the menu entirely.
    if (shareMenuVisible) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh action is kept only for expandable playlists, and a spinner requested before the
    // menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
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

    // Stops any running lookup and drops the references it and the service connection left.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {

      case R.id.share:
        StringBuilder sb = new StringBuilder();
        // Prefers the service's now-playing text, skipping the no_track text, then appends the
        // current item's URI when it is shareable.
        if ((audioService != null) && (audioService.isPrepared())) {
          String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
            sb.append(getString(R.string.listening_to, title));
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.hasShareableUri())) {
            if (sb.length() > 0) {
              sb.append(" ");
            }
            sb.append(currentItem.uri);
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          AudioItem audioItem = playlist.getCurrentItem();
          sb.append(buildNowPlayingText(audioItem));
        }
        String text = sb.toString();
        // Empty text falls back to "listening to" with the app label.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppIconResolver.getLabel(this, launcherIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);

        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
            .show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
        handled = true;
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

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      // handled stays false for both shuffle options, so the base class also receives the item.
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      // Saves scroll position and player state before asking the manager to rebuild the list.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      default:
          break;
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and player state each time the activity leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case GOTO_TRACK_INFO_DIALOG: {
        // Each section below shows or hides its heading, divider and text together: an empty
        // artist, for example, sets all three artist views to GONE.
        if ((showingTrackInfo) && (trackInfoView != null)) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new text is laid out; scrolling earlier
              // would clamp to the old content height.
              final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scroll != null) {
                scroll.post(new Runnable() {
                  @Override
                  public final void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case GETTING_TRACK_INFO_DIALOG: {
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          // Live streams get a status fetch from their URL; other tracks get metadata read from
          // the file itself.
          if (item.trackType.isLiveStream()) {
            // lastBadUrl holds the URL of the last live stream whose status fetch returned
            // nothing. That URL is not fetched again; an empty result is shown at once instead.
            if (hasNewUrl(item.uri)) {
              pendingTrackItem = item;
              // Live stream: query the SHOUTcast status page
              // A status page that cannot be read marks this URL, so the next request for it skips
              // the network.
              MediaFetcher task = new MediaFetcher(new TrackInfoCallback(this, item));
              trackInfoTask = task;
              task.execute(item.uri);
            } else {
              // A URL already known to fail skips the network and shows the item's own title and
              // description.
              showTrackInfo(item, FetchResult.empty());
            }
          } else {
            pendingTrackItem = item;
            // Local or other remote content: extract metadata from the file
            FetchListener metadataListener = new FetchListener() {
              @Override
              public void onTrackInfoFetched(TrackInfo info) {
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(GETTING_TRACK_INFO_DIALOG);
                // Fall back to the playlist title when the file's metadata has no title; a file
                // that could not be read shows only the item's own title and description.
                String title = (info != null) ? info.title : null;
                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                trackInfoAlbum = (info != null) ? info.album : "";
                trackInfoArtist = (info != null) ? info.artist : "";
                trackInfoYear = (info != null) ? info.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(GOTO_TRACK_INFO_DIALOG);
              }
            };
            // Bundled assets are opened by file descriptor under the playlist folder: folder
            // "music" and uri "a.mp3" give "music/a.mp3"; an empty folder leaves the uri as is.
            if (item.isAsset()) {
              ArtworkLoadTask task = new ArtworkLoadTask(metadataListener);
              trackInfoTask = task;
              try {
                String url = item.uri;
                String folder = playlist.folder;
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                task.execute(getAssets().openFd(path));
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                  });
                }
              }
            } else {
              // Other items are read through ItemInfoTask by URI.
              ItemInfoTask task = new ItemInfoTask(metadataListener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        } else if (handler != null) { // item == null
          // With no pending item there is nothing to look up, and UnableToGetTrackInfoRunnable is
          // posted instead.
          handler.post(new UnableToGetTrackInfoRunnable(this));
        }
        break;
      }

    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the shuffle and repeat radio options from the saved modes each time the menu opens,
    // so they match changes made with the bar buttons.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        int shuffleOption = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem optionItem = subMenu.findItem(shuffleOption);
        if (optionItem != null) {
          optionItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // OFF is the default if the mode matches no case.
        int repeatOption = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            repeatOption = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatOption = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatOption = R.id.repeat_mode_all;
            break;
        }
        MenuItem optionItem = subMenu.findItem(repeatOption);
        if (optionItem != null) {
          optionItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 come from handleStoragePermission; the track is set only when the first
    // result is a grant.
    switch (requestCode) {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every outcome, including denial and unrelated codes.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return, an expanded list is expanded again and a saved list is reloaded if younger than
    // one day; other statuses change nothing.
    if (playlistExpandable) {
      AdHelper.refresh();

      PlaylistStatus status = Audio295415_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    // Marks a configuration-change restart; onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved only while a lookup is pending; onCreate reads it back as a sign that one was in
    // progress.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read only while the info dialog is shown; otherwise the key is absent
    // and onCreate restores 0.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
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

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Start audio service
    if ((!serviceBound) && (!serviceStartRequested)) {
      serviceStartRequested = true;
      Intent serviceIntent = new Intent("com.welnodex.lagudadalioffline.audio.action.START", null, this,
          AudioService.class);
      serviceIntent.putExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Service broadcasts the UI reacts to: state, now-playing text, position, track and error.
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
      // Results of the load, expand and save requests from the manager.
      IntentFilter filter = new IntentFilter("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Refreshes the bar in case the service is already bound from earlier.
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save playlist
    if (playlistExpandable) {
      if (!Audio295415_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds only when a bind was requested, and resets both flags so the next onStart binds
    // again.
    if (serviceStartRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }

    if (audioServiceReceiver != null) {
      this.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      this.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      this.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Drops the cached views so the next start looks them up again and progressUpdater stops.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int bodyTextColor) {
    // A background of -1 leaves the control bar's color unchanged; the text color is still
    // applied.
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(bodyTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio295415_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

    /*
     * Playlist management
     */

  private Playlist.RepeatMode loadRepeatMode() {
    // Reads the saved mode from the shared "AudioActivity" preferences, defaulting to OFF when no
    // value is stored; Enum.valueOf throws if the stored text names no constant.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // Without preferences the mode falls back to the playlist, then the service, then OFF.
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

  private Playlist.ShuffleMode loadShuffleMode() {
    // Same lookup as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, and 0 is stored then; refreshPlaylistAdapter scrolls
      // back to this row.
      int firstViewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstViewPosition == -1) {
        firstViewPosition = 0;
      }

      // Save list to shared preferences
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstViewPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    // True only when the service is bound and holds a playlist with this list's identity.
    return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  // Hands the given playlist to the service, keeping the track the service is currently on
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new list; when the service holds a different playlist it
    // returns early and leaves the service untouched.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.getLock();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The new list's current index comes from the service's list, or from the service's
          // current item, matched by item and then by URI; for example a playing track at index 3
          // that moved to index 5 becomes current at 5.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOfItem(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state before it replaces the service's list.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }

    /*
     * Assorted Android helper methods
     */

  private boolean canWriteSettings() {
    // Below Android M no runtime check exists, so the result is true there.
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.System.canWrite(this)) {
        result = false;
      }
    }
    return result;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE counts as none.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one listener, which tells them apart by the button code.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void showToast(String message) {
    // Null or empty messages are ignored.
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void applyToolbarColors(int bodyTextColor) {
    // -1 means take the primary color of the toolbar theme, left unchanged if no theme is set; any
    // other value is used as is.
    if (bodyTextColor == -1) {
      int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        activeIconColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.obtainTheme(this, toolbarTheme));
      }
    } else {
      activeIconColor = bodyTextColor;
    }
    // Contrast with active icon color
    inactiveIconColor = activeIconColor;
    int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      inactiveIconColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.obtainTheme(this, toolbarTheme),
          activeIconColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(activeIconColor);
    }
  }

  private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
    // Stored so onActivityResult can continue once the user returns from the system screen.
    pendingPermissionType = permissionType;
    pendingTrackIndex = trackIndex;

    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Continues in onActivityResult with WRITE_SETTINGS_REQUEST_CODE
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens the write-settings page for this package.
            intent.setData(Uri.parse("package:com.welnodex.lagudadalioffline"));
            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      } // end onClick
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
    // Needs mounted external storage; live streams are refused, and a ringtone is refused on
    // devices without telephony.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if ((!hasTelephony())&&(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService does the work from the item, the playlist folder and the
            // RingtoneManager type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else { // item == null
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else { // playlist == null
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

    /*
     * Refresh action
     */

  private void startRefreshAnimation() {
    // With the menu item available the action view expands now; otherwise the request waits for
    // onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Clears any deferred request, so a menu created later does not start the spinner.
    startProgressWhenReady = false;
  }

    /*
     * Ringtone
     */

  private String getRingtoneTypeName(int ringtoneType) {
    String typeName;
    // Only the three RingtoneManager types have names; any other value throws.
    switch (ringtoneType) {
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
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeName;
  }

    /*
     * Fetch list of tracks/episodes
     */

  private void expandPlaylist() {
    // Registers an empty playlist with the right id and modes with the manager, then asks it to
    // expand the resource arrays and save the result to the JSON file; completion arrives as
    // PLAYLIST_EXPANDED.
    Intent serviceIntent = new Intent("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio295415_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.playlistId = "Audio295415/playlist_777448_611519_295415";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = loadShuffleMode();
    builder.repeatMode = loadRepeatMode();
    builder.activityClassName = getClass().getName();
    Audio295415_PlaylistManager.setCurrentPlaylist(builder.build());

    serviceIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio295415_track_files);
    serviceIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio295415_track_titles);
    serviceIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio295415_track_descriptions);
    serviceIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio295415_track_types);
    serviceIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295415_playlist.json");
    serviceIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);
    // The spinner runs until the receiver sees PLAYLIST_EXPANDED or an expanding error.
    startRefreshAnimation();
  }

  private void loadPlaylist(long maxAgeMillis) {
    // maxAgeMillis bounds how old the saved file may be; the answer is PLAYLIST_LOADED, or
    // PLAYLIST_NOT_LOADED, which triggers an expand.
    Intent serviceIntent = new Intent("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.action.LOAD", null,
        Audio295415.this, Audio295415_PlaylistManager.class);
    serviceIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295415_playlist.json");
    serviceIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(serviceIntent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.action.SAVE", null, this,
        Audio295415_PlaylistManager.class);
    intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", "Audio295415_playlist.json");
    // The manager saves the playlist handed to it statically, so it must be set before the intent
    // starts.
    Audio295415_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

    /*
     * Private methods involved in track info lookup
     */

  private boolean hasNewUrl(String url) {
    // A null URL yields false, so such a stream shows the empty result instead of fetching.
    boolean result = false;
    if (url != null) {
      result = !url.equals(lastBadUrl);
    }
    return result;
  }

  /**
   * The lookup has ended, so cancelling the progress dialog or saving the state finds nothing
   * pending.
   */
  void dismissTrackInfoProgress() {
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /**
   * Nothing to redraw here: onPrepareDialog fills the dialog's views from the trackInfo* fields on
   * every showDialog.
   */
  void resetTrackInfoDialog() {
  }

  /**
   * New track info opens scrolled to the top.
   */
  void updateTrackInfoText() {
    trackInfoScrollY = 0;
  }

  void showTrackInfo(final AudioItem item, final FetchResult result) {
    // Clears the pending lookup at once; the dialog switch is posted to the handler's thread.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          String divider = System.getProperty("line.separator");
          // A null or empty result shows just the item title; otherwise the song title joins after
          // a blank line, as in "Radio", blank line, "Song".
          if ((result == null) || (result == FetchResult.empty())) {
            // There is no metadata to show.
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + divider + divider + result.getSongTitle();
            } else { // there is no now playing text
              trackInfoTitle = item.title;
            }
            // A streamStatus of 0 reads offline, any other value online, followed by the listener
            // counts and bitrate, one per line.
            trackInfoShoutcast = ((result.streamStatus != 0) ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline))
                + divider + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                + divider + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + divider + getString(R.string.metadata_max_listeners, result.maxListeners)
                + divider + getString(R.string.metadata_bitrate, result.bitrate);
          }
          // Stream info has no year, album or artist, so those rows are hidden.
          trackInfoYear = "";
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoDescription = item.description;
          // Show dialog
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(GOTO_TRACK_INFO_DIALOG);
          hasNewUrl(item.uri);
        }
      });
    }
  }

    /*
     * Miscellaneous private methods
     */

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        // SHUFFLE only retints the current drawable; SEQUENTIAL and any other mode reset the
        // drawable and use the inactive tint.
        case SHUFFLE:
          shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      // ONE_TRACK and ALL_TRACKS each set their own drawable and the active tint; OFF and any
      // other mode get the plain repeat drawable tinted inactive.
      switch (repeatMode) {
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  private void stopBlinking() {
    // Visibility is restored after stopping, since the blink may have ended on its hidden phase;
    // nothing happens before the view is looked up.
    if ((blinkController != null) && (currentTimeView != null)) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    // Applies the mode to the service and the local list, updates the icon, and saves it to
    // preferences.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    // The menu passes null, so only the bar button shows a toast.
    if (toastMessage != null) {
      if (toastMessage.length() > 0) {
        showToast(toastMessage);
      }
    }
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // Set in playlist
    if (playlist != null) {
      // Shuffle reorders the local list at once; choosing SEQUENTIAL only changes the mode.
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service list is shuffled on its own only when its content differs from this list. A
      // matching list takes the order of this list instead.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
          && ((playlist == null) || (!servicePlaylist.copyShuffleOrder(playlist)))) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null) {
      if (toastMessage.length() > 0) {
        showToast(toastMessage);
      }
    }
  }

  /**
   * Moves the local index first, then takes the item from the adapter; playback starts only when
   * both an item and the service exist.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    }

    if ((audioItem != null) && (audioService != null)) {
      // The service gets this list before the play intent, and TRACK_INDEX tells it which track to
      // start.
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setContinuePlayback(false);
      Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio295415.this,
          audioService.getClass());
      serviceIntent.putExtra("com.welnodex.lagudadalioffline.extra.TRACK_INDEX", index);
      startService(serviceIntent);
      // Cleared so the next updateSeekBar rewrites the title from the new track.
      trackTitleView = null;
      // If the service is not bound yet, the same intent is used to bind; otherwise the bar
      // refreshes at once.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void refreshPlaylistAdapter() {
    if (recyclerView != null) {
      // The adapter is created on first load and repointed to the new list afterwards.
      if (recyclerView.getAdapter() == null) {
        AudioListAdapter adapter = new AudioListAdapter(this, this,
            this, playlist, R.layout.audio_list_row_audio295415);
        recyclerView.setAdapter(adapter);
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Scroll to position
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        // Scrolls to the row saved by savePlaybackState, or row 0 if none.
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // On the first load only, start track 0 when the service is stopped, or is paused on
      // another list. The flag is cleared either way, so this runs once.
      if ((startPlaybackOnConnect) && (playlist != null) && (audioService != null)) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
        startPlaybackOnConnect = false;
      }
    }
  }

    /*
     * Views
     */

  void updateSeekBar() {
    // Set up seek bar listener
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    // The bar is enabled only while the service plays this list; otherwise the seek bar is
    // disabled and left as it is.
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingCurrentPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // Max and progress share the service's duration and position units, so progress divided
          // by max is the played fraction.
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null) {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getCurrentPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          // A duration of -1 shows 0:00.
          if (duration != -1) {
            setTotalTimeText(TimeFormatter.format(duration));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // Starts the progress loop only while playing; the runnable reposts itself from then
            // on.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else { // no track
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only on this list; the time text follows the drag either
            // way.
            if ((fromUser) && (audioService != null)) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else { // playlist != player's playlist
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Pause shows only when the service plays this list; otherwise play shows, and exactly one
    // button stays visible.
    boolean showPause = playing && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void setCurrentTimeText(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTrackTitleText(String title) {
    // Recorded even when the view is missing, so the text is still saved in onSaveInstanceState.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Example: title "Song", album "A", artist "B" gives "Song (A, B)". Artist alone gives "Song
   * (B)". No title gives the URL alone. When hasShareableUri is true, the URL follows after a space. The
   * result is wrapped in listening_to, unless it is empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    StringBuilder sb = new StringBuilder();
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        sb.append(title);
        // The parentheses hold the present fields joined by ", ": title "Song" with only year
        // "1999" gives "Song (1999)", and album "A" with year "1999" gives "Song (A, 1999)".
        if ((hasAlbum) || (hasArtist) || (hasYear)) {
          sb.append(" (");
          if (hasAlbum) {
            sb.append(album);
            if (hasArtist) {
              sb.append(", ");
              sb.append(artist);
            }
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          } else if (hasArtist) {
            sb.append(artist);
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          } else if (hasYear) {
            sb.append(year);
          }
          sb.append(")");
        }
        if (item.hasShareableUri()) {
          if (sb.length() > 0) {
            sb.append(" ");
          }
          sb.append(item.uri);
        }
      } else {
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          sb.append(item.uri);
        }
      }
    }
    return (sb.length() > 0) ? getString(R.string.listening_to, sb.toString()) : "";
  }

  /*
   * Cache helper class
   */

  final class CacheSyncTask extends AsyncTask {

    /**
     * Must be set before execute; doInBackground reads the activity's playlist and services from a
     * worker thread.
     */
    Audio295415 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] args) {
      // Synchronize state of tracks in cache
      boolean invalidated;
      // Without a playlist or a bound cache service there is nothing to check, and the result is
      // false.
      if ((activity.playlist != null) && (activity.cacheService != null)) {
        boolean cacheEnabled = CachePreferences.isCacheEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, the empty item makes sameItem false for every
          // row.
          AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          invalidated = false;
          // The loop also ends early once the task is cancelled.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              boolean sameItem = item.isSameTrackAs(currentItem);
              if (activity.cacheService.contains(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);
                // Verify that the downloaded file still exists
                if (cacheItem.downloaded) {
                  boolean fileIsCached = false;
                  if ((cacheEnabled) && (activity.cacheService != null) && (key != null) && (key.length() > 0)) {
                    File file = new File(activity.cacheService.getPath(key));
                    fileIsCached = file.exists();
                  }
                  if (!fileIsCached) {
                    activity.cacheService.setDownloaded(key, false);
                    invalidated = true;
                  }
                }
                CacheItem.Status cacheStatus = cacheItem.status;
                // Queued entries start downloading when auto-download is on and the item is
                // downloadable and not live.
                if (autoDownload && (cacheStatus == CacheItem.Status.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                } else if ((cacheStatus == CacheItem.Status.PLAYING)
                    || (cacheStatus == CacheItem.Status.STREAMING)) {
                  // If song was played, set to STOPPED
                  if ((!samePlaylist) || (!sameItem)) {
                    activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                    invalidated = true;
                  }
                }
              } // contains(key)

              // The current track's entry mirrors the service: STREAMING or PLAYING while it
              // plays, PAUSED while paused.
              if ((samePlaylist) && (sameItem)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                    invalidated = true;
                  } else {
                    activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                    invalidated = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                  invalidated = true;
                }
              }
            }
          } // for
        } else { // audioService == null
          // Without the player only the downloaded files are checked.
          int size = activity.playlist.size();
          invalidated = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String key = item.uri;
              if (activity.cacheService.contains(key)) {
                CacheItem cacheItem = activity.cacheService.getItem(key);
                if (cacheItem.downloaded) {
                  boolean fileIsCached = false;
                  if ((cacheEnabled) && (activity.cacheService != null) && (key != null) && (key.length() > 0)) {
                    File file = new File(activity.cacheService.getPath(key));
                    fileIsCached = file.exists();
                  }
                  if (!fileIsCached) {
                    activity.cacheService.setDownloaded(key, false);
                    invalidated = true;
                  }
                }
              }
            }
          }
        } // audioService == null
      } else { // playlist == null or no cache service
        invalidated = false;
      }
      // True when any entry changed, which tells onPostExecute to redraw.
      return new Boolean(invalidated);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Runs on the main thread; a cancelled task or an unchanged cache causes no redraw.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

    /*
     * Broadcast receivers
     */

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays a different list.
      if (isPlayingCurrentPlaylist()) {
        if ("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.STATE");
          intent.getIntExtra("com.welnodex.lagudadalioffline.extra.PLAYER_TYPE", 0); // Ignored
          // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            case Preparing:
              if (audioService != null) {
                setTrackTitleText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              // The seek bar may be null after onStop, so it is looked up again before resetting.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              stopBlinking();
              // The title is blanked on stop unless it already shows the no_track text.
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setTrackTitleText("");
                }
              }
              break;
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
          // The list redraws after each state change so rows show the new play state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.welnodex.lagudadalioffline.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.welnodex.lagudadalioffline.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
          }
        } else if ("com.welnodex.lagudadalioffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track; while stopped, new text blanks the title unless it
          // already shows no_track.
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                (statusText != null)) {
              if (!statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          } else {
            nowPlayingText = getString(R.string.no_track);
          }
          setTrackTitleText(nowPlayingText);
        } else if ("com.welnodex.lagudadalioffline.broadcast.TRACK_CHANGED".equals(action)) {
          // Ignored
        } else if ("com.welnodex.lagudadalioffline.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitleText(errorMessage);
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

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Both actions are matched, but neither changes the UI.
      if (!"com.welnodex.lagudadalioffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.welnodex.lagudadalioffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced: true when the service exists and either has no list
        // or holds the same list as the old one.
        boolean samePlaylist = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          samePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // The manager keeps the loaded list statically, and the receiver takes it from there.
        Playlist theList = Audio295415_PlaylistManager.getCurrentPlaylist();

        if (theList != null) {
          playlist = theList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The saved modes are copied in and the list reaches the service with its current track
          // kept, before the adapter and icons update.
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Saves the freshly loaded list back through the manager.
          savePlaylist();

          // A service that was on the old list is switched to the new instance.
          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          updateSeekBar();
          if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              startBlinking();
            }
          }
        }
      } else if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean samePlaylist = true;
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          samePlaylist = false;
        }

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist theList = Audio295415_PlaylistManager.getCurrentPlaylist();
        if (theList != null) {
          playlist = theList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (samePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        // The spinner stops even when the manager returned no list.
        stopRefreshAnimation();
      } else if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Ignored
      } else if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only ERROR_EXPANDING has a response, which stops the spinner; other statuses are
          // ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
