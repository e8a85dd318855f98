/*
 * Base for interstitial ad helpers that run a caller's action around an ad display. show() stores
 * the action, and the subclass's getState() decides when it runs: before tryShow, right after it,
 * or from onAdClosed/onAdFailed, which subclasses call from their ad callbacks. Each of these
 * paths reports AdCallbacks.onInterstitialDone. A static receiver, registered once, listens for
 * playback state broadcasts and records the current item on a pause while waitingForPause is set.
 */
package com.welnodex.lagudadalioffline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Base class for interstitial ad helpers.
 */
public abstract class InterstitialHelperBase {

    boolean enabled = true;

    static Context context;
    private static AudioServiceReceiver receiver;
    static boolean ready;
    /**
     * Kept from show() until a later callback, and cleared after it runs, so one show runs its
     * action at most once.
     */
    private Runnable pendingAction;
    static AudioItem currentItem;
    static boolean waitingForPause;

    /**
     * Only the first call registers, and the one static receiver is shared by every helper.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerReceiver call can register
            // again.
            receiver = null;
        }
    }

    protected abstract void load();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean tryShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract int getState();

    protected void onDismissed() {}

    /**
     * Stores the runnable and tries to show an ad.
     *
     * Depending on the state, the runnable is executed before the attempt, after it,
     * or when the ad is closed or fails.
     *
     * @param runnable Runnable to execute.
     * @return The result of {@link #tryShow(Activity)}.
     */
    public final boolean show(Activity activity, Runnable runnable) {
        // Overwrites any earlier action that has not run yet, so that action is dropped.
        pendingAction = runnable;

        if (getState() == HelperState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdCallbacks.onInterstitialDone();
        }

        boolean displayPending = tryShow(activity);

        // If tryShow returns false, the action runs now whatever the state. For example, with
        // RUN_AFTER_CLOSE and no ad shown, it does not wait for a close that will never come.
        if (!displayPending || getState() == HelperState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdCallbacks.onInterstitialDone();
        }

        return displayPending;
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected final void onAdClosed() {
        if (getState() == HelperState.RUN_AFTER_CLOSE || getState() == HelperState.RUN_AFTER_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdCallbacks.onInterstitialDone();
    }

    protected final void onAdFailed() {
        if (getState() == HelperState.RUN_AFTER_CLOSE_OR_FAILURE) {
            runPendingAction();
        }
        AdCallbacks.onInterstitialDone();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            String stateString = intent.getStringExtra("com.welnodex.lagudadalioffline.extra.STATE");
            // valueOf needs the extra to name an exact PlaybackState constant.
            switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Paused:
                    // Only the first Paused broadcast after waitingForPause is set stores the
                    // item, because the flag is then cleared.
                    if (waitingForPause) {
                        currentItem = intent.getParcelableExtra("com.welnodex.lagudadalioffline.extra.CURRENT_ITEM");
                        waitingForPause = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
