// Stand-in for the Flurry analytics agent (shrunk names): no network, nothing is tracked.
package com.flurry.android;

import android.content.Context;

public final class a {

    private a() {
    }

    /** Sets the app version that sessions report. */
    public static void a(String versionName) {
    }

    /** Starts the agent with the options of an a_2 builder. */
    public static void a(Object listener, boolean logEnabled, int logLevel, Object d, Object e, Object f, Object g,
            Object h, Context context, String apiKey) {
    }

    /** The agent's option builder; d to h are further options, only handed on. */
    public static class a_2 {

        /** Session listener. */
        public static Object a;
        public boolean b;
        public int c;
        public Object d;
        public Object e;
        public Object f;
        public Object g;
        public Object h;

    }

}
