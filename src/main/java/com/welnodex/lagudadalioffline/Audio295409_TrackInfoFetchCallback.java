/*
 * Ties one host screen and one item to a MediaFetcher callback. A completed fetch is handed to
 * Audio295409.showTrackInfo together with that same item, so a result is always shown for the
 * track it was started for.
 */
package com.welnodex.lagudadalioffline;

/**
 * Forwards fetch results to the host. Only the two fetch errors keep the stream's address, in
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
            // Both codes fall through to the same store: a status of ERROR_UNPARSABLE for address
            // u leaves lastBadUrl equal to u.
            case MediaFetcher.ERROR_UNPARSABLE:
            case MediaFetcher.ERROR_UNREADABLE:
                host.lastBadUrl = url;
                return;
        }
    }
}
