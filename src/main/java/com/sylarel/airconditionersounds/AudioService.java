/*
 * Holds at most one MediaPlayer for the Playlist that a bound screen set, and mirrors each
 * PlaybackState into that playlist as well as broadcasting it. PLAY, PREVIOUS and NEXT are ignored
 * until setPlaylist has run. play releases the old player and prepares the new one asynchronously;
 * onPrepared seeks to resumePosition, then starts or pauses by playWhenReady; onCompletion moves
 * on or stops. Load and playback errors go through fail.
 */
package com.sylarel.airconditionersounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's sounds. Screens bind to it for its state and start it with the PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT actions; it broadcasts each change.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name in the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_PLAY = "com.sylarel.airconditionersounds.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.sylarel.airconditionersounds.audio.action.PAUSE";
    static final String ACTION_STOP = "com.sylarel.airconditionersounds.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.sylarel.airconditionersounds.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.sylarel.airconditionersounds.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.sylarel.airconditionersounds.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.sylarel.airconditionersounds.extra.PLAYER_TYPE";
    /**
     * Each broadcast's action is this prefix plus an event name such as STATE_CHANGED.
     */
    private static final String BROADCAST = "com.sylarel.airconditionersounds.broadcast.";
    private static final String EXTRA = "com.sylarel.airconditionersounds.extra.";

    /** Where the next track that is loaded starts, in milliseconds. */
    public int resumePosition;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Guards every player call that needs a prepared player; true only from onPrepared until
     * release.
     */
    private boolean prepared;
    private boolean playWhenReady;
    private AudioItem currentItem;
    /**
     * Kept from the last start intent that carried it, and echoed in every STATE_CHANGED.
     */
    private int playerType;
    private PlaybackState state = PlaybackState.Stopped;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through every branch.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }

        if (ACTION_PLAY.equals(action) && playlist != null) {
            // Without a TRACK_INDEX extra, the playlist's current track is used.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            playWhenReady = true;
            // A paused, prepared player holding the same uri (query ignored) resumes where it
            // stopped without reloading.
            if (state == PlaybackState.Paused && prepared && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                playlist.setCurrentIndex(index);
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing is ignored and playWhenReady stays true, so the track still
            // starts once prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playWhenReady = true;
            // When the playlist can't move, nothing is reloaded.
            if (playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playWhenReady = true;
            if (playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }

        // The system won't restart the service by itself after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Loads the playlist's track at index and plays it once prepared.
     */
    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves the index and the player unchanged.
        if (item == null) {
            return;
        }

        playlist.setCurrentIndex(index);
        // The old player is released first, so at most one exists.
        release();
        currentItem = item;
        // TRACK_CHANGED goes out before loading, while the state is still the old one until
        // Preparing.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.folder, item.uri));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed as soon as setDataSource
                    // returns.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }

            setState(PlaybackState.Preparing);
            // onPrepared or onError follows later; until then prepared stays false.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Some exceptions have no message, so their toString is used.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The resume position is used once, then cleared, so only the first track prepared after
        // it was set seeks.
        if (resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
            resumePosition = 0;
        }

        Intent loaded = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        loaded.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(loaded);
        if (playWhenReady) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track that ends plays the next one the playlist gives for TRACK_ENDED, or stops when
        // there is none.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer doesn't also call
        // onCompletion.
        return true;
    }

    /** Stops, then tells the screens why, so the message stays as their title. */
    private void fail(String message) {
        // Stopping first sends STATE_CHANGED Stopped, so ERROR is the last broadcast the screens
        // receive.
        stop();
        Intent error = new Intent(BROADCAST + "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(error);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }

        // Cleared even with no player, so every getter that checks it falls back.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        Intent changed = new Intent(BROADCAST + "STATE_CHANGED");
        changed.putExtra(EXTRA + "STATE", newState.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public PlaybackState getState() {
        return state;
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

    /** True while a track from the network is loaded. */
    public boolean isStreaming() {
        return player != null && currentItem != null && !currentItem.isAsset();
    }

    public boolean isTrackLoaded() {
        return prepared;
    }

    public int getDuration() {
        // Gives -1 until prepared, including while Preparing.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks are ignored until prepared. POSITION_CHANGED is sent at once, not when the seek
     * completes.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent moved = new Intent(BROADCAST + "POSITION_CHANGED");
            moved.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcast(moved);
        }
    }

    /** The current sound's title, or no_track when none is loaded. */
    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swapping the playlist doesn't touch the loaded player; later indices refer to the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the reported modes are the defaults.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
