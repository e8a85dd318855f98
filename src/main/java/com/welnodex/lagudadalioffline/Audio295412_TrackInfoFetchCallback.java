/*
 * Hands fetch results for one item back to its Audio295412 screen. A completed fetch goes to the
 * screen's showTrackInfo with that item; an error can only record the address in the screen's
 * lastBadUrl.
 */
package com.welnodex.lagudadalioffline;

final class Audio295412_TrackInfoFetchCallback implements MediaFetcher.FetchCallback {
    Audio295412_TrackInfoFetchCallback(Audio295412 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onFetchComplete(FetchResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onFetchError(String url, int statusCode) {
        // Only these two status codes keep the stream's address. Other errors are ignored.
        switch(statusCode) {
            case MediaFetcher.ERROR_UNPARSABLE:
            case MediaFetcher.ERROR_UNREADABLE:
                audio.lastBadUrl = url;
                break;
        }
    }
    
    /**
     * Both are set once in the constructor and never reassigned.
     */
    final Audio295412 audio;
    final AudioItem item;

}
