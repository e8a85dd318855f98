/*
 * Holds the audio cache as a hash map from identifier to mutable CacheItem and stores it in two
 * matching forms: a binary stream for files and a Parcel for intents. Getters never add entries
 * and answer unknown identifiers from a fresh empty item. Setters for path and status create the
 * entry through add, while progress and downloaded only touch existing entries. A status change
 * that actually differs is passed to the optional listener. HashMap is not synchronized.
 */
package com.welnodex.lagudadalioffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: each identifier (file URI) maps to its CacheItem. It travels to and from
 * AudioCacheSaver and AudioCacheLoader as a Parcelable, and they keep it in a file through
 * write and read.
 */
public class AudioCacheMap implements Parcelable {

    /**
     * Shared map with no items, never used as a service's own cache.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are unique, so reading or unparceling the same key twice updates one item instead of
     * adding a second.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Neither write nor writeToParcel stores it.
     */
    private CacheHelper.CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * @return the item, or a new empty item if the identifier is unknown
     */
    CacheItem getItem(String identifier) {
        CacheItem item = this.items.get(identifier);
        // The empty item is not stored, so changing its fields leaves the map as it was; it
        // reports CacheItem's defaults, with status NONE and downloaded false.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @return the folder for downloaded files, in the application's external cache
     */
    String getCacheDir() {
        // The folder is only named here, not created.
        return new File(AndromoApplication.getAppContext().getExternalCacheDir(), "audio").getPath();
    }

    /**
     * @return a new path in the cache folder, with the extension of the identifier
     */
    String generatePath(String identifier) {
        // The extension comes from the end of the URL, so an identifier ending in song.mp3 yields
        // a name like <random UUID>.mp3, and one with no extension yields a bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(identifier);
        // A random UUID keeps two downloads of the same or same-named URI from sharing a file.
        String name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDir(), name).getPath();
    }

    void setListener(CacheHelper.CacheListener listener) {
        this.listener = listener;
    }

    boolean contains(String identifier) {
        return this.items.containsKey(identifier);
    }

    boolean isCached(String identifier) {
        return getItem(identifier).downloaded;
    }

    CacheItem.Status getStatus(String identifier) {
        return getItem(identifier).status;
    }

    String getPath(String identifier) {
        return getItem(identifier).path;
    }

    String getFileName(String identifier) {
        return new File(getPath(identifier)).getName();
    }

    /**
     * Only changes an item that is already in the map.
     */
    void setProgress(String identifier, int progress) {
        CacheItem item = this.items.get(identifier);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Only changes an item that is already in the map.
     */
    void setDownloaded(String identifier, boolean downloaded) {
        CacheItem item = this.items.get(identifier);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    /**
     * Adds the item if the identifier is unknown, as a download sets the status of a new URI.
     */
    void setStatus(String identifier, CacheItem.Status status) {
        CacheItem item = add(identifier);
        // Setting the same status again is silent, so the listener hears only real transitions.
        if (item.status != status) {
            item.status = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(identifier, status);
            }
        }
    }

    void setItemStatus(String identifier, int progress, CacheItem.Status status) {
        // Progress is stored before setStatus, so a listener that reacts to the status change
        // already finds the new progress in the item.
        add(identifier).progress = progress;
        setStatus(identifier, status);
    }

    /**
     * Adds the item if the identifier is unknown.
     */
    void setPath(String identifier, String path) {
        add(identifier).path = path;
    }

    /**
     * Returns the stored item, creating and inserting an empty one first if needed; every setter
     * that may create an entry goes through here.
     */
    private CacheItem add(String identifier) {
        CacheItem item = this.items.get(identifier);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(identifier, item);
        }
        return item;
    }

    /**
     * Writes the items in the form read expects.
     */
    void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow; each record is key, status
        // name, progress, path and downloaded, in that order.
        out.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // Status is stored by name, so reordering the enum constants keeps old files readable,
            // while renaming or removing one makes valueOf throw on read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            // writeUTF needs a non-null path; items hold their default until setPath assigns one.
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Merges into the current contents instead of replacing them: records are applied through add,
     * so existing entries that are absent from the stream remain. A count of zero or less reads
     * nothing more.
     */
    void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = add(in.readUTF());
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The listener stays behind: a map that arrives in a parcel has none.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same record layout as write but through Parcel calls; createFromParcel must read the
        // fields in exactly this order.
        dest.writeInt(this.items.size());
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            // Sent as 1 or 0 and restored as true for any non-zero value.
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap cache = new AudioCacheMap();
            for (int count = source.readInt(); count > 0; count--) {
                // The new map has no listener, so these writes to the item's fields notify nobody.
                CacheItem item = cache.add(source.readString());
                item.status = CacheItem.Status.valueOf(source.readString());
                item.progress = source.readInt();
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
