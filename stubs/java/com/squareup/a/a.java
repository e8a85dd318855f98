// Stand-in for the leak watcher (shrunk name): the disabled watcher, which watches nothing.
package com.squareup.a;

public final class a {

    public static final a a = new a();

    private a() {
    }

}
