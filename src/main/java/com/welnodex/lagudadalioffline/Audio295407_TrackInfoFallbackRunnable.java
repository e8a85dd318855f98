/*
 * Shows Audio295407's dialog 2 with no fetched data. It removes the progress dialog, drops the
 * task reference and resets the dialog's scroll, then fills the fields from the item alone and
 * refreshes and shows the dialog. showTrackInfo runs it first for every live-stream result.
 */
package com.welnodex.lagudadalioffline;

/**
 * Fallback that shows the track-info dialog with only the item's title and description. Every
 * fetched field is blank.
 */
final class Audio295407_TrackInfoFallbackRunnable implements Runnable {
    final Audio295407 host;
    final AudioItem item;

    Audio295407_TrackInfoFallbackRunnable(Audio295407 audio, AudioItem audioItem) {
        host = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // removeDialog discards the progress dialog, so the next lookup gets a newly built one.
        host.removeDialog(Audio295407.DIALOG_GETTING_TRACK_INFO);
        Audio295407.clearTrackInfo(host);
        // Here the dialog is prepared before the fields are filled, unlike the fetched-info path.
        Audio295407.prepareTrackInfoDialog(host);
        host.trackInfoTitle = item.title;
        host.trackInfoArtist = "";
        host.trackInfoAlbum = "";
        host.trackInfoYear = "";
        host.trackInfoShoutcast = "";
        host.trackInfoDescription = item.description;
        Audio295407.refreshTrackInfoViews(host);
        // Set just before showDialog, so a save taken while dialog 2 is open records it.
        host.showingTrackInfo = true;
        host.showDialog(Audio295407.DIALOG_TRACK_INFO);
    }
}
