/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast, with the filename or playlist id as extras. Progress is
 * kept as a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can query it through the static is…/getStatus helpers. A loaded or expanded playlist
 * is published in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist has to come before them. A CANCEL intent is caught in onStartCommand on the
 * main thread, ahead of the queue, and flags or cancels whatever storage read or expansion is
 * running.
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

public class Audio295409_PlaylistManager extends IntentService {
    /**
     * Storage object of the latest load or save, replaced on each call; volatile because the main
     * thread may mark it CANCELLED while the worker thread is using it.
     */
    private volatile Playlist.PlaylistStorage playlistFile;
    /**
     * Expander of the latest EXPAND request; it stays set after that request, so later LOAD
     * requests in the same instance still check whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so it is shared by every instance of the service; it is set by a successful load or
     * expansion or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set by a CANCEL request and never cleared in this class, so every later request handled by
     * the same instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the stored status; broadcasts read this field, so it must be updated
     * through setStatus before a broadcast is built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio295409_PlaylistManager() {
        super("Audio295409_PlaylistManager");
    }

    /**
     * @return whether the stored status is LOADING or EXPANDING
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        
        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether the stored status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        
        return (current == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether the stored status is SAVING or EXPANDING
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current = getStatus(context);
        
        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    /**
     *  The status of the PlaylistManager, as stored in its shared preferences.
     *  
     *  @return status of the PlaylistManager. 
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Defaults to UNKNOWN when the key was never written; the preferences name must match the
        // one used in setStatus.
        PlaylistStatus stateToReturn = PlaylistStatus.UNKNOWN;
        
        SharedPreferences settings = context.getSharedPreferences("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager", Context.MODE_PRIVATE);
        
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                
                // The stored string is always a name written by setStatus through status.name(),
                // so valueOf turns it back into the same constant.
                stateToReturn = PlaylistStatus.valueOf(name);
            }
        }
        
        return stateToReturn;
    }

    /**
     * Lets a caller supply the playlist for a later EXPAND or SAVE without running LOAD first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Keeps the status in memory and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcasts built later in the same request carry this
        // status.
        this.status = status;

        SharedPreferences settings = getSharedPreferences("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a load or an expansion that is still running.
     */
    @Override
    public void onDestroy() {
        
        // Checks the in-memory status, so a write started by savePlaylist, which sets SAVING
        // first, is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            // a save in progress is not interrupted
            if (playlistFile != null) {
                if (playlistFile.isReading() || playlistFile.isWriting()) {
                    // loadPlaylist checks isCancelled after reading the header and then returns
                    // null without touching the status.
                    playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isExpanding()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Loads the playlist from storage
     *
     * @param filename name of the file from which to load the playlist
     * @param maxAgeMillis The maximum age in milliseconds of the playlist in
     *                     order to use it.
     *
     * @return the playlist, if any.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stays null on every path except a fresh header followed by readPlaylist.
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistStorage();

        if (playlistFile != null) {
            try {
                // The time is taken before the header is read, so the age is measured from the
                // start of the load.
                long now = System.currentTimeMillis();

                playlistFile.readHeader(this, filename);

                // On cancel the status is left as the caller set it, and a file that could not be
                // read is ERROR_LOADING. Either way null is returned.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // load cancelled or failed
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the default maximum of one day (86,400,000 ms) and a file
                    // modified two hours ago, age is 7,200,000, which is within the limit, so the
                    // playlist is read and the status becomes FRESH.
                    long age = (now - playlistFile.lastModified);

                    // A maximum of zero or less turns off the age check; a negative age, from a
                    // modification time later than now, counts as stale.
                    if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                        // load from storage
                        playlist = playlistFile.readPlaylist(this);

                        // update the playlist manager state
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // it's stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell
                // it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to storage
     *
     * @param playlist the loaded playlist
     * @param filename name of the file to which to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, for example a SAVE before any LOAD, or a null or empty filename, is
        // reported as ERROR_SAVING without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;
        }

        // SAVING is set before the write starts, so onDestroy will not cancel it.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistStorage(playlist);

        if (playlistFile != null) {
            try {
                // The status becomes SAVED and PLAYLIST_SAVED is sent only if write returns
                // without an IOException.
                playlistFile.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Post broadcast
                Intent bIntent = new Intent();

                bIntent.setAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_SAVED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(bIntent);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);

                e.printStackTrace();

                broadcastError(filename, null);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, in arrival order, so a LOAD, EXPAND and
        // SAVE sent in that order run one after another.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");
                // With no max-age extra, a stored playlist older than one day is treated as stale.
                final long maxAgeMillis = intent.getLongExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                boolean validFilename = (filename != null && !"".equals(filename));

                if (validFilename) {
                    // load the playlist from android storage
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result: it covers the flag set by onStartCommand,
                    // a storage read marked CANCELLED, and a cancelled earlier expander of this
                    // instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        Intent bIntent = new Intent();

                        bIntent.setAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast, so a receiver
                        // calling getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;

                        bIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(bIntent);
                    } else {
                        // no playlist was read; the status tells whether it was missing, stale or unreadable
                        Intent bIntent = new Intent();

                        bIntent.setAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status set by loadPlaylist (NOT_FOUND, STALE or
                        // ERROR_LOADING), or LOADING if the open was cancelled.
                        bIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS", status.name());
                        bIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(bIntent);
                    }
                } else {
                    // A null or empty filename fails without a storage read.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored first, so both isLoading and isSaving report true during the
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // This local variable shadows the static field; the expanded result is later
                // written to the field through the class name.
                Playlist currentPlaylist = Audio295409_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");

                    boolean saveAfter = false;

                    // An empty filename forces saveAfter to false, so no save follows the
                    // expansion.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this request starts skips the expansion and
                    // reports it here; the checks after this block then send nothing more for that
                    // case.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it during the expansion.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {

                                // Four string arrays are read from the resources named by the ids
                                // and passed to expand together with the current playlist's
                                // description, category, artist and image URL.
                                String [] files = resources.getStringArray(filesResId);
                                String [] titles = resources.getStringArray(titlesResId);
                                String [] descriptions = resources.getStringArray(descriptionsResId);
                                String [] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.artist = currentPlaylist.artist;
                                expander.imageUrl = currentPlaylist.imageUrl;

                                expandedPlaylist = expander.expand(this, files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // An expander cancelled during expand takes priority over a missing result and
                    // is reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null && cancelled) {
                        // An early cancel was reported above, before the expansion was skipped.
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        // EXPANDED is stored before the broadcast, then replaced by SAVING and
                        // SAVED or ERROR_SAVING if a save follows.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent bIntent = new Intent();

                            bIntent.setAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Publishing the expanded playlist here lets a later SAVE request
                            // write it.
                            Audio295409_PlaylistManager.currentPlaylist = expandedPlaylist;

                            bIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            sendBroadcast(bIntent);
                        }

                        // The save runs in the same request, after PLAYLIST_EXPANDED has been
                        // sent, and sends its own PLAYLIST_SAVED or ERROR broadcast.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report, so
                    // the error carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before the playlist is fetched; savePlaylist sets SAVING again or
                // replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = Audio295409_PlaylistManager.getCurrentPlaylist();

                final String filename = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");

                // save the expanded playlist
                savePlaylist(currentPlaylist, filename);
            } else if ("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect while a long request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request is handled right away instead of waiting in the queue
        if (intent != null && "com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels any storage read or expansion that is
            // still running.
            stopSelf();
        }

        // Every intent is still passed on and queued, including CANCEL, which onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts an error, for example: "ERROR_LOADING", or "ERROR_EXPANDING"
     * @param filename the filename of the local file, if any
     * @param playlistId the playlist ID, if known
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();

        bIntent.setAction("com.welnodex.lagudadalioffline.Audio295409.PlaylistManager.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status comes from the field, so each caller sets the error status with setStatus
        // before calling this method.
        bIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS", status.name());

        // filename or playlistId may be null if unknown
        if (filename != null) {
            bIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(bIntent);
    }
}
