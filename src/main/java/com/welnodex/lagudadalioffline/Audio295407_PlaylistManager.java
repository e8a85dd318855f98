/*
 * IntentService that loads, expands and saves one shared playlist on its worker thread. It reports
 * each step through broadcasts and through a status name persisted in private SharedPreferences,
 * which other components poll via readStatus, isLoading, isExpanding and isSaving. LOAD reads a
 * stored playlist file if it is not too old and caches it in a static field. EXPAND builds a
 * fuller playlist from that cached one plus string-array resources and can then save it. SAVE
 * writes the cached playlist. CANCEL is acted on in onStartCommand on the main thread, flagging
 * the running storage and expander so the worker can stop.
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

public class Audio295407_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus. It is read by broadcastError for its status
     * extra and by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared across service instances. It is set after a successful LOAD or
     * EXPAND and read by EXPAND and SAVE; either one fails if nothing has been cached first.
     */
    private static Playlist cachedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy change its state from the main thread while
     * the worker uses it. The same holds for the expander.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true only by a CANCEL intent; no shown code resets it during this instance's life.
     */
    private volatile boolean cancelled;

    public Audio295407_PlaylistManager() {
        super("Audio295407_PlaylistManager");
    }

    static Playlist getCachedPlaylist() {
        return cachedPlaylist;
    }

    /**
     * Reads the file header first, and reads the body only when the stored lastModified is within
     * maxAgeMilliSecs of now. A max age of zero or less accepts any age. Example: with a one-day
     * max age, a file written 30 hours ago gives STALE and returns null. A future timestamp
     * (negative age) also counts as stale. A playlist is returned only on the FRESH path.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlistBuilt = null;
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.readHeader(this, fileName);
                if (!(storage.isCancelled() || storage.hasFailed())) {
                    long age = now - storage.lastModified;
                    if (maxAgeMilliSecs <= 0L || (age >= 0L && age <= maxAgeMilliSecs)) {
                        playlistBuilt = storage.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file gets its own status, separate from read errors.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistBuilt;
    }

    /**
     * Reads the persisted status instead of the field, so any component can call it without a
     * service instance. It returns UNKNOWN when nothing is stored. valueOf throws if the stored
     * string is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCachedPlaylist(Playlist playlist) {
        Audio295407_PlaylistManager.cachedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips writing and goes straight to ERROR_SAVING
     * with an error broadcast. A successful write sends PLAYLIST_SAVED with the file name and
     * returns early, so the error tail runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStorage(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field, then commits the name synchronously, so other components see the new
     * status once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status so receivers can tell which step failed. The file
     * name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // On destruction, cancel playlist storage and expander if they are still working.
    @Override
    public void onDestroy() {
        // A save is left to finish; otherwise an active read or write is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isReading() || storage.isWriting()) {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if ("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.action.LOAD".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");
                // The max age defaults to one day when the extra is absent.
                long maxAgeMilliSecs = intent.getLongExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // A result is reported only if no CANCEL arrived and neither the storage nor
                    // the expander is cancelled. Otherwise CANCELLED_LOADING replaces whatever
                    // status loading set.
                    if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // Null covers stale, missing and failed files; the status extra tells
                        // receivers which case it was.
                        if (playlist == null) {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(notLoadedIntent);
                        } else if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is cached before the broadcast, so receivers can fetch
                            // it through getCachedPlaylist straight away.
                            cachedPlaylist = playlist;
                            loadedIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }

            } else if ("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist expandedPlaylist = null;
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once into a local, so a later setCachedPlaylist does not change the
                // playlist used for this expansion.
                final Playlist builtPlaylist = cachedPlaylist;
                String playlistId = null;
                if (builtPlaylist != null) {
                    playlistId = builtPlaylist.id;
                    // Each resource id defaults to 0, and getStringArray throws for an id that
                    // does not exist, so callers need to send all four ids.
                    int filesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a file name that is not empty. A null name
                    // passes this test, then ends in ERROR_SAVING inside savePlaylist.
                    saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, builtPlaylist.id);
                    } else if (builtPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(builtPlaylist.id, builtPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = builtPlaylist.artist;
                                expander.description = builtPlaylist.description;
                                expander.category = builtPlaylist.category;
                                expander.imageUrl = builtPlaylist.imageUrl;
                                expandedPlaylist = expander.expand(this, files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during expansion is reported even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the cached one, so a later SAVE
                            // writes the expanded version.
                            cachedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!cancelled) {
                        // An early cancel was reported above, before the expansion was skipped.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when EXPAND arrives with no playlist cached by a prior LOAD, EXPAND
                    // or setCachedPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set first; savePlaylist turns it into ERROR_SAVING at once when
                // nothing is cached or the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = cachedPlaylist;
                String fileName = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);

            } else if ("com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.welnodex.lagudadalioffline.Audio295407.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
