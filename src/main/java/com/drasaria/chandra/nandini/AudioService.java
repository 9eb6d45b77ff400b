/*
 * One MediaPlayer at a time. load releases the old player, builds a new one and prepares it
 * asynchronously. onPrepared, onCompletion and onError carry the flow on from there. State lives
 * in state plus the prepared, streaming and pauseWhenPrepared flags, which releasePlayer clears
 * together. setState copies the state into the playlist and restarts the position ticker. The
 * bound AudioCacheService supplies local file paths, and its download broadcasts can start a
 * track. Nothing plays until setPlaylist has given a non-empty list.
 */
package com.drasaria.chandra.nandini;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer: bundled assets (playlist.folder + "/" +
 * uri), files the download cache has stored, and remote URLs (streaming). Screens bind it with
 * the START action and drive it with the play, pause, stop, previous and next actions; it tells
 * them what happens through broadcasts (STATE_CHANGED, POSITION_CHANGED once a second while
 * playing, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.drasaria.chandra.nandini.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Prefix of the cache service's DOWNLOADED and ALREADY_IN_CACHE broadcasts that cacheReceiver
     * listens for.
     */
    private static final String CACHE_BROADCAST = PREFIX + "AudioCache.broadcast.";

    /** Position in ms at which the next track that starts begins; used once, then back to 0. */
    public int startPosition;

    /**
     * Used in onPrepared together with stoppedItem and stoppedPosition.
     */
    private boolean resumePlayback;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. hasTrack requires it, because position,
     * duration and seek are only asked of a prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Set when pause arrives during Preparing. onPrepared then seeks but does not start.
     */
    private boolean pauseWhenPrepared;
    private AudioItem currentItem;
    /**
     * Recorded by stop so a later restart of the same item can resume at stoppedPosition.
     */
    private AudioItem stoppedItem;
    private int stoppedPosition;
    private String nowPlayingText = "";
    /**
     * Echoed in every STATE_CHANGED broadcast. It is updated only by a PLAY command that carries
     * the extra.
     */
    private int playerType;

    /** The download cache, asked for the file of a track it holds. */
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until the service is bound, cache is null, and load treats every remote track as not
            // cached and streams it.
            cache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while Playing. In any other state the chain lapses
            // until setState posts it again.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri == null) {
                return;
            }
            // Only autoplay broadcasts whose uri is in the playlist start playback. If that item
            // is already loaded, play resumes it instead of reloading.
            if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false) && (playlist != null)) {
                int index = playlist.indexOfUrl(uri);
                if (index != -1) {
                    play(index);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADED");
        filter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33, a runtime receiver must declare whether it is exported. NOT_EXPORTED
        // accepts only broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running. The connection is
        // dropped in onDestroy.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the current player type is kept. Without a track index, -1 makes
            // play choose.
            this.playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next(Playlist.AdvanceReason.MANUAL);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted to replay the
        // last command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker and receiver are removed before the player is released, so no callback
        // reaches a released player.
        handler.removeCallbacks(positionUpdater);
        unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    // region Actions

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

    /**
     * Plays the track at index (-1: the playlist's current track, else the first). The track
     * already loaded goes on where it is: a paused one resumes, a playing one plays on.
     */
    private void play(int index) {
        if ((this.playlist == null) || (this.playlist.size() == 0)) {
            return;
        }
        if (! this.playlist.isValidIndex(index)) {
            // Example with 5 tracks and current index 2: index 7 or -1 plays track 2. If the
            // current index is also invalid, track 0 plays.
            index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
        }
        AudioItem item = this.playlist.getItem(index);
        this.playlist.setCurrentIndex(index);
        // Same item means same type, uri and title. Another item, or no player (after stop), goes
        // through load.
        if ((this.player != null) && AudioItem.areSame(item, this.currentItem)) {
            if (this.state == PlaybackState.Paused) {
                if (this.prepared) {
                    this.player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Paused before preparation finished: the deferred pause is cancelled and the
                    // state returns to Preparing. onPrepared will then start playback.
                    this.pauseWhenPrepared = false;
                    setState(PlaybackState.Preparing);
                }
            } else if (this.state == PlaybackState.Preparing) {
                // Still preparing: cancelling the deferred pause is enough. A playing track is
                // left as it is.
                this.pauseWhenPrepared = false;
            }
            return;
        }
        load(item);
    }

    private void pause() {
        // Paused and Stopped are left unchanged.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            setState(PlaybackState.Paused);
        } else if (this.state == PlaybackState.Preparing) {
            // The player cannot be paused before it is prepared, so the pause is deferred to
            // onPrepared. The state already reports Paused.
            this.pauseWhenPrepared = true;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (this.player != null) {
            // Item and position are captured before releasePlayer discards them. If the track was
            // not prepared yet, getPosition gives -1, so onPrepared's position > 0 test skips
            // seeking later.
            this.stoppedItem = this.currentItem;
            this.stoppedPosition = getPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Plays the next track in the playlist's order (reason MANUAL: the user asked; COMPLETED: the
     * track ended). The playlist's repeat mode decides: ONE_TRACK replays an ended track, and past
     * the end ALL_TRACKS wraps round while the other modes stop.
     */
    private void next(Playlist.AdvanceReason reason) {
        if ((this.playlist != null) && (this.playlist.size() > 0)) {
            // A returned index of -1 means there is no next track under the repeat mode, and
            // playback stops.
            int index = this.playlist.next(reason);
            if (index == -1) {
                stop();
            } else {
                load(this.playlist.getItem(index));
            }
        }
    }

    /** Plays the previous track in the playlist's order; at the start ALL_TRACKS wraps round. */
    private void previous() {
        if ((this.playlist != null) && (this.playlist.size() > 0)) {
            // previous moves the playlist's current index, then its current item is loaded.
            this.playlist.previous();
            load(this.playlist.getCurrentItem());
        }
    }

    // endregion

    // region Player

    private void load(AudioItem item) {
        // Releasing first keeps a single player and resets the prepared, streaming and pause flags
        // for the new track.
        releasePlayer();
        this.currentItem = item;
        // A missing or empty title falls back to the uri. Example: title null, uri "a.mp3" gives
        // "a.mp3".
        this.nowPlayingText = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;

        this.player = new MediaPlayer();
        this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);

        // TRACK_CHANGED and the new text go out before the data source is set, so screens switch
        // tracks even if loading then fails and ERROR follows.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        Intent text = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", this.nowPlayingText);
        broadcast(text);

        try {
            if (item.isAsset()) {
                // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(this.playlist.folder + "/" + item.uri);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has returned; the player does not
                // need it open afterwards.
                afd.close();
            } else {
                // A cached path is used only if the file still exists on disk. Otherwise the uri
                // itself is handed to the player and the track streams.
                String path = ((this.cache != null) && this.cache.isCached(item.uri)) ? this.cache.getPath(item.uri) : null;
                if ((path != null) && new File(path).exists()) {
                    this.player.setDataSource(path);
                } else {
                    this.streaming = true;
                    this.player.setDataSource(item.uri);
                }
            }
            // Preparing is broadcast before prepareAsync, so it always precedes the Playing or
            // Paused that onPrepared reports.
            setState(PlaybackState.Preparing);
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        int position = this.startPosition;
        // The stopped position wins over startPosition only when resume is on and the same item
        // was the one stopped.
        if (this.resumePlayback && AudioItem.areSame(this.currentItem, this.stoppedItem)) {
            position = this.stoppedPosition;
        }
        // startPosition applies to one preparation only.
        this.startPosition = 0;
        if (position > 0) {
            mp.seekTo(position);
        }
        // With a deferred pause, the player stays unstarted and the state stays Paused. Only the
        // position is broadcast so screens can show it.
        if (this.pauseWhenPrepared) {
            this.pauseWhenPrepared = false;
            broadcastPosition(position);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        next(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Unable to play " + this.nowPlayingText + " (error " + what + ", " + extra + ")");
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    private void fail(String message) {
        // Release happens before the Stopped broadcast, so receivers never see a stopped state
        // with a live player.
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(error);
    }

    private void releasePlayer() {
        this.handler.removeCallbacks(this.positionUpdater);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
        this.streaming = false;
        this.pauseWhenPrepared = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            // The playlist carries the state too, so holders of the playlist see it without the
            // service.
            this.playlist.playerState = state;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", this.playerType);
        // CURRENT_ITEM is null before the first load.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", this.currentItem);
        broadcast(intent);

        this.handler.removeCallbacks(this.positionUpdater);
        if (state == PlaybackState.Playing) {
            // The first tick comes 1000 ms after Playing begins. Every state change cancels any
            // pending tick first.
            this.handler.postDelayed(this.positionUpdater, 1000);
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, matching filters that declare it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    // endregion

    // region Queries and settings

    public void seekTo(int position) {
        // Ignored until the track is prepared. The new position is broadcast at once instead of
        // waiting for the next tick.
        if (hasTrack()) {
            this.player.seekTo(position);
            broadcastPosition(position);
        }
    }

    /** Position in ms, -1 when no track is loaded. */
    public int getPosition() {
        return hasTrack() ? this.player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is loaded or the player does not know it. */
    public int getDuration() {
        return hasTrack() ? this.player.getDuration() : -1;
    }

    public boolean hasTrack() {
        return (this.player != null) && this.prepared;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /** True while the loaded track comes from the network rather than an asset or a downloaded file. */
    public boolean isStreaming() {
        // streaming is reset by releasePlayer, and a null player also reads as not streaming.
        return (this.player != null) && this.streaming;
    }

    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * True: a track started again after stop goes on from where it was stopped, instead of from
     * startPosition.
     */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept here as well as pushed to the playlist. getRepeatMode falls back to this copy only
        // while there is no playlist.
        this.repeatMode = repeatMode;
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    /** The playlist's mode, which the screens set with the list; the last one set without a list. */
    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : this.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return (this.playlist != null) ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // endregion
}
