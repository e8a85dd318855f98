/*
 * Shows Audio295409's track-info dialog without fetched data. It removes the progress dialog and
 * calls clearTrackInfo and prepareTrackInfoDialog on the host. Title and description come from the
 * item and every other field is emptied. Then the views are refreshed, showingTrackInfo is set and
 * DIALOG_TRACK_INFO is shown.
 */
package com.welnodex.lagudadalioffline;

/**
 * Fallback that shows the track-info dialog with only the item's title and description. Every
 * fetched field is blank.
 */
final class Audio295409_TrackInfoFallbackRunnable implements Runnable {
    final Audio295409 host;
    final AudioItem item;

    Audio295409_TrackInfoFallbackRunnable(Audio295409 audio, AudioItem audioItem) {
        host = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        host.removeDialog(Audio295409.DIALOG_GETTING_TRACK_INFO);
        Audio295409.clearTrackInfo(host);
        // Here the dialog is prepared before the fields are filled, unlike the fetched-info path.
        Audio295409.prepareTrackInfoDialog(host);
        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        Audio295409.refreshTrackInfoViews(host);
        // Set before showDialog, so the flag already holds when the dialog opens.
        host.showingTrackInfo = true;
        host.showDialog(Audio295409.DIALOG_TRACK_INFO);
    }
}
