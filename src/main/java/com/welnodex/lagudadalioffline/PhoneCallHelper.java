/*
 * Holds one instance of this empty class in a nested holder, created when Holder is first used.
 */
package com.welnodex.lagudadalioffline;

/**
 * Created at startup with the other app-wide helpers; the app has no phone-call handling of its own.
 */
public final class PhoneCallHelper {

    private PhoneCallHelper() {
    }

    public static final class Holder {
        public static final PhoneCallHelper INSTANCE = new PhoneCallHelper();
    }

}
