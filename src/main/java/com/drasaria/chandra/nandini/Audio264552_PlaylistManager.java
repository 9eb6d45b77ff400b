/*
 * Handles playlist load, expand and save requests in turn on the IntentService worker thread,
 * picking the job by intent action and announcing each result with a broadcast whose action
 * carries the Audio264552 prefix. Every step stores a PlaylistStatus in a field and in private
 * shared preferences, and the static query methods read the preferences, so any ContextWrapper can
 * check progress without the service. The playlist from a load or expand sits in a static field
 * that EXPAND builds on and SAVE writes, so both need a prior LOAD or setCurrentPlaylist call.
 * CANCEL is handled in onStartCommand on the main thread, which flags the service and the live
 * loader or builder; the worker looks at these flags after its current step.
 */
package com.drasaria.chandra.nandini;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264552_PlaylistManager extends IntentService {

	/**
	 * Status last set here; error broadcasts and PLAYLIST_NOT_LOADED carry its name, and onDestroy
	 * checks it so a save is left alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by CANCEL on the main thread and read by the worker, hence volatile; it is never
	 * reset, so later LOAD or EXPAND intents in this instance all report as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader of the current load or save, kept in a field so main-thread callbacks can set it
	 * CANCELLED while the worker runs it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The builder of the latest EXPAND, kept so a cancel can reach it; LOAD also looks at its
	 * cancelled state.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * One value for every instance, kept while the process lives; LOAD and EXPAND replace it,
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	

	public Audio264552_PlaylistManager()
	{
		super("Audio264552_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Seeds the playlist that EXPAND and SAVE use when no LOAD has run.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Gives back a playlist only if the read neither failed nor was cancelled and the file is
	 * within the age limit; otherwise null, with STALE, NOT_FOUND or ERROR_LOADING in status, or
	 * LOADING left as it was after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long max_age_in_ms)
	{
		Playlist loadedPlaylist = null;
	
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				// Captured before the read so the age counts from when the load began.
				long now = System.currentTimeMillis();
				
				loader.read(this, filename);
				// A read that failed without an exception gives ERROR_LOADING; a cancel is reported
				// by the caller.
				if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else if (!loader.isCancelled())
				{
					// Default limit 86,400,000 ms: a timestamp 3 hours old gives 10,800,000,
					// within the limit, so FRESH; one 30 hours old gives 108,000,000, so STALE.
					long file_age = now - loader.timestamp;
					
					// A limit of zero or below accepts every age; a timestamp later than now gives
					// a negative age, which is STALE under any positive limit.
					if ((max_age_in_ms <= 0) || ((file_age >= 0) && (file_age <= max_age_in_ms)))
					{
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);					
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				// Kept apart from other IOExceptions so receivers can tell a missing file,
				// NOT_FOUND, from a failed read, ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Saves through a loader wrapping the playlist and broadcasts PLAYLIST_SAVED; a null playlist,
	 * a null or empty filename, or an IOException each lead to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean isError = true;
		
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
		
			try
			{
				// Held in the field so onDestroy can see it, and spares it while status is SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null)
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					isError = false;
					
					Intent localIntent = new Intent();
				    localIntent.setAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    localIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(localIntent);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Only a save that returned without an exception clears the flag, so every failure is
		// reported from here.
		if (isError)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}
	
	/**
	 * All status changes pass through here; the field is for this instance, the preferences for
	 * the static queries.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.drasaria.chandra.nandini.Audio264552.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit finishes the write before returning, so getStatus called after the next
				// broadcast sees this value.
				editor.commit();
			}
		}		
	}
	
	/**
	 * All failures share one ERROR action and differ in the STATUS extra; filename and id extras
	 * are added only when not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
	    localIntent.setAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.ERROR");
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    localIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			localIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			localIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(localIntent);
	}
	
	/**
	 * Uses preferences, not the field, so it answers without a running service; UNKNOWN when
	 * nothing is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.drasaria.chandra.nandini.Audio264552.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws IllegalArgumentException when the stored name matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	/**
	 * Stored status persists after the service stops, so these answer with the last value written
	 * until setStatus runs again.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			isLoadingOrExpanding = true;
		}
		
		return isLoadingOrExpanding;		
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = false;

		if (getStatus(context) == PlaylistStatus.EXPANDING)
		{
			isExpanding = true;
		}

		return isExpanding;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			isSavingOrExpanding = true;
		}
		
		return isSavingOrExpanding;	
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// Cancels a running or pending loader except while status is SAVING, so a save is not
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending())))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onHandleIntent runs queued intents one by one on the worker thread, so a CANCEL must be
		// caught here on the main thread to affect the job in progress.
		if ((intent != null) && ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			
			// Stopping leads to onDestroy, which cancels any loader or builder still active.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME");
				// A zero or negative value disables the age check in loadPlaylist.
				final long max_age_in_ms = intent.getLongExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // one day
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, max_age_in_ms);
					boolean isLoaderCancelled = false;
					// A cancel is any of three signals: the CANCEL flag, the loader state, or a
					// builder left cancelled by a prior EXPAND in this instance.
					if ((loader != null) && (loader.isCancelled()))
					{
						isLoaderCancelled = true;
					}
					boolean isExpanderCancelled = false;
					if ((expander != null) && (expander.isCancelled()))
					{
						isExpanderCancelled = true;
					}
					
					if ((cancelled) || (isLoaderCancelled) || (isExpanderCancelled))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else
					{
						// loadPlaylist has already set FRESH here; when null, status holds STALE,
						// NOT_FOUND or ERROR_LOADING.
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent localIntent = new Intent();
							    localIntent.setAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_LOADED");
							    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							    // Updated before sending, so a receiver that calls
							    // getCurrentPlaylist sees the loaded playlist.
							    currentPlaylist = playlist;
							    localIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(localIntent);
							}
						}
						else
						{
							Intent localIntent = new Intent();
						    localIntent.setAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Holds what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						    localIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS", status.name());
						    localIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(localIntent);
						}
					}
				}
			}
			else if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.action.EXPAND".equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Null when nothing was loaded or set, which ends in ERROR_EXPANDING with no
				// playlist id.
				Playlist oldPlaylist = currentPlaylist;
				Playlist playlist = null;
				
				if (oldPlaylist != null)
				{
					String playlist_id = oldPlaylist.id;
					
					final int files_res_id = intent.getIntExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_res_id = intent.getIntExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions_res_id = intent.getIntExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int track_types_res_id = intent.getIntExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving regardless of the flag.
					final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder takes id, name, description, version, category and
							// language from the old playlist, then tracks from four string-array
							// resources given by the intent.
							Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
 							builder.description = oldPlaylist.description;
 							builder.version = oldPlaylist.version;
 							builder.category = oldPlaylist.category;
							builder.language = oldPlaylist.language;
							// Put in the field before the long work so CANCEL or onDestroy can
							// cancel it.
							expander = builder;
							
							if (expander != null)
							{
								String[] files = resources.getStringArray(files_res_id);
								
								String[] titles = resources.getStringArray(titles_res_id);
								
								String[] descriptions = resources.getStringArray(descriptions_res_id);

								String[] track_types = resources.getStringArray(track_types_res_id);
								
								playlist = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					// A cancel that reached the builder during the build takes priority over the
					// built playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist_id);						
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null)
						{
							Intent localIntent = new Intent();
						    localIntent.setAction("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    currentPlaylist = playlist;
						    localIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(localIntent);
						}
						
						// Follows the EXPANDED broadcast, so status goes on to SAVING, then SAVED
						// or ERROR_SAVING, each broadcast in turn.
						if (save_after_expanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					// A cancel before the expansion was reported above.
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);					
				}
			}
			else if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.action.SAVE".equals(action)) 
			{		
				// Set ahead of the argument checks in savePlaylist so status queries already see
				// SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME");
			
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.drasaria.chandra.nandini.Audio264552.PlaylistManager.action.CANCEL".equals(action)) 
			{		
				// cancellation is handled in onStartCommand
			}
		}
	}

}
