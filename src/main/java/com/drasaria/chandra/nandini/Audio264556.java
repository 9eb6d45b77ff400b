/*
 * Shows a list of audio tracks with a transport panel (play, pause, previous, next, shuffle,
 * repeat and a seek bar), and drives playback through a bound AudioService while a bound
 * AudioCacheService tracks downloads. onCreate builds the playlist straight from resource arrays,
 * or asks Audio264556_PlaylistManager to load or expand it; that result comes back as a broadcast,
 * and PlaylistManagerReceiver passes it to setupAdapter and to the service. onStart binds both
 * services and registers four receivers, and onStop undoes each one, so the two methods must stay
 * paired. Shuffle and repeat modes live in shared preferences and are read again whenever needed,
 * and CacheSyncTask brings every row's cache state up to date in the background.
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

/**
 * Audio list with playback control.
 */

public class Audio264556 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it. It differs from the codes 1 to 3 that the ringtone,
     * notification and alarm permission requests use, so the two kinds of result cannot be
     * confused.
     */
    private static final int CREATE_ALARM_SETTINGS_REQUEST = 50;

    private static boolean sInitialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * named "material" can be reached.
     */
    private static AndromoActivity.ParentReachability sLoader = new AndromoActivity.ParentReachability();

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and both share
     * paths use it for the fallback text when there is nothing to describe.
     */
    int appNameResId = -1;

    /**
     * Handler used to schedule runnables
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate and then dereferenced without checks by playTrack, onClick and the
     * receivers, so those paths assume onCreate has already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int displayRotation = -1;
    /**
     * True when the track list has to be loaded or expanded by the playlist manager instead of
     * being built directly from resources. It decides whether onRestart reloads and whether onStop
     * saves, and it is kept in the saved instance state across recreation.
     */
    private boolean playlistExpandable;
    private boolean needsExpand;
    private boolean retainedInstance;
    /**
     * The view references below are looked up lazily on first use. onStop clears trackTitleView
     * and seekBar so that the next start finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and sets it back to
     * null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick series of shuffle or repeat messages replaces
     * the text on screen instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyColors in onCreate and again when the toolbar swatch
     * arrives. activeColor tints the main controls, and tintColor tints the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Assigned in playerConnection.onServiceConnected and cleared in onDestroy. Most callers test
     * it for null first, because the bind finishes some time after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once the connection arrives. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a bind is still pending,
     * and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set together with cacheBound when the cache service connects. Paths that need it fall back
     * to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The list that the rows display. onServiceConnected may replace it with the service's own
     * instance, after which the activity and the service share one object, including its current
     * index.
     */
    private Playlist playlist;
    private ActiveSync downloadCache;
    /**
     * All of these start true. They decide which context-menu entries onCreateTrackMenu adds and
     * whether onContextItemSelected acts on them; shareActionEnabled decides whether the toolbar
     * share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each Blinker tick so that the elapsed-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;

    /**
     * At most one sync pass is tracked: syncCache cancels the previous task before it starts a new
     * one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True while the track-info dialog (id 2) is up. The OK button and cancelling the dialog clear
     * it, and it is saved so that the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll position of the description area, saved on recreation and reapplied after layout by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track-info dialog, filled by showTrackInfo, saved in the
     * instance state and shown by onPrepareDialog; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem; // if not null, getting track metadata
    /**
     * The running track-info fetch, if any. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream that returned no metadata; isNewHtml compares against it so the
     * same stream is not queried again. It is saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshItem runs before the options menu exists, so that onCreateOptionsMenu
     * can show the progress once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    private int pendingRequestCode = -1; // writing settings requires permission request
    /**
     * Playlist index paired with pendingRequestCode. Both are -1 when nothing is pending and are
     * reset together on every path that ends a request.
     */
    private int pendingRequestArg = -1;
    /**
     * The last text passed to setTrackTitle. It is saved and restored across recreation and
     * compared with the no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    private int swatchColor;

    /**
     * Builds the share text for one item and returns it inside the listening_to format string. For
     * title "Song", artist "A", no album and year "1999" the name part is "Song (A, 1999)"; if the
     * item wants its URL shared, a space and the URI are added. A null item gives an empty name.
     */
    private String buildNowPlayingText(AudioItem item) {

        String artistAlbumNameText = "";

        if (item != null) {
            artistAlbumNameText = item.title;
            // With no title the URI is used alone; artist, album, year and the share-URL suffix
            // apply only to titled items.
            if ((artistAlbumNameText == null) || (artistAlbumNameText.length() <= 0)) {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    artistAlbumNameText = item.uri;
                } else {
                    artistAlbumNameText = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The bracket holds only the fields that are present, joined by ", ". Album only
                // gives "(Album)", album and year give "(Album, 1999)", and with none of them no
                // bracket is added.
                if (hasArtist || hasAlbum || hasYear) {
                    artistAlbumNameText += " (";
                    if (hasArtist) {
                        artistAlbumNameText += artist;
                        if (hasAlbum)
                            artistAlbumNameText += ", " + album;
                        if (hasYear)
                            artistAlbumNameText += ", " + year;
                    } else {
                        if (hasAlbum) {
                            artistAlbumNameText += album;
                            if (hasYear)
                                artistAlbumNameText += ", " + year;
                        } else {
                            if (hasYear)
                                artistAlbumNameText += year;
                        }
                    }
                    artistAlbumNameText += ")";
                }

                if (item.shouldShareUrl()) {
                    // The separating space is skipped when nothing comes before the URL.
                    if (artistAlbumNameText.length() > 0) {
                        artistAlbumNameText += " ";
                    }
                    artistAlbumNameText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, artistAlbumNameText);
    }

    /**
     * Starts or finishes setting a track as ringtone (1), notification sound (2) or alarm (3), the
     * same numbers as the context-menu groups. The code and index go into fields first, because
     * the dialog listeners and onRequestPermissionsResult run later and read them from there. If
     * storage permission is already granted the sound is set at once.
     */
    private void requestRingtonePermission(int requestCode, int fileId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = fileId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has already turned the permission down once, so a prompt explains
            // the request before the system dialog is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the field, not the parameter, because this runs when the
                                // button is tapped; onRequestPermissionsResult then receives the
                                // same code.
                                ActivityCompat.requestPermissions(Audio264556.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            // showConfirmDialog wires both buttons to this listener, so the
                            // negative button and any other value clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(prompt, okListener, cancelListener);
            } else {
                // No rationale is needed, so the system dialog is shown straight away, with the
                // result delivered to onRequestPermissionsResult under this code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the request code is mapped to a RingtoneManager type
            // directly; any other code does nothing.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(fileId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(fileId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(fileId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Cleared so that a later onActivityResult or permission result does not act on this
            // request again.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in
     * milliseconds; onCreate and onRestart pass one day, and onCreate passes 0 while track info is
     * involved. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the second one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.action.LOAD", null, this, Audio264556_PlaylistManager.class);
        loadIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264556_playlist.json");
        loadIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Result callback of the track-info tasks. Clearing trackInfoTask and pendingItem first marks
     * the fetch as finished, so onSaveInstanceState stops saving the item and a cancel no longer
     * finds a task. The dialog work is posted to the handler because it touches views.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Show data on UI thread
                    removeDialog(3); // Waiting for track info alert, if still showing
                    // TrackResult.empty() is compared by identity as the "no metadata" value, so
                    // only a real result adds the listener and bitrate lines.
                    if (result != null && result != TrackResult.empty()) {
                        // With item title "Radio X" and song title "Live Set", the dialog title
                        // becomes "Radio X", a blank line, then "Live Set".
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status is reported as online and zero as offline; the
                        // following lines format the listener counts and bitrate into their
                        // strings.
                        String statusText = (0 != result.status) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String listenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRateText = getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = statusText + newLine + listenersText + newLine +
                                peakListenersText + newLine + maxListenersText + newLine + bitRateText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked on this path, so onPrepareDialog
                    // hides those three sections and shows only title, stream details and
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opens the info dialog; onPrepareDialog(2) then copies the fields set above
                    // into its views.
                    showDialog(2);

                    // A live stream that gave no info is not fetched again (see isNewHtml).
                    if (item.type.isLiveStream() && (result == null || result == TrackResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, which may be a different
     * object. The mode name is stored under PLAYLIST_MODE, which loadShuffleMode reads, so the
     * menu checks and the indicator follow it. A null or empty toastText, as from the options
     * menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        final Playlist oldPlaylist = playlist;
        final Playlist newPlaylist;
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                oldPlaylist.shuffle();
            }
        }
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        } else {
            newPlaylist = null;
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when the activity has no list or the two
                // orders differ, so a shared or identical order is not shuffled a second time.
                if ((oldPlaylist == null) || !newPlaylist.hasSameOrder(oldPlaylist)) {
                    newPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The same preference file and keys are used by setRepeatMode and by the load methods.
        // commit writes synchronously, so a read straight afterwards sees the new value.
        SharedPreferences preferences = getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain icon and the dim tint; SHUFFLE keeps the
     * current drawable and only switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in color, tintColor for OFF and activeColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's list, updates the indicator and
     * stores the enum name under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons go to okListener, which tells them apart by the which argument; back or a touch
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is on and the service is playing this activity's
     * list; otherwise the play button shows. For example, with the service playing a different
     * list and isPlaying true, the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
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

    /**
     * False for a null URL or for the stream that last returned no metadata, and
     * onPrepareDialog(3) then shows an empty result without fetching.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and the file at the path the
     * service gives for that URL exists on disk.
     */
    private boolean cacheFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * On API 23 and later, changing system sounds needs WRITE_SETTINGS, which is only granted from
     * the system screen opened here. The code and index are kept so that onActivityResult can go
     * on to the storage-permission step after the user comes back.
     */
    private void requestSettingsPermission(int requestCode, int fileId) {
        pendingRequestCode = requestCode;
        pendingRequestArg = fileId;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this application rather than
                        // the general list.
                        intent.setData(Uri.parse("package:com.drasaria.chandra.nandini"));
                        startActivityForResult(intent, CREATE_ALARM_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(prompt, okListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and then only
     * has its text replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Colors the transport controls. A swatch of -1 means no toolbar swatch, so the active color
     * becomes the contrast of the toolbar theme's primary color; any other value is used as the
     * active color directly. If the value is -1 and no toolbar theme is found, activeColor keeps
     * its previous value.
     */
    private void applyColors(int swatch) {

        if (swatch == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatch = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
                activeColor = ThemeUtils.getContrastColor(swatch);
            }
        } else {
            activeColor = swatch;
        }

        // Tint color is derived from the toolbar color and the active color
        tintColor = activeColor;
        int toolbarStyleId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            int colorPrimary = ThemeUtils.getPrimaryColor(this, toolbarStyleId);
            tintColor = ThemeUtils.blendColors(colorPrimary, activeColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in this order: external storage mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and the device has telephony when a ringtone is requested. Only
     * then are the item, the playlist folder and the type handed to SetRingtoneService. Every
     * failed check shows its own long toast.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes trackIndex current on the activity's list, checks through the adapter that a row
     * exists there, gives the list to the service from position 0 without resuming, and starts the
     * play action with the index. Nothing happens while the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem playingItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playingItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (playingItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0; // Start at beginning
                audioService.setResumePlayback(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // updateProgress only sets the title when trackTitleView is null, so clearing it
                // makes the new track's text appear.
                trackTitleView = null; // need to updated cached value
                // If the connection is not there yet, binding with the play intent makes
                // onServiceConnected refresh the progress once it arrives.
                if (serviceBound) {
                    updateProgress();
                } else {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String label = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return label;
    }

    private void setTrackTitle(String title) {
        // Called by audio service receiver on UI thread
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds the list from the resource arrays in the background. The builder only describes the
     * list (path, modes, class name); it is placed in the manager's shared slot before the intent
     * starts because the manager reads it there. The arrays go as resource ids, and the manager
     * saves the result itself and replies with PLAYLIST_EXPANDED or ERROR.
     */
    void expandPlaylist() {
        Intent expandIntent = new Intent("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264556_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio264556/playlist_746725_633959_264556";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio264556_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264556_track_files);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264556_track_titles);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264556_track_descriptions);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264556_track_types);
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264556_playlist.json");
        expandIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // calls hideRefreshItem.
        showRefreshItem();
    }

    /**
     * The first call creates the adapter with this activity as click and menu listener; later
     * calls only swap the list. It then starts a cache sync and scrolls to the row saved by
     * savePlaybackState under listIndex (0 if none). With no recyclerView it does nothing.
     */
    void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264556));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            syncCache();
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // When the flag is set and the service is stopped, or paused on a different list,
            // playback starts from the first row; the flag is then cleared so this runs once.
            if (needsExpand && (playlist != null) && (audioService != null)) {
                Playlist current = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(current);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                needsExpand = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, OFF when nothing is stored. valueOf either returns a
     * constant or throws, so the fallbacks to the playlist, then the service, then OFF are used
     * only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    /**
     * Same scheme as loadRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.drasaria.chandra.nandini.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences, a
     * different file from the mode preferences; -1, meaning no row is fully visible, becomes 0.
     * The player state name and the current index are stored with it when there is a list. Nothing
     * is written before the layout manager exists.
     */
    private void savePlaybackState() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's list is the same as the activity's according to Playlist.isSameAs,
     * whether or not anything is playing; false without a service or a list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if ((audioService != null) && (playlist != null)) {
            playing = playlist.isSameAs(audioService.getPlaylist());
        }
        return playing;
    }

    /**
     * Below API 23 apps may write system settings without asking, so only newer versions are
     * checked.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Assumes telephony when the manager is unavailable; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view; before the menu exists the flag is set and
     * onCreateOptionsMenu replays the call.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // In case view isn't ready, set flag to use again later
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the flag, so a progress indicator requested before the menu existed is not
     * shown later.
     */
    void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is enabled only
     * while the service plays this list; its maximum is the service's duration and a position of
     * -1 shows 0:00. While playing, progressUpdater is posted after 1000 ms and keeps rescheduling
     * itself.
     */
    private void updateProgress() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh and replaces the previous one. Only
                // drags by the user seek, and only when the service is on this list; the
                // elapsed-time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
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
                // When the bar is disabled the buttons are left as they are.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Brings the rows' cache states in line with the cache and the player, replacing a pass that
     * is still running.
     */
    private void syncCache() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is assigned before execute because doInBackground reads the playlist and
        // both services through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Publishes the current list in the manager's shared slot before the intent starts, since the
     * SAVE action writes whatever list it finds there to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.action.SAVE", null, this, Audio264556_PlaylistManager.class);
        saveIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", "Audio264556_playlist.json");
        Audio264556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * when the service is already playing the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a bound service or a new list, and a service with no list
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service is on a list other than the activity's old one, the new list is
                // handed over only if it is the same as the service's list; otherwise the method
                // returns and the service keeps playing its own list.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's current index is trusted only if the item there is the one
                    // actually playing. Otherwise the running item is looked up in the new list by
                    // identity and then by URL, so a track at row 3 before a reload that now sits
                    // at row 5 becomes current at 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem runningItem = audioService.getCurrentItem();
                        if (runningItem != null) {
                            index = newPlaylist.indexOf(runningItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(runningItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service is on the activity's old
                // list, so the rows show the correct playing or paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always moves to the new list and starts from position 0 in it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onTrackClick(int trackIndex) {
        // Negative indices, such as a row that no longer has a position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 to
     * 19 playback and download cache). The item id carries the playlist index, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int itemId) {
        if ((playlist != null) && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
            // Playback and download cache entries (groups 11 to 19), as they apply to the row's
            // place in the playing list, the item's kind and its cache state.
            if (item != null) {
                // A row counts as current only when the service is on this list and the row is its
                // current index; audioService is therefore non-null wherever current is true.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(itemId);
                menu.add(14, itemId, 0, R.string.audio_context_menu_play);
                if (current && audioService.isPlaying()) {
                    menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                }
                if (current && !audioService.isStopped()) {
                    menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                }
                // Download entries are offered only for downloadable items that are not live
                // streams: cancel while queued or downloading, play or delete once cached, and
                // download-and-play or plain download otherwise.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                    CacheItem.CacheState state = (cacheService != null) ? cacheService.getStatus(item.uri) : CacheItem.CacheState.NONE;
                    if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                        menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                    } else if ((cacheService != null) && cacheService.isCached(item.uri)) {
                        menu.add(15, itemId, 0, R.string.audio_context_menu_play_download);
                        menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, itemId, 0, R.string.audio_context_menu_download);
                    }
                }
                // Reset position appears for the current row, and for any track the cache service
                // holds an entry for, where a saved position may exist.
                if (current || ((cacheService != null) && cacheService.contains(item.uri))) {
                    menu.add(18, itemId, 0, R.string.audio_context_menu_reset_position);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264556_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared sLoader with the fixed parent name "material".
        return sLoader.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called after the write-settings screen. If permission is now granted, the saved request goes
     * on to the storage-permission step; for example, Alarm on row 4 stored (3, 4) and continues
     * with requestRingtonePermission(3, 4). Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CREATE_ALARM_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands the activity's list to the service and starts at
     * its current index, or 0 without a list. Previous and next go to the service when it plays
     * this list; otherwise they only move the list's current index and redraw the rows, so a later
     * play starts there.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // Start at beginning
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.drasaria.chandra.nandini.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
                // mode, not on the list's field, with a toast for the new state.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu group decides the action and the item id is the playlist index, as set by
     * onCreateTrackMenu. An id of -1 and unknown groups go to the superclass; every listed group
     * counts as handled even when its checks do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: { // ringtone
                    if (ringtoneMenuEnabled) {
                        // Groups 1 to 3 first need write-settings permission, then storage
                        // permission; the same code is carried through both steps so the right
                        // sound type is set at the end.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: { // notification
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: { // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // Falls back to the app name when the built text is empty.
                                if (0 >= text.length()) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: { // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Only the item is stored here; showing dialog 3 runs
                            // onPrepareDialog(3), which starts the fetch for pendingItem.
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                // A bound cache service is called directly, with the third
                                // argument true where the intent path sets AUTOPLAY true. Without
                                // the connection the same request goes as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: { // download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", trackItem.uri);
                                    downloadIntent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // pause current track
                    // Pause and stop act only when the service is on this list and the row is its
                    // current track, matching when onCreateTrackMenu offers them.
                    if ((audioService != null) && (playlist != null)) {
                        Playlist current = audioService.getPlaylist();
                        if (playlist.isSameAs(current) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: { // stop current track
                    if ((audioService != null) && (playlist != null)) {
                        Playlist current = audioService.getPlaylist();
                        if (playlist.isSameAs(current) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 18: { // reset position
                    if ((audioService != null) && (playlist != null)) {
                        boolean positionReset = false;
                        Playlist current = audioService.getPlaylist();
                        // For the current track, playback is rewound to 0 ms before its cached
                        // position is reset.
                        if (playlist.isSameAs(current) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            positionReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            positionReset = true;
                        }
                        // The rows are redrawn only when a reset happened, so the position they
                        // show is refreshed.
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Deletes through the bound service when present, or with a DELETE
                            // intent otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent removeIntent = new Intent("com.drasaria.chandra.nandini.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", trackItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Initialize activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls panel, the list and the playlist. The stub is replaced by the
        // music_controls layout and hidden if inflation returns nothing; each transport button
        // that exists gets this activity as click listener.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio264556_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the content layout must contain the
        // recycler view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        // Restores the track-info and refresh state. gettingTrackInfo is true when a fetch was in
        // progress or the info dialog was open, and it makes the load below use a maximum age of
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // Cleared on every creation, so setupAdapter and onServiceConnected start no playback by
        // themselves.
        needsExpand = false;

        // When the manager is not already busy, an expandable list is loaded (with a maximum age
        // of 86400000 ms, that is 24 × 60 × 60 × 1000) and a fixed list is built here from the
        // four resource arrays and shown at once. When it is busy, its broadcast will bring the
        // list instead.
        if (!Audio264556_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264556_track_types, R.array.Audio264556_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000; // 1 day
                // Load immediately while track info is shown or being fetched
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio264556/playlist_746725_633959_264556";
                builder = builder.fromResources(this, R.array.Audio264556_track_files, R.array.Audio264556_track_titles, R.array.Audio264556_track_descriptions, R.array.Audio264556_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // After recreation these flags were restored from the saved state, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264556_track_types, R.array.Audio264556_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows its progress again, since the new activity has
            // its own menu.
            if (Audio264556_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors from the toolbar theme; onToolbarSwatchReady applies the swatch colors
        // later.
        applyColors(-1);
    }

    /**
     * Builds the two dialogs this activity manages: 2 shows track info and 3 is an indeterminate
     * progress dialog while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case 3: { // Waiting for track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait stops the fetch and clears pendingItem, so showTrackInfo is
                // not reached and onSaveInstanceState stops saving the item. With no task running
                // this listener does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true); // Cancel data retrieval
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Shows the share action in the toolbar or removes it. The refresh item is kept only when the
     * playlist can be refreshed, and refreshItem stays null otherwise so that showRefreshItem only
     * sets its flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass overload that takes the inflater and a boolean, which decides the
        // returned value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running could otherwise deliver its result to this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true); // Cancel data retrieval
            trackInfoTask = null;
        }
        pendingItem = null;
        // Cleared so that later code does not call a service this activity is no longer connected
        // to.
        audioService = null; // no longer connected to service
    }

    /**
     * The repeat items need a list. The shuffle items leave handled false, so the superclass also
     * receives them. Refresh saves the scroll position and rebuilds the list from resources.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: { // Off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: { // Single track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: { // All tracks / loop
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: { // Off / sequential
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: { // Shuffle
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // Builds the share text from the service's now-playing text unless that equals the
                // no_track string, then adds the playing item's URL if it should be shared.
                // Without a track, the list's current item is described instead, and an empty
                // result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (0 >= text.length()) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default: {
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets setupAdapter restore the scroll position after the activity
        // comes back or is recreated.
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown, including when it is shown again after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog. The title falls back to track_has_no_title, and each of the other
        // five sections shows its heading, divider and text only when its field is non-empty,
        // otherwise hiding all three.
        if (id == 2) { // Track info
            if (showingTrackInfo) { // Track info dialog
                if (trackInfoView != null) {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = "";
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            text = trackInfoTitle;
                            textView.setText(text);
                        } else {
                            text = getString(R.string.track_has_no_title);
                            textView.setText(text);
                        }
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll is applied after the new text is laid
                                // out; done directly, the offset could exceed the old content
                                // height and be clamped.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for pendingItem: a live stream is queried with MetadataFetchTask
            // unless its URI is the one recorded as bad, an asset is read through AssetInfoTask,
            // and anything else goes to FileInfoTask. Each listener passes the item captured here
            // to showTrackInfo.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        PlayerTaskListener listener = new PlayerTaskListener() {
                            @Override
                            public void onTrackInfoDone(AudioItem audioItem, TrackResult result) {
                                showTrackInfo(item, result);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A stream known to give no info goes straight to showTrackInfo with the
                        // empty result, with no network request.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    PlayerTaskListener listener = new PlayerTaskListener() {
                        @Override
                        public void onTrackInfoDone(AudioItem audioItem, TrackResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            // Asset tracks sit under the playlist's folder when one is set, so
                            // "song.mp3" in folder "music" opens "music/song.mp3".
                            if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                                fileName = playlist.folder + "/" + fileName;
                            }
                            assetInfoTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            // A missing or unreadable asset ends the fetch: the task and item are
                            // cleared, and the posted runnable closes the progress dialog and
                            // shows an error toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3); // Dismiss dialog
                                        Toast.makeText(Audio264556.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Get metadata on background thread
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example when the progress dialog comes back after
                // recreation without one, the dialog is closed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio264556.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared, so they follow changes made from the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                int index = -1;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    index = R.id.shuffle_mode_off;
                } else {
                    index = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = sub.findItem(index);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int index = -1;
                switch (mode) {
                    case OFF: {
                        index = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        index = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        index = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        index = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem checkItem = sub.findItem(index);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Results for codes 1 to 3 set the sound for the row saved in pendingRequestArg. A cancelled
     * request gives empty arrays and sets nothing. The pending values are cleared afterwards for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When coming back to an expandable list, the manager's stored status decides: EXPANDED
        // rebuilds the list from resources, SAVED loads the file with the one-day maximum age, and
        // any other status does nothing.
        if (playlistExpandable) {
            AdManager.refreshAds();
            PlaylistStatus status = Audio264556_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read in onCreate. pendingItem is saved only while a
     * fetch is running, so after recreation onPrepareDialog(3) can start it again.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            // The scroll offset is read from the live view, since trackInfoScrollY is only updated
            // here.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the four receivers and refreshes the progress. The player
     * bind uses the START action and is skipped while a bind is connected or pending. Until the
     * connection arrives, updateProgress leaves the seek bar disabled, and onServiceConnected
     * refreshes it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent observerIntent = new Intent("com.drasaria.chandra.nandini.audio.action.START", null, this, AudioService.class);
            observerIntent.putExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
            bindService(observerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.drasaria.chandra.nandini.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Setup receiver to handle updates from service
            IntentFilter intentFilter = new IntentFilter("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.drasaria.chandra.nandini.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Setup receiver to handle updates from service
            IntentFilter intentFilter = new IntentFilter("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.drasaria.chandra.nandini.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.ERROR");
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

        updateProgress();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the cache sync is stopped, both services are unbound, all receivers are
     * unregistered and the cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio264556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose connection was lost, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false; // no longer connected to service
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these references makes the next onStart look the views up again; with seekBar
        // null, progressUpdater stops rescheduling.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A real swatch becomes the controls panel background; the toolbar color is then passed to
     * applyColors, where -1 again means the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout panel = findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(swatchColor);
            }
        }

        applyColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Connect activity to playlist service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's reference. A paused player makes the
            // elapsed time blink straight away.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateProgress(); // Update track info
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty list that is the same as the
                // activity's, the service's instance is adopted by the activity and the adapter,
                // so both share one object. A service with a null or empty list receives the
                // activity's list instead.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the playlist instance already held by the service
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                if (needsExpand) {
                    playTrack(0);
                    needsExpand = false;
                }
            }
            // The indicators are refreshed from the stored modes, which may differ from those the
            // service's list carries.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStop still unbinds because serviceBinding stays set.
            serviceBound = false;
        }
    };

    /**
     * Connect activity to caching service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Loads the cache index file for this list and then reconciles the rows against it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio264556_cache.dat");
            syncCache();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the cache flag so that the next onStart binds again.
            downloadCache = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Any loaded, downloaded or deleted broadcast leads to a full sync, which redraws the rows
         * only if something changed.
         */
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored while the service plays a different list, so the panel keeps its
         * current state.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED".equals(action)) {
                    String name = intent.getStringExtra("com.drasaria.chandra.nandini.extra.STATE");
                    intent.getIntExtra("com.drasaria.chandra.nandini.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                    switch (state) {
                        // Preparing shows the pause button, resets the bar and time to 0:00, stops
                        // any blinking and shows the title from the service.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped resets the controls and blanks the title unless it already shows
                        // the no_track text.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blank the title unless it already shows "no track"
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // Playing calls updateProgress, which restarts the one-second progress
                            // updates.
                            updateProgress();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Every state change redraws the rows and reconciles cache states, for example
                    // moving the playing row from STREAMING to PAUSED.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    syncCache();
                } else if ("com.drasaria.chandra.nandini.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates apply only while a seek bar is cached; the elapsed time
                    // follows the new position.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.drasaria.chandra.nandini.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.drasaria.chandra.nandini.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.drasaria.chandra.nandini.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text that arrives while the
                    // player is stopped is blanked unless the title already shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.drasaria.chandra.nandini.broadcast.TRACK_CHANGED".equals(action)
                        && "com.drasaria.chandra.nandini.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Moves the bar and elapsed time to the service's position and reposts itself after 1000 ms
     * while the service plays. It stops when playback stops, when the service is gone or when
     * seekBar was cleared in onStop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
     * Each tick shows or hides the elapsed time in turn. It is started when playback pauses, and
     * stopped with the view made visible again on Preparing, Stopped and Playing.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasaria.chandra.nandini.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.drasaria.chandra.nandini.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for handling messages from the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Replies from the playlist manager: LOADED and EXPANDED install the new list, NOT_LOADED
         * starts an expansion from resources, and an ERROR with status ERROR_EXPANDING hides the
         * refresh progress. SAVED needs no action.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, because afterwards
                // isSameAs would compare against the new list. It is also true when the
                // service holds no playlist at all.
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the list is replaced and copied onto it, so the
                // user's shuffle and repeat choices take priority over those saved with the list.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio264556_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is saved again, keeping the file in step with the modes just
                    // applied.
                    savePlaylist();

                    // When the service was on the old list or had none, it is moved to the new
                    // instance from position 0 even after syncServicePlaylist.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgress();
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED except that no save is sent, since the expand request
                // already asks the manager to save, and the refresh progress is hidden.
                boolean isPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio264556_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshItem();
            } else if (!"com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING needs
                    // handling here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the cache state of the playlist's tracks in the background.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; the background pass reads the activity's playlist,
         * services and cache file check through it.
         */
        Audio264556 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            boolean changes = false;
            // Nothing happens without a list and the cache service. Each row is checked in turn,
            // and the loop ends early when the task is cancelled, for example because syncCache
            // started a newer pass.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, runningItem is AudioItem.empty(), and
                    // the running-item branches below also require playingCurrent, so they are
                    // skipped.
                    AudioItem runningItem = (playingCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isRunningItem = item.isSameAs(runningItem);
                            if (activity.cacheService.contains(url)) {
                                // Track is in cache, if complete remove file data if cache disabled.
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry marked downloaded loses that mark if caching is off or
                                // its file is missing from disk.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cacheFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changes = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for downloadable
                                // non-stream items are started here; such entries skip the
                                // stale-state check below.
                                if (autoEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // running one is out of date and becomes STOPPED. For example,
                                    // after switching from row 2 to row 7, row 2 is reset.
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (!playingCurrent || !isRunningItem) {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changes = true;
                                        }
                                    }
                                }
                            }
                            // The running track gets STREAMING or PLAYING depending on how the
                            // service plays it, or PAUSED when paused; a stopped player leaves it
                            // unchanged.
                            if (playingCurrent && isRunningItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changes = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changes = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the downloaded marks are checked, since playing
                    // states cannot be known.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)) {
                                // Track is in cache, if complete remove file data if cache disabled.
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded && !(cacheEnabled && activity.cacheFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any cache entry changed.
            return new Boolean(changes);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changesFound) {
            boolean changes = false;
            if (changesFound instanceof Boolean) {
                changes = ((Boolean) changesFound).booleanValue();
            }
            if (!isCancelled()) {
                if (changes) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
