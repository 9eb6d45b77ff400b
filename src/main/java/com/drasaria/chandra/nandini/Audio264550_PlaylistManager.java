/*
 * Runs the LOAD, EXPAND and SAVE playlist actions one at a time on the IntentService worker
 * thread. CANCEL is intercepted earlier in onStartCommand on the main thread, where it sets a
 * volatile flag and cancels the current loader or expander. The static currentPlaylist links the
 * actions: LOAD and EXPAND replace it on success, EXPAND reads it as input, and SAVE writes it
 * out, so a LOAD must come first. Each step stores its status in private SharedPreferences for the
 * static getStatus and is* helpers, and results go out as broadcasts carrying FILENAME,
 * PLAYLIST_ID or STATUS extras.
 */
package com.drasaria.chandra.nandini;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the shared playlist in the background and
 * reports the results through broadcasts.
 */
public class Audio264550_PlaylistManager extends IntentService
{
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	static Playlist getCurrentPlaylist()
	{
		// Null until a load or expand succeeds or setCurrentPlaylist is called. It is shared by
		// every instance in the process.
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio264550_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Gets the stored Playlist Status for the service.
	 * @param ctx The context.
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		// A missing STATUS key yields UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.drasaria.chandra.nandini.Audio264550.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// constant.
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	/**
	 * Mirrored into preferences by setStatus. It is volatile because onDestroy and onStartCommand
	 * run on the main thread while onHandleIntent runs on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both loadPlaylist and savePlaylist replace this field, so a cancel reaches whichever loader
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by CANCEL and never cleared here, so later intents handled by the same instance
	 * also see it.
	 */
	private volatile boolean cancelled;
	
    /**
     * Broadcasts an error to the caller with optional filename and/or playlistId.
     * @param filename The filename (optional).
     * @param playlistId The playlist ID (optional)
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the error, so receivers can tell a cancel from a
        // failure.
        intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
        	intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

	/**
     * Handles the load, expand and save actions. Cancelling is handled
     * in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
        	final String action = intent.getAction();
            if ("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.action.LOAD".equals(action))
            {
            	// LOADING is stored before the read so that isLoading is true for its whole
            	// length.
            	this.setStatus(PlaylistStatus.LOADING);

            	// A max age of 0 or less turns off the staleness check in loadPlaylist.
            	String filename = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME");
            	// Default maximum age is one day
            	long maxAge = intent.getLongExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename gives ERROR_LOADING without any read.
            	if (filename != null && !"".equals(filename))
            	{
            		Playlist playlist = this.loadPlaylist(filename, maxAge);

	            	// A cancel overrides any result of the read. An expander already cancelled in
	            	// this instance also reports CANCELLED_LOADING.
	            	if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
	            	{
	            		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		this.broadcastError(filename, null);
	            	}
	            	else if (playlist != null)
	            	{
		        		if (playlist != null)
		        		{
			                Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The shared playlist is replaced only by a successful, uncancelled
			        		// load. The status stays FRESH as set in loadPlaylist.
			        		currentPlaylist = playlist;
			                broadcastIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", filename);
			                sendBroadcast(broadcastIntent);
		        		}
	            	}
	            	else
	            	{
	            		// The STATUS extra says why nothing loaded: STALE, NOT_FOUND or
	            		// ERROR_LOADING. For example, a file written two days ago under the
	            		// default one-day limit gives STALE.
	            		Intent broadcastIntent = new Intent();
		        		broadcastIntent.setAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcastIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.STATUS", status.name());
		        		broadcastIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", filename);
		        		sendBroadcast(broadcastIntent);
	            	}
            	}
            	else
            	{
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            		this.broadcastError(filename, null);
            	}
            }
            else if ("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.action.EXPAND".equals(action))
            {
            	boolean save = false;
            	this.setStatus(PlaylistStatus.EXPANDING);

            	String playlistId = null;
            	Playlist unexpandedPlaylist = null;
            	// Expansion works on the shared playlist, so it needs an earlier load or
            	// setCurrentPlaylist.
            	unexpandedPlaylist = Audio264550_PlaylistManager.getCurrentPlaylist();
            	Playlist playlist = null;
            	if (unexpandedPlaylist != null)
            	{
            		playlistId = unexpandedPlaylist.id;
            		// All four array resource ids must be supplied, since a missing extra yields
            		// 0, which getStringArray cannot resolve.
            		final int FILES_RES_ID = intent.getIntExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int TITLE_RES_ID = intent.getIntExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int DESC_RES_ID = intent.getIntExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int TRACK_TYPE_RES_ID = intent.getIntExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            		final String FILENAME = intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME");
            		// A null FILENAME passes this test, and savePlaylist then reports
            		// ERROR_SAVING.
            		if (!"".equals(FILENAME))
            		{
                		save = intent.getBooleanExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false;
            		}

            		if (this.cancelled)
            		{
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		this.broadcastError(null, unexpandedPlaylist.id);
            		}
            		else if (unexpandedPlaylist != null)
            		{
            			Resources res = this.getResources();
            			if (res != null)
            			{
                			// The builder goes into the field before the tracks are added, so a
                			// CANCEL during addTracks can reach it through onStartCommand.
                			playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.name);
                			if (playlistExpander != null)
                			{
                    			String[] files = res.getStringArray(FILES_RES_ID);
                    			String[] titles = res.getStringArray(TITLE_RES_ID);
                    			String[] descriptions = res.getStringArray(DESC_RES_ID);
                    			String[] types = res.getStringArray(TRACK_TYPE_RES_ID);
                    			// Id, name and metadata come from the unexpanded playlist, and the
                    			// tracks come from the resource arrays.
                    			playlistExpander.description = unexpandedPlaylist.description;
                       			playlistExpander.creator = unexpandedPlaylist.creator;
                       			playlistExpander.category = unexpandedPlaylist.category;
                       			playlistExpander.artwork = unexpandedPlaylist.artwork;
                       			playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                			}
            			}
            		}

            		// A cancel during building wins over a built playlist.
            		if (this.playlistExpander != null && this.playlistExpander.isCancelled())
            		{
                		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		this.broadcastError(null, playlistId);
            		}
            		else
            		{
                		if (playlist != null)
                		{
                    		this.setStatus(PlaylistStatus.EXPANDED);
                       		if (playlist != null)
                       		{
	                            Intent broadcastIntent = new Intent();
	                            broadcastIntent.setAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    		// A later SAVE action writes this expanded version.
	                    		currentPlaylist = playlist;
	                            broadcastIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                            sendBroadcast(broadcastIntent);
                       		}
                    		// Save the expanded playlist if requested
                    		if (save)
                    		{
                        		// The save runs after the EXPANDED broadcast and sends its own
                        		// SAVED or error broadcast.
                        		this.savePlaylist(playlist, FILENAME);
                    		}
                		}
                		// A cancel before the expansion was reported above.
                		else if (!this.cancelled)
                		{
                    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		this.broadcastError(null, playlistId);
                		}
            		}
            	}
            	else
            	{
            		// With nothing loaded, the error carries neither a filename nor an id.
            		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            	}
            }
            else if ("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.action.SAVE".equals(action))
            {
                this.setStatus(PlaylistStatus.SAVING);
	        	// Writes whatever the shared playlist holds. Null gives ERROR_SAVING.
	        	this.savePlaylist(currentPlaylist, intent.getStringExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.action.CANCEL".equals(action))
            {
        		// Cancelling is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	// A fresh loader for each read, kept in the field so that CANCEL and onDestroy can mark
    	// it.
    	this.playlistLoader = new Playlist.PlaylistLoader();
    	if (this.playlistLoader != null)
    	{
    		try
    		{
        		// The time is taken before the read, so the age is measured from the start of the
        		// load.
        		long currentMillis = System.currentTimeMillis();
    			playlistLoader.read(this, filename);
            	if (playlistLoader.isCancelled() || playlistLoader.isFailed())
            	{
            		// A cancel is reported as CANCELLED_LOADING by the caller.
            		playlist = null;
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	else
            	{
            		long fileAge = currentMillis - playlistLoader.timestamp;
            		// A timestamp later than now gives a negative age, which also counts as STALE.
            		if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis))
            		{
            			this.setStatus(PlaylistStatus.STALE);
            		}
            		else
            		{
	                	// The playlist is built only for fresh files. A stale file returns null
	                	// with STALE.
	                	playlist = playlistLoader.getPlaylist(this);
	                	this.setStatus(PlaylistStatus.FRESH);
            		}
            	}
    		}
    		catch (FileNotFoundException e)
    		{
    			// Caught before IOException because FileNotFoundException is a subclass of it.
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    			playlist = null;
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			this.setStatus(PlaylistStatus.ERROR_LOADING);
    			playlist = null;
    		}
    	}
    	return playlist;
    }

    public Audio264550_PlaylistManager()
    {
        // Names the worker thread.
        super("Audio264550_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Cancels unfinished loading (unless saving) and expanding.
     */
    @Override
    public void onDestroy()
    {
    	// While saving, the loader is left running so the write is not cut off. The expander is
    	// cancelled in every case.
    	if (this.status != PlaylistStatus.SAVING)
    	{
        	if (this.playlistLoader != null)
        	{
    	    	if (this.playlistLoader.isRunning() || this.playlistLoader.isPending())
    	    	{
    	    		this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
        	}
    	}
    	if (playlistExpander != null)
    	{
    		if (playlistExpander.isRunning() || playlistExpander.isPending())
    		{
    			playlistExpander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    /**
     * Handles the cancel action right away, before queued intents are handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        
        if (intent != null)
        {
        	final String action = intent.getAction();
            // Runs on the main thread before the intent is queued. The queued CANCEL later reaches
            // onHandleIntent, which does nothing with it.
            if ("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.action.CANCEL".equals(action))
            {
            	this.cancelled = true;
            	if (this.playlistLoader != null)
            	{
            		this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.playlistExpander != null)
            	{
            		this.playlistExpander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which checks the loader and expander
            	// again.
            	this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Save the playlist (already loaded)
     * @param playlist The loaded playlist
     * @param filename The filename
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean saved = false;
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			this.setStatus(PlaylistStatus.SAVING);
	    	// Replaces the field, so onDestroy sees the saving loader and, with status SAVING,
	    	// leaves it alone.
	    	this.playlistLoader = new Playlist.PlaylistLoader(playlist);
	    	if (this.playlistLoader != null)
	    	{
		    	try
		    	{
	    			playlistLoader.save(this, filename);
	        		// SAVED is stored before the broadcast, so receivers that call getStatus see
	        		// it.
	        		this.setStatus(PlaylistStatus.SAVED);
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.drasaria.chandra.nandini.Audio264550.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra("com.drasaria.chandra.nandini.PlaylistManager.extra.FILENAME", filename);
	                sendBroadcast(broadcastIntent);
	                saved = true;
		    	}
		    	catch (IOException e)
		    	{
		    		// The failure leaves saved false and is reported below as ERROR_SAVING.
		    		e.printStackTrace();
		    	}
	    	}
		}
		if (!saved)
		{
    		this.setStatus(PlaylistStatus.ERROR_SAVING);
    		this.broadcastError(filename, null);
		}
    }

    /**
     * Sets the playlist status and stores it in the shared preferences.
     * @param status The new status.
     */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.drasaria.chandra.nandini.Audio264550.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
            	edit.putString("STATUS", status.name());
    	    	// commit writes synchronously on the calling thread, so the status is stored
    	    	// before the next step runs.
    	    	edit.commit();
            }
        }
	}

	/**
	 * Checks whether playlist expanding is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether playlist loading or expanding is running.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks whether playlist saving or expanding is running.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving as well.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
