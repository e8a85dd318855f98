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
        // Only status codes -3 and -1 keep the stream's address. Other errors are ignored.
        switch(statusCode) {
            case -3:
            case -1:
                audio.lastBadUrl = url;
                break;
        }
    }
    
    final Audio295412 audio;
    final AudioItem item;

}
