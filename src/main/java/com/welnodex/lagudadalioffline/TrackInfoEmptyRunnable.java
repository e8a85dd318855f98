/*
 * Shows the track-info dialog for an item with no fetched details: it closes the progress dialogs,
 * takes title and description from the item, blanks the other fields and opens the info dialog.
 */
package com.welnodex.lagudadalioffline;

/**
 * Runnable for showing empty track info in the info dialog.
 */
final class TrackInfoEmptyRunnable implements Runnable {
   
   final Audio295415             audio;
   final AudioItem               item;
   
   TrackInfoEmptyRunnable(Audio295415 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void run() {
      audio.removeDialog(Audio295415.GETTING_TRACK_INFO_DIALOG);
      audio.dismissTrackInfoProgress();
      audio.resetTrackInfoDialog();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      // The text is built from the fields set just above before the dialog is opened.
      audio.updateTrackInfoText();
      audio.showingTrackInfo = true;
      audio.showDialog(Audio295415.GOTO_TRACK_INFO_DIALOG);
   }
}
