/*
 * Runs playlist load, expand and save requests on a single background worker thread and reports
 * each outcome by broadcast. A load reads a playlist file, rejects it when older than a maximum
 * age and keeps it in a process-wide static slot. An expand builds a new playlist from that slot
 * plus four string-array resources and may then save it; a save writes the slot to a file. Every
 * step records a PlaylistStatus in a field and in SharedPreferences, which the static helpers
 * read. A cancel request is applied at once on the main thread by setting a flag and marking the
 * current loader or builder cancelled; the worker checks these after reading or building.
 */
package com.drasaria.chandra.nandini;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling
 * asynchronous task requests in a service on a separate
 * handler thread.
 */
public class Audio264556_PlaylistManager extends IntentService {

    // Public actions //////////////////////////////////////////
    public static final String ACTION_LOAD = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.action.LOAD";
    /**
     * LOAD, EXPAND and SAVE are queued for the worker thread; CANCEL is acted on in onStartCommand
     * before it is queued.
     */
    public static final String ACTION_EXPAND = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
     * status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager.broadcast.ERROR";

    /**
     * setStatus stores the status under this file and key as its enum constant name, which
     * readStatus parses back.
     */
    public static final String PREFS_PLAYLIST_MANAGER = "com.drasaria.chandra.nandini.Audio264556.PlaylistManager";
    public static final String PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * FILENAME is read by load, expand and save; MAX_AGE_MILLISECS only by load; the resource-id
     * keys and SAVE_AFTER_EXPANDING only by expand; STATUS and PLAYLIST_ID appear only on outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.drasaria.chandra.nandini.PlaylistManager.extra.PLAYLIST_ID";


    // Private fields //////////////////////////////////////////////////////////

    /**
     * Current playlist
     */
    private static Playlist currentPlaylist;

    /**
     * The status of the playlist manager (mainly loading, expanding, saving)
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Stores and loads a playlist from a file
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Expands a playlist from a starting playlist
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Can be set to true to cancel whatever is happening with the service
     * (loading, expanding...)
     */
    private volatile boolean cancelled = false;

    // Static methods //////////////////////////////////////////////////////////

    static Playlist getCurrentPlaylist() {
        // currentPlaylist is static, so it outlives each service instance; a successful load or
        // expand sets it and the next expand or save reads it.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist pCurrentPlaylist) {
        currentPlaylist = pCurrentPlaylist;
    }

    /**
     * Reads the persisted value rather than the status field, so it reflects the last status any
     * instance wrote, even after the service is destroyed; with no stored value it returns
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper pContext) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = pContext.getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper pContext) {
        PlaylistStatus status = readStatus(pContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expand with saving passes through EXPANDED before SAVING, so this briefly returns false
     * between the two.
     */
    static boolean isSavingOrExpanding(final ContextWrapper pContext) {
        PlaylistStatus status = readStatus(pContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper pContext) {
        PlaylistStatus status = readStatus(pContext);
        return (status == PlaylistStatus.EXPANDING);
    }




    /**
     * The name passed to super names the IntentService worker thread.
     */
    public Audio264556_PlaylistManager() {
        super("Audio264556_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread once the service stops; only a loader or builder still running or
     * pending is marked cancelled.
     */
    @Override
    public void onDestroy() {
        // First cancel the current tasks, if they exist.
        // (the store task is not cancelled when saving a playlist)
        if (status != PlaylistStatus.SAVING && store != null &&
                (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(final Intent pIntent, final int pFlags, final int pStartId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running on the worker thread; hence the volatile fields.
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is never cleared in this instance, so any later LOAD or EXPAND it
                // handles also reports cancellation.
                cancelled = true;
                if (store != null) {
                    // Unlike onDestroy, this flags the loader even while a save runs.
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(pIntent, pFlags, pStartId);
    }

    /**
     * Handles the intent messages (load, expand, save or cancel)
     *
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(final Intent pIntent) {
        // Runs on the single worker thread, one intent at a time in arrival order, so a load,
        // expand and save never overlap within an instance.
        if (pIntent != null) {
            final String action = pIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = pIntent.getStringExtra(EXTRA_FILENAME);
                // Default 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int before
                // widening; 0 or less turns off the age check.
                long maxAge = pIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    // Returns non-null only when loadPlaylist set FRESH; a cancelled read leaves
                    // the status at LOADING.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // checking whether loading got cancelled
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation wins over a finished read; a builder left cancelled by an
                        // earlier expand in this instance also counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Everything went OK. Playlist was loaded and is ready.
                            if (playlist != null) {
                                // Broadcast a "playlist loaded" message
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static slot is replaced before the broadcast, so a receiver
                                // calling getCurrentPlaylist can read this playlist.
                                currentPlaylist = playlist;
                                loadIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadIntent);
                            }
                        }
                        else {
                            // The playlist was not found / could not be loaded.
                            // Broadcast a "playlist not loaded" message
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadIntent);
                        }
                    }
                } else {
                    // No read is attempted; the error carries the filename extra only when it is
                    // empty rather than null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                boolean save = false;
                // Starts from whatever the static slot holds now, normally set by an earlier load
                // or by setCurrentPlaylist.
                Playlist startingPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                // These stay null or 0 when there is no starting playlist.
                String startingPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;

                if (startingPlaylist != null) {
                    startingPlaylistId = startingPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    filesResId = pIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = pIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = pIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = pIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = pIntent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && pIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    }

                    // Check first if the process has been cancelled.
                    if (cancelled) {
                        // This check only sees a cancel that arrived before the expand began; a
                        // later one is caught through the builder after build.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, startingPlaylist.id);
                    } else {
                        if (startingPlaylist != null) {
                            // Obtain the resources from the resource ids
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building so onStartCommand or
                                // onDestroy can cancel it while addTracks and build run.
                                expander = new Playlist.PlaylistBuilder(startingPlaylist.id, startingPlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] types = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the starting playlist; only the
                                    // tracks come from the resource arrays.
                                    expander.author = startingPlaylist.author;
                                    expander.genre = startingPlaylist.genre;
                                    expander.subtitle = startingPlaylist.subtitle;
                                    expander.description = startingPlaylist.description;
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Checking again if the process has been cancelled
                    if (expander != null && expander.isCancelled()) {
                        // Expansion was cancelled. Broadcast a "expansion cancelled" message
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Reported even if build returned a playlist, which is then discarded
                        // without touching the static slot.
                        broadcastError(null, startingPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                // Broadcast a "playlist built" message
                                Intent expandIntent = new Intent();
                                expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(expandIntent);
                            }
                            // The save runs right after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            if (save) {
                                // We also want to save the playlist to a file
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            // the playlist was not successfully expanded (a cancel before the
                            // expansion was reported above)
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, startingPlaylistId);
                        }
                    }
                } else {
                    // Without a starting playlist nothing is built and the error carries neither
                    // filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here too so that rejected input, which savePlaylist reports without setting
                // SAVING, still shows SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, pIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the playlist from the file (runs the actual loading task).
     *
     * @param pFilename  filename from which to load the playlist
     * @param pMaxAgeMillisecs Maximum allowed age of a playlist
     * @return the playlist (for further processing)
     */
    private Playlist loadPlaylist(final String pFilename, final long pMaxAgeMillisecs) {
        // Every path but success returns null with the status giving the reason, except a
        // cancelled read, which sets nothing and leaves LOADING for the caller.
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // Taken before the read, so time spent reading does not add to the file's age.
                final long now = System.currentTimeMillis();
                store.read(this, pFilename);
                // A read that failed without an exception gives ERROR_LOADING; a cancel is
                // reported by the caller.
                if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!store.isCancelled()) {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
                    // 90,000,000, so STALE; a timestamp after now gives a negative age, also
                    // STALE.
                    long age = now - store.timestamp;
                    if (pMaxAgeMillisecs > 0 && (age < 0 || age > pMaxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The status is FRESH even if getPlaylist returns null, and the caller
                        // then sends PLAYLIST_NOT_LOADED.
                        result = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // file could not be found
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // some other error has occurred
                e.printStackTrace();
                // FileNotFoundException is caught first because it is an IOException; any other
                // IOException counts as ERROR_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves a playlist to a file (runs the actual saving task)
     *
     * @param pPlaylist Playlist to be saved
     * @param pFilename Filename to which to save the playlist
     */
    private void savePlaylist(final Playlist pPlaylist, final String pFilename) {
        // Rejected input skips straight to the ERROR_SAVING report at the end.
        if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; onDestroy leaves it unflagged while status is SAVING.
            store = new Playlist.PlaylistLoader(pPlaylist);
            if (store == null) {
                // we shouldn't get here
                return;
            } else {
                try {
                    store.save(this, pFilename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a "playlist saved" message
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, pFilename);
                    sendBroadcast(saveIntent);
                    // Success returns here, so only rejected input or an IOException reach the
                    // error report below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pFilename, null);
    }

    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows, at the cost of a disk write on the worker thread.
     */
    private void setStatus(final PlaylistStatus pStatus) {
        status = pStatus;
        // Also save to the shared preferences so that we can use this
        // at the other modules to know what the state is
        SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREFS_PLAYLIST_STATUS, pStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first; every caller here does. A null
     * filename or id leaves that extra out.
     */
    private void broadcastError(final String pFilename, final String pPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (pFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, pFilename);
        }
        if (pPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }
        sendBroadcast(errorIntent);
    }

}
