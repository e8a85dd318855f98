/*
 * Handles each start on its own AsyncTask. onStartCommand reads three extras, setSound copies and
 * registers the track in the background, and onPostExecute then broadcasts the outcome on the main
 * thread and stops the service for that start.
 */
package com.welnodex.lagudadalioffline;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the phone's default ringtone, notification sound or alarm sound: copies
 * it to the shared folder for that kind of sound, adds it to the media store and hands its media
 * uri to RingtoneManager. Broadcasts RINGTONE_SET when done, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends Service {

    /**
     * Begins both the extra keys this service reads and the actions it broadcasts.
     */
    private static final String PREFIX = "com.welnodex.lagudadalioffline.SetRingtoneService.";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type is given, the track becomes the phone ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Copying can take a while for a track on the web, so it runs off the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... nothing) {
                // Any IOException or RuntimeException becomes a message instead of escaping, so a
                // failed copy still sends a broadcast and still stops the service.
                try {
                    setSound(item, folder, type);
                    return null;
                } catch (IOException | RuntimeException e) {
                    // The message is the exception's class name followed by its detail, if it has
                    // one.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String errorMessage) {
                // A null message means success and sends the "RINGTONE_SET" action; any other
                // value sends "ERROR".
                Intent result = new Intent(PREFIX + (errorMessage == null ? "RINGTONE_SET" : "ERROR"));
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // On success this extra is present but null.
                result.putExtra("com.welnodex.lagudadalioffline.extra.ERROR_MESSAGE", errorMessage);
                sendBroadcast(result);
                // Passing this start's id leaves the service running when a later start has
                // arrived; that later start's own task stops it.
                stopSelf(startId);
            }
        }.execute();
        // If the process is killed, the request is not retried.
        return START_NOT_STICKY;
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Only the last path segment is kept: "track1.wav" stays "track1.wav", and a web address
        // ending in "/b.mp3" gives "b.mp3".
        String name = new File(item.uri).getName();
        // TYPE_NOTIFICATION goes to Notifications and TYPE_ALARM to Alarms; every other type,
        // including TYPE_RINGTONE, goes to Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three sound flags is true for the three known types, and the track is
        // never marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();

        // Other tracks than assets are read from their address.
        try (InputStream in = item.isAsset() ? getAssets().open(Playlist.assetPath(folder, item.uri))
                : new URL(item.uri).openStream()) {
            Uri uri;
            OutputStream out;
            // From Android 10 the row is inserted first, and the file is written through the uri
            // that the insert returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store names and places the file in the shared folder itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = resolver.openOutputStream(uri);
            } else {
                // Before Android 10 the file is written straight into the public folder, and
                // mkdirs creates that folder when it is missing.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                out = new FileOutputStream(file);
                // The row is inserted after the file is opened, with DATA holding the file's
                // absolute path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try {
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the
                // stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            // Runs only after the full copy has finished and out is closed. By then the uri points
            // at complete data.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
