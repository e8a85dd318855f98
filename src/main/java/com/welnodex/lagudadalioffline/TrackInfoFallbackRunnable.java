/*
 * Shows the track info dialog (2) in place of progress dialog 3, using the item's title and
 * description and leaving artist, album, year and Shoutcast fields blank, without fetched details.
 */
package com.welnodex.lagudadalioffline;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio295411 audio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio295411 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		
		audio.clearTrackInfoState();
		
		// Here the dialog is prepared before the fields are filled, whereas TrackInfoFetchListener
		// prepares it after refreshing.
		audio.prepareTrackInfoDialog();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfoView();
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}
