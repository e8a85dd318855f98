package com.welnodex.lagudadalioffline;

import android.app.Activity;
import android.widget.Toast;

/**
 * Runnable for closing the dialog and sending user an error that it the
 * info can't be shown on track info. Any screen with the progress dialog 3 can post it.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	final Activity audio;
	
	UnableToGetTrackInfoRunnable(Activity audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		// Dialog 3 is removed before the long toast is shown, so the user sees the error instead of
		// waiting.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
