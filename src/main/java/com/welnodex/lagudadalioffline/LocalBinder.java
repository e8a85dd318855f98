/*
 * A client reads serviceRef.get() and must handle null, which it returns once the service object
 * has been garbage collected.
 */
package com.welnodex.lagudadalioffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service object to the clients bound in the same process. The reference is weak, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
