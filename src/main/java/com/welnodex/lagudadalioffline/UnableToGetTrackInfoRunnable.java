package com.welnodex.lagudadalioffline;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio295411 audio;
	
	UnableToGetTrackInfoRunnable(Audio295411 audio) {
		this.audio = audio;
	}
	
	@Override
	public void run() {
		// Dialog 3 is removed before the long toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
