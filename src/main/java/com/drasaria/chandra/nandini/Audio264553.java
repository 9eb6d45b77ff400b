/*
 * Presents one audio playlist as a list of tracks with play, pause, skip, seek, shuffle and repeat
 * controls, driving AudioService for playback and AudioCacheService for downloads through intents
 * and bound references. onStart binds both services and registers four broadcast receivers; onStop
 * saves, cancels the cache sync, unbinds and unregisters, so bindings and receivers last only
 * between those calls. An expandable playlist is loaded, expanded and saved by
 * Audio264553_PlaylistManager, which receives playlists through its static current playlist and
 * answers by broadcast; a fixed one is built directly from resource arrays. CacheSyncTask
 * reconciles track cache states with files and the player, and shuffle and repeat modes persist in
 * shared preferences.
 */
package com.drasaria.chandra.nandini;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drasaria.chandra.nandini.AudioService.PlaybackState;
import com.drasaria.chandra.nandini.CacheItem.CacheState;
import com.drasaria.chandra.nandini.Playlist.AdvanceReason;
import com.drasaria.chandra.nandini.Playlist.PlaylistBuilder;
import com.drasaria.chandra.nandini.Playlist.PlaylistSource;
import com.drasaria.chandra.nandini.Playlist.RepeatMode;
import com.drasaria.chandra.nandini.Playlist.ShuffleMode;
import com.drasaria.chandra.nandini.PlaylistAdapter.TrackClickListener;
import com.drasaria.chandra.nandini.PlaylistAdapter.TrackMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * Shows the list of tracks of this audio playlist along with a set of
 * playback controls.
 */
public class Audio264553 extends AndromoActivity
        implements View.OnClickListener, TrackClickListener, TrackMenuListener {
    /**
     * File name for saving an offline copy of the playlist.
     * */
    private static final String PLAYLIST_FILE = "Audio264553_playlist.json";

    /**
     * Name of the preferences file for saving user settings.
     * */
    private static final String PREFS_NAME = "com.drasaria.chandra.nandini.AudioActivity";

    /**
     * Key for saving the current shuffle mode.
     * */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Key for saving the current repeat mode.
     * */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key for persisting the playback state of the playlist.
     * */
    private static final String PLAYING_STATE = "playerState";

    /**
     * Key for persisting the index of the current track.
     */
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Key for persisting the scroll position of the track list.
     * */
    private static final String LIST_INDEX = "listIndex";
    /**
     * A call to {@link Intent#getStringExtra(String)} with this key will return
     * a {@link PlaylistStatus} value.
     */
    private static final String PLAYLIST_STATUS_EXTRA = "com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS";

    /**
     * Request code for permission to set a ringtone.
     */
    private static final int RINGTONE_REQUEST = 1;
    /**
     * Request code for permission to set a notification sound.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    /**
     * Request code for permission to set an alarm sound.
     */
    private static final int ALARM_REQUEST = 3;
    /**
     * Permission setting dialogs for writing settings are handled with
     * {@link android.app.Activity#startActivityForResult(Intent, int)}.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     * GETTING_TRACK_INFO_DIALOG is shown first and its prepare step starts the fetch;
     * showTrackInfo later removes it and shows TRACK_INFO_DIALOG with the result, so the two ids
     * must differ.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private static boolean sEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached for the "material" variant.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Resource id of the app name, with -1 meaning not looked up yet; onCreate fills it once from
     * AppInfo, and both share paths pass it to AppInfo.getAppName when no track text is available.
     */
    int appNameResId = -1;
    /**
     * This activity's color.
     */
    private int toolbarColor;
    /**
     * Pending ringtone request carried across the permission dialog or the write-settings screen:
     * the action code (RINGTONE_REQUEST, NOTIFICATION_REQUEST or ALARM_REQUEST) and the track
     * index. Both are set together and reset to -1 together once the request is carried out,
     * refused or cancelled; onActivityResult resumes only when neither is -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it survives in
     * the saved instance state; the service receiver compares it with the no_track string to
     * decide whether the title is blanked when playback stops.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * This singleton is used for any toasts we may need to display.
     */
    private Toast toast = null;
    /**
     * Color for the highlighted, clickable controls at top.
     */
    private int highlightColor = 0xDFFFFFFF;
    /**
     * Color for secondary controls.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * bindRequested it keeps onStart from binding twice and tells onStop and playTrackAt whether a
     * binding exists.
     */
    private boolean serviceBound = false;
    /**
     * Same role for the cache service connection; onStop unbinds cacheConnection only while this
     * is true.
     */
    private boolean cacheBound;
    /**
     * Tracks whether a request to bind has been made.
     */
    private boolean bindRequested = false;
    /**
     * Receives broadcasts from the playback service.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receives broadcasts from the ringtone-setting service.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives broadcasts from the playlist-managing service.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receives broadcasts from the cache service.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Gates for the ringtone, notification, alarm and share entries of the track menu. Each flag
     * is checked twice, in onCreateTrackMenu before the entry is added and in
     * onContextItemSelected before it is acted on; the ringtone entry also needs hasPhoneService.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Whether the share action is shown in the toolbar.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next run; it flips after each run, so successive runs
     * alternate between hiding and showing the elapsed time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on its main thread; showTrackInfo and the track-info fallback and
     * error tasks are posted through it so their dialog work runs on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Tracks the device's current display rotation.
     */
    private int displayRotation = -1;
    /**
     * Playlist shown in the list. It is replaced by a loaded or expanded list from the playlist
     * manager and, when the service already holds a playlist that isSameAs this one, by the
     * service's own copy so both share current index and state.
     */
    private Playlist playlist;
    /**
     * Reset to null when the cache service disconnects.
     */
    private ActiveSync downloadCache;
    /**
     * Refresh item of the options menu, or null before the menu exists or when the playlist needs
     * no refresh action; showRefreshAction and hideRefreshAction expand and collapse its action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Request to show the refresh progress made while refreshMenuItem was still null;
     * onCreateOptionsMenu consumes it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
     * item or removes it.
     */
    private boolean needRefreshAction;
    /**
     * State of the track-info dialog: whether it is open, its scroll offset and the texts of its
     * sections. All of it is saved in onSaveInstanceState and restored in onCreate so
     * onPrepareDialog can refill the dialog after recreation; showTrackInfo sets it from a fetch
     * result.
     */
    boolean showingTrackInfo;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose information is being fetched. It is parcelled into the saved state, so a
     * recreated activity still counts as restoring track info, and cleared when the result
     * arrives, when the progress dialog is cancelled, or in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled with interruption when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isHtmlChanged: when a live stream's uri equals it, no metadata fetch is
     * started and an empty result is shown instead. Being volatile, a write from any thread is
     * visible to the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.isExpandable for this playlist's resource arrays; when true, onStop saves
     * the playlist file and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or populateList starts playback from track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean awaitingPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again by the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Layout container for the list of tracks.
     */
    protected RecyclerView recycler;
    /**
     * Positions the on-screen views for the playlist.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The service that controls audio playback.
     */
    private AudioService audioService;
    /**
     * Controls background downloads to and cleanup of the playlist cache.
     */
    private AudioCacheService cacheService;
    /**
     * Shows the playback position of the current track.
     */
    private SeekBar seekBar;
    /**
     * Shows the elapsed time of the current track.
     */
    private TextView currentTimeView;
    /**
     * Shows the total time of the current track.
     */
    private TextView totalTimeView;
    /**
     * Shows current playing song at top of screen.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private CacheSyncTask cacheTask;
    private View infoView;

    /**
     * Defines callbacks for binding to the playback service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // We've bound to AudioService, cast the IBinder
            // and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marked bound before the updates below, because updateSeekBar and
            // isPlayingThisPlaylist both read audioService.
            serviceBound = true;
            updateSeekBar();
            // A service already paused when the activity connects gets the blinking elapsed time
            // right away instead of waiting for a state broadcast.
            if (audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. A service with no playlist or an empty one is given
            // this one with resume turned off; a service holding the same playlist keeps its copy,
            // which this activity and its adapter then adopt so index and state are shared. A
            // service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist other = audioService.getPlaylist();
                if (other == null || other.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(other)) {
                    // If the playlists match, use the service's copy.
                    playlist = other;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter)
                            recycler.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(other);
                    }
                }
                // A pending refresh starts the first track once the service is available,
                // whichever branch ran above.
                if (awaitingPlaylistRefresh) {
                    playTrackAt(0);
                    awaitingPlaylistRefresh = false;
                }
            }
            // Indicators are redrawn from the stored modes now that the service exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for binding to the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // The cast relies on the cache service returning a ServiceBinder, the same pattern as
            // the playback connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Asks the service to load the cache index from this activity's own file, then syncs
            // at once; cacheReceiver also listens for the LOADED broadcast and syncs again when it
            // arrives.
            cacheService.requestLoad("Audio264553_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Cleared so onStop does not unbind a connection that is gone.
            cacheBound = false;
            downloadCache = null;
        }
    };

    /**
     * Background task that brings the cache state of the playlist's tracks
     * in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Keep a reference to the host so the task can determine whether
         * playback is active.
         */
        Audio264553 activity;

        /**
         * Analyze the playlist and determine what needs updating.
         */
        @Override
        protected Boolean doInBackground(final Void[] params) {
            // Runs off the main thread and reads the activity's playlist and service fields
            // directly; it writes only to the cache service and reports through its result whether
            // anything changed.
            boolean updated;
            // Nothing is checked unless both a playlist and a bound cache service exist; the
            // result is then false and the list is not refreshed.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during a run takes effect
                // on the next sync.
                boolean doCleanup = CachePreferences.isCacheEnabled();
                boolean doPrefetch = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrent is true when the service plays this playlist; only then is the
                    // service's current item used, otherwise each track is compared with
                    // AudioItem.empty().
                    boolean isCurrent = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = isCurrent
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int count = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked before each track, so a newer syncCache call that
                    // cancels this task stops it between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        final boolean isPlaying = track.isSameAs(current);
                        // Only tracks the cache already knows are corrected here; tracks without
                        // an entry go straight to the playback check below.
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cached = activity.cacheService.getItem(uri);
                            // A track stays marked as downloaded only while the
                            // setting allows it and its file still exists.
                            if (cached.downloaded && !(doCleanup && activity.hasCachedFile(uri))) {
                                // Example: with cleanup enabled and the file present the flag
                                // stays; with cleanup disabled, or with the file gone, a
                                // downloaded track is set back to not downloaded and the list is
                                // marked for refresh.
                                activity.cacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                            // Check for requests to start pre-fetching.
                            CacheState status = cached.state;
                            // A QUEUED track is downloaded without autoplay only when prefetching
                            // is on and the track is downloadable and not a live stream.
                            if (doPrefetch && status == CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.cacheService.download(track.uri, false,
                                            false);
                                }
                            }
                            // If the track is not actually playing,
                            // mark it as stopped so the icon updates correctly.
                            else if ((status == CacheState.PLAYING
                                    || status == CacheState.STREAMING)
                                    && (!isCurrent || !isPlaying)) {
                                // Example: a track still marked PLAYING after the player moved on
                                // to the next track is reset here to STOPPED so its row icon
                                // changes.
                                activity.cacheService.setStatus(uri,
                                        CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current track gets its live state written on each run:
                        // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                        // current track is not touched here.
                        if (isCurrent && isPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    activity.cacheService.setStatus(uri,
                                            CacheState.PLAYING);
                                    updated = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags
                    // are checked.
                    final int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;
                        String uri = track.uri;
                        // Same correction as in the branch above: with cleanup on, a downloaded
                        // flag survives only while the cached file exists, and with cleanup off a
                        // downloaded flag is cleared.
                        if (activity.cacheService.contains(uri)
                                && activity.cacheService.getItem(uri).downloaded
                                && !(doCleanup && activity.hasCachedFile(uri))) {
                            activity.cacheService.setDownloaded(uri, false);
                            updated = true;
                        }
                    }
                }
            } else {
                updated = false;
            }
            // Return true if the cache has been updated.
            return new Boolean(updated);
        }

        /**
         * Update the list display if necessary.
         */
        @Override
        protected final void onPostExecute(final Boolean result) {
            // Runs on the main thread; a cancelled task or a run that changed nothing leaves the
            // list alone, otherwise every row is rebound to show the new cache states.
            if (!isCancelled() && result.booleanValue() && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to undo on cancellation: state changes were written to the cache service as the
         * loop went, and only the list refresh is skipped.
         */
        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Keeps the player controls updated with the state of playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            } else if ("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.drasaria.chandra.nandini.extra.STATE");
                intent.getIntExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                PlaybackState playerState = PlaybackState.valueOf(stateText);
                switch (playerState) {
                    case Playing:
                        // Playing: updateSeekBar resets the range and restarts the one-second
                        // progress loop, then the pause button is shown and blinking stops.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // Stopped: progress and elapsed time go back to zero and the play button
                        // returns.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // If the status text is not "No track", set it
                        // to the empty string so it will hide.
                        if (statusText != null && !statusText
                                .equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        // Preparing: the title comes from the service and the pause button is
                        // shown ahead of playback, with progress reset to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                }
                // After any state change every row is rebound and the cache states are resynced,
                // so row icons follow the player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED".equals(action)) {
                // The player has moved to a new position.
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing; both the bar and the
                    // elapsed text follow it.
                    int seekPosition = intent.getIntExtra("com.drasaria.chandra.nandini.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The "now playing" text has changed.
                String nowPlayingText = intent.getStringExtra("com.drasaria.chandra.nandini.extra.NOW_PLAYING_TEXT");
                // Example: a blank or missing text becomes the no_track string; a real title while
                // stopped becomes "" unless the current title is already "No track", so the title
                // stays hidden after a stop.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, keep the title hidden unless it shows
                    // "No track".
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do; the seek bar is updated on state changes.
            } else if ("com.drasaria.chandra.nandini.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Blinks the elapsed time while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Flips the elapsed time's visibility on each run; does nothing before setCurrentTime
            // has looked the time view up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Update the slider along with the music.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Reads the service position and reschedules itself one second later only while the
            // service reports playing, so the loop ends by itself on pause or stop and
            // updateSeekBar starts it again. A position of -1 means none, and the time then shows
            // 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Implement a listener for messages from the ringtone-setting service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.drasaria.chandra.nandini.SetRingtoneService.ERROR"
                    .equals(action)) {

            }
        }
    }

    /**
     * Implement a listener for messages from the playlist-managing service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // LOADED means the manager has read the saved file into its static current
                // playlist. This flag is decided against the old playlist, before it is replaced:
                // the service is updated only if it has no playlist or holds the one shown so far.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read first and stamped on the loaded list, so modes saved
                // in the file never override the user's current choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode mode = getShuffleMode();
                Playlist loaded = Audio264553_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // Order matters: mergePlaylist carries the service's track and state onto the
                    // new list before populateList shows it and syncCache checks it; the list is
                    // then written back to the file.
                    mergePlaylist(playlist);
                    populateList();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();
                    // startPosition is reset whenever the service receives the new list here.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the seekbar with the current player position.
                    updateSeekBar();
                    // A paused player gets the blinking time back, since replacing the list does
                    // not pass through the state receiver.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If there is no saved version of the playlist, expand it.
                expandPlaylist();
            } else if ("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED means the manager rebuilt the list from the resource arrays; the merge
                // order matches LOADED, without a save here because expandPlaylist already asked
                // the manager to save after expanding.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode mode = getShuffleMode();
                Playlist expanded = Audio264553_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    mergePlaylist(playlist);
                    populateList();
                    syncCache();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress ends whether or not an expanded list was available.
                hideRefreshAction();
            } else if ("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as the name of a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect, ending the refresh progress.
                String code = intent
                        .getStringExtra(PLAYLIST_STATUS_EXTRA);
                if (code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the cache service; the rows follow the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Every LOADED, DOWNLOADED or DELETED broadcast triggers a full resync, which cancels
            // one still running.
            syncCache();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Class names of the parent activities come from a resource array.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker
                .isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        // Add all the standard options.
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share entry is forced onto the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh button is only kept for expandable playlists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is shown now that refreshMenuItem is set.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            // Clearing the field keeps showRefreshAction and hideRefreshAction from touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // Shuffle choices leave handled false, so the item also goes to the superclass and its
            // result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices count as handled only with a playlist; without one the superclass
            // gets the item.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The list position and current track are stored before the playlist is rebuilt,
                // so populateList can restore the scroll position afterwards.
                savePlaybackState();
                expandPlaylist();
                String activityName = this.getActivityTitleForAnalytics();
                String eventName = getEventName();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Only shows the no-current-track message; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // The stop request goes through startService with the service's own stop action;
                // with no service reference nothing is sent, yet the item counts as handled.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Default message indicates that the user is listening
                // to content from this app.
                String message = "";
                // The share text comes from the service's now-playing title when it is a real
                // title, plus the track uri when shouldShareUrl allows; without a track in the
                // service the playlist's current item is described instead, and an empty result
                // falls back to listening to the app. Example: title T with a shareable uri U
                // gives the listening_to text for T, a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Only construct a title if we have a non-default title.
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    message = describeTrack(track);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled == false) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle indicator.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // The submenu radio item matching the stored shuffle mode is checked before the
                // menu shows.
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set the repeat indicator.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                // Starts at the off item, which stays selected if the mode matches no case below.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // onCreateTrackMenu adds each entry with the track index as its item id and the action as
        // its group id, so the id picks the track and the group picks the action; an id of -1 goes
        // to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm follow the same path: without
                    // write-settings access the user is first asked to open the settings screen,
                    // otherwise the storage permission is checked and the sound is set.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(RINGTONE_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsForSet(RINGTONE_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(NOTIFICATION_REQUEST,
                                    trackIndex);
                        } else {
                            requestWriteSettingsForSet(NOTIFICATION_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(ALARM_REQUEST, trackIndex);
                        } else {
                            requestWriteSettingsForSet(ALARM_REQUEST,
                                    trackIndex);
                        }
                    }
                    break;
                // Builds a plain-text share from describeTrack; a missing track or playlist shows
                // an error toast and nothing is shared.
                case 4: // share
                    if (shareAllowed) {
                        Intent shareItem = null;
                        if (playlist != null) {
                            AudioItem track = playlist
                                    .getItem(trackIndex);
                            if (track != null) {
                                String shareTitle = describeTrack(track);
                                // If the title is empty, insert our own message.
                                if (shareTitle.length() == 0) {
                                    shareTitle = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameResId));
                                }
                                shareItem =
                                        new Intent(Intent.ACTION_SEND);
                                shareItem.setType("text/plain");
                                shareItem.putExtra(Intent.EXTRA_TEXT,
                                        shareTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareItem != null) {
                            startActivity(shareItem);
                        }
                    }
                    break;
                case 6: { // track info
                    // Stores the track and opens the progress dialog; onPrepareDialog then starts
                    // the fetch for pendingItem.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            track.type.isLiveStream();
                            pendingItem = track;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                // onCreateTrackMenu offers these items by the track's cache state and the player.
                case 11: { // download
                    // Download-and-play accepts only downloadable, non-live tracks; it goes
                    // through the bound cache service when there is one, otherwise through a
                    // DOWNLOAD intent with AUTOPLAY true.
                    if (playlist != null) {
                        AudioItem track = playlist
                                .getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                // Let the cache service download the track and
                                // start playing as soon as it can.
                                Intent cacheIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            String activityName = this.getActivityTitleForAnalytics();
                            String eventName = getEventName();
                        }
                    }
                    break;
                }
                case 12: { // pre-fetch
                    // Download only: same checks and routes, with autoplay off.
                    if (playlist != null) {
                        AudioItem track = playlist
                                .getItem(trackIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                // Download without starting playback.
                                Intent cacheIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist
                                .getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case 14: { // play now
                    // Play now and stream now both go through playTrackAt with the chosen index.
                    playTrackAt(trackIndex);
                    String activityName = this.getActivityTitleForAnalytics();
                    String eventName = getEventName();
                    break;
                }
                case 15: { // stream now
                    playTrackAt(trackIndex);
                    String activityName = this.getActivityTitleForAnalytics();
                    String eventName = getEventName();
                    break;
                }
                case 16: { // pause
                    // Pause, stop and reset act only on the current track of this playlist while
                    // the service holds it; other rows are ignored. startPosition and the resume
                    // flag are reset before the service is told.
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: { // stop
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: { // reset progress
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        boolean currentTrack = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        // Current track: the player seeks to 0 and the cache's stored progress for
                        // its uri is cleared. Any other track only has its stored progress
                        // cleared, which needs the cache service; rows are rebound when anything
                        // changed.
                        if (currentTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete
                    // Delete goes to the bound service or, without one, to a DELETE intent
                    // carrying the uri.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups return the superclass result directly.
                    return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled, even when a guard above skipped the action.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass to save the view hierarchy.
        super.onSaveInstanceState(savedInstanceState);
        // Save our custom values into the bundle.
        if (pendingItem != null) {
            // Parcelled only when set; onCreate reads it back and treats a non-null value as a
            // fetch to restore.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key must match the one read in onCreate, spelling included.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If we are currently displaying track info, remember how far
        // the user has scrolled the dialog.
        if (showingTrackInfo && infoView != null) {
            // The offset is saved only while the dialog shows; otherwise no offset is stored and
            // onCreate restores 0.
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);
        // The menu and refresh flags are saved so onCreate can keep them when the playlist manager
        // is still busy and it does not recompute them.
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call the superclass.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264553_activity_title);
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The controls layout replaces the stub; setInflatedId(-1), which is View.NO_ID,
            // leaves the inflated root with the id from its own layout.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            // Each control button is wired to onClick; missing buttons are skipped, and play and
            // pause are cached for updatePlayPauseButtons.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create the list view.
        recycler = findViewById(R.id.recycler);
        // Rows keep a fixed size, so content changes do not make the recycler re-measure itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // True when track info was shown or still being fetched.
        boolean restoringTrackInfo;
        // handle rotation state
        if (savedInstanceState != null) {
            // On recreation the info dialog, menu flags and title text come back from the bundle,
            // and restoringTrackInfo is true when the dialog was open or a fetch was pending.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = showingTrackInfo || pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved title is shown again before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        awaitingPlaylistRefresh = false;
        // When the manager is not already loading, the playlist comes from here: an expandable one
        // is loaded in the background with the age limit below, while a fixed one is built
        // synchronously from the resource arrays and shown at once.
        if (!Audio264553_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264553_track_types, R.array.Audio264553_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is involved, force a refresh with an age
                // of 0; otherwise reload after one day.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Audio264553/playlist_746725_633959_264553";
                builder = builder.fromResources(this, R.array.Audio264553_track_files,
                        R.array.Audio264553_track_titles,
                        R.array.Audio264553_track_descriptions,
                        R.array.Audio264553_track_types);
                // Modes come from the stored preferences, not from the resource data.
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                populateList();
            }
        } else {
            // The manager is already working; flags are recomputed only on a fresh start because a
            // recreated activity restored them above, and the refresh progress is shown if an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264553_track_types, R.array.Audio264553_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If we are expanding the track list, display the refresh action.
            if (Audio264553_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Force the correct volume control.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display any ad banners for the main content area.
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

        // Get the screen rotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded once at creation; a null display leaves -1.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colors come from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Start/bind the audio service, if it isn't started already.
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding so a second onStart before the connection
            // callback does not bind again. The cache service is bound under the same guard, so
            // both bindings are made together.
            bindRequested = true;
            Intent intent = new Intent("com.drasaria.chandra.nandini.audio.action.START",
                    null, this,
                    AudioService.class);
            // Player type 0, the same value onClick's play intent sends.
            intent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.drasaria.chandra.nandini.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for notifications of UI changes from the AudioService.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters and nulls all four, so each start registers each receiver once.
            IntentFilter audioFilter = new IntentFilter("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.drasaria.chandra.nandini.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Registers the set-ringtone receiver for notifications when the
        // ringtone has been set or the operation fails.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.drasaria.chandra.nandini.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register for notifications from the playlist manager.
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Register for notifications from the cache service.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.drasaria.chandra.nandini.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }
        // The seek bar is set up now and again when the service connects, since audioService may
        // still be null here.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist state.
        if (playlistExpandable && !Audio264553_PlaylistManager.isSaving(this)) {
            // The playlist is handed to the manager for saving unless a save is already running.
            savePlaylistFile();
        }

        // A pending cache sync is cancelled so it stops reading the fields of a stopped activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds from the audio player service.
        if (serviceBound || bindRequested) {
            // A bind still waiting for its connection, or one whose connection was lost, is
            // released too. Clearing bindRequested lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            // Only a connection that actually arrived is unbound.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unregisters the receiver for messages from the audio player.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregisters the receiver for messages from the ringtone-setting.
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregisters the receiver for messages from the playlist manager.
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Cached view references are dropped so the next update looks them up again, and the
        // refresh progress is collapsed with its pending request cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return: ads are refreshed and the manager's stored
        // status chooses the work, with EXPANDED re-expanding from the resources; any other status
        // than EXPANDED or SAVED triggers nothing.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus mostCurrent =
                    Audio264553_PlaylistManager.getStoredStatus(this);
            if (mostCurrent == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (mostCurrent == PlaylistStatus.SAVED) {
                // Reload if the saved copy is older than one day.
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in infoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset; OK and cancel both mark the dialog
                // as no longer showing.
                infoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // Indeterminate progress while fetching; cancelling it stops the running fetch,
                // forgets the pending track and removes the dialog so a later showDialog creates a
                // fresh one. Without a running task a cancel only dismisses it.
                ProgressDialog progressBar = new ProgressDialog(this);
                dialog = progressBar;
                progressBar.setMessage(getString(R.string.getting_track_info));
                progressBar.setIndeterminate(true);
                progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Only fill in the information if the track info dialog is
            // still showing.
            if (showingTrackInfo && infoView != null) {
                // Runs each time the dialog is shown. An empty title shows the track_has_no_title
                // text; each later section shows its heading, divider line and text only when its
                // value is non-empty and hides all three otherwise.
                TextView text = infoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        text.setText(infoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                {
                    View heading = infoView.findViewById(R.id.artist_heading);
                    View line = infoView.findViewById(R.id.artist_line);
                    TextView artist = infoView
                            .findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(infoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = infoView.findViewById(R.id.album_heading);
                    View line = infoView.findViewById(R.id.album_line);
                    TextView album = infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(infoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = infoView.findViewById(R.id.year_heading);
                    View line = infoView.findViewById(R.id.year_line);
                    TextView year = infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(infoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = infoView.findViewById(R.id.shoutcast_heading);
                    View line = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(infoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                }
                {
                    View heading = infoView.findViewById(R.id.description_heading);
                    View line = infoView.findViewById(R.id.description_line);
                    TextView description = infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(infoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post so it runs after the new text
                            // has been laid out, when the scroll view has content to scroll.
                            final ScrollView view = infoView.findViewById(R.id.scrollview);
                            if (view != null) {
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Start fetching the info for the selected track.
            if (pendingItem != null) {
                // Three routes: live streams fetch stream metadata, bundled asset tracks read
                // their info from an asset file descriptor, and other tracks read it from their
                // uri.
                final AudioItem item = pendingItem;
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml, or a null uri, skips the fetch and shows the
                    // empty result straight away.
                    if (isHtmlChanged(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask mfTask = new MetadataFetchTask(new Audio264553ResultListener(this, item));
                        infoTask = mfTask;
                        mfTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio264553InfoListener displayer = new Audio264553InfoListener(this, item);
                    // If this is within the APK, load the file as an asset.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(displayer);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                path += "/" + fileName;
                            } else {
                                path = fileName;
                            }
                            assetTask.execute(getAssets()
                                    .openFd(path));
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the fetch state is dropped and a
                            // fallback task is posted instead of leaving the progress dialog
                            // waiting.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio264553FallbackTask(this, item));
                            }
                        }
                    }
                    // Otherwise read the track info from its uri.
                    else {
                        FileInfoTask fileTask = new FileInfoTask(displayer);
                        infoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // Without a pending track, as after a cancel, an error task is posted.
                if (uiHandler != null) {
                    uiHandler.post(new Audio264553ErrorTask(this));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remember the list position and playback state.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a fetch that would otherwise report to a destroyed activity; the
        // service reference is dropped as well.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case RINGTONE_REQUEST: {
                // The track index stored before the request is used; an empty result array means
                // the request was cancelled and nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex,
                            android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex,
                            android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // Clear the flag
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // The settings screen only tells us that it was dismissed, so check
        // whether settings can be written now and, if so, resume the
        // pending request.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // Both values were stored by requestWriteSettingsForSet before the settings screen
                // opened; requestStorageAndSet takes over from here and clears them when done.
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    requestStorageAndSet(permissionRequestCode,
                            permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchToolbarColor, int swatchHighlightColor) {
        // Update the toolbar color if we have a usable swatch.
        if (swatchToolbarColor != -1) {
            // -1 marks a missing swatch; only a real color recolors the toolbar field and the
            // music controls background.
            toolbarColor = swatchToolbarColor;
            LinearLayout musicBar =
                    findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        // Called in both cases; a highlight color of -1 makes the highlight come from the toolbar
        // theme.
        applyToolbarColors(swatchHighlightColor);
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackNumber) {
        // No menu for a missing playlist or an invalid index. Item id is the track index and group
        // id the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 to 13 and 19
        // cache actions, 14 to 18 playback.
        if (this.playlist == null || !playlist.isValidIndex(trackNumber)) {
            return;
        }
        AudioItem track = playlist.getItem(trackNumber);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackNumber,
                    Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Only offer ringtones on devices with phone service.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, trackNumber, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackNumber, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackNumber, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackNumber, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The cache and player entries follow the track's kind, its cache state and the player.
        if (track != null) {
            // Without a bound cache service the track is judged against an empty cache item.
            CacheItem cached = cacheService != null ? cacheService.getItem(track.uri) : CacheItem.empty();
            // A downloaded track offers play download and delete; a downloading one offers cancel;
            // any other downloadable track offers download-and-play and download.
            if (track.isDownloadable() && cached.downloaded) {
                menu.add(15, trackNumber, Menu.NONE, R.string.audio_context_menu_play_download);
                menu.add(19, trackNumber, Menu.NONE, R.string.audio_context_menu_delete_download);
            } else if (track.isDownloadable() && cached.state == CacheState.DOWNLOADING) {
                menu.add(13, trackNumber, Menu.NONE, R.string.audio_context_menu_cancel_download);
            } else if (track.isDownloadable()) {
                menu.add(11, trackNumber, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(12, trackNumber, Menu.NONE, R.string.audio_context_menu_download);
            }
            // The current track of this playlist, while the player is not stopped, gets stop and
            // reset plus pause when playing; every other track gets play.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackNumber) && !audioService.isStopped()) {
                if (audioService.isPlaying()) {
                    menu.add(16, trackNumber, Menu.NONE, R.string.audio_context_menu_pause);
                }
                menu.add(17, trackNumber, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, trackNumber, Menu.NONE, R.string.audio_context_menu_reset_position);
            } else {
                menu.add(14, trackNumber, Menu.NONE, R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Start playing the selected track.
        if (position >= 0) {
            // Negative positions are ignored.
            playTrackAt(position);
            String activityName = this.getActivityTitleForAnalytics();
            String eventName = getEventName();
        }
    }

    @Override
    public void onClick(final View v) {
        // Ignore the call if v is null.
        if (v == null) {
            return;
        }
        // Send an intent to the audio service for the chosen control.
        final int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts at its current index, or 0 with
            // no playlist; nothing happens before the service connects.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String activityName = this.getActivityTitleForAnalytics();
                String eventName = getEventName();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next ask the service to move only while it plays this playlist;
            // otherwise just the playlist's current index moves and the rows are rebound, and with
            // no playlist an error toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // If this playlist is playing, tell the player to skip ahead.
            // Otherwise just advance the playlist's current index.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle with a confirming toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }

    /**
     * Changes the track that is playing.
     *
     * @param trackIndex The new track that should be playing.
     */
    private void playTrackAt(int trackIndex) {
        // The index is set first so the adapter and the service see the new current track; without
        // a service reference or an adapter row at that index, only the index moves.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is null until populateList has run.
        PlaylistAdapter adapter =
                (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = adapter != null
                ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Look the title view up again on the next update.
            trackTitleView = null;
            // With a service reference but no live binding, the play intent is also used to bind
            // again and the connection callback updates the seek bar; otherwise it is updated now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Initialize the seek bar to reflect the track currently set in
     * the audio player.
     */
    private void updateSeekBar() {
        // Looked up on every call, since onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only set up the seek bar if we are playing the current
            // playlist.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // With a track, the bar's range is its duration, and the title is filled in only
                // when the title view has not been looked up yet, which playTrackAt and onStop
                // force. Positions and durations of -1 show as 0:00.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the progress loop, which keeps rescheduling itself while the service
                    // plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Replaced on every call. Only drags by the user seek, and only while this
                // playlist plays; the elapsed text follows the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // The buttons follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled while another playlist plays or no service is bound.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Sets the elapsed time text.
     *
     * @param time formatted track time.
     */
    private void setCurrentTime(String time) {
        // Looked up lazily and kept; a missing view is tolerated.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the total time value.
     *
     * @param time formatted track time.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Sets the track title shown above the controls.
     *
     * @param title track title to display.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Example: playing true while the service plays another playlist gives isCurrent false, so
        // play is shown and pause hidden; exactly one of the two is visible whenever both exist.
        boolean isCurrent = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // Only show the play button if this playlist is not playing.
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            // Show the pause button while this playlist is playing.
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the elapsed time blink.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinking and shows the elapsed time.
     */
    private void stopBlinking() {
        // Acts only once the time view is known, and leaves the elapsed time visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and the elapsed time back to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            // Looked up lazily because onStop drops the reference.
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Asks for storage permission if needed, then sets the track as a
     * ringtone, notification or alarm sound.
     */
    private void requestStorageAndSet(final int requestCode, final int trackIndex) {
        // Stored first because the permission result and the rationale dialog both read the
        // request back later.
        permissionRequestCode = requestCode;
        permissionItemIndex = trackIndex;
        // Without storage permission a rationale dialog comes first when the system asks for one,
        // otherwise the permission is requested directly; either way the answer arrives in
        // onRequestPermissionsResult under the action code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission.
                showConfirmDialog(getString(
                                R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                // The positive button requests the permission under the code still
                                // stored in the field; any other button clears the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(
                                                Audio264553.this,
                                                new String[]{Manifest
                                                        .permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // With permission already granted the sound is set now and the pending request
            // cleared.
            switch (requestCode) {
                case RINGTONE_REQUEST:
                    setRingtone(trackIndex,
                            android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setRingtone(trackIndex,
                            android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setRingtone(trackIndex,
                            android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickHandler,
                                   final DialogInterface.OnCancelListener cancelHandler) {
        // One handler serves OK and Cancel and tells them apart by the button argument; dismissing
        // the dialog goes to the cancel handler.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create()
                .show();
    }

    /**
     * Shows a message in the shared toast.
     */
    private void showToast(final String message) {
        // One toast is created and reused, so a new message replaces the one showing instead of
        // queueing behind it; empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets a track as ringtone, notification or alarm sound.
     *
     * @param type     One of the ringtone types.
     * @param position Index of the track in the current playlist.
     */
    private void setRingtone(final int position, final int type) {
        // Checks run in order: external storage mounted, playlist present, valid index, track not
        // a live stream, and phone service for the ringtone type; the first failure shows its
        // toast. The accepted track, the playlist folder and the type go to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if (track != null) {
                    // Live streams cannot be used as ringtones.
                    if (track.type.isLiveStream()) {
                        String text = getTypeLabel(type);
                        String message =
                                getString(R.string.unable_to_set_live_stream, text);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getTypeLabel(type);
            String message =
                    getString(R.string.unable_to_set_no_external_storage, text);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the string corresponding to the specified ringtone type.
     */
    private String getTypeLabel(final int type) {
        String text;
        // Only the three RingtoneManager types used here have labels; any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * Saves the list position, the playback state and the current track.
     */
    private void savePlaybackState() {
        // Uses the activity's own preferences, separate from the PREFS_NAME file holding the
        // modes; nothing is saved before the layout manager exists.
        if (layoutManager != null) {
            // Remember the first completely visible item.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, as with an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the scroll position from the current list view
                    editor.putInt(LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PLAYING_STATE,
                                playlist.playerState.name());
                        int index = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK, index);
                    }
                    // commit writes synchronously, so the values are stored before the pause or
                    // refresh continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the user to allow writing system settings, which is needed to
     * set ringtones.
     */
    private void requestWriteSettingsForSet(final int requestCode,
                                            final int position) {
        // Stored before the dialog because the settings screen answers only through
        // onActivityResult.
        permissionRequestCode = requestCode;
        permissionItemIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings page for this package; on return
                                // onActivityResult checks canWriteSettings again.
                                intent.setData(Uri.parse("package:com.drasaria.chandra.nandini"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    /**
     * Set the repeat mode, save the preference, and display the associated
     * alert.
     */
    private void setRepeatMode(final RepeatMode mode,
                               final String message) {
        // Applied to the service and the playlist, shown, then stored under REPEAT_MODE; menu
        // callers pass null and show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Check whether the current audioplayer playlist matches our current
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False without a service or a playlist.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Set the shuffle mode, save the preference, and display the associated
     * alert.
     */
    private void setShuffleMode(final ShuffleMode mode, final String message) {
        // This playlist is reshuffled whenever shuffle is chosen. The service's playlist gets the
        // mode too but is reshuffled only when its order differs; when both are the same object
        // the first shuffle already gives them the same order, so it is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null
                    || !currentPlaylist.hasSameOrder(playlist))) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the indicator to shuffle or list order.
     */
    private void updateShuffleIndicator(final ShuffleMode mode) {
        // SHUFFLE only changes the tint to the highlight color and keeps the current drawable; the
        // other modes set the shuffle icon with the normal tint.
        ImageButton shuffle = findViewById(
                R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the indicator to repeat, repeat one, or no repeat.
     */
    private void updateRepeatIndicator(final RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the
        // highlight tint, OFF with the normal one.
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Reads the repeat mode from the preferences, falling back to the
     * playlist, the service or OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        // Read from the PREFS_NAME file with OFF as the default; a stored name that is not a
        // RepeatMode constant makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads the shuffle mode from the preferences, falling back to the
     * playlist, the service or SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        // Read from the PREFS_NAME file with SEQUENTIAL as the default; a stored name that is not
        // a ShuffleMode constant makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private boolean canWriteSettings() {
        boolean proceed = true;
        // Before Android M writing settings needs no runtime grant, so true is returned; from M on
        // the system setting decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            proceed = Settings.System.canWrite(this);
        }
        return proceed;
    }

    /**
     * Returns false only for devices without phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        // No TelephonyManager counts as having phone service; otherwise PHONE_TYPE_NONE means
        // none.
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Asks the playlist manager to load the saved playlist, expanding it
     * again if it is older than the given age.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for this request;
        // NOT_LOADED leads to expandPlaylist.
        Intent expandIntent = new Intent("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.action.LOAD",
                null, this, Audio264553_PlaylistManager.class);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(expandIntent);
    }

    /**
     * Asks the playlist manager to build the playlist from the resources,
     * expand it and save it.
     */
    void expandPlaylist() {
        Intent expandIntent = new Intent("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio264553_PlaylistManager.class);
        // An empty playlist with this path, source and modes is handed to the manager through its
        // static current playlist before the service starts; the intent carries the resource
        // arrays to fill it, the file name, and the request to save after expanding.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio264553/playlist_746725_633959_264553";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio264553_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264553_track_files);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264553_track_titles);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264553_track_descriptions);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264553_track_types);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The progress stays until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
        // arrives.
        showRefreshAction();
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.drasaria.chandra.nandini.Audio264553.PlaylistManager.action.SAVE",
                null, this, Audio264553_PlaylistManager.class);
        saveIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Published before the save starts, so the manager saves this list.
        Audio264553_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the playlist in the list view and restores the scroll position.
     */
    void populateList() {
        if (recycler != null) {
            // The first call creates the adapter with this activity as click and menu listener;
            // later calls only swap the playlist in.
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio264553));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            // The saved scroll position is restored each time the list is shown.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (awaitingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // A pending refresh plays track 0 when the service is stopped, or paused on
                // another playlist; by operator precedence this reads isStopped() || (isPaused()
                // && !isCurrent).
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
                awaitingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Carries the current track and playback state of the service's
     * playlist over to the new playlist and hands it to the service.
     */
    private void mergePlaylist(final Playlist newList) {
        // Callers assign the new list to playlist before calling, so playlist and newList are the
        // same object here.
        if (audioService != null && newList != null) {
            Playlist otherList = audioService.getPlaylist();
            if (otherList != null) {
                Playlist.checkConsistency();
                // When the service's list matches this one its index is left alone; when it
                // neither matches nor isSameAs the new list, the method returns and the service
                // keeps its list.
                if (!otherList.matches(playlist)) {
                    if (!otherList.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is trusted only if the item there is the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // item, then by uri. Example: index 3 in the old list, item now at 5 in the
                    // new one, so indexOf gives 5.
                    int newIndex = otherList.getCurrentIndex();
                    // If the service's current track does not match its
                    // index, look it up by item, then by uri.
                    if (newIndex == -1 || !AudioItem
                            .areSame(otherList.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService
                                .getCurrentItem();
                        if (current != null) {
                            newIndex = newList.indexOf(current);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUrl(current.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied whenever the service has a list.
                newList.playerState = audioService.getState();
            }
            // The service takes the new list in every case that reaches here.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows the refresh progress, or remembers to show it once the menu
     * item exists.
     */
    private void showRefreshAction() {
        // With the menu item present its action view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh progress.
     */
    void hideRefreshAction() {
        // Collapses the item when present and clears any pending request in both cases.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns true if the url differs from the last one that failed.
     */
    private boolean isHtmlChanged(final String url) {
        // A null uri counts as unchanged, so no fetch is started for it.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns true if the cached file of the given uri exists.
     */
    private boolean hasCachedFile(final String uri) {
        // True only with a bound cache service, a non-empty uri and an existing file at the
        // service's path for it.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Starts a new cache sync in place of one still running.
     */
    private void syncCache() {
        // Only one sync is tracked: the previous one is cancelled with interruption and a new one
        // starts with a fresh activity reference.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Build "listening to" messages that show the track title and other info.
     */
    private String describeTrack(final AudioItem track) {
        // Example: title "Intro", artist "Band", no album, year "Y" gives "Intro (Band, Y)"; a
        // title-less track uses its uri, and a shareable uri follows the title after a space. The
        // text is wrapped in the listening_to string even when empty.
        String message = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                message = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (track.shouldShareUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    message = track.uri;
                }
            }
        }
        message = getString(R.string.listening_to, message);
        return message;
    }

    void showTrackInfo(final AudioItem track, final TrackResult info) {
        // The fetch references are cleared at once; the dialogs are switched in a post on
        // uiHandler.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Identity check against TrackResult.empty(): an empty result shows just the
                    // track title and a blank stream section.
                    if (info == null || info == TrackResult.empty()) {
                        infoTitle = track.title;
                        infoShoutcast = "";
                    } else {
                        String lineSeparator = System
                                .getProperty("line.separator");
                        // Add the stream title as a second line.
                        if (info.getSongTitle().length() > 0) {
                            // Example: track title "Station" and song title "Song" give "Station",
                            // an empty line, then "Song".
                            infoTitle = track.title + lineSeparator
                                    + lineSeparator + info.getSongTitle();
                        } else {
                            infoTitle = track.title;
                        }
                        // Set up the shoutcast information string.
                        String status =
                                info.status != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline);
                        // A status of 0 reads as offline; the section then lists current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        infoShoutcast = status
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked, the description comes from the track,
                    // and the scroll offset restarts at 0.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = track.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isHtmlChanged(track.uri);
                }
            });
        }
    }

    private void applyToolbarColors(final int swatchHighlightColor) {
        // Save the color for highlighted buttons.
        if (swatchHighlightColor == -1) {
            // -1 means no swatch: the highlight becomes the contrast color of the toolbar theme's
            // primary color, or keeps its previous value when the theme id is 0.
            int themeResId = ThemeUtils.getThemeResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                highlightColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this,
                        themeResId));
            }
        } else {
            highlightColor = swatchHighlightColor;
        }
        // Secondary controls start with the same color.
        normalColor = highlightColor;
        // normalColor, equal to the highlight so far, becomes the theme primary blended with it
        // when a theme exists; play, pause, prev, next and the texts take the highlight, shuffle
        // and repeat the normal color.
        int themeResId = ThemeUtils.getThemeResourceId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            int color = ThemeUtils.getPrimaryColor(this, themeResId);
            normalColor = ThemeUtils.blendColors(color, highlightColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusText = findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(highlightColor);
        }
        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(highlightColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(highlightColor);
        }
    }

    private static String getEventName() {
        // Lower-cases the fixed type, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

}
