package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.media.AudioManager;

/**
 * Tells whether a phone call is ringing or in progress, from the audio mode, which needs no phone
 * permission.
 */
public final class PhoneCallHelper {

    private final AudioManager audioManager;

    private PhoneCallHelper() {
        audioManager = (AudioManager) AndromoApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isInCall() {
        int mode = audioManager.getMode();
        return mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL
                || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    public static final class Holder {
        public static final PhoneCallHelper INSTANCE = new PhoneCallHelper();
    }

}
