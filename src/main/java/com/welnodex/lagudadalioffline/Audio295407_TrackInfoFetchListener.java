/*
 * Receives the result of the ItemInfoTask or ArtworkLoadTask that Audio295407 starts for stored
 * tracks. It swaps the progress dialog for dialog 2. First the task reference is dropped, then
 * every trackInfo* field is rebuilt from the item and the fetched artist, album and year. Finally
 * the dialog is refreshed, reset to its top and shown.
 */
package com.welnodex.lagudadalioffline;

/**
 * Replaces the progress dialog with the track-info dialog, filled from the fetched info. A null
 * result leaves artist, album and year empty, but title and description still come from the item.
 */
final class Audio295407_TrackInfoFetchListener implements FetchListener {
    final Audio295407 host;
    final AudioItem item;

    Audio295407_TrackInfoFetchListener(Audio295407 audio, AudioItem audioItem) {
        host = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoFetched(TrackInfo trackInfo) {
        host.removeDialog(Audio295407.DIALOG_GETTING_TRACK_INFO);
        Audio295407.clearTrackInfo(host);
        host.trackInfoTitle = item.title;
        if (trackInfo != null) {
            host.trackInfoArtist = trackInfo.artist;
            host.trackInfoAlbum = trackInfo.album;
            host.trackInfoYear = trackInfo.year;
        } else {
            host.trackInfoArtist = "";
            host.trackInfoAlbum = "";
            host.trackInfoYear = "";
        }
        // Stored tracks have no server status, so this field stays empty and showSection keeps its
        // section hidden.
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        // Fields are set before the views are refreshed and the dialog is shown, so both see the
        // new values.
        Audio295407.refreshTrackInfoViews(host);
        // Recorded before showDialog, so onSaveInstanceState keeps it if the screen is recreated
        // while the dialog is up.
        host.showingTrackInfo = true;
        Audio295407.prepareTrackInfoDialog(host);
        host.showDialog(Audio295407.DIALOG_TRACK_INFO);
    }
}
