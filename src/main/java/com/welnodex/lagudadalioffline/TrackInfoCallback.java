package com.welnodex.lagudadalioffline;

/**
 * Callback for a MediaFetcher using onFetchComplete. This stores a reference
 * to the audio item to populate and own Audio to hand the result to on
 * completion.
 */
final class TrackInfoCallback implements MediaFetcher.FetchCallback {
   final Audio295415             audio;
   final AudioItem               item;
   
   TrackInfoCallback(Audio295415 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onFetchComplete(FetchResult result) {
      audio.showTrackInfo(item, result);
   }
   
   @Override
   public final void onFetchError(String url, int code) {
      // Only these two codes keep the stream's URL in lastBadUrl. All other codes are ignored.
      switch (code) {
         case MediaFetcher.ERROR_UNPARSABLE:
         case MediaFetcher.ERROR_UNREADABLE:
            audio.lastBadUrl = url;
            break;
         default:
            break;
      }
   }
}
