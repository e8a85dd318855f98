// Stand-in for the banner ad helper: no network, no ad is ever shown, the ad layout stays empty.
package com.welnodex.lagudadalioffline;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void init() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }

}
