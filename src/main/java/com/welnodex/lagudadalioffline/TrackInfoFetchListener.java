/*
 * When a track info fetch completes, closes progress dialog 3, fills the track info fields and
 * shows dialog 2. The title and description always come from the item, and the Shoutcast field is
 * always blank.
 */
package com.welnodex.lagudadalioffline;

final class TrackInfoFetchListener implements FetchListener {
	final Audio295411 audio;
	final AudioItem item;
	
	TrackInfoFetchListener(Audio295411 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfoFetched(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoState();
		audio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with the artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.refreshTrackInfoView();
		
		audio.showingTrackInfo = true;
		
		audio.prepareTrackInfoDialog();
		
		audio.showDialog(2);
	}
}
