/*
 * Holds a playlist's rows in a fixed list and moves a current row index through them, either in
 * row order or through a separate shuffled permutation of the rows, honouring the repeat mode at
 * either end. PlaylistExpander fills a row list from a screen's resource arrays, expanding .m3u
 * entries from the assets or the web, and build() turns it into a Playlist carrying the chosen
 * modes. PlaylistStorage writes a Playlist to a private JSON file and reads it back in two calls,
 * readHeader then readPlaylist. Both helpers keep volatile flags or states so that another thread
 * can cancel them while a worker runs.
 */
package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen with the current track, the shuffle order and the repeat
 * mode. The screens and the playback service move through it; the playlist managers build it
 * with a PlaylistExpander and keep it in a file through a PlaylistStorage.
 */
public class Playlist {

    /**
     * Under SHUFFLE moves follow order; under SEQUENTIAL the play position equals the row.
     */
    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF stops at either end, ONE_TRACK plays a track that ended once more, ALL_TRACKS wraps
     * round at either end.
     */
    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Why the playlist moves on: the user asked for the next track, or the last one ended.
     */
    enum AdvanceReason { MANUAL, AUTOMATIC }

    enum ExpandPolicy { AUTOMATIC }

    private static final Object LOCK = new Object();

    String id, title, description, artist, category, imageUrl;
    /**
     * The assets folder of the tracks: the part of the id before its last '/'.
     */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The service's state when the screen last handed the playlist over; the screens save its name.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Rows never move after construction; shuffling only changes order, so currentIndex names a
     * row, not a play position.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * order[k] is the row played k-th while shuffling; shuffle() deals it anew.
     */
    private int[] order;
    private int currentIndex = -1;

    /**
     * Copies the tracks and starts with the identity order, so a freshly built or loaded list
     * plays rows in order even under SHUFFLE until shuffle() is called; no track is current yet.
     */
    Playlist(String id, List<AudioItem> tracks) {
        this.id = id;
        folder = folderOf(id);
        items.addAll(tracks);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Where a track file lies in the assets: under the playlist's folder, when it has one.
     */
    static String assetPath(String folder, String file) {
        // A null or empty folder leaves the file name as it is; folder "music/rock" and "a.mp3"
        // give "music/rock/a.mp3".
        return TextUtils.isEmpty(folder) ? file : folder + "/" + file;
    }

    static String folderOf(String id) {
        // "music/rock/list" gives "music/rock"; an id without '/', with only a leading '/', or
        // null gives null.
        int slash = (id == null) ? -1 : id.lastIndexOf('/');
        return (slash > 0) ? id.substring(0, slash) : null;
    }

    /**
     * The lock that the screens and the service share while they hand playlists to each other.
     */
    static Object getLock() {
        return LOCK;
    }

    /**
     * Whether the resource arrays hold playlist-type entries, which only the playlist manager
     * expands into tracks.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);

        // Only indexes present in both arrays are checked.
        for (int i = 0; i < files.length && i < trackTypes.length; i++) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(trackTypes[i])) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * -1 while no track is current.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Unchecked: a value out of range acts as no current track, so getCurrentItem returns null and
     * the next move starts at the first position.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * First row that AudioItem.sameTrack matches, -1 when none does.
     */
    int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.sameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first row that
            // has none.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist, by id; the tracks may differ. False for null.
     */
    boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id is never the same as any other, itself included.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very list. The screens ask it of the service's list: only while the service already
     * holds the list that they show is its player state left as it is; any other list, even with
     * the same tracks, takes over the service's current track.
     */
    boolean isEqualTo(Object other) {
        return other == this;
    }

    private boolean hasSameTracks(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.sameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes over the other list's shuffle order, so that both play in the same order. Returns
     * false, and copies nothing, when the two hold different tracks.
     */
    boolean copyShuffleOrder(Playlist other) {
        if (other == null || !hasSameTracks(other)) {
            return false;
        }
        // Cloned so that a later shuffle() of either list leaves the other's order alone.
        order = other.order.clone();
        return true;
    }

    /**
     * Deals a new play order; the rows stay where they are.
     */
    void shuffle() {
        Random random = new Random();

        // Fisher–Yates over the play order: each position from the end swaps with a random one at
        // or before it. currentIndex keeps its row, so the current track stays but its place in
        // the order moves.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int row = order[i];
            order[i] = order[j];
            order[j] = row;
        }
    }

    /**
     * Moves to the next track in play order; with no current track, to the first. A track that
     * ended under ONE_TRACK is played again. Returns false, staying on the last track, at the
     * end unless the mode is ALL_TRACKS.
     */
    boolean moveToNext(AdvanceReason reason) {
        // Only an automatic advance repeats the track; a manual next under ONE_TRACK moves on as
        // under OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order, wrapping round only under ALL_TRACKS.
     */
    boolean moveToPrevious() {
        return step(-1);
    }

    private boolean step(int direction) {
        if (items.isEmpty()) {
            return false;
        }
        // Positions count in play order. With no valid current row both directions start at
        // position 0, so previous from nothing also picks the first track.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + direction : 0;

        if (position < 0 || position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Adding the size first keeps Java's remainder non-negative: with 3 tracks, -1 becomes
            // 2 and 3 becomes 0.
            position = (position + items.size()) % items.size();
        }
        // Shuffled example: order [2,0,1] with current row 0 at position 1; next gives position 2,
        // so row 1 becomes current.
        currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
        return true;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        // Under SEQUENTIAL, and for a row missing from order, the position is the row itself.
        return index;
    }

    private static List<String> readLines(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();

        // Closing the reader closes the given stream too; each line is trimmed, so blank lines
        // come back empty.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static boolean isWebAddress(String uri) {
        // Case-sensitive: only lowercase schemes count as web addresses.
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Builds a playlist from a screen's four resource arrays. Entries of type PLAYLIST are
     * expanded into the tracks their file lists, which can block on the network; the manager
     * may cancel it meanwhile.
     */
    static class PlaylistExpander {
        String playlistId, title, description, artist, category, imageUrl, activityClassName;
        ExpandPolicy expandPolicy = ExpandPolicy.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * cancel() may come from another thread while expand() runs, and the status queries may be
         * read from there too.
         */
        private volatile boolean started, finished, failed, cancelled;

        /**
         * On a screen: the screen owns the playlist unless it names another class.
         */
        PlaylistExpander(Context context) {
            activityClassName = context.getClass().getName();
        }

        /**
         * In a manager, for the playlist that the screen handed over.
         */
        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();

            return expand(context, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * A playlist file that cannot be read makes build() return null.
         */
        PlaylistExpander expand(Context context, String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // finished is set even after a failure or a cancel, so isExpanding() turns false in
            // every case that returns.
            started = true;
            try {
                // titles, descriptions and trackTypes must be at least as long as files. A cancel
                // stops between entries, and the tracks gathered so far stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // A type name that no TrackType has throws IllegalArgumentException, which is
                    // not caught here.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);

                    if (type == AudioItem.TrackType.PLAYLIST) {
                        addPlaylistFile(context, files[i], descriptions[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            finished = true;
            return this;
        }

        /**
         * An .m3u file, in the assets under the playlist's folder or at a web address. Each line
         * that is no comment is a track, titled by the #EXTINF line before it. Its asset paths are
         * relative to the folder; its web addresses are radio streams.
         */
        private void addPlaylistFile(Context context, String file, String description) throws IOException {
            // The stream is closed by readLines, which reads the whole file before any line is
            // looked at, so a cancel only skips adding tracks.
            InputStream in = isWebAddress(file) ? new URL(file).openStream()
                    : context.getAssets().open(assetPath(folderOf(playlistId), file));
            String trackTitle = null;

            for (String line : readLines(in)) {
                if (cancelled) {
                    break;
                }
                if (line.startsWith("#EXTINF")) {
                    // "#EXTINF:123,Artist - Song" gives "Artist - Song"; with no comma indexOf is
                    // -1 and the whole line becomes the title.
                    trackTitle = line.substring(line.indexOf(',') + 1);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // An untitled line uses itself as title; every track takes the description of
                    // the playlist entry.
                    tracks.add(new AudioItem(line, (trackTitle != null) ? trackTitle : line, description,
                            isWebAddress(line) ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.ASSET));
                    // A title applies only to the next track line.
                    trackTitle = null;
                }
            }
        }

        /**
         * Null when the expansion failed. Before any expansion, an empty playlist that carries
         * the id and the modes.
         */
        Playlist build() {
            // A cancel is not checked, so a cancelled expansion still builds from the tracks read
            // before it.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist(playlistId, tracks);

            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        boolean isPending() {
            // True only before expand() and cancel() have run.
            return !started && !cancelled;
        }

        boolean isExpanding() {
            return started && !finished;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }
    }

    /**
     * A playlist kept as JSON in a file of the app's private storage. readHeader reads the file
     * and when it was written, readPlaylist then builds the playlist, write stores one.
     */
    static class PlaylistStorage {
        enum StorageState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * The managers set CANCELLED from the main thread while the worker reads or writes.
         */
        volatile StorageState state = StorageState.IDLE;
        /**
         * Milliseconds of the file's last change as File.lastModified gives them, 0 when it cannot
         * be read.
         */
        long lastModified;
        private Playlist playlist;
        /**
         * Set only by a readHeader whose text parsed as JSON; readPlaylist needs it.
         */
        private JSONObject content;

        PlaylistStorage() {
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that holds no JSON fails.
         */
        void readHeader(Context context, String fileName) throws IOException {
            state = StorageState.READING;
            // The whole file is read before parsing; its lines are trimmed and rejoined with
            // newlines, which JSON accepts between tokens.
            String text = TextUtils.join("\n", readLines(context.openFileInput(fileName)));
            lastModified = context.getFileStreamPath(fileName).lastModified();
            try {
                content = new JSONObject(text);
                // finish keeps a CANCELLED that arrived during the read, so the manager can still
                // see it.
                finish(StorageState.DONE);
            } catch (JSONException e) {
                finish(StorageState.FAILED);
            }
        }

        Playlist readPlaylist(Context context) throws IOException {
            try {
                // A missing tracks, trackType, shuffleMode or repeatMode key throws JSONException,
                // rethrown as IOException; absent optional keys read back as null.
                JSONArray tracks = content.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));

                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The loaded playlist has the identity play order and no current track, since
                // neither is stored.
                Playlist loaded = new Playlist(content.optString("id", null), items);

                loaded.title = content.optString("title", null);
                loaded.description = content.optString("description", null);
                loaded.artist = content.optString("artist", null);
                loaded.category = content.optString("category", null);
                loaded.imageUrl = content.optString("imageUrl", null);
                loaded.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        void write(Context context, String fileName) throws IOException {
            state = StorageState.WRITING;
            try {
                JSONArray tracks = new JSONArray();

                // Needs the playlist given to the constructor.
                for (AudioItem item : playlist.items) {
                    // A null value passed to put removes the key, so null fields are left out of
                    // the file and read back as null by optString.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("trackType", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artist", playlist.artist).put("category", playlist.category)
                        .put("imageUrl", playlist.imageUrl).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("tracks", tracks);

                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finish(StorageState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * CANCELLED is final: a read or write that finishes afterwards cannot overwrite it.
         */
        private void finish(StorageState done) {
            if (state != StorageState.CANCELLED) {
                state = done;
            }
        }

        boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        boolean hasFailed() {
            return state == StorageState.FAILED;
        }

        boolean isReading() {
            return state == StorageState.READING;
        }

        boolean isWriting() {
            return state == StorageState.WRITING;
        }
    }
}
