/*
 * Runs one audio category screen: a RecyclerView track list, playback through a bound
 * AudioService, and per-track download state through a bound AudioCacheService. onCreate wires the
 * controls and either builds the playlist from resource arrays or asks Audio264551_PlaylistManager
 * for a saved copy, which comes back as a broadcast. onStart binds both services and registers the
 * receivers; onStop may save the playlist, then unbinds and unregisters them. Player broadcasts
 * update the seek bar, times, buttons and title only while the service plays this screen's
 * playlist, and CacheSyncTask reconciles row states in the background. Shuffle and repeat modes
 * live in shared preferences and are reapplied to each loaded playlist.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

// class to control the overall activity for an audio category
public class Audio264551 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, View.OnClickListener
{
    // Constants
    protected static final String LOG_TAG = "Audio";
    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate.
     * GETTING_TRACK_INFO holds the AudioItem whose info lookup was still pending; finding it on
     * restore holds back playlist expansion.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Cache file name handed to AudioCacheService.requestLoad each time the cache service
     * connects.
     */
    private static final String CACHE_FILE_NAME = "Audio264551_cache.dat";
    /**
     * File name the playlist manager is given for loading, saving and expanding this screen's
     * playlist; each manager intent built here carries it.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio264551_playlist.json";
    /**
     * Path set on each PlaylistBuilder created here, both for the list built from resources in
     * onCreate and for the shell sent with an expand request.
     */
    private static final String PLAYLIST_PATH_NAME = "Audio264551/playlist_746725_633959_264551";
    /**
     * Keys in the activity's private preferences written by savePosition; bindPlaylistAdapter
     * reads the list index back to restore the scroll position.
     */
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys for the deferred refresh-animation flag, the refresh-action flag, the expandable
     * flag and the title text, all saved in onSaveInstanceState and restored in onCreate.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Maximum playlist age for loadPlaylist: 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     * onCreate passes 0 instead while a track info dialog is showing or its lookup is pending.
     */
    private static final long EXPANDED_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Dialogs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog: DIALOG_TRACK_INFO shows the track
     * details, while preparing DIALOG_GETTING_TRACK_INFO is what starts the info lookup.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request codes
    private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

    // Permission codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The three permission codes serve both as requestPermissions request codes and as
     * pendingSoundType values; requestSoundPermission and onRequestPermissionsResult map 1, 2 and
     * 3 to the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Context menu group ids. Each entry's item id is the track index, so onContextItemSelected
     * switches on the group and reads the track from getItemId. DOWNLOAD carries the
     * download-and-play label and requests autoplay; STREAM carries the plain download label and
     * does not.
     */
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_STREAM = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PREPARE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // List view status
    int appNameResId = -1;
    /**
     * Toolbar background colour received in onToolbarSwatchReady, also painted onto the music
     * controls layout.
     */
    private int toolbarColor;

    // Permission state
    private int pendingSoundType = -1;
    /**
     * Sound type and track waiting on the write-settings or storage permission flow; -1 in both
     * means nothing is pending, and each way the flow ends resets them to -1.
     */
    private int pendingTrackIndex = -1;

    // Overall status state
    private String statusText;

    // Player type
    private PlayerType playerType = PlayerType.STREAM;

    // UI control view cache
    private View trackInfoView;
    /**
     * Set in onCreate; playTrack, the receivers and several handlers call
     * playlistView.getAdapter() directly, so the view must exist before they run.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refresh action item, kept only while needRefreshAction holds. While it is null,
     * startRefreshAnimation records startProgressWhenReady instead, and onCreateOptionsMenu starts
     * the animation once the item exists.
     */
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * Tint for the transport controls, title and time labels; the initial value lasts until
     * applyTheme replaces it, and dimColor is derived from it there.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it. It is saved
     * across recreation, and onCreate skips playlist expansion while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Records that a refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu acts on it and both animation methods clear it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists,
     * and it is restored from saved state.
     */
    private boolean needRefreshAction;

    // Service binding state
    private AudioService audioService;
    /**
     * serviceBound is set only by onServiceConnected. bindRequested marks a bindService call whose
     * connection may still be pending, so onStart does not bind twice and onStop can release
     * either kind of binding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver lives from onStart to onStop; a null field means unregistered, which the null
     * checks in onStart rely on to avoid registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Playlist status
    private Playlist playlist;
    /**
     * Whether the track resources describe a playlist the manager must expand; it decides
     * load-or-build in onCreate, auto-save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next adapter bind or service connection starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;

    // Cache status
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The single live sync pass; syncCache cancels it before starting a replacement, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private ActiveSync downloadCache;

    // UI features
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches checked both when building a track's context menu and again when handling
     * the chosen entry, so an entry can only act while its switch is on.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu shows share as an always-visible action or removes it.
     */
    private boolean shareInMenu = true;

    // UI playback state
    private SeekBar seekBar;
    /**
     * Flipped on each blinker tick: the current-time label is shown when the value is true before
     * the flip and hidden when it is false, so the label alternates while paused.
     */
    private boolean blinkOn = false;
    /**
     * Time label views found lazily by setCurrentTime and setTotalTime on first use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Shared preferences
    private static final String SHARED_PREFS_NAME = "com.drasaria.chandra.nandini.AudioActivity";
    /**
     * Preference keys holding the shuffle and repeat enum names; loadShuffleMode and
     * loadRepeatMode turn them back with valueOf.
     */
    private static final String SHARED_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SHARED_REPEAT_MODE = "REPEAT_MODE";

    // Misc
    private final Handler handler = new Handler();
    /**
     * Texts shown by the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and they travel through the saved state so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Non-null means a lookup is pending, so it is parcelled
     * into the saved state; showTrackInfo and a cancelled progress dialog clear it.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch returned TrackResult.empty(); preparing the
     * progress dialog skips refetching that URI. It is written in the task listener and read when
     * the dialog is prepared.
     */
    volatile String lastBadHtml;
    /**
     * Cached title view. playTrack and onStop null it, and refreshSeekBar sets the title from the
     * service only while it is null, so the title is refreshed once after each new play request or
     * restart.
     */
    private TextView titleView;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // UI state
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent
     * activity can be reached.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Toggles the current-time label each time it runs. It is started when playback pauses and
     * stopped, with the label forced visible, on Preparing, Playing and Stopped.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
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
     * Refreshes the seek bar and current time from the service and reposts itself one second later
     * only while the service reports playing, so the chain ends on the first tick after playback
     * stops. refreshSeekBar starts the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    // Position is read once per tick so the bar and the label show the same value.
                    int position = audioService.getPosition();

                    // -1 means the service has no position yet; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // in ms
                    }
                }
            }
        }
    };

    // Connection to the Audio service

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the reference the ServiceBinder carries; the cast relies on
            // the service returning a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // The seek bar is drawn before the playlist reconciliation below, using whatever
            // playlist the service already had.
            refreshSeekBar();

            // Playback may have been paused while we were disconnected, so
            // start blinking the current time again

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation runs only once this screen has a playlist of its own.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, adopts this screen's list from
                // position 0 without resuming a saved position.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {

                    // If the service's playlist is the same as ours, use the service's copy
                    if (playlist.isSameAs(audioPlaylist)) {
                        // Adopting the service's own object means later index and mode changes
                        // here act on the list the service plays; the adapter switches to it so
                        // rows show the service's current index.
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // Update adapter with the playlist of the service
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A refresh asked for before the service connected starts the first track now that
                // the service exists.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from the service's list.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Only the flag drops; audioService keeps its last reference, and onStop still unbinds
            // because bindRequested stays set.
            serviceBound = false;
        }
    };

    // Connection to the Audio cache service

    private ServiceConnection cacheConnection  = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the cache service the same way as the player connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // Request load (if not loaded)
            cacheService.requestLoad(CACHE_FILE_NAME);
            // The sync pass runs right away on whatever records the cache holds;
            // AudioCacheServiceReceiver starts another pass when the cache broadcasts LOADED,
            // DOWNLOADED or DELETED.
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            downloadCache = null;
        }
    };

    // Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts
         * from the audio service; onStart registers it with TRACK_CHANGED as well.
         */
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If current playlist is not playing, ignore all audio service broadcasts

            if (!isPlayingCurrentPlaylist()) {
                // Another screen's playlist is playing, so its state must not drive this screen's
                // controls.
                return;
            }

            if ("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries the name of a PlaybackState constant, turned back with
                // valueOf below.
                String stateStr = intent.getStringExtra("com.drasaria.chandra.nandini.extra.STATE");
                intent.getIntExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // A new track is loading: show the service's now-playing text, the pause
                    // button and a steady 0:00 on a zeroed bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // Playing: refreshSeekBar resets the range, position and the one-second
                    // updater, and the label stops blinking.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused: the play button returns and the time label starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it may need finding again here.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no-track placeholder,
                        // so the placeholder survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows and resyncs cache states, so the PLAYING,
                // STREAMING or PAUSED marker follows the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                syncCache();
            } else if ("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts set the bar and the label from the same value.
                    int seekPosition = intent.getIntExtra("com.drasaria.chandra.nandini.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.drasaria.chandra.nandini.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. A non-empty one arriving while the
                // service is stopped is blanked unless the title already reads the placeholder:
                // stopped with title "Song A" gives ""; stopped with the placeholder showing keeps
                // the incoming text.
                if (npText == null || npText.length() == 0) {
                    npText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {

                        // A text change may arrive just after the music stops; don't show it then

                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                npText = "";
                            }
                        }
                    }
                }

                setTrackTitle(npText);
            } else if (!"com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED".equals(action)
                    && "com.drasaria.chandra.nandini.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast that carries a message puts it in the title.
                String message = intent.getStringExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Any cache LOADED, DOWNLOADED or DELETED broadcast starts a fresh sync pass so row download
     * states follow the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    /**
     * Reacts to the playlist manager's load, expand and error broadcasts; the playlist itself is
     * taken from Audio264551_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Starts true and drops when the service is missing or busy with a different list;
                // since a null service also makes it false, the service calls guarded by it below
                // only run with a service present.
                boolean playClickedTrack = true;

                // If we were playing a track from another list when this list
                // finished loading, don't start playing the clicked track...

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playClickedTrack = false;
                }

                // Modes are read before the swap so the loaded list takes the stored preferences
                // rather than its own field values.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio264551_PlaylistManager.getCurrentPlaylist();

                // A null list from the manager leaves the screen as it was.
                if (loadedPlaylist != null) {

                    // Reapply the current mode preferences

                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // setPlaylistForService carries the service's current track over, or leaves a
                    // foreign list alone; rebinding the adapter then resyncs the cache and
                    // restores the scroll position.
                    setPlaylistForService(playlist);
                    bindPlaylistAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Hands the loaded list back to the manager with a SAVE request.
                    savePlaylist();

                    // Only when the service was idle or already on this list does it switch to the
                    // new object, starting from position 0.
                    if (playClickedTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar is redrawn against the new list object.
                    refreshSeekBar();

                    // If the service sits paused on this list, the time label resumes blinking.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be loaded, so the list is built again by expansion.
                expandPlaylist();
            } else if ("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED minus the save, since expandPlaylist already asked
                // the manager to save after expanding; the refresh animation stops whether or not
                // a list came back.
                boolean playClickedTrack = true;

                // If we were playing a track from another list when this list finished
                // loading, don't start playing the clicked track...

                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playClickedTrack = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist = Audio264551_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistForService(playlist);

                    bindPlaylistAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playClickedTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen here: it stops the refresh animation
                // that expandPlaylist started.
                String statusName = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        // Receiver for set ringtone broadcasts

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.drasaria.chandra.nandini.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Loads playlist data into RecyclerView
    void bindPlaylistAdapter()
    {
        // Without a list view nothing happens, including the sync and refresh steps below.
        if (playlistView != null) {
            // The first bind creates the adapter with this activity as track-click and menu
            // listener and the audio264551 row layout; later binds swap the list into the existing
            // adapter.
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264551));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Rows just changed, so cache states are resynced for the new list.
            syncCache();

            // Reset the scroll position to the previous index

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // Index written by savePosition; 0 when nothing was saved yet.
                int index = prefs.getInt(SAVED_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending refresh plays track 0 when the service is stopped, or paused on a
            // different list; a pause on this same list is left for the user to resume. Once the
            // service is present the flag clears either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrentBoundedPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && isCurrentBoundedPlaylist == false)) {
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    // Plays a track in the active playlist
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The current index moves even when the item lookup below finds nothing.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            // The item is read through the adapter; a play request goes out only when both it and
            // the service are present.
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {
            // The service takes this list from position 0 without resuming before the play intent
            // is sent.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Explicit intent: the action comes from the service and the component is the
            // service's own class, with the track index as an extra.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", trackIndex);

            startService(serviceIntent);

            // Nulled so the next refreshSeekBar sets the title from the service's now-playing
            // text.
            titleView = null;

            // The same play intent doubles as the bind intent when no connection exists yet;
            // onServiceConnected then refreshes the seek bar.
            if (serviceBound == false) {
                bindRequested = true;

                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    // Shows the track information dialog
    void showTrackInfo(final AudioItem ai, final TrackResult info)
    {
        // Clearing both first means onSaveInstanceState no longer parcels a pending lookup once
        // results are in.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // UI work is posted to the handler, which was created with the activity on the main
            // thread, so the dialog calls run there whatever thread the task listener calls from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lineSeparator;
                    boolean hasTrackInfo;

                    // Closes the progress dialog and drops its cached instance before the details
                    // dialog opens, so the next lookup gets a fresh progress dialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    lineSeparator = System.getProperty("line.separator");
                    // Emptiness is checked by reference against TrackResult.empty(). A null info is
                    // treated the same way, and both give a title-only dialog.
                    hasTrackInfo = info != null && info != TrackResult.empty();

                    if (hasTrackInfo) {

                        // Append the stream title to the track title if there is one

                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Morning Show" and song "Track X" give "Morning
                            // Show", a blank line, then "Track X".
                            trackInfoTitle = ai.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }

                        // Five lines joined by the line separator: online or offline (a non-zero
                        // status means online), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate, each through its string resource.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSeparator + getString
                                        (
                                                R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners
                                        ) + lineSeparator + getString
                                        (R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString
                                        (R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString
                                        (R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }

                    // These three sections stay hidden, since onPrepareDialog shows a section only
                    // for non-empty text; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;

                    // A fresh dialog starts at the top; onSaveInstanceState overwrites this with
                    // the live scroll if the activity is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog reuses a dialog created earlier for this id and calls
                    // onPrepareDialog, which reads the fields just set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(ai.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml: with lastBadHtml "x", the URI
     * "y" gives true, "x" gives false and null gives false.
     */
    private boolean isNewBadHtml(final String uri)
    {
        boolean newHtml;

        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                newHtml = true;
            } else {
                newHtml = false;
            }
        } else {
            newHtml = false;
        }

        return newHtml;
    }

    // Checks whether the cached copy of the given URI exists on disk
    private boolean isCachedFileOnDisk(String uri)
    {
        // True only with a bound cache service, a non-empty URI and an existing file at the path
        // the cache service maps that URI to.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True when the service is present and its playlist isSameAs this screen's list; most updates
     * driven by the service check this first.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playingCurrent;

        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            playingCurrent = true;
        } else {
            playingCurrent = false;
        }

        return playingCurrent;
    }

    // Update the play/pause buttons when the service connection/audio state changes
    private void updatePlayPauseButtons(boolean playing)
    {
        // A playing service on another list still leaves the play button showing here.
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Play and pause take turns: when both views exist, exactly one of them is visible after
        // this call.
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Updates the current time of the current playlist
    private void refreshSeekBar()
    {
        // Looked up on each call because onStop nulls seekBar.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Disabled while no service is known or another list plays, so dragging cannot seek
            // another screen's track.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, and its progress values are positions
                    // on the same scale.
                    seekBar.setMax(audioService.getDuration());

                    // Sets the title once after playTrack or onStop cleared titleView.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // -1 from the service means no position yet; bar and label reset to zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // -1 duration shows 0:00 as the total.
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The one-second updater starts only while playing; progressUpdater stops
                    // reposting itself once playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // in ms
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while it plays this list, but the label
                // follows the drag either way; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons are synced with the service's play state last.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // Method to call AudioService to set the playlist
    private void setPlaylistForService(Playlist p) {
        // Needs both a service and a list; otherwise nothing is handed over.
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service's list matches this screen's current list it is handed over
                // directly. Otherwise the hand-over goes ahead only if the new list isSameAs the
                // service's; a service busy with a foreign list keeps it untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(p)) {
                        return;
                    }

                    // Carry over the track the service is on into the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is trusted only if the item there is the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by URI. Example: service index 3, but its current item sits at
                    // 5 in p, so p's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = p.indexOf(current);

                            if (index == -1) {
                                index = p.indexOfUrl(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not found (-1) leaves p's current index as it was.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state before the hand-over.
                p.playerState = audioService.getState();
            }

            // The hand-over resets the start position to 0.
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onTrackClick(final int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Gives "audio_event": LOG_TAG "Audio" lower-cased, then "_event".
     */
    private static String eventName()
    {
        return LOG_TAG.toLowerCase() + "_event";
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        // Entries are built only for a valid index; each uses the track index as its item id,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem ai = playlist.getItem(trackIndex);

            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // Track info is offered only when the row has an item; otherwise the header falls
                // back to the generic menu title.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone as hasCellular reports it.
            if (ringtoneEnabled && hasCellular()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }

            if (ai != null) {
                // True only when the service plays this list and this row is its current index;
                // the && order means audioService is non-null whenever this is true, which the two
                // calls below rely on.
                boolean isCurrentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex);

                // Play is offered for each row with an item, whatever its state.
                menu.add(CONTEXT_MENU_GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);

                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(CONTEXT_MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack && !audioService.isStopped()) {
                    menu.add(CONTEXT_MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                }

                // Download entries follow the track's cache state. Live streams are never downloaded.
                if (ai.isDownloadable() && ai.type.isLiveStream() == false) {
                    // Without a bound cache service the state counts as NONE, which leads to the
                    // two download entries.
                    CacheItem.CacheState cacheState = cacheService != null ? cacheService.getStatus(ai.uri) : CacheItem.CacheState.NONE;

                    // An in-flight download offers cancel; a cached track offers play-download and
                    // delete; any other track offers download-and-play and plain download.
                    if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheService != null && cacheService.isCached(ai.uri)) {
                        menu.add(CONTEXT_MENU_GROUP_PREPARE, trackIndex, 0, R.string.audio_context_menu_play_download);
                        menu.add(CONTEXT_MENU_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CONTEXT_MENU_GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                // Reset position appears for the current track, or for any track the cache keeps a
                // record of.
                if (isCurrentTrack || (cacheService != null && cacheService.contains(ai.uri))) {
                    menu.add(CONTEXT_MENU_GROUP_RESET, trackIndex, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    private boolean hasCellular()
    {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager localTelephonyManager = (TelephonyManager) getSystemService("phone");
        boolean cellAvailable;

        if (localTelephonyManager != null) {
            // PHONE_TYPE_NONE means no telephony radio; a missing telephony manager counts as
            // cellular.
            if (localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                cellAvailable = false;
            } else {
                cellAvailable = true;
            }
        } else {
            cellAvailable = true;
        }

        return cellAvailable;
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;

        // Before API 23 (M) writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title string used for analytics, the same one shown in the toolbar.
        return getString(R.string.Audio264551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns here from the system write-settings screen: if the grant now exists and a request is
     * pending, the flow moves on to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_SYSTEM_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id; a null view
     * does nothing.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();

            // Pause, play and stop go to the service as explicit start intents, so each needs a
            // service reference.
            if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service and sends its current index, or
                    // 0 without a list, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);

                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service; otherwise
                // only this list's current index moves and the rows redraw, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks the step as user-driven for the playlist's advance logic.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id is the track index set in onCreateTrackMenu; -1 leaves the item to the
        // superclass.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Each sound entry first needs the write-settings grant; with it the flow goes on
                // to the storage permission step, without it the user is asked to grant it first.
                case CONTEXT_MENU_GROUP_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, trackIndex);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, trackIndex);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, trackIndex);
                        }
                    }

                    break;

                // Sharing builds text/plain from describeItem, falling back to a line naming the
                // app when that text is empty; a missing list or item shows an error toast
                // instead.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);

                            if (ai != null) {
                                String shareString = describeItem(ai);

                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);

                        if (ai != null) {
                            ai.type.isLiveStream();
                            // Storing the item and then showing the progress dialog starts the
                            // lookup: onPrepareDialog reads trackInfoItem and launches the task.
                            trackInfoItem = ai;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);

                        // Only download downloadable tracks that aren't live streams

                        if (ai != null && ai.isDownloadable()) {
                            if (ai.type.isLiveStream() == false) {
                                // With the cache service bound the download goes through it;
                                // otherwise a DOWNLOAD intent carrying the URI and autoplay true
                                // starts the service.
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, true);
                                } else {
                                    Intent downloadMessage = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadMessage.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", ai.uri);
                                    downloadMessage.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", true);
                                    startService(downloadMessage);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;

                // Same path as the previous entry with autoplay off; live streams and items that
                // are not downloadable are skipped.
                case CONTEXT_MENU_GROUP_STREAM:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);

                        if (ai != null && ai.isDownloadable()) {
                            if (ai.type.isLiveStream() == false) {
                                if (cacheService != null) {
                                    cacheService.download(ai.uri, false, false);
                                } else {
                                    Intent downloadMessage = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadMessage.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", ai.uri);
                                    downloadMessage.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", false);
                                    startService(downloadMessage);
                                }
                            }
                        }
                    }

                    break;

                // Cancel needs a bound cache service; without one this entry does nothing.
                case CONTEXT_MENU_GROUP_CANCEL:
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(trackIndex);

                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Playing a downloaded copy uses the same playTrack path as a plain play.
                case CONTEXT_MENU_GROUP_PREPARE:
                    playTrack(trackIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop apply only when the row is the current track of the list the
                // service plays; other rows are ignored.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean pauseTrack = false;

                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                pauseTrack = true;
                            }
                        }

                        if (pauseTrack) {
                            // Start position and resume are reset before the pause intent goes
                            // out.
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }

                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean stopTrack = false;

                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                stopTrack = true;
                            }
                        }

                        if (stopTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }

                    break;

                // Current track: seek to 0 and zero its stored progress. Any other row: zero the
                // stored progress only, which needs the cache service. The rows redraw only when
                // something was reset.
                case CONTEXT_MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean resetTrack = false;
                        boolean progressReset = false;

                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                resetTrack = true;
                            }
                        }

                        if (resetTrack) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            progressReset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                progressReset = true;
                            }
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);

                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent deleteMessage = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteMessage.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", ai.uri);
                                startService(deleteMessage);
                            }
                        }
                    }

                    break;

                default:
                    // Unknown groups return the superclass result straight away, skipping the
                    // handled flag below.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the controls, restores saved state, then starts or resumes the playlist load; the
        // restore comes first because it decides whether expansion may run.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264551_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);

            View musicView = stub.inflate();

            // A stub that yields no view is hidden.
            if (musicView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Init after inflating the above layout

        if (playButton == null) {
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

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Configure buttons
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Set when the saved state shows a lookup was pending; together with showingTrackInfo it
        // holds back expansion.
        boolean haveStartedTrackInfo = false;

        // Get themed UI elements...

        if (appNameResId == -1) {
            // Resolved once; -1 means not yet looked up.
            appNameResId = AppInfo.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // Restores the values the dialogs, title and refresh action read.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);

            // A non-null item means the saved activity was mid-lookup.
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            if (trackInfoItem != null) {
                haveStartedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The title text is put back into the view at once.
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // A new activity instance starts with no refresh queued.
        refreshPending = false;

        // Initialize the playlist manager

        if (Audio264551_PlaylistManager.isLoadingOrExpanding(this) == false) {

            // Only when the manager is idle: expandable lists are loaded from the saved file,
            // others are built at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264551_track_types, R.array.Audio264551_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                boolean expand = true;

                // While the info dialog is showing or its lookup is pending, the load passes 0
                // instead of the 24-hour age.
                if (showingTrackInfo || haveStartedTrackInfo) {
                    expand = false;
                }

                loadPlaylist(expand ? EXPANDED_PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_PATH_NAME;

                // Four parallel resource arrays: files, titles, descriptions and track types.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio264551_track_files,
                        R.array.Audio264551_track_titles, R.array.Audio264551_track_descriptions,
                        R.array.Audio264551_track_types);
                // Stored modes are applied before build so the list starts with the user's
                // choices.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();

                playlist = resourceBuilder.build();

                // A built list is bound at once; loaded lists are bound later by
                // PlaylistManagerReceiver.
                bindPlaylistAdapter();
            }
        } else {
            // The manager is busy, so no new request is sent and its outcome reaches
            // PlaylistManagerReceiver. A fresh start recomputes the flags that saved state would
            // otherwise supply.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264551_track_types, R.array.Audio264551_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation, deferred if the menu is not
            // built yet.
            if (Audio264551_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads if allowed

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.showContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // A null display leaves displayRotation at -1.
            displayRotation = display.getRotation();
        }

        // Apply theme to UI colors

        applyTheme(-1);
    }

    // Brings the rows' cache records in line with the cache and the player; a running pass is replaced
    private void syncCache()
    {
        // Only one pass runs at a time: the old one is cancelled with interruption before the new
        // one starts.
        if (syncTask != null) {
            syncTask.cancel(true);
        }

        syncTask = new CacheSyncTask();
        // owner must be set before execute, since doInBackground reads the playlist and both
        // services through it.
        syncTask.owner = this;
        syncTask.execute();
    }

    // Initialize the playlist with data
    private void loadPlaylist(final long maxStale)
    {
        // Asks the manager to load the saved playlist; PlaylistManagerReceiver handles the
        // outcome.
        Intent statusMessage = new Intent("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.action.LOAD", null, this, Audio264551_PlaylistManager.class);

        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        // Maximum age in milliseconds; onCreate passes 86,400,000 or 0, onRestart passes
        // 86,400,000.
        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStale);

        startService(statusMessage);
    }

    // Update the status message display
    private void setTrackTitle(final String s)
    {
        // Kept even without a view, so onSaveInstanceState can restore it and the receivers can
        // compare it with the placeholder.
        statusText = s;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(s);
        }
    }

    // Update the currentTime TextView with the current track time position
    private void setCurrentTime(final String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Update the totalTime TextView with the total track time duration
    private void setTotalTime(String totalTimeString)
    {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Created once per id until removeDialog; onPrepareDialog fills the contents each
                // time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio264551.this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // OK and cancel both mark the dialog closed, so the saved state no
                                // longer reports it open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // This is dismissed when the Async task completes

                ProgressDialog pd = new ProgressDialog(this);

                dialog = pd;

                // Indeterminate, since the lookup gives no progress figures.
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // builds a fresh one whose preparation restarts the lookup.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        // Share is pinned as an always-visible action with its icon when shareInMenu is set, or
        // removed otherwise.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem share = menu.findItem(R.id.share);

            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only show refresh if it's active (to allow updating the list)...
        if (needRefreshAction) {
            // Refresh stays only for expandable playlists; a request made before the menu existed
            // starts its animation now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            // Removing the item leaves refreshMenuItem null, so later animation requests are only
            // recorded.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancels the info lookup and drops the service reference; unbinding has already happened
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // Share text: with a loaded track, "listening to" with its now-playing text, then its
            // URI when the item allows sharing it; without one, describeItem of the list's current
            // item; with neither, a line naming the app.
            case R.id.share:
                String shareString = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0) {
                        // The no-track placeholder is not shared as a title.
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareString = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.shouldShareUrl()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }

                        shareString += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = describeItem(playlist.getCurrentItem());
                }

                // An empty text falls back to a line naming the app.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareString);

                startActivity(share);

                handled = true;
                break;

            case R.id.refresh:
                // Scroll and player state are saved before expansion replaces the rows.
                savePosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle items leave handled false, so the superclass also sees them.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // Repeat items need a playlist to count as handled; without one they go to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            // Going to the current track only shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Stop sends the stop intent and counts as handled even with no service.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll and player state go to preferences each time the screen leaves the foreground.
        savePosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Contents are filled only while showingTrackInfo; each of the five sections shows its
            // heading, line and text for non-empty text and hides all three otherwise.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or missing title shows the no-title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                    // The listener figures from showTrackInfo appear here; items without stream
                    // info leave this section hidden.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {

                                // Restore the scroll position after layout

                                scrollView.post(new Runnable() {
                                    // Posted so the scroll is applied after the new text is laid
                                    // out.
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup for trackInfoItem; with no item,
            // such as a restore after the lookup ended, the dialog is removed.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams fetch stream metadata unless this URI came back empty last
                    // time, in which case the empty result is shown at once.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;

                        TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                            @Override
                            public void done(TrackResult info, AudioItem processedItem) {
                                // An empty result remembers the URI so the next request skips the
                                // fetch; any other result clears it.
                                if (info == TrackResult.empty()) {
                                    lastBadHtml = item.uri;
                                } else {
                                    lastBadHtml = null;
                                }

                                showTrackInfo(item, info);
                            }
                        };

                        // The task is stored so cancelling the dialog or destroying the activity
                        // can cancel it.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // For non-streamed items the metadata is read from the local file

                    trackInfoItem = item;

                    // Local items use the same listener shape, without the empty-result
                    // bookkeeping that live streams use.
                    TrackInfoTaskListener listener = new TrackInfoTaskListener() {
                        @Override
                        public void done(TrackResult info, AudioItem processedItem) {
                            showTrackInfo(item, info);
                        }
                    };

                    // Assets open a file descriptor under the playlist's folder; other items are
                    // read by FileInfoTask from their URI.
                    if (item.isAsset()) {
                        AssetInfoTask audioInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = audioInfoTask;

                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;

                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; an
                            // empty or null folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                            audioInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened ends the lookup and shows a
                            // title-only dialog.
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;

                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                // SEQUENTIAL maps to the off entry; SHUFFLE maps to the on entry.
                MenuItem activeShuffleModeItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (activeShuffleModeItem != null) {
                    activeShuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();

                MenuItem activeRepeatModeItem;
                int itemInt;

                switch (mode) {
                    case OFF:
                        itemInt = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemInt = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemInt = R.id.repeat_mode_single;
                        break;

                    default:
                        itemInt = R.id.repeat_mode_off;
                        break;
                }

                activeRepeatModeItem = subMenu.findItem(itemInt);
                if (activeRepeatModeItem != null) {
                    activeRepeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type from requestSoundPermission; a grant applies the
        // sound to the pending track, while a denial or an empty result array does nothing.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending state clears whatever the result.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists reload when the screen comes back: EXPANDED status triggers a new
        // expansion, SAVED a load with the 24-hour age.
        if (playlistExpandable) {
            AdManager.refreshAds();

            PlaylistStatus status = Audio264551_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPANDED_PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a retain during a configuration change; onPause clears it.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Only a pending lookup is parcelled, so a restore without it takes no lookup as pending.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Scroll is captured only while the dialog is open; otherwise no scroll key is written and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Title text goes last so onCreate can show it before any service broadcast arrives.
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // One bind per start: bindRequested stops a second bind while the first is still
        // connecting.
        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;

            // The bind intent uses the START action with player type 0.
            Intent playerIntent = new Intent("com.drasaria.chandra.nandini.audio.action.START", null, this, AudioService.class);

            playerIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);

            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound whenever it is not currently bound.
        if (cacheBound == false) {
            Intent cacheIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.START", null, this, AudioCacheService.class);

            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per onStart–onStop span; the default
        // category is added to each filter.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drasaria.chandra.nandini.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receives the ringtone service's RINGTONE_SET and ERROR broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.drasaria.chandra.nandini.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Covers each outcome the manager reports: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaria.chandra.nandini.AudioCache.broadcast.LOADED");

            intentFilter.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DELETED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            registerReceiver(cacheReceiver, intentFilter);
        }

        // Draws the seek bar from whatever service reference remains; onServiceConnected redraws
        // it once the connection completes.
        refreshSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Auto-save the playlist if it's expandable

        if (playlistExpandable) {
            // Expandable lists are saved on stop unless the manager is already saving or
            // expanding.
            if (Audio264551_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // A pass still running is cancelled, since the cache binding ends below.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still waiting for its connection, or one whose connection was lost, is released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);

            cacheBound = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached views are dropped so the next start finds them again.
        titleView = null;

        seekBar = null;

        // Ends any refresh animation and any deferred request for one.
        stopRefreshAnimation();
    }

    // Apply persisted and themed color style to UI elements (-1 uses the toolbar theme's color)
    private void applyTheme(int color)
    {
        // -1 takes the accent from the toolbar theme's active colour, and keeps the current one
        // when no toolbar theme exists; any other value is used as the accent.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }

        // dimColor starts as the accent and, with a toolbar theme, becomes that theme's inactive
        // colour for the accent; it tints only the shuffle and repeat indicators.
        dimColor = accentColor;

        int toolbarThemeType = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeType != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeType), accentColor);
        }

        // Play, pause, previous, next and the title and time texts take the accent.
        ImageView playButton = findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    // Sets a track as ringtone, notification or alarm sound via SetRingtoneService
    private void setSoundFromTrack(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage.
        boolean haveExternalStore = Environment.MEDIA_MOUNTED.equals(state);

        if (haveExternalStore) {
            if (playlist != null) {
                AudioItem item = null;

                // An invalid index leaves item null, which shows the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    // Live streams can't be used as sounds

                    if (item.type.isLiveStream()) {
                        // Live streams cannot become sounds; the toast names the sound type that
                        // was asked for.
                        Toast.makeText(Audio264551.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {

                        // Abort if the device has no phone and user chose to alter a ringtone

                        Toast.makeText(Audio264551.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent localIntent = new Intent(Audio264551.this, SetRingtoneService.class);
                        localIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_ITEM", item);
                        localIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        localIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(localIntent);
                    }
                } else {
                    Toast.makeText(Audio264551.this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio264551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio264551.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Gets a localized RingtoneManager type name string appropriate to the type
    private String getSoundTypeName(int type) {
        String name;

        // Only the three RingtoneManager types used here are named; any other throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    // Displays a brief toast notification
    private void showToast(final String message) {
        // Empty or null messages are skipped; one Toast is reused, and its text is replaced for
        // each message.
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

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        // -1 means no background colour and leaves the controls background unchanged; the text
        // colour goes to applyTheme either way, where -1 again means the theme's colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(textColor);
    }

    // Refresh the shuffle icon indicator on the transport
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SHUFFLE tints with the accent; otherwise the shuffle icon is reset and dimmed.
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            // Stored enum name, SEQUENTIAL when absent; Enum.valueOf returns a constant or throws,
            // so the fallbacks below apply only when no preferences object came back.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHARED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        // This list takes the mode and is reshuffled on SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            boolean isCurrentBoundedPlaylist = false;

            if (playlist != null) {
                // The service's list takes the mode and is reshuffled separately only when
                // hasSameOrder reports it differs from this list, so a list whose order already
                // matches this one's is left as is.
                isCurrentBoundedPlaylist = audioPlaylist.hasSameOrder(playlist);
            }

            if (mode == Playlist.ShuffleMode.SHUFFLE && isCurrentBoundedPlaylist == false) {
                audioPlaylist.shuffle();
            }
        }

        // Update UI state

        updateShuffleIndicator(mode);

        // Persist choice

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // The choice is stored so loadShuffleMode and later loads pick it up.
        SharedPreferences.Editor prefsEd = null;

        if (prefs != null) {
            prefsEd = prefs.edit();
        }

        if (prefsEd != null) {
            prefsEd.putString(SHARED_PLAYLIST_MODE, mode.name());
            // commit writes synchronously, so the next load reads the new mode.
            prefsEd.commit();
        }

        // Show toast notice in brief..

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            // OFF when nothing is stored; the fallbacks below apply only without a preferences
            // object.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(SHARED_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    // Refresh the repeat icon indicator on the transport
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            // OFF and unknown modes: plain icon, dimmed. ALL_TRACKS: plain icon with the accent.
            // ONE_TRACK: repeat-one icon with the accent.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R
                            .attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // Repeat goes to the service, this list, the indicator and preferences in that order, then
        // the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI state

        updateRepeatIndicator(mode);

        // Persist choice

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEd = null;

        if (prefs != null) {
            prefsEd = prefs.edit();
        }

        if (prefsEd != null) {
            prefsEd.putString(SHARED_REPEAT_MODE, mode.name());
            prefsEd.commit();
        }

        // Show toast notice in brief..

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    // Save the current scroll offset and the current player state
    private void savePosition()
    {
        if (layoutManager != null) {
            int listOffset;

            // The first fully visible row, or 0 when none is fully visible.
            listOffset = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listOffset == RecyclerView.NO_POSITION) {
                listOffset = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = null;

            if (prefs != null) {
                ed = prefs.edit();
            }

            if (ed != null) {
                ed.putInt(SAVED_LIST_INDEX, listOffset);

                // Player state and current index are saved only when a playlist exists.
                if (playlist != null) {
                    ed.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                    ed.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                ed.commit();
            }
        }
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        // The pending values survive the trip to the settings screen and back through
        // onActivityResult.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent go = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens this package's page of the system write-settings screen.
                        go.setData(Uri.parse("package:com.drasaria.chandra.nandini"));

                        startActivityForResult(go, REQUEST_SYSTEM_WRITE_SETTINGS);
                        break;
                    }

                    // Declining drops the request.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // Dismissing the dialog without a button drops the request too.
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void requestSoundPermission(final int soundType, final int trackIndex) {
        // Stored first because the rationale dialog and onRequestPermissionsResult read them
        // later.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest
                .permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                    .WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission again if the user agrees

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending sound type, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio264551.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale to show, the permission is requested straight away.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Already granted: the sound is applied at once and the pending state cleared.
            switch (soundType) {
                case PERMISSION_REQUEST_RINGTONE:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by its which value; a cancel
     * goes to the separate cancel listener.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener clickListener, DialogInterface
                                           .OnCancelListener cancelListener)
    {
        // Both buttons share the click listener, which tells them apart
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Ask the playlist manager to expand the playlist
    void expandPlaylist()
    {
        Intent statusMessage = new Intent("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264551_PlaylistManager.class);

        // A shell carrying path, source, modes and this class name is set as the manager's current
        // playlist before the EXPAND request goes out.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = PLAYLIST_PATH_NAME;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = getClass().getName();

        Audio264551_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The request names the four resource arrays and the file name, and asks for a save after
        // expanding; PlaylistManagerReceiver handles the outcome.
        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264551_track_files);
        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264551_track_titles);
        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264551_track_descriptions);
        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264551_track_types);
        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(statusMessage);

        // The animation runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop stops it.
        startRefreshAnimation();
    }

    // Save the current playlist
    private void savePlaylist() {
        Intent statusMessage = new Intent("com.drasaria.chandra.nandini.Audio264551.PlaylistManager.action.SAVE", null, this,
                Audio264551_PlaylistManager.class);
        statusMessage.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);

        // The list is set on the manager before the SAVE request goes out.
        Audio264551_PlaylistManager.setCurrentPlaylist(playlist);

        startService(statusMessage);
    }

    private void startRefreshAnimation()
    {
        // With the menu item present the action view expands now; otherwise the flag defers it to
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and cancels any deferred start.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Builds the share line: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)";
     * album "Alb" alone gives "Song (Alb)". The URI is appended when the item allows it. No title
     * falls back to the URI, then to "". The result is formatted into the listening_to string.
     */
    private String describeItem(AudioItem ai) {
        String shareString = "";

        if (ai != null) {
            shareString = ai.title;

            if (shareString != null && shareString.length() > 0) {
                boolean hasArtist = ai.artist != null && ai.artist.length() > 0;
                boolean hasAlbum = ai.album != null && ai.album.length() > 0;
                boolean hasYear = ai.year != null && ai.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    shareString += " (";

                    if (hasArtist) {
                        shareString += ai.artist;

                        if (hasAlbum) {
                            shareString += ", " + ai.album;
                        }

                        if (hasYear) {
                            shareString += ", " + ai.year;
                        }
                    } else {
                        if (hasAlbum) {
                            shareString += ai.album;

                            if (hasYear) {
                                shareString += ", " + ai.year;
                            }
                        } else {
                            if (hasYear) {
                                shareString += ai.year;
                            }
                        }
                    }

                    shareString += ")";
                }

                if (ai.shouldShareUrl()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }

                    shareString += ai.uri;
                }
            } else {
                // Use URL if there is no title

                if (ai.uri != null && ai.uri.length() > 0) {
                    shareString = ai.uri;
                } else {
                    shareString = "";
                }
            }
        } else {
            shareString = "";
        }

        return getString(R.string.listening_to, shareString);
    }

    /**
     * Background pass that aligns each row's cache record with the disk and the player: downloaded
     * flags are cleared for missing files or a disabled cache, queued items start downloading when
     * auto-download is on, and the service's current track is the only row set to a playing,
     * streaming or paused state.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; the pass reads everything through it.
         */
        Audio264551 owner;

        // Sync the cache states of the playlist items with the audio service's playback state

        @Override
        protected final Object doInBackground(Object[] arrayOfParams) {
            boolean needsUiUpdate;

            if (owner.playlist != null && owner.cacheService != null) {
                // Both preferences are read once per pass.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoQueue = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // Only a service on this same list has a current track to match; otherwise
                    // AudioItem.empty() is what rows are compared against.
                    boolean matchesBoundPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem boundTrack;

                    if (matchesBoundPlaylist) {
                        boundTrack = owner.audioService.getCurrentItem();
                    } else {
                        boundTrack = AudioItem.empty();
                    }

                    needsUiUpdate = false;

                    int trackCount = owner.playlist.size();

                    // isCancelled is checked on each row so a replaced pass stops early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean matchesBoundTrack = item.isSameAs(boundTrack);

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A downloaded flag survives only with the cache enabled and the
                                // file present on disk.
                                if (cacheItem.downloaded && !(cacheEnabled && owner.isCachedFileOnDisk(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    needsUiUpdate = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued downloadable non-live items start downloading without
                                // autoplay when auto-download is on.
                                if (autoQueue && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row showing PLAYING or STREAMING that is not the bound
                                    // track is set to STOPPED; the bound track gets its real state
                                    // just below.
                                    if (matchesBoundPlaylist == false || matchesBoundTrack == false) {
                                        // This is reset after matching current bound track below
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUiUpdate = true;
                                    }
                                }
                            }

                            // The bound track row: STREAMING or PLAYING while playing, PAUSED
                            // while paused; a stopped service leaves the record as it was.
                            if (matchesBoundPlaylist && matchesBoundTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsUiUpdate = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsUiUpdate = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUiUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    needsUiUpdate = false;

                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.contains(uri) && owner.cacheService.getItem(uri).downloaded
                                    && !(cacheEnabled && owner.isCachedFileOnDisk(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                needsUiUpdate = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }

                // Without a playlist or cache service nothing changes.
                needsUiUpdate = false;
            }

            // The flag goes to onPostExecute on the main thread.
            return new Boolean(needsUiUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object dataChange) {
            Boolean needsUiUpdate = (Boolean) dataChange;

            // Rows redraw only for a pass that changed something and was not cancelled.
            if (!isCancelled() && needsUiUpdate && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
