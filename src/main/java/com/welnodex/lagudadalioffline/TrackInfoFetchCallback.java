package com.welnodex.lagudadalioffline;

final class TrackInfoFetchCallback implements MediaFetcher.FetchCallback {
	final Audio295411 audio;
	final AudioItem item;
	
	TrackInfoFetchCallback(Audio295411 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onFetchComplete(FetchResult result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * Only these two steps keep the stream's URL, in lastBadUrl. All other steps are ignored.
	 */
	@Override
	public void onFetchError(String url, int step) {
		switch (step) {
		case MediaFetcher.ERROR_UNPARSABLE: // fall through
		case MediaFetcher.ERROR_UNREADABLE:
			audio.lastBadUrl = url;
			break;
		}
	}
}
