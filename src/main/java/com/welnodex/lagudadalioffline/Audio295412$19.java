package com.welnodex.lagudadalioffline;

import android.widget.Toast;

final class Audio295412$19 implements Runnable {
    Audio295412$19(Audio295412 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Failure path: dialog 3 is removed and a toast is shown instead of dialog 2.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio295412 audio;
}
