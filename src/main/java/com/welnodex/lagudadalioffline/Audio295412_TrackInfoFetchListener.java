/*
 * Fills Audio295412's track-info fields from a TrackInfo result and shows DIALOG_SHOW_TRACK_INFO.
 * The order is fixed: first the progress dialog is removed and clearTrackInfo is called, then
 * every field is assigned. After that the display is updated, the showing flag is set, the buttons
 * are updated and the dialog is shown.
 */
package com.welnodex.lagudadalioffline;

final class Audio295412_TrackInfoFetchListener implements FetchListener {
    Audio295412_TrackInfoFetchListener(Audio295412 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoFetched(TrackInfo result) {
        // The progress dialog is removed and the fields cleared before filling, so no value from a
        // previous track is left behind.
        audio.removeDialog(Audio295412.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no details, artist, album and year are blank and only the item's title and
        // description are shown.
        if(result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always emptied here, so a status text from an earlier lookup never shows for this track.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        // The flag is set before updateTrackInfoButtons runs.
        audio.showingTrackInfo = true;
        audio.updateTrackInfoButtons();
        // Shown last, after both the display and the buttons reflect the new track.
        audio.showDialog(Audio295412.DIALOG_SHOW_TRACK_INFO);
    }
    
    final Audio295412 audio;
    final AudioItem item;

}
