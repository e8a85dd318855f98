/*
 * Keeps an in-memory map of audio items keyed by source URI and hands the slow work to other
 * services: FileDownloader downloads files, AudioCacheSaver writes the map to a file, and
 * AudioCacheLoader reads one back. Each of these reports back by broadcast, and the three inner
 * receivers registered in onCreate turn those results into item status updates and AudioCache
 * broadcasts for the rest of the app. Requests arrive through onStartCommand actions or through a
 * bound LocalBinder, whose callers use the CacheHelper methods. Switching to another cache file is
 * a two-step sequence: switchCache saves the loaded file, and the saver receiver starts the
 * pending load once that save reports any outcome. The savingFileName, loadingFileName,
 * loadedFileName and pendingFileName fields carry this state between requests and their later
 * broadcasts.
 */
package com.welnodex.lagudadalioffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Every CacheHelper method forwards to the current map and falls back to a neutral value or does
 * nothing when the map is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements CacheHelper {

    /**
     * Each receiver field is non-null only while that receiver is registered; onCreate sets it and
     * onDestroy unregisters it and sets it back to null.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Replaced as a whole when a LOADED broadcast for the requested file arrives, and set to null
     * in onDestroy.
     */
    private AudioCacheMap cache;
    /**
     * Name of the cache file whose contents are in the map; empty until a load succeeds.
     * switchCache uses it to decide whether to save first, and onDestroy saves back to it.
     */
    private String loadedFileName = "";
    /**
     * Target of a switchCache call that is waiting for the current file to be saved; empty when no
     * switch is pending.
     */
    private String pendingFileName = "";
    /**
     * File of the save in flight. saveCache refuses a second save to the same name, and the saver
     * receiver ignores results for any other name. Starts as null until onCreate sets it to empty.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Set when a save or load request is started and cleared when its result is handled or the
     * receivers are reset.
     */
    private boolean saving;
    private boolean loading;

    /**
     * onCreate keeps this map unless it is null or the EMPTY sentinel, so an instance reused by
     * the platform keeps its items.
     */
    public AudioCacheService() {
        this.cache = new AudioCacheMap();
    }

    /*
     * Requests saving of the cache
     *
     * @see #"com.welnodex.lagudadalioffline.AudioCache.action.SAVE_CACHE"
     */
    private void saveCache(String filename) {
        // Skips null or empty names, a missing map, and a repeat save to a file already being
        // saved. For example, two saveCache("a.dat") calls before SAVED arrives start only one
        // save, because the second finds savingFileName already equal to "a.dat".
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.welnodex.lagudadalioffline.extra.AUDIO_CACHE", this.cache);
            intent.putExtra("com.welnodex.lagudadalioffline.extra.FILENAME", filename);
            // Recorded before the service starts, so the saver's result broadcast can be matched
            // to this request.
            this.saving = true;
            this.savingFileName = filename;
            startService(intent);
        }
    }



    /**
     * Optional external listener. Status changes reach it after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheHelper.CacheListener cacheListener;
    private final Handler handler = new Handler();

    /*
     * Registers a receiver that only accepts broadcasts from this application
     */
    private void registerLocalReceiver(BroadcastReceiver receiver,
                                       IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED only exists from API 33. Earlier platforms only take broadcasts
        // from senders that hold the manifest's signature permission, which only this app does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }


    /**
     * Retrieves an item
     *
     * @param identifier The identifier (file URI) of the item
     * @return The item if it exists, or a new empty item otherwise
     */
    @Override
    public final CacheItem getItem(String identifier) {
        // Returns CacheItem.empty() instead of null when the map is gone, so callers can always
        // read the returned item.
        return this.cache != null ? this.cache.getItem(identifier) : CacheItem.empty();
    }

    /**
     * @return the cache's root directory
     * @see CacheHelper#getCacheDirectory()
     */
    @Override
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getCacheDir() : "";
    }

    /**
     * @param listener The listener to set
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.cacheListener = listener;
    }

    /**
     * Sets the download progress of an item
     *
     * @param identifier The identifier (file URI) of the item, which must already
     *                   exist
     * @param progress   the progress to set
     */
    @Override
    public final void setProgress(String identifier,
                                  int progress) {

        // Like the other setters, this does nothing when the map is null; the item itself is
        // expected to exist already.
        if (this.cache != null) {
            this.cache.setProgress(identifier, progress);
        }
    }

    /**
     * Sets the status and download progress of an item
     *
     * @param identifier The identifier (file URI) of the item, which must already
     *                   exist
     * @param progress   the progress to set
     * @param status     the status to set
     */
    @Override
    public final void setItemStatus(String identifier,
                                    int progress,
                                    CacheItem.Status status) {

        if (this.cache != null) {
            this.cache.setItemStatus(identifier, progress, status);
        }
    }

    /**
     * Sets the download status of an identifier
     *
     * @param identifier The identifier (file URI) of the item, which must already
     *                   exist
     * @param status     the status to set
     */
    @Override
    public final void setStatus(String identifier,
                                CacheItem.Status status) {

        if (this.cache != null) {
            this.cache.setStatus(identifier, status);
        }
    }

    /**
     * Sets the local path of an item
     *
     * @param identifier The identifier (file URI) of the item, which must already
     *                   exist
     * @param path       the local path to set
     */
    @Override
    public final void setPath(String identifier,
                              String path) {

        if (this.cache != null) {
            this.cache.setPath(identifier, path);
        }
    }

    /**
     * Sets whether the item is cached
     *
     * @param identifier The identifier (file URI) of the item, which must already
     *                   exist
     * @param downloaded Whether the item is cached
     */
    @Override
    public final void setDownloaded(String identifier,
                                    boolean downloaded) {

        if (this.cache != null) {
            this.cache.setDownloaded(identifier, downloaded);
        }
    }


    /**
     * Downloads a file and adds it to the item cache
     *
     * @param fromUri     The URI to download
     * @param overwrite   Whether to download the file even if it already exists
     * @param autoplay    Whether to automatically play the file once it has been
     *                    downloaded
     */
    public final boolean download(final String fromUri,
                                  boolean overwrite,
                                  final boolean autoplay) {
        // Returns false without touching the map for a missing map or a null or empty URI.
        if (this.cache == null ||
                fromUri == null || fromUri.length() <= 0) {
            /*
             * Check for errors
             */
            return false;
        }
        else if ((!overwrite && this.cache.isCached(fromUri))) {
            /*
             * If the item is cached, it already exists
             */
            String filename = this.cache.getPath(fromUri);
            // A cached item is reused only if its file is still on disk: the item is marked READY
            // and ALREADY_IN_CACHE is broadcast, with no download. If the file is gone, control
            // falls through and the item is downloaded again.
            File file = new File(filename);
            if (file.exists()) {
                this.cache.setStatus(fromUri, CacheItem.Status.READY);
                Intent readyIntent = new Intent();
                readyIntent.setAction("com.welnodex.lagudadalioffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                readyIntent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", fromUri);
                readyIntent.putExtra("com.welnodex.lagudadalioffline.extra.TO_PATH", filename);
                readyIntent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", autoplay);
                sendBroadcast(readyIntent);
                return true;
            }
        }

        // Without available storage the method returns false and leaves the item's status
        // unchanged.
        if (CachePreferences.isStorageAvailable()) {
            /*
             * Set the status of the item
             */
            this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            /*
             * Assign a local path to the item
             */
            File cacheFolder = new File(this.cache.getCacheDir());
            // Creates the cache directory before a path inside it is handed out; the boolean
            // result is not checked, and an existing directory is fine.
            cacheFolder.mkdirs();
            // The generated path is stored on the item first and then read back for TO_PATH, so
            // the downloader and the map agree on where the file goes.
            String toPath = this.cache.generatePath(fromUri);
            this.cache.setPath(fromUri, toPath);

            // The result arrives later through FileDownloaderReceiver as DOWNLOADING, DOWNLOADED,
            // CANCELLED or ERROR for the same FROM_URI.
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", fromUri);
            intent.putExtra("com.welnodex.lagudadalioffline.extra.TO_PATH",
                    this.cache.getPath(fromUri));
            intent.putExtra("com.welnodex.lagudadalioffline.extra.ACCEPT_HEADER",
                    "audio/*");
            intent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY",
                    autoplay);
            // The downloader always receives OVERWRITE false from here; overwrite only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.welnodex.lagudadalioffline.extra.OVERWRITE",
                    false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra(
                    "com.welnodex.lagudadalioffline.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);

            /*
             * Download the item
             */
            startService(intent);
            // True here means the download was queued, not that it finished.
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Broadcasts an error message
     *
     */
    final void broadcastError() {
        // Generic error with an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell
        // which item or file it concerns.
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.welnodex.lagudadalioffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.welnodex.lagudadalioffline.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Broadcasts a status change of an item
     *
     */
    final void broadcastStatus(String fileName,
                               CacheItem.Status status) {

        // The status is sent as its enum name string. The broadcast goes out whenever the map's
        // listener reports a change, before any external listener is called.
        Intent statusIntent = new Intent();
        statusIntent.setAction(
                "com.welnodex.lagudadalioffline.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent
                .putExtra("com.welnodex.lagudadalioffline.extra.STATUS", status.name());
        statusIntent.putExtra("com.welnodex.lagudadalioffline.extra.FILE", fileName);
        sendBroadcast(statusIntent);
    }

    /**
     * @return true if the cache contains the item
     * @see CacheHelper#contains(String)
     */
    @Override
    public final boolean contains(String fromUri) {
        return this.cache != null && this.cache
                .contains(fromUri);
    }

    /**
     * @return true if the item is cached
     * @see CacheHelper#isCached(String)
     */
    @Override
    public final boolean isCached(String fromUri) {
        return this.cache != null && this.cache
                .isCached(fromUri);
    }

    /**
     * @return the download status
     * @see CacheHelper#getStatus(String)
     */
    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        // Reports NONE for every URI once the map has been dropped.
        return this.cache != null ? this.cache
                .getStatus(fromUri) : CacheItem.Status.NONE;
    }

    /**
     * @return the local path
     * @see CacheHelper#getPath(String)
     */
    @Override
    public final String getPath(String fromUri) {
        return this.cache != null ?
            this.cache.getPath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return this.cache != null ? this.cache.getFileName(fromUri) : "";
    }

    @Override
    public final String generatePath(String fromUri) {
        return this.cache != null ? this.cache.generatePath(fromUri) : "";
    }

    /*
     * Requests loading of the cache
     *
     * @see #"com.welnodex.lagudadalioffline.AudioCache.action.LOAD_CACHE"
     */
    final void loadCache(String filename) {
        // Uses the same guards as saveCache, keyed on loadingFileName, so a repeat request for the
        // file already loading is ignored. Clearing pendingFileName when it names this file stops
        // the saver receiver from starting the same load again.
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.welnodex.lagudadalioffline.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFileName = filename;
            startService(intent);
            if (filename.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /*
     * Switches the cache
     */
    public final void switchCache(String filename) {
        // Requires a non-null filename; an empty one is ignored. With loaded "a.dat",
        // switchCache("b.dat") sets pending to "b.dat" and saves "a.dat", and the saver's result
        // later starts the load of "b.dat". switchCache("a.dat") only clears any pending switch.
        if (filename.length() > 0) {

            // With nothing loaded there is no map state worth keeping, so the load starts at once.
            if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
                /*
                 * We don't have a cache to save!
                 */
                loadCache(filename);
            }
            else if (!filename.equals(this.loadedFileName)) {
                /*
                 * Save the current cache, and switch
                 */
                this.pendingFileName = filename;
                // The pending load is started by the saver receiver on SAVED, CANCELLED or ERROR,
                // so the switch goes ahead even when this save fails.
                saveCache(this.loadedFileName);
            }
            else {
                /*
                 * Already loaded!
                 */
                this.pendingFileName = "";
            }
        }

    }

    /**
     * Cancels the download of a file
     *
     * @param fromUri The URI being downloaded
     */
    public final void cancelDownload(String fromUri) {
        // Only an item in DOWNLOADING state gets a cancel request; QUEUED and every other status
        // leave the item alone. Its status changes only when the downloader broadcasts CANCELLED.
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(fromUri);
            if (status != CacheItem.Status.QUEUED) {
                if (status == CacheItem.Status.DOWNLOADING) {
                    /*
                     * Cancel the download
                     */
                    Intent intent = new Intent(
                            "com.welnodex.lagudadalioffline.FileDownloader.action.CANCEL",
                            null, getApplicationContext(),
                            FileDownloader.class);
                    intent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI",
                            fromUri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the downloaded file of an item and marks it as not downloaded
     *
     * @param fromUri The identifier (file URI) of the item
     * @see #"com.welnodex.lagudadalioffline.AudioCache.action.DELETE"
     */
    public final boolean deleteItem(final String fromUri) {

        // Returns false when there is no map, no URI, no storage, or the item is not marked as
        // cached.
        if (this.cache == null ||
                fromUri == null || fromUri.length() <= 0 ||
                !CachePreferences.isStorageAvailable() ||
                !this.cache.isCached(fromUri)) {
            /*
             * Check for errors
             */
            return false;
        }
        else {
            // An empty or null stored path leaves the item unchanged, yet the method still returns
            // true.
            final String path = this.cache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                // When the file is already missing, the item is marked not downloaded and READY at
                // once, with no broadcast sent from here.
                File f = new File(path);
                if (f.exists()) {
                    /*
                     * Delete the file
                     */
                    // Deletion runs as a DeleteFileTask, so this method returns before the file is
                    // gone. The outcome arrives as a DELETED or ERROR broadcast.
                    DeleteFileTask deleteTask =
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean deleted) {
                                    // Uses the service's null-guarded setters because the callback
                                    // runs later, possibly after onDestroy has dropped the map.
                                    if (deleted) {
                                        /*
                                         * Mark the item as not downloaded
                                         */
                                        setDownloaded(fromUri,
                                                false);
                                        setStatus(fromUri,
                                                CacheItem.Status.READY);
                                        /*
                                         * Broadcast a message that the file has been
                                         * deleted
                                         */
                                        Intent deletedIntent = new Intent();
                                        deletedIntent.setAction(
                                                "com.welnodex.lagudadalioffline.AudioCache.broadcast.DELETED");
                                        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        deletedIntent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", fromUri);
                                        deletedIntent.putExtra("com.welnodex.lagudadalioffline.extra.TO_PATH", path);
                                        sendBroadcast(deletedIntent);
                                    }
                                    else {
                                        /*
                                         * Broadcast an error message
                                         */
                                        String errorMessage = getString(
                                                R.string.unable_to_delete_file,
                                                path);
                                        // Unlike broadcastError, this carries a readable message
                                        // built from the path and puts the item's URI in FILE.
                                        Intent errorIntent = new Intent();
                                        errorIntent.setAction(
                                                "com.welnodex.lagudadalioffline.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE", errorMessage);
                                        errorIntent.putExtra("com.welnodex.lagudadalioffline.extra.FILE",
                                                fromUri);
                                        sendBroadcast(errorIntent);
                                    }
                                }
                            });
                    // The task gets the path captured before the callback was built, so the
                    // DELETED broadcast reports the same path that was deleted.
                    deleteTask.execute(path);
                }
                else {
                    /*
                     * The path doesn't exist, mark item as not downloaded
                     */
                    this.cache.setDownloaded(fromUri, false);
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            // True covers three cases: deletion started, file already missing, and an empty stored
            // path. It does not mean the file is gone.
            return true;
        }
    }



    /**
     * Broadcasts that saving or loading of the cache has been cancelled
     *
     * @param filename the filename
     */
    final void broadcastCancelled(String filename) {
        // Shared by cancelled saves and cancelled loads; FILENAME is the only thing that tells
        // them apart.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(
                "com.welnodex.lagudadalioffline.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(
                "com.welnodex.lagudadalioffline.extra.FILENAME", filename);
        sendBroadcast(cancelledIntent);
    }




    /*
     * Called when another component binds to this Service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this instance, which gives clients direct
        // access to the CacheHelper methods.
        return new LocalBinder<>(this);

    }

    /*
     * Called when the service first starts
     */
    @Override
    public void onCreate() {
        // Replaces a null map or the EMPTY sentinel, so there is always a map that can take a
        // listener.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            /*
             * Create the cache
             */
            this.cache = new AudioCacheMap();
        }
        // Every status change is broadcast as STATUS_CHANGE and then passed to cacheListener. The
        // loader receiver attaches the same kind of listener to a freshly loaded map, because that
        // map arrives without one.
        this.cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String identifier,
                                              CacheItem.Status status) {

                broadcastStatus(identifier, status);
                if (cacheListener != null) {
                    cacheListener.onStatusChanged(identifier, status);
                }
            }
        });

        /*
         * Register FileDownloaderReceiver
         */
        if (downloaderReceiver == null) {
            // Accepts only the four downloader results with the default category, which matches
            // the category the service itself adds to its broadcasts.
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.welnodex.lagudadalioffline.FileDownloader.broadcast.DOWNLOADED");
            mIntentFilter
                    .addAction("com.welnodex.lagudadalioffline.FileDownloader.broadcast.DOWNLOADING");
            mIntentFilter
                    .addAction("com.welnodex.lagudadalioffline.FileDownloader.broadcast.CANCELLED");
            mIntentFilter
                    .addAction("com.welnodex.lagudadalioffline.FileDownloader.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver =
                    new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                registerLocalReceiver(this.downloaderReceiver,
                        mIntentFilter);
            }
        }

        /*
         * Register AudioCacheSaverReceiver
         */
        if (this.saverReceiver == null) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.SAVED");
            mIntentFilter.addAction("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.CANCELLED");
            mIntentFilter.addAction("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver =
                    new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerLocalReceiver(this.saverReceiver, mIntentFilter);
                // A fresh registration cannot receive results for earlier requests, so any earlier
                // saving state is dropped. This also turns the initial null savingFileName into an
                // empty string.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        /*
         * Register AudioCacheLoaderReceiver
         */
        if (this.loaderReceiver == null) {
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.LOADED");
            mIntentFilter
                    .addAction("com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.CANCELLED");
            mIntentFilter
                    .addAction("com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.ERROR");
            mIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver =
                    new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerLocalReceiver(this.loaderReceiver,
                        mIntentFilter);
                // Same reset for the loading state, for the same reason.
                this.loading = false;
                this.loadingFileName = "";
            }
        }
    }

    /*
     * Called when the service is destroyed
     */
    @Override
    public void onDestroy() {

        /*
         * Unregister FileDownloaderReceiver
         */
        if (this.downloaderReceiver != null) {
            // Unregistering first means results from downloads still running are no longer applied
            // to the map.
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        /*
         * Unregister AudioCacheSaverReceiver
         */
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }

        /*
         * Unregister AudioCacheLoaderReceiver
         */
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        // Runs after the saver receiver is gone and savingFileName has been reset, so the final
        // save is not blocked by the duplicate check and its result is not handled here. Nothing
        // is saved when no file was ever loaded.
        saveCache(this.loadedFileName);
        if (this.cache != null) {
            // Detaches the service's listener so the map no longer calls back into this destroyed
            // instance.
            this.cache.setListener(null);
        }
        // After this the CacheHelper methods return their defaults and the setters do nothing.
        this.cache = null;
    }

    /*
     * Called when the Service is started with an Intent
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // The intent must carry an action, since the action is compared without a null check.
        final String action = intent.getAction();
        if (action.equals("com.welnodex.lagudadalioffline.AudioCache.action.START")) {
            /*
             * Nothing to do
             */
        }
        else if (action.equals("com.welnodex.lagudadalioffline.AudioCache.action.SAVE_CACHE")) {
            String filename =
                    intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // The save and load actions both fall back to the same default file name when
                // FILENAME is missing or empty.
                filename = "com.welnodex.lagudadalioffline_cache.dat";
            }
            saveCache(filename);
        }
        else if (action.equals("com.welnodex.lagudadalioffline.AudioCache.action.LOAD_CACHE")) {
            String filename =
                    intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.welnodex.lagudadalioffline_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.welnodex.lagudadalioffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                    "com.welnodex.lagudadalioffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.welnodex.lagudadalioffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.welnodex.lagudadalioffline.extra.AUTOPLAY", false);
            // The return value is dropped; callers learn the outcome only from the broadcasts.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.welnodex.lagudadalioffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "com.welnodex.lagudadalioffline.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // The platform does not restart the service with a null intent after killing it.
        return Service.START_NOT_STICKY;
    }

    /*
     * Called when all clients have disconnected from this Service
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Listens for file download progress and status
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        /*
         * Called when the BroadcastReceiver receives an Intent broadcast.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent) {

            // Each branch ignores URIs the current map does not contain, for example a download
            // started before another cache file was loaded.
            String action = intent.getAction();

            /*
             * Track downloads in progress
             */
            if ("com.welnodex.lagudadalioffline.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.welnodex.lagudadalioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra(
                            "com.welnodex.lagudadalioffline.extra.TO_PATH");
                    // Marks the item DOWNLOADING and forwards the event as an AudioCache
                    // DOWNLOADING broadcast with the same URI and path.
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.welnodex.lagudadalioffline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.welnodex.lagudadalioffline.extra.TO_PATH", toPath);
                    sendBroadcast(downloadingIntent);
                }
            }

            /*
             * Track completed downloads
             */
            if ("com.welnodex.lagudadalioffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.welnodex.lagudadalioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra(
                            "com.welnodex.lagudadalioffline.extra.TO_PATH");
                    // The downloaded flag is set before the status, so a listener reacting to
                    // DOWNLOADED already sees the item as cached.
                    cache.setDownloaded(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // AUTOPLAY is copied through from the downloader's broadcast, where download
                    // put it.
                    boolean autoplay = intent.getBooleanExtra(
                            "com.welnodex.lagudadalioffline.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.welnodex.lagudadalioffline.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.welnodex.lagudadalioffline.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.welnodex.lagudadalioffline.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.welnodex.lagudadalioffline.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloadedIntent);
                }
            }
            /*
             * Respond to cancelled downloads
             */
            else if ("com.welnodex.lagudadalioffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.welnodex.lagudadalioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Only the status changes here. Any notice reaches the app through the map's
                    // status listener, not through a separate broadcast.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            }
            /*
             * Respond to download errors
             */
            else if ("com.welnodex.lagudadalioffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.welnodex.lagudadalioffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // The item is marked ERROR before either error broadcast is sent.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(
                            "com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE");
                    // A downloader message is forwarded in ERROR_MESSAGE, with the item's URI in
                    // FILE. Without one, the generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.welnodex.lagudadalioffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.welnodex.lagudadalioffline.extra.FILE", fromUri);
                        sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
            }
        }
    }


    /**
     * Acts only on results for savingFileName, clears the saving state, and then starts any
     * pending load whether the save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /*
         * Called when the BroadcastReceiver receives an Intent broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * Track saved files
             */
            if ("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FILENAME");
                // Results for any other file name are ignored, including those of saves started
                // before the receiver was last registered.
                if (filename != null && filename.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.welnodex.lagudadalioffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.welnodex.lagudadalioffline.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    // This is where a switchCache request continues after its save has finished.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        loadCache(AudioCacheService.this.pendingFileName);
                        // loadCache clears pendingFileName itself when it starts the load.
                        // Clearing it here also covers the case where loadCache skipped the
                        // request, such as a load of that same file already in flight.
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            /*
             * Respond to cancelled saves
             */
            else if ("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FILENAME");
                // A cancelled save still lets the pending switch proceed.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
            /*
             * Respond to save errors
             */
            else if ("com.welnodex.lagudadalioffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra("com.welnodex.lagudadalioffline.extra.FILENAME");
                // A failed save likewise still lets the pending switch proceed.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        loadCache(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Acts only on results for loadingFileName. LOADED replaces the map and records the loaded
     * file name, while CANCELLED and ERROR leave both as they were.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {

        /*
         * Called when the BroadcastReceiver receives an Intent broadcast.
         */
        @Override
        public void onReceive(Context context,
                              Intent intent) {

            String action = intent.getAction();

            /*
             * Track loaded files
             */
            if ("com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.welnodex.lagudadalioffline.extra.FILENAME");
                // A LOADED broadcast for any other file is ignored, so an old or unrequested load
                // cannot replace the map.
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.loadedFileName =
                            filename;
                    // The whole map is swapped for the one parceled by the loader, which is why it
                    // needs the status listener attached again.
                    cache = intent.getParcelableExtra(
                            "com.welnodex.lagudadalioffline.extra.AUDIO_CACHE");
                    // Clears a pending switch to this same file so no second load is started for
                    // it.
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Same listener as the one set in onCreate, so status changes keep producing
                    // STATUS_CHANGE broadcasts and reaching cacheListener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(
                                String identifier,
                                CacheItem.Status status) {

                            broadcastStatus(identifier, status);
                            if (cacheListener != null) {
                                cacheListener.onStatusChanged(identifier, status);
                            }
                        }
                    });
                    // LOADED goes out only after the new map and its listener are in place, so
                    // receivers can query the new contents at once.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.welnodex.lagudadalioffline.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.welnodex.lagudadalioffline.extra.FILENAME", filename);
                    sendBroadcast(loadedIntent);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            /*
             * Respond to cancelled loads
             */
            else if ("com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.welnodex.lagudadalioffline.extra.FILENAME");
                // On cancel, the previous map and loadedFileName stay active.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
            /*
             * Respond to load errors
             */
            else if ("com.welnodex.lagudadalioffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                        intent.getStringExtra(
                                "com.welnodex.lagudadalioffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // On error, the previous map and loadedFileName also stay active, and only the
                    // generic error broadcast is sent.
                    broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
