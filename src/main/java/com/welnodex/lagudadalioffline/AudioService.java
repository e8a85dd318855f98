/*
 * Plays a playlist's tracks through a single MediaPlayer and drives a small state machine:
 * Stopped, Preparing, Playing and Paused. Start commands choose what to play. playCurrentItem
 * releases the old player, announces the new track and prepares asynchronously; onPrepared,
 * onCompletion and onError then move playback on. Every state change is broadcast with the player
 * type and current item. Audio focus is requested on each start and abandoned on stop. The
 * Playlist object is shared with bound screens, so both sides read and change its current index
 * and modes.
 */
package com.welnodex.lagudadalioffline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one MediaPlayer at a time. Screens bind to
 * it (action audio.action.START) to reach it through a LocalBinder and start it with the actions
 * its get*Action methods return; it reports what it does with broadcasts of category DEFAULT.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Action, broadcast and extra names are built from these prefixes, so senders and receivers
     * must use the full strings.
     */
    private static final String ACTION = "com.welnodex.lagudadalioffline.audio.action.";
    private static final String BROADCAST = "com.welnodex.lagudadalioffline.broadcast.";
    private static final String EXTRA = "com.welnodex.lagudadalioffline.extra.";

    /**
     * The PLAYER_TYPE of the last intent that bound or started the service; state changes carry it
     * back to the screens.
     */
    public int playerType;
    /**
     * Whether a track that another app's sound paused for a moment, a call say, plays on when that
     * sound ends. A screen clears it when the user takes over.
     */
    private boolean continuePlayback;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Holds the title or uri of the last track started; onError reads it to name the failed track.
     */
    private String nowPlayingText = "";
    /**
     * Non-null in Preparing, Playing and Paused, which resume, pause and the position getters rely
     * on; stop always releases it.
     */
    private MediaPlayer player;
    /**
     * Changed only through setState, so every change is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus restarts only a track that a passing loss paused; a track the user
            // paused has continuePlayback cleared.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (continuePlayback && state == PlaybackState.Paused) {
                    resume();
                }
            } else if (state == PlaybackState.Playing) {
                pause();
                continuePlayback = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    };

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous value when the intent has no PLAYER_TYPE extra.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);

        if (getPlayAction().equals(action) && playlist != null) {
            // Without TRACK_INDEX the current index is used, and a negative one falls back to the
            // first track; for example, -1 becomes 0.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0));
            // Play on the paused track resumes it; any other track starts from its beginning.
            if (state == PlaybackState.Paused && AudioItem.sameTrack(playlist.getItem(index), currentItem)) {
                resume();
            } else if (playlist.isValidIndex(index)) {
                playlist.setCurrentIndex(index);
                playCurrentItem();
            }
        } else if (getPauseAction().equals(action)) {
            // Cleared so a later focus gain does not undo the user's pause.
            continuePlayback = false;
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) && playlist != null && playlist.moveToPrevious()) {
            playCurrentItem();
        } else if (getNextAction().equals(action) && playlist != null
                && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            playCurrentItem();
        }
        // START_NOT_STICKY means a service that was killed is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    private void playCurrentItem() {
        // Released first so that at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // Falls back to the uri when the title is null or empty; for example, a track with an
        // empty title shows its uri.
        nowPlayingText = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        // Both broadcasts go out before preparing, so screens update even if setting the data
        // source then fails.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset tracks are opened from the app's assets under the playlist folder, and the
                // descriptor is closed once setDataSource has been given its offset and length.
                AssetFileDescriptor file = getAssets().openFd(Playlist.assetPath(playlist.folder, currentItem.uri));
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Set before prepareAsync so that onPrepared finds Preparing, the state that resume
            // accepts.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to set the source goes through onError, which stops playback and
            // broadcasts the message, just as a playback error does.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starts at once; resume acts only because playCurrentItem left the state at Preparing.
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist's repeat and shuffle modes say which track, if any, comes next.
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            playCurrentItem();
        } else {
            // With no next track, the service stops itself completely.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        String title = nowPlayingText;
        stop();
        // The message fills the unable_to_play_track string with the title or uri of the failed
        // track.
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void resume() {
        // Guards against starting in Stopped, where the player is null, and against starting again
        // while Playing.
        if (state == PlaybackState.Preparing || state == PlaybackState.Paused) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        // Only a playing track can pause; in Preparing or Stopped the call does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state only; screens that are still bound keep the service
        // alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // currentItem is not cleared on stop, so the Stopped broadcast still names the last track.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Repeats stop's cleanup without broadcasting a state change.
        releasePlayer();
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track that is playing stays the current item until another one starts.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setContinuePlayback(boolean continuePlayback) {
        this.continuePlayback = continuePlayback;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the track comes over the network rather than from the app.
     */
    public boolean isStreaming() {
        // currentItem is non-null whenever isPrepared is true, because it is set before any player
        // is created.
        return isPrepared() && !currentItem.isAsset();
    }

    /**
     * In milliseconds; -1 while no track is ready.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 while no track is ready.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Sent only when the seek was applied, with the requested position in milliseconds.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
