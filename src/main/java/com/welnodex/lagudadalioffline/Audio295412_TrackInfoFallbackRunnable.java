/*
 * Holds one Audio295412 screen and one item. When run, it replaces the progress dialog with
 * DIALOG_SHOW_TRACK_INFO, filled from the item alone: title and description are copied, and
 * artist, album, year and the status text are emptied before updateTrackInfoDisplay runs.
 */
package com.welnodex.lagudadalioffline;

final class Audio295412_TrackInfoFallbackRunnable implements Runnable {
    Audio295412_TrackInfoFallbackRunnable(Audio295412 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Shows the same display as a null result in Audio295412_TrackInfoFetchListener, except the
        // buttons are updated before showingTrackInfo is set.
        audio.removeDialog(Audio295412.DIALOG_GETTING_TRACK_INFO);
        audio.clearTrackInfo();
        audio.updateTrackInfoButtons();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDisplay();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio295412.DIALOG_SHOW_TRACK_INFO);
    }
    
    /**
     * Both are set once in the constructor and read only in run.
     */
    final Audio295412 audio;
    final AudioItem item;

}
