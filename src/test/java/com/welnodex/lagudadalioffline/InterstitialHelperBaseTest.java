/*
 * Tests how InterstitialHelperBase behaves when no ad is ready, and how its static broadcast
 * receiver remembers the track that paused while it waits. The receiver and its fields are static
 * and outlive a single test, so tearDown unregisters the receiver from the application after each
 * one.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {

    @After
    public void tearDown() {
        InterstitialHelperBase.unregisterReceiver(RuntimeEnvironment.getApplication());
    }

    @Test
    public void withNoAdReadyTheActionRunsOnceInEveryState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each helper state places the action differently around an ad, yet with no ad every state
        // should still run it exactly once.
        int[] states = {HelperState.RUN_BEFORE_SHOW, HelperState.RUN_AFTER_SHOW, HelperState.RUN_AFTER_CLOSE,
                HelperState.RUN_AFTER_CLOSE_OR_FAILURE};
        // Running before the show, RUN_BEFORE_SHOW ends the flow once then and once more after it.
        int[] doneCalls = {2, 1, 1, 1};

        for (int i = 0; i < states.length; i++) {
            int[] runs = {0};
            // interstitialsDone is a static counter that keeps growing across iterations, so only
            // the increase is compared.
            int doneBefore = AdCallbacks.interstitialsDone;

            // show returns false because no ad was shown.
            assertFalse(new PlainInterstitialHelper(states[i]).show(activity, () -> runs[0]++));

            assertEquals(1, runs[0]);
            assertEquals(doneCalls[i], AdCallbacks.interstitialsDone - doneBefore);
        }
    }

    @Test
    public void receiverRecordsOnlyTheFirstPausedItem() {
        Application application = RuntimeEnvironment.getApplication();
        AudioItem first = new AudioItem("track1.wav", "One", "", AudioItem.TrackType.ASSET);
        AudioItem second = new AudioItem("track2.wav", "Two", "", AudioItem.TrackType.ASSET);
        InterstitialHelperBase.registerReceiver(application);
        // Resetting the static fields keeps earlier tests from leaking in; waitingForPause arms
        // the receiver.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.waitingForPause = true;

        // The Playing broadcast is ignored. The first Paused records "One" and clears
        // waitingForPause, so the second Paused cannot replace it.
        application.sendBroadcast(stateChanged("Playing", second));
        application.sendBroadcast(stateChanged("Paused", first));
        application.sendBroadcast(stateChanged("Paused", second));
        // The broadcasts reach the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("One", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.waitingForPause);
    }

    private static Intent stateChanged(String state, AudioItem item) {
        // Builds a state-change broadcast with the state name and the track as extras.
        return new Intent("com.welnodex.lagudadalioffline.broadcast.STATE_CHANGED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.welnodex.lagudadalioffline.extra.STATE", state)
                .putExtra("com.welnodex.lagudadalioffline.extra.CURRENT_ITEM", item);
    }

}
