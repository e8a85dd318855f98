// Stand-in for the ad callbacks: no ad network to tell; it counts finished interstitial flows.
package com.welnodex.lagudadalioffline;

final class AdCallbacks {

    static int interstitialsDone;

    private AdCallbacks() {
    }

    static void onInterstitialDone() {
        interstitialsDone++;
    }

}
