/*
 * Receives the outcome of the MediaFetcher lookup that Audio295407 starts for live streams. A
 * completed fetch goes to showTrackInfo, which shows the dialog. An error only records the
 * address, so a later request for that stream skips the server.
 */
package com.welnodex.lagudadalioffline;

/**
 * Forwards fetch results to the host. Only the two fetch errors keep the stream's address, in
 * lastBadUrl.
 */
final class Audio295407_TrackInfoFetchCallback implements MediaFetcher.FetchCallback {
    final Audio295407 host;
    final AudioItem item;

    Audio295407_TrackInfoFetchCallback(Audio295407 audio, AudioItem audioItem) {
        host = audio;
        item = audioItem;
    }

    @Override
    public final void onFetchComplete(FetchResult fetchResult) {
        Audio295407.showTrackInfo(host, item, fetchResult);
    }

    @Override
    public final void onFetchError(String url, int status) {
        // Every other status is ignored.
        switch (status) {
            case MediaFetcher.ERROR_UNPARSABLE:
            // Both codes fall through to the same store: a status of ERROR_UNREADABLE for address
            // u leaves lastBadUrl equal to u.
            case MediaFetcher.ERROR_UNREADABLE:
                host.lastBadUrl = url;
                return;
        }
    }
}
