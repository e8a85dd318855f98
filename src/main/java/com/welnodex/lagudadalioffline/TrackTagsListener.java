/*
 * Receives a finished tag lookup and writes its result into the screen's track-info fields. It
 * then refreshes the dialog text and shows the dialog.
 */
package com.welnodex.lagudadalioffline;

/**
 * Listener that fills in the track info of the audio item and shows the
 * track info dialog once the track info has been fetched.
 */
final class TrackTagsListener implements FetchListener {
   /**
    * The screen that receives the fields and shows the dialog.
    */
   final Audio295415             audio;
   /**
    * Supplies the title and description, which never come from the tags.
    */
   final AudioItem               item;
   
   TrackTagsListener(Audio295415 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfoFetched(TrackInfo info) {
      {
         // The progress dialog is cleared before the info dialog is shown.
         audio.removeDialog(Audio295415.GETTING_TRACK_INFO_DIALOG);
         audio.dismissTrackInfoProgress();
      }
      // The title always comes from the item, even when the tags hold one.
      audio.trackInfoTitle = item.title;
      // Without info, artist, album and year become empty strings, not null.
      if (info != null) {
         audio.trackInfoArtist = info.artist;
         audio.trackInfoAlbum = info.album;
         audio.trackInfoYear = info.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      // An empty shoutcast text is always set for a track, whether or not tags were found.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      // The fields must be set before this text update and before showDialog, which displays
      // them.
      audio.updateTrackInfoText();
      // The flag is set before the dialog is reset and shown.
      audio.showingTrackInfo = true;
      audio.resetTrackInfoDialog();
      audio.showDialog(Audio295415.GOTO_TRACK_INFO_DIALOG);
   }
}
