/*
 * Runs playlist cache work on the IntentService worker thread, one queued intent at a time:
 * ACTION_LOAD reads a cache file and checks its age, ACTION_EXPAND builds a new playlist from the
 * current one plus four string-array resources, and ACTION_SAVE writes the current playlist to a
 * file. Results go out as broadcasts in the default category, carrying the filename or playlist
 * ID, and error broadcasts carry the status name in EXTRA_STATUS. Every status change is also
 * written to private SharedPreferences, so other code can check progress through the static
 * isLoading, isExpanding and isSaving helpers without a reference to the service. The loaded or
 * expanded playlist is kept in a static field shared with the rest of the package. ACTION_CANCEL
 * is handled on the calling thread in onStartCommand, which flags and cancels the running loader
 * or expander before the cancel intent reaches the queue.
 */
package com.drasaria.chandra.nandini;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264553_PlaylistManager
	extends IntentService
{
	public static final String ACTION_LOAD =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.action.LOAD"; // start loading playlist
	public static final String ACTION_EXPAND =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.action.EXPAND"; // start expanding playlist
	public static final String ACTION_SAVE =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.action.SAVE"; // start saving playlist
	public static final String ACTION_CANCEL =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.action.CANCEL"; // cancel saving/loading

	public static final String EXTRA_FILENAME =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME"; // string: playlist cache filename
	public static final String EXTRA_PLAYLIST_ID =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.PLAYLIST_ID"; // string: playlist ID
	public static final String EXTRA_STATUS =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS"; // string: playlist status
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean: whether to write playlist to cache file after expanding
	public static final String EXTRA_FILES_RES_ID =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID"; // int: files array resource ID
	public static final String EXTRA_TITLES_RES_ID =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID"; // int: titles array resource ID
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int: descriptions array resource ID
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int: track types array resource ID
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long: if cached playlist is older than this, it is stale

	/**
	 * Broadcast actions sent by this service; each is sent with CATEGORY_DEFAULT, so a receiver's
	 * intent filter must include that category to match.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
		"com.drasaria.chandra.nandini.Audio264553.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so the playlist outlives any one service instance; ACTION_EXPAND and ACTION_SAVE
	 * read it, and successful LOAD and EXPAND runs and setCurrentPlaylist write it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus; volatile because onDestroy reads it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds whichever loader ran last, for reading or for saving; onStartCommand and onDestroy
	 * reach it from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by onStartCommand and never cleared, so after one cancel every later intent handled
	 * by this instance sees it.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns the cached playlist only when it is fresh, otherwise null, leaving the reason in
	 * status as FRESH, STALE, NOT_FOUND or ERROR_LOADING. The loader goes into the field before
	 * reading so a cancel arriving during read can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before the read, so the age compares the file's timestamp with the moment
				// loading began.
				final long loadTime = System.currentTimeMillis();
				loader.read(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					// A cancel is reported as CANCELLED_LOADING by the caller.
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long ageMillisecs = (loadTime - loader.timestamp);
					// A maxAge of zero or less turns the age check off. With the default
					// 86,400,000 ms, a file stamped 90,000,000 ms before loadTime is STALE; a
					// negative age, meaning a timestamp later than loadTime, is also STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Audio264553_PlaylistManager()
	{
		super("Audio264553_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Reads the status persisted by setStatus, so any context in the app can see what the service
	 * is doing; UNKNOWN when nothing has been stored yet. The preferences name must match the one
	 * setStatus writes.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = contextWrapper.getSharedPreferences
		(
			"com.drasaria.chandra.nandini.Audio264553.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast, and a failed save ends there too after the stack trace. Replaces the loader field
	 * with a saving loader, which onDestroy leaves alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here keeps the success path from falling through to the error report
				// below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the stored preference together; commit blocks until the value is
	 * written, so getStoredStatus sees it before the next step runs.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		final SharedPreferences sp = getSharedPreferences
		(
			"com.drasaria.chandra.nandini.Audio264553.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, which is how receivers tell a cancel from a failure
	 * and which operation it concerned.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		// EXPANDING counts both as loading and, in isSaving, as saving, since an expand may end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A saving loader is not cancelled, so a write in progress when the service is destroyed
		// is left to finish; other loaders are cancelled by setting their state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a LOAD queued before an
	 * EXPAND has set currentPlaylist before the EXPAND reads it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		String playlistId;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String[] urls, titles, descriptions, trackTypes;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{ // load playlist from cache file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{ // onStartCommand() may have set the cancelled flag while loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// EXTRA_STATUS carries the status loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{ // expand the current playlist from resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// Local copy of the static field, so the whole expand works on one playlist even
				// if setCurrentPlaylist replaces it meanwhile.
				final Playlist currentPlaylist = Audio264553_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = currentPlaylist.id;

					// Each ID must name a string-array resource; the default 0 names none.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// If flag set, attempt to save the expanded playlist in a cache file.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING
					// with an error broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before the expansion starts skips the build, leaving
					// playlist null.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist == null)
					{
						playlist = null;
					}
					else
					{
						final Resources resources = getResources();
						if (resources == null)
						{
							playlist = null;
						}
						else
						{
							// Stored in the field before the long addTracks call so onStartCommand
							// or onDestroy can cancel it mid-build.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (expander != null)
							{
								urls = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the metadata the builder constructor does not take, so
								// the expanded playlist keeps the current one's description,
								// source, category and tag.
								expander.description = currentPlaylist.description;
								expander.source = currentPlaylist.source;
								expander.category = currentPlaylist.category;
								expander.tag = currentPlaylist.tag;
								playlist = expander.addTracks(urls, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
					}

					// Checked after the build, so a cancel that reached the expander during
					// addTracks is reported rather than published.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist, so a later ACTION_SAVE writes the
								// expanded version.
								Audio264553_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, moving status on to
							// SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);
						}
						// A cancel before the expansion was reported above.
						else if (!cancelled)
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{ // write current playlist to a file
				// Saves the static playlist, meaning whatever the last LOAD or EXPAND published;
				// if none has been set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{ // the cancelled flag is set by onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is how a cancel
	 * reaches work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{ // cancel tasks
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf ends the service, and onDestroy then cancels any loader or expander still
			// pending or running.
			stopSelf();
		}
		// The cancel intent is still queued, where onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
