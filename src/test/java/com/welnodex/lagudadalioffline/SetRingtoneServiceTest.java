/*
 * Runs SetRingtoneService directly on an intent asking for a notification sound, and reads the
 * last broadcast the app sent as its result. On success the test follows the default notification
 * URI to its media store row and its copied bytes. With a missing asset it expects an ERROR
 * broadcast naming the file and no default set.
 */
package com.welnodex.lagudadalioffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The service's extras and result actions all start with this prefix.
     */
    private static final String PREFIX = "com.welnodex.lagudadalioffline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksAtOnce() {
        // Runs background work inline, so startCommand has finished, and broadcast, by the time it
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Intent setNotificationSound(String uri) {
        // Asks for a notification sound for one ASSET track in the Audio295409 folder.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Track one", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio295409")
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // Builds the service with the intent, creates it and delivers one start command with start
        // id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast is taken as the answer; with none sent, get(-1) throws.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void trackBecomesTheDefaultNotificationSound() throws Exception {
        Intent result = setNotificationSound("track1.wav");

        assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // Reads the row behind the default notification URI: its relative path, its title and its
        // notification flag.
        Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null);
        assertTrue(row.moveToFirst());
        // The copy must sit under the notifications directory, carry the track's title and be
        // flagged as a notification sound.
        assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
        assertEquals("Track one", row.getString(1));
        assertEquals(1, row.getInt(2));
        row.close();
        // The 9000-byte buffer is larger than the 8044 bytes the read must return.
        byte[] copied = new byte[9000];
        assertEquals(8044, app.getContentResolver().openInputStream(sound).read(copied));
    }

    @Test
    public void missingTrackEndsInError() {
        Intent result = setNotificationSound("missing.wav");

        assertEquals(PREFIX + "ERROR", result.getAction());
        // The error message must name the missing file, and no default notification sound may be
        // set.
        assertTrue(result.getStringExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
