package com.welnodex.lagudadalioffline;

/**
 * Forwards fetch results to the host. Only statuses -3 and -1 keep the stream's address, in
 * lastBadUrl.
 */
final class Audio295409_TrackInfoFetchCallback implements MediaFetcher.FetchCallback {
    final Audio295409 host;
    final AudioItem item;

    Audio295409_TrackInfoFetchCallback(Audio295409 audio, AudioItem audioItem) {
        host = audio;
        item = audioItem;
    }

    @Override
    public final void onFetchComplete(FetchResult fetchResult) {
        Audio295409.showTrackInfo(host, item, fetchResult);
    }

    @Override
    public final void onFetchError(String url, int status) {
        // Every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                host.lastBadUrl = url;
                return;
        }
    }
}
