/*
 * Drives AudioService with start intents, the way its playback controls would, and checks the
 * states and now-playing text it broadcasts. Before each test, every asset track is registered
 * with the media player shadow as lasting 1000 ms, the service is created and bound, and the
 * two-track playlist is handed to it. send clears the recorded broadcasts, delivers one action
 * with an optional track index, and returns the STATE values broadcast in reply. Each assertion
 * therefore sees only what that single action produced.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix for every extra key the service reads and writes.
     */
    private static final String EXTRA = "com.welnodex.lagudadalioffline.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Playlist playlist = new Playlist("Audio295409/playlist", Arrays.asList(
            new AudioItem("track1.wav", "One", "", AudioItem.TrackType.ASSET),
            new AudioItem("track2.wav", "Two", "", AudioItem.TrackType.ASSET)));
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindToAService() throws Exception {
        // The service opens its own descriptors, so media is known by the asset's place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Each track gets a 1000 ms duration and no preparation delay. Its key comes from the
        // descriptor transform above, so the descriptor the service opens for the same asset
        // resolves to the same media.
        for (String track : new String[] {"track1.wav", "track2.wav"}) {
            AssetFileDescriptor file = app.getAssets().openFd("Audio295409/" + track);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
            // The registration is keyed by a string, so closing the test's own descriptor leaves
            // it in place.
            file.close();
        }
        controller = Robolectric.buildService(AudioService.class).create();
        LocalBinder<?> binder = (LocalBinder<?>) controller.get().onBind(
                new Intent("com.welnodex.lagudadalioffline.audio.action.START").putExtra(EXTRA + "PLAYER_TYPE", 0));
        // The binder holds the service in serviceRef, which is how the test reaches the running
        // instance.
        service = (AudioService) binder.serviceRef.get();
        service.setPlaylist(playlist);
    }

    private List<String> send(String action, int trackIndex) {
        shadowOf(app).clearBroadcastIntents();
        Intent intent = new Intent(action, null, app, AudioService.class);
        // A negative index leaves the extra out, so the service acts on its current track.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        // Every command reuses start id 1, because the test only needs the broadcasts it causes.
        controller.withIntent(intent).startCommand(0, 1);
        return sentStates();
    }

    private List<String> sentStates() {
        List<String> states = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Other broadcasts, such as the now-playing text, are skipped; the states are kept in
            // the order they were sent.
            if (sent.getAction().endsWith("STATE_CHANGED")) {
                states.add(sent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private String nowPlayingText() {
        // Returns the first now-playing text sent since the last clear, or null when none was
        // sent.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                return sent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
            }
        }
        return null;
    }

    @Test
    public void controlsPlayPauseMoveAndStop() {
        // Starting track 1 prepares it and then plays it; the 1000 ms duration is the one
        // registered in setup.
        assertEquals(Arrays.asList("Preparing", "Playing"), send(service.getPlayAction(), 1));
        assertEquals("Two", nowPlayingText());
        assertEquals("Two", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        // Pause and resume need no preparation, so each broadcasts a single state.
        assertEquals(Arrays.asList("Paused"), send(service.getPauseAction(), -1));
        assertEquals(Arrays.asList("Playing"), send(service.getPlayAction(), -1));
        // Previous and next load another track, so each prepares again: from "Two", previous gives
        // "One" and next gives "Two" back.
        assertEquals(Arrays.asList("Preparing", "Playing"), send(service.getPreviousAction(), -1));
        assertEquals("One", nowPlayingText());
        assertEquals(Arrays.asList("Preparing", "Playing"), send(service.getNextAction(), -1));
        assertEquals("Two", nowPlayingText());
        assertEquals(Arrays.asList("Stopped"), send(service.getStopAction(), -1));
    }

    @Test
    public void lastTrackEndsInStopOrWrapsAsTheRepeatModeSays() {
        send(service.getPlayAction(), 1);
        // Idling 1100 ms lets the 1000 ms track run out. Under the playlist's starting repeat
        // mode, finishing the last track ends in Stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Clearing after the start leaves only the broadcasts caused by the track's completion.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With ALL_TRACKS, finishing track 1 wraps to index 0, which is prepared and played as
        // "One".
        assertEquals(Arrays.asList("Preparing", "Playing"), sentStates());
        assertEquals("One", nowPlayingText());
    }
}
