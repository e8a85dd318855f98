/*
 * Int constants 0 to 3 for the moment a helper runs its action; the private constructor keeps the
 * class from being instantiated.
 */
package com.welnodex.lagudadalioffline;

/**
 * When an interstitial helper runs the action handed to show(): before the ad, right after it is
 * shown, once it is closed, or once it is closed or has failed.
 */
public final class HelperState {

    public static final int RUN_BEFORE_SHOW = 0;
    public static final int RUN_AFTER_SHOW = 1;
    public static final int RUN_AFTER_CLOSE = 2;
    public static final int RUN_AFTER_CLOSE_OR_FAILURE = 3;

    private HelperState() {
    }

}
