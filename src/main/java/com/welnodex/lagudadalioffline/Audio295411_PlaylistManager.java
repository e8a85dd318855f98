/*
 * Runs as an IntentService that loads, expands and saves a playlist in the background and reports
 * each outcome by broadcast. onHandleIntent handles one intent at a time on a worker thread and
 * dispatches on the action. LOAD reads a stored playlist into the static current playlist if the
 * file's age passes a limit. EXPAND builds a new playlist from string-array resources, keeping the
 * current playlist's metadata, and can save it afterwards. SAVE writes the current playlist to a
 * file. Every step records its status in a field and in SharedPreferences, so other components can
 * query it through readStatus and the is… helpers; CANCEL arrives through onStartCommand and flags
 * the shared storage and expander objects.
 */
package com.welnodex.lagudadalioffline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.welnodex.lagudadalioffline.Playlist.PlaylistExpander;
import com.welnodex.lagudadalioffline.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio PlaylistManager
 */
public class Audio295411_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus _status     = PlaylistStatus.UNKNOWN;
    private volatile boolean        _cancelled  = false;
    /**
     * Holds the storage object of the latest load or save, so onStartCommand and onDestroy can
     * mark that operation cancelled from another thread.
     */
    private volatile PlaylistStorage _storage   = null;
    /**
     * Holds the expander of the latest EXPAND, so a cancel arriving on the main thread can reach
     * the expansion while it runs.
     */
    private volatile PlaylistExpander _expander = null;
    /**
     * Static, so the playlist outlives a single service instance; an IntentService stops once its
     * queue is empty, and a later intent runs on a new instance that still sees this playlist.
     */
    private static Playlist _currentPlaylist = null;
    
    static Playlist getCurrentPlaylist() { return _currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { _currentPlaylist = playlist; }
    
    /**
     * Returns null unless the header was read and passed the age check. The status is FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, and stays as the caller set it if the header read was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        
        Playlist loadedPlaylist = null;
        
        // A new storage object for every load replaces the previous one, so a cancel from
        // onStartCommand targets this read.
        _storage =  new PlaylistStorage();
        
        if(_storage != null) {
            try {
                // The clock is read before the header read, so time spent reading is not added to
                // the file's age.
                long now = System.currentTimeMillis();
                
                _storage.readHeader(this, filename);
                
                // If the read was cancelled without failing, neither branch runs and the status
                // stays as the caller set it.
                if (!_storage.isCancelled() && !_storage.hasFailed()) {
                    long age = now - _storage.lastModified;
                    
                    // Example with the default limit of one day, 86,400,000 ms: a file modified
                    // two hours ago has age 7,200,000 and is read as FRESH; a limit of zero or
                    // less skips the check; a negative age, meaning a modification time in the
                    // future, counts as STALE.
                    if (maxage <= 0 || (age >= 0 && age <= maxage)) {
                        loadedPlaylist = _storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else { setStatus(PlaylistStatus.STALE); }
                }
                else if (_storage.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and Java rejects a subclass catch placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return loadedPlaylist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
     * broadcasts an error that omits a null filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        if(playlist == null || filename == null || "".equals(filename) == true) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing _storage while the status is SAVING means onDestroy leaves this write
            // running instead of cancelling it.
            _storage = new PlaylistStorage(playlist);
            
            if(_storage != null) {
                try {
                    _storage.write(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees the final status.
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Announce that the playlist was saved
                    Intent outgoing = new Intent();
                    outgoing.setAction(BROADCAST_PLAYLIST_SAVED);
                    outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                    outgoing.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(outgoing);
                    
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        
    }
    
    /**
     * commit writes synchronously, unlike apply, so the stored status is in place before the
     * broadcast that follows each call; blocking is acceptable here because callers run on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        _status = status;
        // Store status in SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS is taken from _status, so callers set the status first; every call site does
     * so. A null filename or playlist ID is left out of the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        
        Intent outgoing = new Intent();
        outgoing.setAction(BROADCAST_ERROR);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        outgoing.putExtra(EXTRA_STATUS, _status.name());
        if(filename != null) {
            outgoing.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            outgoing.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(outgoing);
        
    }
    
    /**
     * Missing key gives UNKNOWN; otherwise the stored string is a name written by setStatus, which
     * valueOf maps back to the enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Each helper reads the stored status once, so the answer reflects the last status written by
     * any instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    // *** Broadcast Actions ***
    
    public static final String BROADCAST_BASE =
            "com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.broadcast.";
    /**
     * All broadcasts are sent with CATEGORY_DEFAULT and these actions; receivers filter on the
     * action string.
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_BASE + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_BASE + "PLAYLIST_SAVED";
    
    // *** IntentService Actions ***
    public static final String ACTION_BASE =
            "com.welnodex.lagudadalioffline.Audio295411.PlaylistManager.action.";
    public static final String ACTION_LOAD =
            ACTION_BASE + "LOAD";
    public static final String ACTION_SAVE =
            ACTION_BASE + "SAVE";
    public static final String ACTION_CANCEL =
            ACTION_BASE + "CANCEL";
    public static final String ACTION_EXPAND =
            ACTION_BASE + "EXPAND";
    
    // *** IntentService Extras ***
    public static final String EXTRA_BASE =
            "com.welnodex.lagudadalioffline.PlaylistManager.extra.";
    public static final String EXTRA_STATUS =
            EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILENAME =
            EXTRA_BASE + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_BASE + "PLAYLIST_ID";
    /**
     * Milliseconds; when absent, LOAD uses one day, and zero or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE =
            EXTRA_BASE + "MAX_AGE_MILLISECS";
    /**
     * These four extras are resource IDs of string arrays, read by EXPAND through getResources; an
     * absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * Saving also needs a non-empty EXTRA_FILENAME; without one, savePlaylist reports
     * ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            //Use with EXTRA_FILENAME
            EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    
    // *** Preferences ***
    public static final String PREFS_NAME =
            "com.welnodex.lagudadalioffline.Audio295411.PlaylistManager";
    /**
     * Key in the PREFS_NAME preferences file whose value is the name of a PlaylistStatus constant.
     */
    public static final String PREF_STATUS = "STATUS";
    
    // *** Constructor ***
    public Audio295411_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio295411_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Runs on the worker thread, one queued intent at a time; a null intent or an unknown action
     * does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxage = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                
                if(filename != null && "".equals(filename) == false) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxage);
                    
                    // A cancel can arrive through the service flag or through the storage or
                    // expander objects that onStartCommand marks.
                    if(_cancelled == true || (_storage != null && _storage.isCancelled() == true) ||
                            (_expander != null && _expander.isCancelled() == true)) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        
                    }
                    else if (loadedPlaylist != null) {
                        // The current playlist is replaced only when a playlist was actually read.
                        setCurrentPlaylist(loadedPlaylist);
                        if(loadedPlaylist != null) {
                            // Announce the good news
                            Intent outgoing = new Intent();
                            outgoing.setAction(BROADCAST_PLAYLIST_LOADED);
                            outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                            outgoing.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(outgoing);
                        }
                    }
                    else {
                        // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the header read was cancelled.
                        Intent outgoing = new Intent();
                        outgoing.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                        outgoing.putExtra(EXTRA_STATUS, _status.name());
                        outgoing.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(outgoing);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } // ACTION_LOAD
            else if (ACTION_EXPAND.equals(action)) {
                
                // EXPANDING is stored before anything else, so isExpanding and
                // isLoadingOrExpanding report true during the work.
                setStatus(PlaylistStatus.EXPANDING);
                
                // Begin playlist expansion using the current playlist
                Playlist current = getCurrentPlaylist();
                Playlist expanded = null;
                boolean save = false;
                
                if(current != null) {
                    String playlistID = current.id;
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // sets save; savePlaylist then reports ERROR_SAVING.
                    if("".equals(savePlaylistFilename) != true &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) == true) {
                        save = true;
                    }
                    
                    // A cancel received before expansion begins is reported here; expanded stays
                    // null, and the later error branch is skipped because _cancelled is true.
                    if(_cancelled == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else if(current != null) {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Copies id and title, and below description, imageUrl, artist and
                            // category, so the expanded playlist keeps the current playlist's
                            // metadata.
                            _expander = new PlaylistExpander(current.id, current.title);
                            if(_expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                
                                _expander.description = current.description;
                                _expander.imageUrl = current.imageUrl;
                                _expander.artist = current.artist;
                                _expander.category = current.category;
                                
                                // expand receives this service as context and the four arrays;
                                // build produces the playlist, which stays null if the resources
                                // are missing.
                                expanded = _expander
                                        .expand(this, files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion reaches the expander through onStartCommand and is
                    // reported here, whatever expand returned.
                    if(_expander != null && _expander.isCancelled() == true) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if(expanded != null) {
                        // The order matters: EXPANDED is stored, the current playlist is replaced
                        // and announced, and only then does an optional save move the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            setCurrentPlaylist(expanded);
                            if(expanded != null) {
                                // Announce the good news
                                Intent outgoing = new Intent();
                                outgoing.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                outgoing.addCategory(Intent.CATEGORY_DEFAULT);
                                outgoing.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(outgoing);
                            }
                        }
                        
                        if(save == true) {
                            savePlaylist(expanded, savePlaylistFilename);
                        }
                    }
                    else if(_cancelled != true) {
                        // An early cancel was reported above, before the expansion was skipped.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } // ACTION_EXPAND
            else if (ACTION_SAVE.equals(action)) {
                
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                
                // Cancellation is handled in onStartCommand
                
            } // ACTION_CANCEL
        } // intent
    } // onHandleIntent
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
     * worker is busy with another intent. The intent is still passed to super, which queues it,
     * and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null) {
                if(ACTION_CANCEL.equals(action)) {
                    _cancelled = true;
                    
                    if(_storage != null) {
                        // Setting the state directly is what _storage.isCancelled reads in
                        // loadPlaylist and onHandleIntent.
                        _storage.state = PlaylistStorage.StorageState.CANCELLED;
                    }
                    if(_expander != null) {
                        _expander.cancel();
                    }
                    
                    // Stops the service after the flags are set; an intent already being handled
                    // keeps running and sees the flags.
                    stopSelf();
                }
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * The storage is left alone while the status is SAVING, so a write in progress can finish. A
     * read or write in any other state is marked cancelled, and a pending or running expansion is
     * cancelled before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        
        //Stop the storage unless it is saving
        {
            if(_status != PlaylistStatus.SAVING && _storage != null) {
                if(_storage.isReading() == true || _storage.isWriting() == true) {
                    _storage.state = PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }
        
        //Stop the expander
        {
            if(_expander != null) {
                if(_expander.isPending() == true || _expander.isExpanding() == true) {
                    _expander.cancel();
                }            
            }
        }
        
        super.onDestroy();
    }
    
}
