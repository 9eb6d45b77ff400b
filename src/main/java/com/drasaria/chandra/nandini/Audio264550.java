package com.drasaria.chandra.nandini;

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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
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

public class Audio264550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    @SuppressWarnings("unused")
    private static boolean sDefaultFlag = true;
    /**
     * One helper is shared by every instance of this activity; isParentReachable asks it, with the
     * "material" argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    // region Fields
    /******************************************************************/
    int appNameResId = -1;
    /**
     * Looked up in onCreate, which calls setHasFixedSize on it without a null check, so the layout
     * set by setContentView must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the scroll position saved under "listIndex" in setupRecyclerView, and to
     * read the first fully visible row when savePlaybackPrefs stores it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until it is built from resources in onCreate or delivered by the playlist manager's
     * broadcast. When the service already plays an equal list, onServiceConnected replaces this
     * reference with the service's own instance, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Set in onCreate from the track type and file arrays, or restored from saved state. It
     * chooses between building the list from resources and loading it through the manager, and
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; onCreate sets it
     * whenever the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshMenuItem runs before the options menu exists, so onCreateOptionsMenu can
     * show the refresh progress once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState. AudioServiceReceiver compares it with the no_track string to
     * decide whether to blank the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // region Themable Colors
    /******************************************************************/
    private int toolbarColor;
    /**
     * Replaced by applyColorTheme, which onCreate calls, so the shown controls are tinted from the
     * theme or the toolbar highlight rather than from this value.
     */
    private int activeColor = -536870913;
    /**
     * Recomputed from activeColor in applyColorTheme; it tints the shuffle and repeat indicators
     * while their mode is off.
     */
    private int inactiveColor = -536870913;
    // endregion
    // region Broadcast Receivers, Services, and Service Connections
    /******************************************************************/
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each of these four receivers is created and registered in onStart only while its field is
     * null, and unregistered and set back to null in onStop, so they exist only while the activity
     * is started.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time while the
     * connection is still pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be non-null after onStop has unbound. Most calls into the service check it for null first.
     */
    private AudioService audioService;
    /**
     * True from the cache connection's onServiceConnected until it disconnects or onStop unbinds
     * it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync pass is kept here: syncCache cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private ActiveSync downloadCache;
    // endregion
    // region Blinker Animation
    /******************************************************************/
    private boolean blinkVisible = false;
    /**
     * Each run flips the current time label between hidden and shown. Because blinkVisible starts
     * false, the first run after a start hides the label and the next one shows it.
     * AudioServiceReceiver starts it on Paused and stops it on the other states, forcing the label
     * visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up, which setCurrentTimeText does
            // on first use.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and current time label to the service's position and schedules itself
     * again one second later through seekBar.postDelayed. It reschedules only while the service
     * reports isPlaying, so the loop ends on its own once playback pauses or stops; updateSeekBar
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the bar is given -1, which
                    // ProgressBar clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // endregion

    // region Menu Options
    /******************************************************************/
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the "REPEAT_MODE" key from the shared preferences file named after AudioActivity,
        // defaulting to OFF. With a default given, valueOf returns a constant or throws
        // IllegalArgumentException for an unknown stored name, so repeatMode can only be null here
        // if getSharedPreferences returns null. Example: nothing stored gives "OFF", which becomes
        // RepeatMode.OFF.
        Playlist.RepeatMode repeatMode = null;

        // See if we have stored a repeat mode in preferences
        SharedPreferences settings = this.getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String repeatModeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        // Fallback order when no preferences object exists: the activity's playlist, then the
        // service, then OFF.
        if (repeatMode == null) {
            // Else get repeat mode from Audio Service.
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (this.audioService != null) {
                    repeatMode = this.audioService.getRepeatMode();
                } else {
                    // Shouldn't happen.
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return(repeatMode);
    }

    /**
     * Applies a repeat mode to the service, to the activity's playlist, to the indicator icon and
     * to preferences, in that order. The preference write is what makes getRepeatMode return the
     * new mode later, since getRepeatMode reads preferences first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = this.getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // commit writes synchronously, so a following getRepeatMode already sees the new
                // value.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null so the mode changes without a toast; the repeat button passes
        // a message.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only in tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as getRepeatMode, using the "PLAYLIST_MODE" key with SEQUENTIAL as default;
     * valueOf throws IllegalArgumentException for an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // See if we have stored a shuffle mode in preferences
        SharedPreferences settings = this.getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null) {
            // Else get shuffle mode from Audio Service.
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else {
                if (this.audioService != null) {
                    shuffleMode = this.audioService.getShuffleMode();
                } else {
                    // Shouldn't happen.
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return(shuffleMode);
    }

    /**
     * Switching to SHUFFLE reorders the activity's list; switching to SEQUENTIAL only records the
     * mode and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // The service may hold its own playlist object, which is updated separately below.
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        // The service's list gets the same mode. When shuffling, it is shuffled when there is no
        // activity list, or when hasSameOrder reports that its order differs from the activity's
        // freshly shuffled list.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null) {
                    audioServicePlaylist.shuffle();
                } else {
                    if (! audioServicePlaylist.hasSameOrder(this.playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                }
            }
        }

        // The icon follows the requested mode even when neither playlist exists.
        updateShuffleIcon(shuffleMode);

        // Store the new value in preferences.
        SharedPreferences settings = this.getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", Context.MODE_PRIVATE);
        // Stored so getShuffleMode and the options menu reflect the new mode.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Null or empty toast text skips the message, as for the menu paths.
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * The view is looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the found view is also what the blinker toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * onStop and playTrackAt set titleView to null, so the next call looks the view up again.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }
    // endregion

    // region Colors
    /******************************************************************/
    private void applyColorTheme(int highlightColor) {
        // Use the highlight color if one was given, otherwise the toolbar theme's color.
        if (highlightColor == -1) {
            // With no highlight (-1), activeColor comes from the toolbar theme; if that theme id
            // is 0, activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getActiveColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            // A highlight from onToolbarSwatchReady overrides the theme.
            this.activeColor = highlightColor;
        }
        // Without a toolbar theme, inactive and active are the same color.
        this.inactiveColor = this.activeColor;

        // The theme id is looked up again for the inactive color, which ThemeUtils derives from
        // the active one.
        int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.activeColor);
        }

        // The transport buttons and the three text labels get the active color. The shuffle and
        // repeat indicators start with the inactive color, and updateShuffleIcon and
        // updateRepeatIcon retint them to match their modes.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Called with the toolbar colors; -1 for toolbarColor leaves the control bar background
     * unchanged, while highlightColor is passed on, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int highlightColor) {
        // If we have a toolbar color...
        if (toolbarColor != -1) {
            // Kept in a field but only applied here, to the music_controls bar.
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(highlightColor);
    }
    // endregion

    // region Playlist Management - Restore State, Preferences, Expansion
    /******************************************************************/
    void expandPlaylist() {
        // Asks the playlist manager to rebuild the list from the resource arrays. The intent
        // carries only the resource array ids, the JSON file name and SAVE_AFTER_EXPANDING; the
        // Playlist template with this screen's path, modes and class name goes through the
        // manager's static setCurrentPlaylist before startService. The result comes back as
        // PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
        Intent intent = new Intent("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio264550_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio264550/playlist_746725_633959_264550";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        // Must precede startService below, which is what the manager is started with.
        Audio264550_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264550_track_files);
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264550_track_titles);
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264550_track_descriptions);
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264550_track_types);
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264550_playlist.json");
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startService returns at once; the expanded list arrives later by broadcast.
        startService(intent);

        // The refresh progress stays up until PLAYLIST_EXPANDED, an ERROR with status
        // ERROR_EXPANDING, or onStop hides it.
        showRefreshMenuItem();
    }

    /**
     * Points the list at the current playlist, refreshes cache states, restores the saved scroll
     * row and, when a load is pending, may start track 0. It does nothing without a RecyclerView.
     */
    void setupRecyclerView() {
        if (this.recyclerView != null) {

            // The first call creates the adapter with the row layout; the activity fills the other
            // three arguments, as it implements both PlaylistAdapter listener interfaces. Later
            // calls, after a reload or expansion, only swap the playlist into the existing
            // adapter.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264550));
            }
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Cache states are resynced against the list just installed.
            this.syncCache();

            // getPreferences is this activity's own private file, separate from the
            // "AudioActivity" file holding the modes; "listIndex" is written by savePlaybackPrefs.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int savedIndex = settings.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }

            // Needs both the playlist and a connected service; otherwise the pending load is left
            // for onServiceConnected.
            if (this.pendingPlaylistLoad && (this.playlist != null) && (this.audioService != null)) {
                boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Track 0 starts when the service is stopped, or paused on a different list.
                // Example: paused on another list plays track 0 here; paused on this list leaves
                // it paused; playing anything leaves it alone.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! isPlaylistPlaying)) {
                    playTrackAt(0);
                }
                this.pendingPlaylistLoad = false;
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index. Called from onPause and before a refresh.
     */
    private void savePlaybackPrefs() {
        if (this.layoutManager != null) {
            int topRowIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, such as an empty list, and is stored as
            // row 0.
            if (topRowIndex == RecyclerView.NO_POSITION) {
                topRowIndex = 0;
            }
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topRowIndex);

                    if (this.playlist != null) {
                        // playerState must be non-null here, since name() is called on it.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Brings the audio service's playlist in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign this.playlist before calling, so this.playlist and newPlaylist are the
        // same object here. A null service list skips the reconciliation and the list is handed
        // over as is.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkConsistency();
                // Reconciliation runs only when the service's list no longer matches; a matching
                // list just gets its state copied below.
                if (! audioServicePlaylist.matches(this.playlist)) {
                    // A service playing an unrelated list is left untouched and is not given the
                    // new list.
                    if (! audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current.
                    int index = audioServicePlaylist.getCurrentIndex();
                    // Otherwise the current item is looked for in the new list, first by item and
                    // then by URI. Example: the service plays item B at index 3 of the old list
                    // and B sits at index 5 of the new one, so index becomes 5.
                    if ((index == -1) || ! AudioItem.areSame(audioServicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The URI search catches an item that is equal by address but not
                                // found by indexOf.
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state so the rows show it.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached whenever the early return above was not taken, including when the lists
            // matched.
            this.audioService.setPlaylist(newPlaylist);
            // Handing the service a list always resets startPosition to 0; every other place
            // that sets a playlist on the service does the same.
            this.audioService.startPosition = 0;
        }
    }
    // endregion

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return (this.getString(R.string.Audio264550_activity_title));
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // region Fields for Track Info
    /******************************************************************/
    boolean showingTrackInfo;
    /**
     * These strings hold what the track info dialog shows; showTrackInfo fills them and
     * onSaveInstanceState and onCreate carry them across re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched: set when the info entry is chosen, cleared when the
     * result is shown, cancelled or destroyed. It is saved under "GettingTrackInfo" so a fetch can
     * restart after re-creation.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can reach the
     * dialog's views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, saved while the dialog shows and reapplied
     * after it is filled.
     */
    int trackInfoScrollY;
    /**
     * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    final private int TRACK_INFO_DIALOG = 2;
    final private int GETTING_TRACK_INFO_DIALOG = 3;
    // endregion

    // region Request Codes and Resource Types for Requests
    /******************************************************************/
    private final static int NONE = -1;
    /**
     * Request codes passed to setAsWithPermission and used as permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private final static int REQUEST_RINGTONE = 1;
    private final static int REQUEST_NOTIFICATION_SOUND = 2;
    private final static int REQUEST_ALARM_SOUND = 3;
    /**
     * These equal the RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM constants,
     * which is what setAsSound receives, so getSoundTypeName and setAsSound can compare against
     * them.
     */
    private final static int RINGTONE = 1;
    private final static int NOTIFICATION_SOUND = 2;
    private final static int ALARM_SOUND = 4;
    // endregion

    // region Fields
    /******************************************************************/
    private int pendingRequestCode = NONE;
    /**
     * NONE also doubles as "no row"; row 0 is a valid value distinct from NONE.
     */
    private int pendingPosition = NONE;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * When true, the next service connection or setupRecyclerView with a connected service may
     * start track 0 and then clears it; onCreate resets it to false.
     */
    private boolean pendingPlaylistLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    // endregion

    // region App Permissions Management
    /******************************************************************/
    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the
        // result stays true.
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * pendingPosition holds the playlist position chosen in the context menu, not a resource
     * id. It is replayed from onActivityResult once the settings screen returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Shows a rationale dialog; OK opens the system screen where the user can let this package
        // modify system settings, and onActivityResult resumes the request when that screen
        // returns.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = NONE;
                                pendingPosition = NONE;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a "package:" URI opens the
                                // settings page for this app only.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.drasaria.chandra.nandini"));
                                // 50 is the request code onActivityResult checks to resume the
                                // pending request.
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = NONE;
                                pendingPosition = NONE;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Dismissing with back or by tapping outside also drops the pending
                        // request.
                        pendingRequestCode = NONE;
                        pendingPosition = NONE;
                    }
                });
    }

    /**
     * Stores the request, then either asks for storage permission or, when already granted, sets
     * the sound right away. A granted request finishes here; the others finish in
     * onRequestPermissionsResult.
     */
    private void setAsWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;

        // Are we allowed to make this request?
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a dialog explains first and OK issues the
            // actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = NONE;
                                        pendingPosition = NONE;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode, set at the start of this method, is
                                        // the request code, so the result can be mapped back to
                                        // the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio264550.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = NONE;
                                        pendingPosition = NONE;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = NONE;
                                pendingPosition = NONE;
                            }
                        });
            }
            else {
                // Request the permission. The result will be received in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is OK.
            switch (requestCode) {
                // Request codes map to RingtoneManager types: ringtone, notification or alarm; any
                // other code does nothing.
                case Audio264550.REQUEST_RINGTONE:
                    setAsSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio264550.REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio264550.REQUEST_ALARM_SOUND:
                    setAsSound(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Nothing is left pending once the sound has been handed over.
            this.pendingRequestCode = NONE;
            this.pendingPosition = NONE;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // If the permission is granted, it will be in the first index of the results.
        switch (requestCode) {
            // Each request code maps to its RingtoneManager type, and the row is the
            // pendingPosition stored by setAsWithPermission. An empty results array, as when the
            // request is interrupted, or a denial sets nothing.
            case Audio264550.REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case Audio264550.REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case Audio264550.REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPosition, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Request codes not issued here go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including those passed to the superclass.
        this.pendingRequestCode = NONE;
        this.pendingPosition = NONE;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the button argument;
        // back or an outside tap goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; other codes go straight to
        // the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If user granted permission to write to settings, then call setAsWithPermission() again.
                if (this.pendingRequestCode != NONE && this.pendingPosition != NONE) {
                    // Goes back through setAsWithPermission, which still checks storage
                    // permission. Example: row 0 with a ringtone request has pendingPosition 0,
                    // which is not NONE, so it resumes.
                    setAsWithPermission(this.pendingRequestCode, this.pendingPosition);
                }
            }
            else {
                // Without the grant the request is dropped silently.
                this.pendingRequestCode = NONE;
                this.pendingPosition = NONE;
            }
        }

        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }
    // endregion

    // region Receivers - Audio and Ringtone
    /******************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every action is ignored unless the service is playing this activity's playlist, so a
            // list owned by another screen does not move these controls.
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED".equals(action))
                {
                    // STATE must hold an AudioService.PlaybackState name; valueOf throws for a
                    // missing or unknown name.
                    String playbackStateName = intent.getStringExtra("com.drasaria.chandra.nandini.extra.STATE");
                    intent.getIntExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                        // Preparing shows the pause button while the track loads, resets the bar
                        // and time and stops any blinking.
                        case Preparing:
                        {
                            if (audioService != null) {
                                Audio264550.this.setTrackTitle(audioService.getNowPlayingText());
                            }
                            Audio264550.this.updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }

                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                        {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            Audio264550.this.updatePlayPauseButtons(false);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The "no track" message stays; any other title is cleared. Example:
                            // title "Intro" becomes "", but the no_track text stays put.
                            if ((Audio264550.this.statusText != null) && (!Audio264550.this.statusText.equals(getString(R.string.no_track)))) {
                                Audio264550.this.setTrackTitle("");
                            }
                            break;
                        }

                        // updateSeekBar sets the bar's range to the new duration and restarts the
                        // one-second progress loop.
                        case Playing:
                        {
                            Audio264550.this.updateSeekBar();
                            Audio264550.this.updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }

                        // The progress loop stops by itself because isPlaying is now false; the
                        // blinking time label marks the pause.
                        case Paused:
                        {
                            Audio264550.this.updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // Every state change redraws all rows and resyncs cache states, so row icons
                    // follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Audio264550.this.syncCache();
                }
                else if ("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while the seek bar is not set, such as after
                    // onStop.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.drasaria.chandra.nandini.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        Audio264550.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.drasaria.chandra.nandini.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track message. A non-empty text while the
                    // service is stopped is blanked unless the no_track message is already shown.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = Audio264550.this.getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (Audio264550.this.statusText != null) && (!Audio264550.this.statusText.equals(Audio264550.this.getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }

                    Audio264550.this.setTrackTitle(nowPlayingText);
                }
                else if (!"com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED".equals(action)
                        && "com.drasaria.chandra.nandini.broadcast.ERROR".equals(action)) {
                    // Of the other actions only ERROR changes anything: its message, when present,
                    // replaces the title; TRACK_CHANGED is registered but left to the other
                    // broadcasts.
                    String errorMessage = intent.getStringExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio264550.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the two SetRingtoneService result actions; neither action
            // changes the screen.
            String action = intent.getAction();
            if ("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.drasaria.chandra.nandini.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A cache LOADED, DOWNLOADED or DELETED broadcast starts a new sync pass, cancelling
            // any pass still running.
            Audio264550.this.syncCache();
        }
    }
    // endregion

    // region Service Connections
    /******************************************************************/
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Called after audioService is set, so the bar can be enabled and filled from the
            // service.
            updateSeekBar();

            // Connecting to a service that is already paused restarts the blinking time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((Audio264550.this.playlist != null) && (Audio264550.this.audioService != null)) {
                Playlist audioServicePlaylist = Audio264550.this.audioService.getPlaylist();

                // A service with no list, or an empty one, is given this activity's list without
                // resuming playback.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0)) {
                    Audio264550.this.audioService.setPlaylist(Audio264550.this.playlist);
                    Audio264550.this.audioService.startPosition = 0;
                    Audio264550.this.audioService.setResumePlayback(false);
                } else {
                    // When the service already plays an equal list, this activity adopts the
                    // service's instance, so index and order changes made here act on the object
                    // being played. A different list is left alone and this screen then ignores
                    // its broadcasts.
                    if (Audio264550.this.playlist.isSameAs(audioServicePlaylist)) {
                        Audio264550.this.playlist = audioServicePlaylist;
                        Audio264550.this.audioService.startPosition = 0;
                        Audio264550.this.audioService.setResumePlayback(false);

                        // The adapter must show the adopted object, not the one built here.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio264550.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // A pending load starts track 0 once the service is there.
                if (Audio264550.this.pendingPlaylistLoad) {
                    playTrackAt(0);
                    Audio264550.this.pendingPlaylistLoad = false;
                }
            }

            // The indicators are refreshed from preferences now that a service mode could also be
            // consulted.
            Audio264550.this.updateShuffleIcon(Audio264550.this.getShuffleMode());
            Audio264550.this.updateRepeatIcon(Audio264550.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the
            // AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            Audio264550.this.cacheBound = true;

            // Request loading the cache from file.
            audioCacheService.requestLoad("Audio264550_cache.dat");
            // The sync started here sees the cache as it is now; the cache's LOADED broadcast
            // triggers another pass once the file has been read.
            Audio264550.this.syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // downloadCache is cleared along with the connection flag.
            cacheBound = false;
            downloadCache = null;
        }
    };
    // endregion

    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise Playlist.isSameAs decides. Seek bar,
        // play/pause state and receiver updates all hinge on this.
        return (this.audioService != null) && (this.playlist != null) &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    // Ringtones are only offered on devices with phone hardware.
    private boolean hasPhoneHardware() {
        // No TelephonyManager counts as phone hardware; PHONE_TYPE_NONE, as on a tablet without a
        // radio, counts as none.
        boolean hasPhoneHardware = true;

        android.telephony.TelephonyManager telephonyManager =
                (TelephonyManager)Audio264550.this.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        hasPhoneHardware =
                (telephonyManager == null) ?
                        true :
                        telephonyManager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
        return(hasPhoneHardware);
    }

    private void showRefreshMenuItem() {
        // Expanding the refresh item's action view shows its progress. Without a menu yet, the
        // request is recorded and onCreateOptionsMenu replays it.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    void hideRefreshMenuItem() {
        // Collapsing also clears any deferred request, so a later menu creation does not show the
        // progress.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    // region Context Menu
    /******************************************************************/
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;

    /**
     * The group id carries the chosen action and the item id carries the row position, as set in
     * onCreateTrackMenu and read in onContextItemSelected.
     */
    private final static int GROUP_RINGTONE = 1;
    private final static int GROUP_NOTIFICATION = 2;
    private final static int GROUP_ALARM = 3;
    private final static int GROUP_SHARE = 4;
    private final static int GROUP_INFO = 6;
    private final static int GROUP_DOWNLOAD = 11;
    private final static int GROUP_DOWNLOAD_LATER = 12;
    private final static int GROUP_CANCEL_DOWNLOAD = 13;
    private final static int GROUP_PLAY = 14;
    private final static int GROUP_PLAY_ONE_DOWNLOADED_TRACK = 15;
    private final static int GROUP_PAUSE_CURRENT_TRACK = 16;
    private final static int GROUP_STOP_CURRENT_TRACK = 17;
    private final static int GROUP_RESET_POSITION = 18;
    private final static int GROUP_DELETE = 19;
    // endregion

    private int displayRotation = -1;

    // region App Life Cycle - Create, Save/Restore State, Resume, Pause, Destroy
    /******************************************************************/
    @Override
    protected boolean isParentReachable() {
        return(Audio264550.navigationHelper.isReachable(this, "material"));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return(this.getResources().getStringArray(R.array.activity_000_classes));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the layout is in place before the lookups below.
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio264550_activity_title);

        // The control bar is a ViewStub; with NO_ID as inflated id, the inflated root keeps the id
        // its own layout gives it instead of taking one from the stub.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // A failed inflation hides the stub.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
        // all six controls route to onClick.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        this.recyclerView = this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's size, so it skips relayout on content changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once; the share actions use it for the app name fallback.
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog, title and menu state saved in onSaveInstanceState; with no saved
        // state these keep their defaults.
        if (null != savedInstanceState) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored so a live stream that already returned no info is not fetched again.
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was in flight or the info dialog was showing when the activity was
            // torn down.
            gettingTrackInfo = (this.trackInfoItem != null) || this.showingTrackInfo;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is reapplied at once so it does not flash empty.
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(this.statusText);
            }

            // Restored rather than recomputed so the refresh state survives rotation.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No load is pending after creation; only the paths that set it true elsewhere start track
        // 0.
        this.pendingPlaylistLoad = false;

        // A load already running in the manager is not started again; its result arrives by
        // broadcast to this instance's receiver once registered.
        if (Audio264550_PlaylistManager.isLoading(this)) {
            // With saved state the restored flags are kept; on a fresh start they are computed
            // from the resource arrays.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264550_track_types, R.array.Audio264550_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion in progress keeps the refresh progress showing.
            if (Audio264550_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenuItem();
            }
        }
        else {
            // With no load running, expandable lists are loaded from the saved JSON file and fixed
            // lists are built from resources here.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264550_track_types, R.array.Audio264550_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Only limit the playlist's age when no track info dialog is being shown or restored.
                long maxAge = 0;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a fresh start accepts a saved list
                // up to one day old; while track info is showing or being restored the limit is 0.
                if (! (this.showingTrackInfo || gettingTrackInfo)) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
                // the receiver expand from resources.
                loadPlaylistIfStale(maxAge);
            }
            else {
                // Uses the same path as expandPlaylist, so both ways of creating this list
                // describe the same playlist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio264550/playlist_746725_633959_264550";

                // fromResources returns a builder filled from the four resource arrays; its fields
                // are set next.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio264550_track_files, R.array.Audio264550_track_titles, R.array.Audio264550_track_descriptions, R.array.Audio264550_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.className = this.getClass().getName();
                // Modes come from preferences, so the last shuffle and repeat choices carry over.
                this.playlist = resourceBuilder.build();

                // The list is shown right away; if the service is not yet connected,
                // onServiceConnected reconciles it later.
                this.setupRecyclerView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad goes into the contentAdLayout view.
        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // Set the initial control colors from the toolbar theme.
        this.applyColorTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a changed preference applies after returning to the screen.
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Binds once per start; serviceBindRequested stops a second bind while the first is still
        // connecting.
        if (! this.serviceBound) {
            if (! serviceBindRequested) {
                serviceBindRequested = true;

                // Start an existing service, or create a new audio service
                // and handle playlist and initial track index later.
                Intent audioServiceIntent = new Intent("com.drasaria.chandra.nandini.audio.action.START", null, this, AudioService.class);
                audioServiceIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running; the connection
                // callback then sets audioService.
                this.bindService(audioServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on each start where it is not bound yet.
        if (! this.cacheBound) {
            this.bindService(new Intent("com.drasaria.chandra.nandini.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers the five actions AudioServiceReceiver handles.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED");
            filter.addAction("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED");
            filter.addAction("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED");
            filter.addAction("com.drasaria.chandra.nandini.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new Audio264550.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Registered for SetRingtoneService's set and error results.
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.drasaria.chandra.nandini.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new Audio264550.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        // Covers loaded, not-loaded, saved, expanded and error results from the playlist manager.
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Any of these cache events triggers a cache resync.
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasaria.chandra.nandini.AudioCache.broadcast.LOADED");
            filter.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // Before the service connects, this disables the bar, since isPlayingThisPlaylist is false
        // with no service.
        this.updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and current track at each pause, so they are stored before the
        // activity can be stopped.
        this.savePlaybackPrefs();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && (! Audio264550_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        // A pass still running is cancelled so it does not redraw after the screen stops.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose connection was lost, is released
        // too. Unbinding clears both flags so the next onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            // serviceBindRequested alone means bindService was called, so unbindService applies to
            // that pending binding too.
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The cache connection is released too, and bound again in the next onStart.
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }

        // Each receiver registered in onStart is unregistered and its field nulled, so onStart
        // registers a fresh one next time.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Views are looked up again after restart; statusText keeps the title so it can be
        // reapplied.
        this.titleView = null;
        this.seekBar = null;

        // Also clears any deferred progress request.
        this.hideRefreshMenuItem();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running is cancelled so its result does not try to show a dialog on a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // A cancelled fetch is not carried forward.
        this.trackInfoItem = null;

        // Drops the reference taken from the binder; the service was unbound in onStop.
        this.audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // Supplies the layout to the base class, which calls this overload.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The key is written only during a fetch; onCreate then reads null and restarts nothing.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        // Saved even when null, so the last failed stream survives re-creation.
        savedInstanceState.putString("LastBad7Html", this.lastFailedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise onCreate's
        // default of 0 applies.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The dialog texts are saved in every case so a restored dialog can be refilled.
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Restored in onCreate instead of recomputed when saved state exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }
    // endregion

    @Override
    protected void onRestart() {
        super.onRestart();

        // This only applies when the playlist is expandable.
        if (this.playlistExpandable) {
            // Ads are refreshed on each restart of an expandable list screen.
            AdManager.refreshAds();

            // EXPANDED re-runs the expansion, SAVED reloads a list older than one day, and any
            // other status does nothing.
            PlaylistStatus playlistStatus = Audio264550_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void loadPlaylistIfStale(long maxAge) {
        // Asks the manager to load the JSON file, passing maxAge as MAX_AGE_MILLISECS; the reply
        // arrives by broadcast.
        Intent intent = new Intent("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.action.LOAD", null, this, Audio264550_PlaylistManager.class);
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264550_playlist.json");
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity() {
        return(false);
    }

    // region Track Info
    /******************************************************************/
    private boolean isNewHtml(String uri)
    {
        // True for a non-null URI that differs from the last stream whose fetch returned nothing.
        // Example: if lastFailedHtml is "u1", then "u1" gives false and "u2" gives true.
        return((uri != null) && (!uri.equals(lastFailedHtml)));
    }

    /**
     * Set in showTrackInfo on the main thread and read in onPrepareDialog; restored from saved
     * state in onCreate.
     */
    volatile String lastFailedHtml;

    void showTrackInfo(final AudioItem item, final TrackResult trackInfo)
    {
        // The fetch is over once a result arrives, so both are cleared before the dialog work is
        // posted.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        // The handler was created with the activity on the main thread, so the dialog work below
        // runs there whichever thread the task completes on.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog appears.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Emptiness is tested by identity against TrackResult.empty().
                    if ((trackInfo == null) || (trackInfo == TrackResult.empty())) {
                        // With no info the dialog shows only the item's title, description and no
                        // stream section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // The platform line separator joins title parts and stream lines.
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is added below the item's title after a blank
                        // line. Example: "Morning Show" with song "Tune" gives "Morning Show", an
                        // empty line, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (any non-zero status is online), current
                        // and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                ((trackInfo.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item, not from the fetched info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog the first time and runs onPrepareDialog on
                    // every show, which fills it from these fields.
                    showDialog(TRACK_INFO_DIALOG);
                    // A live stream that gave no info is not fetched again (see isNewHtml).
                    if (item.type.isLiveStream() && ((trackInfo == null) || (trackInfo == TrackResult.empty()))) {
                        lastFailedHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Brings the rows' cache states in line with the cache and the player; a pass still running
     * is replaced.
     */
    private void syncCache() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        // The task reaches the activity through this field and reads its playlist and services
        // from the background thread.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        // execute runs AsyncTask tasks one after another on its serial executor on API 11 and
        // later.
        this.cacheSyncTask.execute();
    }

    private void savePlaylist() {
        // Like expandPlaylist, the playlist goes through the manager's static setter and the
        // intent carries only the action and file name.
        final Intent intent = new Intent("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.action.SAVE", null, this, Audio264550_PlaylistManager.class);
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264550_playlist.json");
        Audio264550_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    // endregion

    // region GUI Updates
    /******************************************************************/
    private void updateSeekBar() {
        // Looked up again on each call, since onStop clears the field.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service plays this activity's list; otherwise it
            // is disabled further down.
            if ((this.audioService != null) && isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);

                // Without a track the bar is just reset to 0.
                if (this.audioService.hasTrack()) {
                    int duration = this.audioService.getDuration();
                    // The bar's maximum is the track duration, in the same units as the positions
                    // the service reports.
                    this.seekBar.setMax(duration);

                    // The title is refreshed here only when the view needs looking up, after
                    // onStop or playTrackAt.
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // As in progressUpdater, -1 means no position and shows "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Duration is read again for the label; -1 shows "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Restarts the one-second progress loop while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // The listener is set again on each call, replacing the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the progress loop and
                        // broadcasts do not.
                        if (fromUser) {
                            if (audioService != null) {
                                // The service seeks only while it plays this list, but the time
                                // label follows the drag either way.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Handling seeking in onProgressChanged().
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Handling seeking in onProgressChanged().
                    }
                });

                // Button state follows the service in the same call.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // No service, or a service playing another list, leaves the bar disabled.
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps whatever drawable is set and only tints it active; SEQUENTIAL and any
            // other mode reset the drawable and tint it inactive.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // While this playlist is playing, hide the play button and show the pause button;
        // otherwise the reverse.
        isPlaying = isPlaying && this.isPlayingThisPlaylist();

        // Hiding with GONE lets the other button take the same spot in the layout.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    // endregion

    // region Event Handling
    /******************************************************************/
    private static String getEventName() {
        // Returns "audio_event".
        return("Audio".toLowerCase() + "_event");
    }

    private void showToast(String message) {
        // One Toast is created and reused, so quick successive messages replace each other instead
        // of queueing.
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private Toast toast = null;

    private String getSoundTypeName(int soundType) {
        String resourceTypeName;

        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RINGTONE:
                resourceTypeName = getString(R.string.ringtone);
                break;
            case NOTIFICATION_SOUND:
                resourceTypeName = getString(R.string.notification_sound);
                break;
            case ALARM_SOUND:
                resourceTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ soundType);
        }

        return(resourceTypeName);
    }

    private void setAsSound(int itemPosition, int requestType) {
        // External storage must be mounted; otherwise a message names the requested sound type.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;

            // An invalid row leaves item null and shows the "could not get selected item" message.
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(itemPosition)) {
                    item = this.playlist.getItem(itemPosition);
                }

                if (item != null) {
                    // Live streams cannot become ringtones or other sounds.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(requestType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneHardware() || (requestType != RINGTONE)) {
                        // The item, the playlist's folder and the sound type go to
                        // SetRingtoneService. Only a ringtone needs phone hardware; notification
                        // and alarm sounds are set either way.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_TYPE", requestType);
                        startService(intent);
                    } else {
                        // A ringtone request on a device with no phone hardware is refused with a
                        // message.
                        Toast.makeText(Audio264550.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(requestType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Clicks from the six controls registered in onCreate land here and are told apart by view
        // id.
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this list to the service first, so the play action applies
                    // to it even if the service was playing another list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    Intent audioServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

                    // Starts from the list's current row, or 0 with no list. Example: current
                    // index 4 sends TRACK_INDEX 4.
                    int startTrackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
                    audioServiceIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", startTrackIndex);
                    audioServiceIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop are sent to the service whatever list it plays.
                if (this.audioService != null) {
                    Intent audioServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list it moves the track; otherwise only the list's
                // own cursor moves and the rows are redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Same split as previous: the service advances when it plays this list; otherwise
                // the list advances with reason MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent audioServiceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }
    // endregion

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;

        MenuInflater menuInflater = this.getMenuInflater();
        // The menu resource is inflated first, then items are removed or adjusted.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the bar with its icon.
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered; a progress request made before the menu existed
        // is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshMenuItem();
            }
        }
        else {
            // Without the refresh action the item is removed and the field cleared, so show and
            // hide do nothing.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload builds the rest of the menu and decides the
        // result.
        result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return(result);
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds share text from an item. Example: title "Song", artist "A", no album, year "1999"
        // gives "Song (A, 1999)"; with shouldShareUrl the URI is appended after a space.
        String nowPlayingText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                nowPlayingText = audioItem.title;

                boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
                boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
                boolean hasYear = (audioItem.year != null) && (audioItem.year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // present, joined by ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += audioItem.artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += audioItem.album;
                        if (hasYear) {
                            nowPlayingText += ", " + audioItem.year;
                        }
                    } else {
                        if (hasYear) {
                            nowPlayingText += audioItem.year;
                        }
                    }
                    nowPlayingText += ")";
                }

                if (audioItem.shouldShareUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                // With no title the URI alone is used; with neither, the text stays empty.
                nowPlayingText = audioItem.uri;
            }
        }

        // The result is always wrapped in the listening_to format string.
        return (this.getString(R.string.listening_to, nowPlayingText));
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the submenu entry matching the stored mode each time the menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

                int resourceId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = submenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                // A mode other than the three listed leaves repeat_mode_off checked.
                switch (repeatMode) {
                    case OFF:
                        resourceId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(resourceId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return(super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // Saves the scroll row first, then rebuilds the list from resources through the
            // manager.
            case R.id.refresh:
                this.savePlaybackPrefs();
                this.expandPlaylist();
                Audio264550.getEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;

            // The share text comes from the service's current track when it has one, else from
            // this list's current item, else from the app name.
            case R.id.share:
                String nowPlayingText = "";

                if ((this.audioService != null) && this.audioService.hasTrack())
                {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((title != null) && (title.length() > 0) && (! title.equals(this.getString(R.string.no_track)))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }

                    // The URI is added when the item allows sharing it, even when no title was
                    // used.
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.shouldShareUrl())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Reached when the service has no track but this list has a current row.
                    AudioItem audioItem = this.playlist.getCurrentItem();
                    nowPlayingText = this.buildNowPlayingText(audioItem);
                }

                // An empty text falls back to listening_to with the app name.
                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appNameResId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(sendIntent);

                result = true;
                break;

            // The shuffle items leave result false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items apply only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Always shows "no current track" here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent audioServiceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(audioServiceIntent);
                }
                result = true;
                break;

            default:
                break;
        }

        // Items not consumed above go to the superclass.
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Invalid rows get no menu at all.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(position)) {
                AudioItem audioItem  = this.playlist.getItem(position);
                if (audioItem != null) {
                    // Track info is offered only when the row has an item.
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone needs phone hardware too; notification and alarm entries depend only on
                // their flags.
                if (this.showRingtoneOption && this.hasPhoneHardware()) {
                    menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.showNotificationOption) {
                    menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.showAlarmOption) {
                    menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.showShareOption) {
                    menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }

                // Playback and download entries, as they apply to the row's place in the playing
                // list, the item's kind and its cache state.
                if (audioItem != null) {
                    // A row is current only while the service plays this list and the row is its
                    // current index.
                    boolean isCurrent = this.isPlayingThisPlaylist() && this.playlist.isCurrentIndex(position);
                    // Play is offered for every row with an item.
                    menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    // Pause only on the current row while it plays.
                    if (isCurrent && this.audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE_CURRENT_TRACK, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop on the current row in any state but stopped, such as paused.
                    if (isCurrent && ! this.audioService.isStopped()) {
                        menu.add(GROUP_STOP_CURRENT_TRACK, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Without a bound cache service the state counts as NONE, and the download
                        // entries are offered.
                        CacheItem.CacheState cacheState = (this.audioCacheService != null) ? this.audioCacheService.getStatus(audioItem.uri) : CacheItem.CacheState.NONE;
                        // A queued or running download offers cancel; a cached file offers
                        // play-downloaded and delete; otherwise download-and-play and
                        // download-later.
                        if ((cacheState == CacheItem.CacheState.QUEUED) || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
                            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                        } else if ((this.audioCacheService != null) && this.audioCacheService.isCached(audioItem.uri)) {
                            menu.add(GROUP_PLAY_ONE_DOWNLOADED_TRACK, position, 0, R.string.audio_context_menu_play_download);
                            menu.add(GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                        } else {
                            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
                            menu.add(GROUP_DOWNLOAD_LATER, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Reset position appears on the current row or on any row the cache service
                    // holds an entry for.
                    if (isCurrent || ((this.audioCacheService != null) && this.audioCacheService.contains(audioItem.uri))) {
                        menu.add(GROUP_RESET_POSITION, position, 0, R.string.audio_context_menu_reset_position);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        // The item id set in onCreateTrackMenu is the row position.
        final int position = menuItem.getItemId();

        // -1 as item id goes to the superclass.
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm go first through the write-settings check on
                // API 23+, then through the storage permission flow.
                case GROUP_RINGTONE:
                    if (this.showRingtoneOption) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION:
                    if (this.showNotificationOption) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case GROUP_ALARM:
                    if (this.showAlarmOption) {
                        if (canWriteSettings()) {
                            setAsWithPermission(REQUEST_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;

                // Share builds text from the chosen row, not from the playing track.
                case GROUP_SHARE:
                    if (this.showShareOption) {
                        Intent launchIntent = null;
                        // getItem is called without an isValidIndex check here; the position comes
                        // from a menu built only for valid rows.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, this.appNameResId);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }

                                launchIntent = new Intent(android.content.Intent.ACTION_SEND);
                                launchIntent.setType("text/plain");
                                launchIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                // Shouldn't happen. It means the position was valid, but the item was null.
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            // Shouldn't happen. It means the playlist was null.
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Nothing launches when the item or playlist was missing.
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        }
                    }

                    break;

                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // fetch.
                case GROUP_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.trackInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                // With a bound cache service the download is requested directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY true starts the service. Download-later below
                // differs only in passing false for these.
                case GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", item.uri);
                                intent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Audio264550.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_LATER:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if ((item != null) && item.isDownloadable() && ! item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", item.uri);
                                intent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one nothing happens.
                case GROUP_CANCEL_DOWNLOAD:
                    if ((this.playlist != null) && (this.audioCacheService != null)) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                // Both groups play the row through playTrackAt, which records the event data like
                // a tap.
                case GROUP_PLAY:
                case GROUP_PLAY_ONE_DOWNLOADED_TRACK:
                    this.playTrackAt(position);
                    Audio264550.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                // The row is checked again, since playback may have moved on between showing the
                // menu and choosing the entry.
                case GROUP_PAUSE_CURRENT_TRACK:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isPlaylistPlaying && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);

                            Intent audioServiceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;

                // Same recheck as pause before stopping.
                case GROUP_STOP_CURRENT_TRACK:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isPlaylistPlaying && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);

                            Intent audioServiceIntent = new Intent(this.audioService.getStopAction(),
                                    null, this, this.audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;

                // On the current row the service seeks to 0 and the cached progress is zeroed; on
                // another row only the cached progress is zeroed, which needs a bound cache
                // service.
                case GROUP_RESET_POSITION:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        // Reset the position to zero.
                        boolean needsRefresh = false;

                        boolean isPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (isPlaylistPlaying && (this.playlist.isCurrentIndex(position))) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);

                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }

                            needsRefresh = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                                needsRefresh = true;
                            }
                        }

                        // Rows are redrawn only when something was reset.
                        if (needsRefresh) {
                            RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                case GROUP_DELETE:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups return the superclass result directly.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(menuItem);
        }

        return(handled);
    }

    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post UI work
     * through it.
     */
    private final Handler handler = new Handler();

    // region PlaylistAdapter.TrackClickListener Implementation
    /******************************************************************/
    @Override
    public void onTrackClick(int selectedTrackIndex) {
        // Negative indices such as RecyclerView.NO_POSITION (-1) are ignored.
        if (selectedTrackIndex >= 0) {
            playTrackAt(selectedTrackIndex);
            Audio264550.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    // This does the work, but doesn't fire an event.
    private void playTrackAt(int selectedTrackIndex) {
        // The cursor moves even when the service is not connected, so the row stays selected.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(selectedTrackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item is read through the adapter, which shows this same playlist after
        // setupRecyclerView.
        AudioItem audioItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(selectedTrackIndex) : null;
        // With no item or no service nothing is sent.
        if ((audioItem != null) && (this.audioService != null)) {
            // The list is handed over before the play intent so the index refers to it.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);

            Intent audioServiceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            audioServiceIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", selectedTrackIndex);
            startService(audioServiceIntent);

            // Forces updateSeekBar to look the title view up and refresh the title.
            this.titleView = null;

            // If the service is not yet bound, the same play intent is used to bind, and
            // onServiceConnected updates the bar.
            if (! this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(audioServiceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    // endregion

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on each showDialog for these ids.
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog only while showingTrackInfo is set and its view exists.
        if (id == TRACK_INFO_DIALOG) {
            if (this.showingTrackInfo && (this.trackInfoView != null)) {

                // An empty title shows the track_has_no_title text.
                TextView textView = this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // For artist, album, year, stream and description, the heading, divider and text
                // are shown together when the field has text and hidden together when it is empty.
                View textHeader = this.trackInfoView.findViewById(R.id.artist_heading);
                View divider = this.trackInfoView.findViewById(R.id.artist_line);

                textView = this.trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);

                textView = this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);

                textView = this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);

                textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textHeader = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);

                textView = this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is restored only when a description is present.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new text has been laid out; scrolling
                            // before layout would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (textHeader != null) {
                        textHeader.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Starts a fetch for the stored item; with none, the progress dialog is removed
            // instead.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried with MetadataFetchTask unless the same URI already
                // returned nothing.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        TrackInfoTask.TrackInfoCompletion completion = new TrackInfoTask.TrackInfoCompletion() {
                            @Override
                            public void onTaskComplete(TrackResult trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        MetadataFetchTask metadataTask = new MetadataFetchTask(completion);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        // A stream that failed before gets an empty result at once without a new
                        // fetch.
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                }
                else {
                    // Non-stream items use AssetInfoTask for bundled assets and FileInfoTask for
                    // anything else; both report to showTrackInfo.
                    this.trackInfoItem = audioItem;
                    TrackInfoTask.TrackInfoCompletion completion = new TrackInfoTask.TrackInfoCompletion() {
                        @Override
                        public void onTaskComplete(TrackResult trackInfo) {
                            showTrackInfo(audioItem, trackInfo);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(completion);
                        this.trackInfoTask = assetTask;

                        try {
                            // The asset path is the URI, prefixed by the playlist's folder when
                            // the folder is non-empty. Example: folder "music" and URI "a.mp3"
                            // give "music/a.mp3".
                            String fileName = audioItem.uri;
                            String folder = this.playlist.folder;
                            if ((folder != null) && (! "".equals(folder))) {
                                fileName = folder + "/" + fileName;
                            }

                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // On failure the fetch is dropped and an empty result is shown, posted
                            // so it runs after this preparation returns.
                            ioe.printStackTrace();

                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(completion);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // Posted so the dialog being prepared is removed after this call returns.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView for filling and for reading the
                // scroll offset when saving.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder dialogBuilder =
                        new android.support.v7.app.AlertDialog.Builder(this).
                                setCancelable(true).
                                setView(this.trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both mark the dialog as closed, so it is
                                        // not restored after re-creation.
                                        showingTrackInfo = false;
                                    }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                return dialogBuilder.create();
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // An indeterminate spinner shown while the info is fetched.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling during a fetch stops the task and clears the item; with no
                        // task, the default cancel just closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return pd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's results: a loaded or expanded list replaces the activity's
            // list, a missing saved list starts an expansion, and expansion errors hide the
            // refresh progress.
            String action = intent.getAction();
            if ("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, against the old list; a service with no
                // list also counts as playing it.
                boolean isPlaylistPlaying = (Audio264550.this.audioService == null) ?
                        false :
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read from preferences before the new list is installed and
                // override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Audio264550.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio264550.this.getShuffleMode();

                // The manager hands the loaded list back through its static getter.
                Playlist currentPlaylist = Audio264550_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio264550.this.playlist = currentPlaylist;
                    Audio264550.this.playlist.repeatMode = repeatMode;
                    Audio264550.this.playlist.shuffleMode = shuffleMode;
                    // The service is reconciled with the new list before the adapter is pointed at
                    // it.
                    Audio264550.this.syncServicePlaylist(Audio264550.this.playlist);
                    Audio264550.this.setupRecyclerView();
                    Audio264550.this.updateShuffleIcon(Audio264550.this.getShuffleMode());
                    Audio264550.this.updateRepeatIcon(Audio264550.this.getRepeatMode());

                    // The list is saved again with the modes applied.
                    Audio264550.this.savePlaylist();
                    // A service that was on the old list, or had none, is given the new one.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(Audio264550.this.playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the bar now that the service may be playing this list.
                    updateSeekBar();

                    // A paused service playing this list restarts the blinking time label.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, or one too old, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, since expandPlaylist asked the
                // manager to save after expanding.
                boolean isPlaylistPlaying = (Audio264550.this.audioService == null) ?
                        false :
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Audio264550.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio264550.this.getShuffleMode();

                Playlist currentPlaylist = Audio264550_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio264550.this.playlist = currentPlaylist;
                    Audio264550.this.playlist.repeatMode = repeatMode;
                    Audio264550.this.playlist.shuffleMode = shuffleMode;
                    Audio264550.this.syncServicePlaylist(Audio264550.this.playlist);
                    Audio264550.this.setupRecyclerView();
                    Audio264550.this.updateShuffleIcon(Audio264550.this.getShuffleMode());
                    Audio264550.this.updateRepeatIcon(Audio264550.this.getRepeatMode());

                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(Audio264550.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when no list came back.
                hideRefreshMenuItem();
            } else if (!"com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; PLAYLIST_SAVED needs no handling. STATUS
                // must be a PlaylistStatus name, as valueOf throws otherwise.
                String status = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes anything: it ends the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A raw AsyncTask returning a Boolean that tells onPostExecute whether any cache entry
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; its fields are read on the background thread.
         */
        Audio264550 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false unless an entry's downloaded flag or state is changed.
            boolean changed = false;

            // Needs both the playlist and a bound cache service; otherwise nothing changes and
            // false is returned.
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {

                // Both preferences are read once per pass.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean alwaysDownload = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() stands in as current,
                    // so no row matches.
                    boolean isPlaylistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaylistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on each row, so a replaced pass stops early.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                            if (this.activity.audioCacheService.contains(fromUri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(fromUri);
                                // A downloaded entry keeps its flag only while caching is enabled
                                // and its file exists. Example: caching off marks every downloaded
                                // entry not downloaded, and a deleted file does the same for its
                                // entry.
                                if (item.downloaded) {
                                    boolean keepDownload = cacheEnabled && (this.activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0) && (new File(this.activity.audioCacheService.getPath(fromUri)).exists());
                                    if (!keepDownload) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState itemState = item.state;
                                // With auto-download on, entries still queued are downloaded for
                                // downloadable, non-stream items.
                                if ((alwaysDownload) && (itemState == CacheItem.CacheState.QUEUED)) {
                                    // Download files that are still queued.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if ((! isPlaylistPlaying) || (! isCurrent)) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing, depending
                            // on isStreaming, and PAUSED while paused; a stopped service leaves it
                            // as is.
                            if (isPlaylistPlaying && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }

                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (this.activity.audioCacheService.contains(fromUri)) {
                                CacheItem item = this.activity.audioCacheService.getItem(fromUri);
                                if (item.downloaded) {
                                    boolean keepDownload = cacheEnabled && (this.activity.audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0) && (new File(this.activity.audioCacheService.getPath(fromUri)).exists());
                                    if (!keepDownload) {
                                        this.activity.audioCacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheReference = this.activity.audioCacheService;
                }
            }

            // Boxed for AsyncTask's Object result type.
            return (new Boolean(changed));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objectParam) {
            Boolean result = (Boolean) objectParam;
            // Rows are redrawn only after a completed pass that changed something; a cancelled
            // task gets onCancelled instead of this call.
            if (!isCancelled() && result) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
