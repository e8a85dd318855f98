// Stand-in for an ad network's interstitial helper: no network, it never has an ad ready to show.
package com.welnodex.lagudadalioffline;

import android.app.Activity;

class PlainInterstitialHelper extends InterstitialHelperBase {

    private final int state;

    /** @param state the HelperState that says when a pending action runs */
    PlainInterstitialHelper(int state) {
        this.state = state;
    }

    @Override
    protected void load() {
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected int getState() {
        return state;
    }

}
