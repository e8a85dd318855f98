/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome with a broadcast in the default
 * category. Requests pass results to each other through the static current playlist: load and
 * expand store their result there, and expand and save take their input from it, so they need an
 * earlier successful load, expand or setPlaylist call. Each status change is also written to
 * private shared preferences, so other components can read it with the static getStatus helpers. A
 * cancel intent is handled in onStartCommand ahead of the queue by setting a flag and cancelling
 * the live storage or expander task, and the worker checks these after each step.
 */
package com.welnodex.lagudadalioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio295412_PlaylistManager extends IntentService {
   
   /**
    * The current playlist.
    */
   private static Playlist currentPlaylist;
   
   /**
    * Set by a cancel intent in onStartCommand on the main thread and read by onHandleIntent on the
    * worker thread; volatile makes the write visible there.
    */
   private volatile boolean cancelled;
   
   /**
    * The storage task of the load or save in progress, replaced on each one, so onStartCommand and
    * onDestroy can mark it cancelled from another thread.
    */
   private volatile Playlist.PlaylistStorage fileTask;
   
   /**
    * The expander of the expand in progress, kept so a cancel or onDestroy can stop it while it
    * runs on the worker thread.
    */
   private volatile Playlist.PlaylistExpander expandTask;
   
   /**
    * The status of the Audio295412_PlaylistManager. This should be saved in the
    * SharedPreferences when it changes by calling setStatus(), so querying
    * threads can read it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * The name passed to super is used for the worker thread IntentService creates.
    */
   public Audio295412_PlaylistManager() {
      super("Audio295412_PlaylistManager");
   }
   
   /**
    * Returns the playlist only when the file loaded without cancel or error and is not too old.
    * Otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. After a
    * cancel the status is left as the caller set it. A maxAgeMillis of 0 or less turns the age
    * check off.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // Stays null in every case except a fresh read that was not cancelled and did not fail.
      Playlist playlist = null;
      fileTask = new Playlist.PlaylistStorage();
      if (fileTask != null) {
         try {
            // The time is taken before the header read, so the time spent reading is not counted
            // in the file's age.
            long now = System.currentTimeMillis();
            fileTask.readHeader(this, filename);
            if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
               // else: it was cancelled or had an error loading the file
               long age = now - fileTask.lastModified;
               // A negative age (timestamp in the future) also counts as stale. Example: with
               // maxAgeMillis 86400000 (one day), a file saved 25 hours ago has age 90000000, more
               // than maxAgeMillis, so it is STALE and no playlist is created.
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  // With maxAgeMillis 0 the age check is skipped, so even a file saved a year ago
                  // is read and marked FRESH.
                  playlist = fileTask.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            } else if (fileTask.hasFailed()) {
               // A cancelled read that did not fail sets no status here; onHandleIntent then sees
               // isCancelled and reports CANCELLED_LOADING.
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // give NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      // else: Should never happen?
      return playlist;
   }
   
   /**
    * The current playlist.
    * @return the current playlist, or null if it has not been loaded or an error occured
    */
   static Playlist getPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * Gets the status of the Audio295412_PlaylistManager
    * @param context Context Wrapper, e.g. the calling activity or service
    * @return the status, UNKNOWN if it is not known
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The preference file name must match the one setStatus writes, otherwise this always
      // returns UNKNOWN.
      SharedPreferences prefs = context.getSharedPreferences("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains(Audio295412_PlaylistManager.S_PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException when the stored string is not a
            // PlaylistStatus constant name, for example one written before a constant was renamed.
            status = PlaylistStatus.valueOf(prefs.getString(Audio295412_PlaylistManager.S_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }
   
   /**
    * Sets the current playlist.
    */
   static void setPlaylist(Playlist playlist) {
      // onHandleIntent calls this after a successful load or expand, replacing any earlier
      // playlist.
      currentPlaylist = playlist;
   }
   
   /**
    * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
    * or empty filename, or an IOException from write all end in ERROR_SAVING and an error
    * broadcast carrying only the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if (playlist != null && filename != null && !"".equals(filename)) {
         // SAVING is set here as well as by the save action, so a save that follows an expand also
         // shows SAVING, and onDestroy leaves the file task alone during it.
         setStatus(PlaylistStatus.SAVING);
         fileTask = new Playlist.PlaylistStorage(playlist);
         if (fileTask != null) {
            try {
               fileTask.write(this, filename);
               setStatus(PlaylistStatus.SAVED);
               Intent broadcast = new Intent();
               broadcast.setAction(S_BROADCAST_PLAYLIST_SAVED);
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               broadcast.putExtra(S_BROADCAST_PLAYLIST_SAVED_EXTRA_FILENAME, filename);
               sendBroadcast(broadcast);
               // Returning here keeps the success path from reaching the error status below.
               return;
            } catch (IOException e) {
               e.printStackTrace();
            }
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }
   
   /**
    * Saves the status to the application preferences so callers of getStatus()
    * can know.
    */
   private void setStatus(PlaylistStatus status) {
      // broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so it has to be
      // updated before they run.
      this.status = status;
      SharedPreferences prefs = getSharedPreferences("com.welnodex.lagudadalioffline.Audio295412.PlaylistManager", Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(S_PREFS_STATUS, status.name());
            // commit writes synchronously, so the stored status is in place before the broadcast
            // that follows each status change; apply would write in the background.
            editor.commit();
         }
      }
   }
   
   /**
    * The status extra is the current status, so callers set the specific error status first; the
    * filename and playlist id extras are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(S_BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(S_BROADCAST_ERROR_EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcast.putExtra(S_BROADCAST_ERROR_EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcast.putExtra(S_BROADCAST_ERROR_EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(broadcast);
   }
   
   /**
    * @param context the Context Wrapper
    * @return true if it is expanding
    */
   static boolean isExpanding(ContextWrapper context) {
      // These helpers read the status stored in preferences, not the field, so any component with
      // a context can call them without a reference to the service.
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }
   
   /**
    * @param context the Context Wrapper
    * @return true if it is loading or expanding
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      // EXPANDING counts as loading here and also as saving in isSaving, so either check is true
      // for the whole expand.
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }
   
   /**
    * @param context the Context Wrapper
    * @return true if it is saving or expanding
    */
   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
   
   @Override
   public void onCreate() {
      super.onCreate();
   }
   
   @Override
   public void onDestroy() {
      // While SAVING, the file task is not marked cancelled, so a running write is left to finish;
      // in other states a task that is reading or writing is marked cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (fileTask != null && (fileTask.isReading() || fileTask.isWriting())) {
            // A blocking operation is running - try to unblock
            fileTask.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
         }
      }
      if (expandTask != null && (expandTask.isExpanding() || expandTask.isPending())) {
         // A blocking expander is running - try to unblock
         expandTask.cancel();
      }
      super.onDestroy();
   }
   
   /**
    * Handles the service intents.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      // IntentService hands intents over one at a time on its worker thread, so these actions
      // never overlap; only the cancel handling in onStartCommand runs alongside them.
      if (intent != null) {
         final String action = intent.getAction();
         if (S_ACTION_PLAYLIST_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so a missing filename moves
            // straight from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(S_ACTION_PLAYLIST_LOAD_EXTRA_FILENAME);
            // Without the extra the one-day default applies; 0 or less turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(S_ACTION_PLAYLIST_LOAD_EXTRA_MAX_AGE_IN_MSEC, S_DEFAULT_MAX_AGE);
            if (filename != null && !"".equals(filename)) {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);
               // This runs after loadPlaylist returns, so a cancel that arrives during the read
               // wins over any playlist that was read and the result is dropped.
               if (cancelled || ((fileTask != null && fileTask.isCancelled()) || 
                     (expandTask != null && expandTask.isCancelled()))) {
                  // cancelled during onHandleIntent.load
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else if (playlist != null) {
                  // the playlist must be fresh
                  if (playlist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(S_BROADCAST_PLAYLIST_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // The playlist is stored before the broadcast is sent, so receivers calling
                     // getPlaylist already see it.
                     setPlaylist(playlist);
                     broadcast.putExtra(S_BROADCAST_PLAYLIST_LOADED_EXTRA_FILENAME, filename);
                     sendBroadcast(broadcast);
                  }
               } else {
                  Intent broadcast = new Intent();
                  broadcast.setAction(S_BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status here is the one loadPlaylist left, which tells receivers why
                  // nothing was loaded.
                  broadcast.putExtra(S_BROADCAST_PLAYLIST_NOT_LOADED_EXTRA_STATUS, status.name());
                  broadcast.putExtra(S_BROADCAST_PLAYLIST_NOT_LOADED_EXTRA_FILENAME, filename);
                  sendBroadcast(broadcast);
               }
            } else {
               // Reached when the filename extra is null or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (S_ACTION_PLAYLIST_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The input is the static current playlist, not anything carried by the intent.
            Playlist compact = Audio295412_PlaylistManager.getPlaylist();
            if (compact != null) {
               // The id is kept for the error broadcasts that follow the expansion.
               final String compactId = compact.id;
               // All four array resource ids have to be supplied: a missing extra reads as 0, and
               // getStringArray throws Resources.NotFoundException for it.
               final int filesResId = intent.getIntExtra(S_ACTION_PLAYLIST_EXPAND_EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(S_ACTION_PLAYLIST_EXPAND_EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(S_ACTION_PLAYLIST_EXPAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(S_ACTION_PLAYLIST_EXPAND_EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(S_ACTION_PLAYLIST_EXPAND_EXTRA_FILENAME);
               // Example: with a null filename, "".equals(null) is false, so only the boolean
               // extra decides; savePlaylist then rejects the null filename with ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(S_ACTION_PLAYLIST_EXPAND_EXTRA_SAVE_PLAYLIST, false));
               Playlist expanded = null;
               // Catches a cancel that came before expansion began, so the expander is never
               // created.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, compact.id);
               } else {
                  if (compact != null) {
                     Resources res = getResources();
                     if (res != null) {
                        // The expander gets the compact playlist's id, title, artist, category,
                        // description and image URL, while the tracks come from the four string
                        // arrays.
                        expandTask = new Playlist.PlaylistExpander(compact.id, compact.title);
                        if (expandTask != null) {
                           String[] files = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackTypes = res.getStringArray(trackTypesResId);
                           expandTask.artist = compact.artist;
                           expandTask.category = compact.category;
                           expandTask.description = compact.description;
                           expandTask.imageUrl = compact.imageUrl;
                           // The expansion runs on this worker thread, so a cancel from
                           // onStartCommand can only reach it through expandTask.
                           expanded = expandTask.expand(this, files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               // The expander's cancel state is checked first, so a cancel during expansion is
               // reported even if build returned a playlist.
               if (expandTask != null && expandTask.isCancelled()) {
                  // cancelled during onHandleIntent.expand
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, compactId);
               } else if (expanded != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (expanded != null) {
                     // Broadcast that the playlist has been expanded.
                     Intent broadcast = new Intent();
                     broadcast.setAction(S_BROADCAST_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before the broadcast so receivers calling getPlaylist get the
                     // expanded playlist.
                     setPlaylist(expanded);
                     broadcast.putExtra(S_BROADCAST_PLAYLIST_EXPANDED_EXTRA_PLAYLIST_ID,
                           expanded.id);
                     sendBroadcast(broadcast);
                  }
                  // The save runs after the EXPANDED broadcast and moves the status on to SAVING,
                  // then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(expanded, filename);
                  }
               } else if (!cancelled) {
                  // Something went wrong stop everything. An early cancel was reported above.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, compactId);
               }
            } else {
               // Cannot expand an unknown playlist
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (S_ACTION_PLAYLIST_SAVE.equals(action)) {
            // A null current playlist or filename leads to ERROR_SAVING inside savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Audio295412_PlaylistManager.getPlaylist(),
                  intent.getStringExtra(S_ACTION_PLAYLIST_SAVE_EXTRA_FILENAME));
         } else if(S_ACTION_PLAYLIST_CANCEL.equals(action)) {
            // handled in onStartCommand
            ;
         }
      }
   }
   
   /**
    * Handles the cancel action as soon as it arrives, before it is queued for
    * onHandleIntent: sets the cancelled flag, cancels the running tasks and
    * stops the service.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (S_ACTION_PLAYLIST_CANCEL.equals(action)) {
            // This runs on the main thread while onHandleIntent may be busy on the worker thread;
            // the flag and the task states are how the cancel reaches the running step.
            cancelled = true;
            if (fileTask != null) {
               fileTask.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expandTask != null) {
               expandTask.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent is still passed to super, so it is also queued and later reaches
      // onHandleIntent, where its branch does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
   
   final static String S_ACTION_PLAYLIST_CANCEL = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.action.CANCEL";
   
   final static String S_ACTION_PLAYLIST_EXPAND = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.action.EXPAND";
   
   /**
    * Many extra keys in this class share one string, such as every FILENAME key, so a receiver can
    * read the value with any of them.
    */
   final static String S_ACTION_PLAYLIST_EXPAND_EXTRA_FILENAME =
      "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME";
   
   final static String S_ACTION_PLAYLIST_EXPAND_EXTRA_FILES_RES_ID =
      "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILES_RES_ID";
   
   final static String S_ACTION_PLAYLIST_EXPAND_EXTRA_TITLES_RES_ID =
      "com.welnodex.lagudadalioffline.PlaylistManager.extra.TITLES_RES_ID";
   
   final static String S_ACTION_PLAYLIST_EXPAND_EXTRA_DESCRIPTIONS_RES_ID =
         "com.welnodex.lagudadalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   
   final static String S_ACTION_PLAYLIST_EXPAND_EXTRA_TRACK_TYPES_RES_ID =
         "com.welnodex.lagudadalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
   final static String S_ACTION_PLAYLIST_EXPAND_EXTRA_SAVE_PLAYLIST =
         "com.welnodex.lagudadalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   
   final static String S_ACTION_PLAYLIST_LOAD = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.action.LOAD";
   
   final static String S_ACTION_PLAYLIST_LOAD_EXTRA_FILENAME = "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME";
   
   final static String S_ACTION_PLAYLIST_LOAD_EXTRA_MAX_AGE_IN_MSEC = "com.welnodex.lagudadalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
   
   final static String S_ACTION_PLAYLIST_SAVE = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.action.SAVE";
   
   final static String S_ACTION_PLAYLIST_SAVE_EXTRA_FILENAME = "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME";
   
   /**
    * DAY_IN_MILLIS is 86400000 ms, the default maximum age for a load.
    */
   final static long S_DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;
   
   /**
    * Key under which setStatus stores the status name and getStatus reads it.
    */
   final static String S_PREFS_STATUS = "STATUS";
   
   final static String S_BROADCAST_ERROR = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.ERROR";
   
   final static String S_BROADCAST_ERROR_EXTRA_FILENAME = "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME";
   
   final static String S_BROADCAST_ERROR_EXTRA_STATUS = "com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS";
   
   final static String S_BROADCAST_ERROR_EXTRA_PLAYLIST_ID = "com.welnodex.lagudadalioffline.PlaylistManager.extra.PLAYLIST_ID";
   
   final static String S_BROADCAST_PLAYLIST_LOADED = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_LOADED";
   
   final static String S_BROADCAST_PLAYLIST_NOT_LOADED = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   
   /**
    * Same string as the ERROR broadcast's status extra key.
    */
   final static String S_BROADCAST_PLAYLIST_NOT_LOADED_EXTRA_STATUS = "com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS";
   
   final static String S_BROADCAST_PLAYLIST_NOT_LOADED_EXTRA_FILENAME = "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME";
   
   final static String S_BROADCAST_PLAYLIST_LOADED_EXTRA_FILENAME = "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME";
   
   final static String S_BROADCAST_PLAYLIST_EXPANDED = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   
   final static String S_BROADCAST_PLAYLIST_EXPANDED_EXTRA_PLAYLIST_ID = "com.welnodex.lagudadalioffline.PlaylistManager.extra.PLAYLIST_ID";
   
   final static String S_BROADCAST_PLAYLIST_SAVED = "com.welnodex.lagudadalioffline.Audio295412.PlaylistManager.broadcast.PLAYLIST_SAVED";
   
   final static String S_BROADCAST_PLAYLIST_SAVED_EXTRA_FILENAME = "com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME";
}
