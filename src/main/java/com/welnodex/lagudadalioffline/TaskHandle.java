/*
 * Lets the screen stop a running lookup without knowing its concrete task type.
 */
package com.welnodex.lagudadalioffline;

/**
 * A running track-info lookup that the screen can stop; every lookup task is an AsyncTask, whose
 * cancel implements this.
 */
public interface TaskHandle {

    boolean cancel(boolean mayInterruptIfRunning);
}
