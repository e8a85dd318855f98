/*
 * Describes one playlist track and how it compares to others. Two items count as the same track by
 * uri and title, not by object identity; the player service relies on this to decide whether Play
 * resumes the paused track. The parcel form writes the uri, title, description, track type name
 * and the optional artist, album and year in a fixed order, and the creator reads them back in
 * that order.
 */
package com.welnodex.lagudadalioffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable only, so that it can travel in intents and saved state;
 * being Serializable too would make putExtra ambiguous.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The names are the values of the <name>_track_types arrays.
     */
    enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file at a web address; it can be downloaded to the cache. */
        REMOTE,
        /** A radio stream at a web address. */
        LIVE_STREAM,
        /** A playlist file (.m3u) whose entries become tracks when the playlist is expanded. */
        PLAYLIST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * artist, album and year are not constructor arguments and may stay null; they still travel in
     * the parcel.
     */
    String title, description, uri, artist, album, year;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * An item that is no track: it has no uri, so it is the same track as none.
     */
    static AudioItem empty() {
        // Its null uri makes isSameTrackAs false even against itself. Only sameTrack's reference
        // check treats a single instance as equal to itself.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return trackType == TrackType.REMOTE;
    }

    /**
     * Web addresses are worth sharing; an asset's uri is only a file name inside the app.
     */
    boolean hasShareableUri() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE_STREAM;
    }

    /**
     * Same uri and same title. A list row can still be found by its uri alone with
     * Playlist.indexOfUri.
     */
    boolean isSameTrackAs(AudioItem other) {
        // The uri must be non-null and equal, and titles compare with TextUtils.equals, so two
        // null titles match. For example, the same uri with titles Intro and Intro matches, but
        // with Intro and null it does not.
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    static boolean sameTrack(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameTrackAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // trackType must be non-null. The creator restores it with valueOf, so the stored name
        // must match a constant.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three strings come back as uri, title
            // and description in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
