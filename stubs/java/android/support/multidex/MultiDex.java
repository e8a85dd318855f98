// Stand-in for the support library's MultiDex: nothing to install, the runtime loads every class of the app itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /**
     * Empty here; the library loads secondary dex files on runtimes without native multidex
     * support.
     */
    public static void install(Context context) {
    }

}
