package com.welnodex.lagudadalioffline;

import android.widget.Toast;

/**
 * Runnable for closing the dialog and sending user an error that it the
 * info can't be shown on track info.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
   final Audio295415             audio;
   
   UnableToGetTrackInfoRunnable(Audio295415 audio) {
      this.audio = audio;
   }
   
   @Override
   public final void run() {
      // The dialog is closed before the toast so the user sees the error instead of waiting.
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
