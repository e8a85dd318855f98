// Stand-in for the Flurry analytics agent: no network, nothing is tracked.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /** Sets the app version that sessions report. */
    public static void setVersionName(String versionName) {
    }

    /** Starts the agent with the options of a Builder. */
    public static void init(Object listener, boolean logEnabled, int logLevel, Object d, Object e, Object f, Object g,
            Object h, Context context, String apiKey) {
    }

    /** The agent's option builder; d to h are further options, only handed on. */
    public static class Builder {

        /** Session listener. */
        public static Object listener;
        public boolean logEnabled;
        public int logLevel;
        public Object d;
        public Object e;
        public Object f;
        public Object g;
        public Object h;

    }

}
