package com.welnodex.lagudadalioffline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
 */
final class Audio295409$19 implements Runnable {
    final Audio295409 host;

    Audio295409$19(Audio295409 audio) {
        host = audio;
    }

    @Override
    public final void run() {
        host.removeDialog(3);
        // The toast is the only outcome; no track info is shown.
        Toast.makeText(host, R.string.unable_to_get_track_info, 1).show();
    }
}
