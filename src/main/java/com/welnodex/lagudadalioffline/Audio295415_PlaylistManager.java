/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying a file name, playlist id or status name. A
 * static current playlist links the steps: a successful load or expansion replaces it, expansion
 * uses it as its template, and save writes it out. Each status change is kept in a field and
 * committed to private shared preferences, so the static readers can report progress to other
 * components. Cancel requests are handled on the main thread in onStartCommand, which sets a flag
 * and cancels the active storage and expander objects; the worker checks these after its step
 * returns.
 */
package com.welnodex.lagudadalioffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous tasks running
 * in the background, in order to manage playlists.  Requested tasks include
 * loading/saving playlist from/to storage, or expanding a template playlist.
 * Each request is queued and  processed in a single background thread.
 */
public class Audio295415_PlaylistManager extends IntentService {
    /**
     * Shared with other components through the static accessors; it is replaced only by
     * setCurrentPlaylist or by a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status; // used to keep track of status of ongoing operations
    private volatile Playlist.PlaylistStorage storage; // used for storage-related operations
    private volatile Playlist.PlaylistExpander expander; // used for expanding playlists
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so every later request handled
     * by the same instance also sees it as set.
     */
    private volatile boolean cancelled;

    public Audio295415_PlaylistManager() {
        super("Audio295415_PlaylistManager");
        // Only this instance's field starts at UNKNOWN; the preferences keep whatever status was
        // last committed.
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when the key is absent.
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager", MODE_PRIVATE);
        if (null != sp) {
            if (sp.contains("STATUS")) {
                pStatus = PlaylistStatus.valueOf(
                        sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
            }
        }
        return pStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both this check and the saving check, since an expansion
     * replaces the current playlist and can end in a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus pStatus = readStatus(context);
        return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio295415_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // STOP ALL OPERATIONS BUT SAVE
        if (status != PlaylistStatus.SAVING) {
            // The active storage is marked CANCELLED only when the status is not SAVING, so a save
            // keeps running.
            if (null != storage) {
                if (storage.isReading() || storage.isWriting()) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }
        // The expander, unlike storage, is cancelled whatever the status is.
        if (null != expander) {
            if (expander.isPending() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent only
        // sees queued intents in order, so a CANCEL can reach the request that is running now.
        if (null != intent && "com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (null != storage) {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            stopSelf(); // stops the service
        }
        // The CANCEL intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day; zero or a negative value turns the age check
                // off in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty name gives ERROR_LOADING, and the error broadcast carries the
                // name only if it is not null.
                if (null != fileName && !"".equals(fileName)) {
                    // Actual operation of loading
                    Intent localIntent;
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancel everything if cancel was requested
                    if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
                        // Any of the three cancel signals wins over the load result, even when a
                        // playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != playlist) {
                        // BROADCAST that the LOAD is complete
                        localIntent = new Intent();
                        localIntent.setAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers can
                        // fetch it with getCurrentPlaylist; the status stays FRESH.
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(localIntent);
                    } else {
                        // BROADCAST that the LOAD failed
                        localIntent = new Intent();
                        localIntent.setAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed, for example STALE,
                        // NOT_FOUND, ERROR_LOADING, or FRESH when readPlaylist returned null.
                        localIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template is whatever playlist is current when this request runs, so an
                // earlier LOAD in the queue decides it.
                final Playlist playlistTemplate = currentPlaylist;
                Playlist playlistFinal = null;
                if (null != playlistTemplate) {
                    final String originalPlaylistId = playlistTemplate.id;
                    // A missing resource id extra is read as 0.
                    final int filesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFileName = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test; savePlaylist then reports ERROR_SAVING
                    // for it.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) &&
                            intent.getBooleanExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Actual operation of expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                    } else if (null != playlistTemplate) {
                        final Resources resources = this.getResources();
                        if (null != resources) {
                            // The expander is stored in the field before expand() runs, so a
                            // CANCEL or onDestroy on the main thread can reach it.
                            expander = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
                            if (null != expander) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The template's metadata is carried over unchanged; the four
                                // string arrays supply the tracks.
                                expander.description = playlistTemplate.description;
                                expander.artist = playlistTemplate.artist;
                                expander.category = playlistTemplate.category;
                                expander.imageUrl = playlistTemplate.imageUrl;
                                playlistFinal = expander.expand(this, files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel seen by the expander wins over any result. The template's id is
                    // sent because the expansion may not have produced a playlist.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (null != playlistFinal) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // BROADCAST that the EXPANSION is complete
                        if (null != playlistFinal) {
                            final Intent localIntent = new Intent();
                            localIntent.setAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as current before
                            // receivers hear of it.
                            currentPlaylist = playlistFinal;
                            localIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.PLAYLIST_ID", playlistFinal.id);
                            sendBroadcast(localIntent);
                        }
                        // The save moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistFinal, saveFileName);
                        }
                    } else if (!cancelled) {
                        // An early cancel was reported above, before the expansion was skipped.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // Without a template there is no id to report, so the error broadcast has
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME");
                // This saves whatever playlist is current when the request runs; a null playlist
                // or an empty name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if ("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is handled in onStartCommand, nothing to do here
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistStorage and broadcasts PLAYLIST_SAVED, or sets
     * ERROR_SAVING and broadcasts an error. It is used both by SAVE requests and after an
     * expansion.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Actual operation
        if (null != playlist && null != fileName && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The storage is kept in the field so that onStartCommand can mark it CANCELLED during
            // the write.
            storage = new Playlist.PlaylistStorage(playlist);
            boolean success = false;
            if (null != storage) {
                try {
                    storage.write(this, fileName);
                    // success is set only after write() returns without an IOException. Every other
                    // path falls through to ERROR_SAVING.
                    success = true;
                    setStatus(PlaylistStatus.SAVED);

                    // BROADCAST that the SAVING is finished
                    final Intent localIntent = new Intent();
                    localIntent.setAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(localIntent);
                } catch (IOException e) {
                    // An IOException leaves success false, so the check below reports
                    // ERROR_SAVING.
                    e.printStackTrace();
                }
            }
            if (!success) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns a playlist only when the header reads without cancel or failure and the file is
     * fresh enough; in every other case it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        long currentTimeMillis;
        // A new PlaylistStorage is made for each load, replacing any earlier storage object that
        // cancellation would have targeted.
        storage = new Playlist.PlaylistStorage();
        Playlist playlist = null;
        if (null != storage) {
            try {
                currentTimeMillis = System.currentTimeMillis();
                storage.readHeader(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // The age is measured from the time taken before readHeader(). For example,
                    // timestamp 1000 and now 91000 give an age of 90000 ms.
                    final long fileAge = currentTimeMillis - storage.lastModified;
                    // With the one-day default, an age of 90000 ms counts as fresh. An age above
                    // 86400000 ms is STALE, and so is a negative age, where the file's time is
                    // ahead of now.
                    if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status becomes FRESH even if readPlaylist returns null, and the
                        // caller then broadcasts PLAYLIST_NOT_LOADED with FRESH.
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    // A cancelled read that has not failed sets no status here; the caller's
                    // cancel check handles it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Keeps the field used in broadcasts and the stored copy read by readStatus in step.
     */
    private void setStatus(PlaylistStatus pStatus) {
        status = pStatus;

        // Write to shared preferences
        SharedPreferences sp = getSharedPreferences("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager", MODE_PRIVATE);
        if (null != sp) {
            final SharedPreferences.Editor editor = sp.edit();
            if (null != editor) {
                editor.putString("STATUS", pStatus.name());
                // commit() writes synchronously, so the new status is stored before the broadcasts
                // that follow.
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers must call setStatus
     * before this. The file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction("com.welnodex.lagudadalioffline.Audio295415.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.STATUS", status.name());
        if (null != fileName) {
            localIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.FILENAME", fileName);
        }
        if (null != playlistId) {
            localIntent.putExtra("com.welnodex.lagudadalioffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(localIntent);
    }

}
