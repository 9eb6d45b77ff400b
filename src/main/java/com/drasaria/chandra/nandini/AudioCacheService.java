/*
 * Keeps an index of downloaded audio files, keyed by source URI, inside a bound Android service,
 * and forwards each ActiveSync call to the current map, which may be null. Downloads, cache saves
 * and cache loads run in separate services (FileDownloader, AudioCacheSaver, AudioCacheLoader)
 * that are started by intent. Their results come back as broadcasts, caught by three inner
 * receivers that update the map and re-broadcast AudioCache broadcast actions for the app.
 * loadedFile, loadingFile, savingFile and pendingFile tie these steps together: switching to
 * another persisted cache saves the loaded one first and loads the pending one only when the save
 * reports back. onCreate must register the receivers before any of this works, and onDestroy
 * unregisters them and requests a final save.
 */
package com.drasaria.chandra.nandini;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.drasaria.chandra.nandini.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements ActiveSync
	{
	/**
	 * The live map; it is replaced wholesale when a load completes and set to null in onDestroy,
	 * which is why the delegating methods check it.
	 */
	private ActiveSync cache = new AudioCacheMap();
	/**
	 * Name of the persisted cache last loaded; it stays empty until a load succeeds and is
	 * compared in requestLoad to decide whether a save must come first.
	 */
	private String loadedFile = "";
	/**
	 * Name of the load in flight, so loadCache skips a duplicate request and the loader receiver
	 * can drop broadcasts for any other file.
	 */
	private String loadingFile;
	/**
	 * Name of the save in flight, used the same way by saveCache and the saver receiver; it is
	 * null until onCreate resets it.
	 */
	private String savingFile;
	/**
	 * Cache to load once the current save finishes; empty means nothing is waiting.
	 */
	private String pendingFile = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private boolean loading;
	private boolean saving;

	/**
	 * Optional in-process observer that gets each status change after it has been broadcast.
	 */
	private StatusListener listener;
	private final Handler handler = new Handler();

	//	ActiveSync implementation, delegated to the current cache
	//------------------------------------------------------------------------
	@Override
	public final CacheItem getItem(final String fromUri)
		{
		// With no map, getters return neutral values (empty item, empty string, false, NONE) and
		// setters do nothing, so callers never see a null cache.
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
		}

	@Override
	public final String getCacheDirPath()
		{
		return cache != null ? cache.getCacheDirPath() : "";
		}

	/**
	 * The listener is only stored here; the listener installed on the map in onCreate and after
	 * each load forwards to it.
	 */
	@Override
	public final void setListener(final StatusListener listener)
		{
		this.listener = listener;
		}

	@Override
	public final void setProgress(final String fromUri, final int progress)
		{
		if (cache != null)
			cache.setProgress(fromUri, progress);
		}

	@Override
	public final void setProgressStatus(final String fromUri, final int progress, final CacheState status)
		{
		if (cache != null)
			cache.setProgressStatus(fromUri, progress, status);
		}

	@Override
	public final void setStatus(final String fromUri, final CacheState status)
		{
		if (cache != null)
			cache.setStatus(fromUri, status);
		}

	@Override
	public final void setPath(final String fromUri, final String path)
		{
		if (cache != null)
			cache.setPath(fromUri, path);
		}

	@Override
	public final void setDownloaded(final String fromUri, final boolean result)
		{
		if (cache != null)
			cache.setDownloaded(fromUri, result);
		}

	@Override
	public final boolean contains(final String fromUri)
		{
		return cache != null ? cache.contains(fromUri) : false;
		}

	@Override
	public final boolean isCached(final String fromUri)
		{
		return cache != null ? cache.isCached(fromUri) : false;
		}

	@Override
	public final CacheState getStatus(final String fromUri)
		{
		return cache != null ? cache.getStatus(fromUri) : CacheState.NONE;
		}

	@Override
	public final String getPath(final String fromUri)
		{
		return cache != null ? cache.getPath(fromUri) : "";
		}

	@Override
	public final String getName(final String fromUri)
		{
		return cache != null ? cache.getName(fromUri) : "";
		}

	@Override
	public final String createPath(final String fromUri)
		{
		return cache != null ? cache.createPath(fromUri) : "";
		}

	//	PUBLIC API
	//	----------------------------------------------------------------------

	/**
	 * Request to switch our current cache for another cache, which will be loaded asynchronously.
	 * <p/>
	 * If a different cache is currently loaded, it is saved first and the requested one is loaded
	 * once the save has finished.
	 *
	 * @param filename the name of the persisted, serialized cache to be loaded
	 */
	public final void requestLoad(final String filename)
		{
		// An empty name is ignored and a null one fails on length(). Example: with "a.dat" loaded,
		// requestLoad("b.dat") sets pendingFile to "b.dat" and saves "a.dat", and the saver
		// receiver then loads "b.dat". Requesting "a.dat" again only clears any pending switch.
		// With nothing loaded, the load starts at once.
		if (filename.length() > 0)
			{
			if (loadedFile != null && loadedFile.length() != 0)
				{
				if (!filename.equals(loadedFile))
					{
					pendingFile = filename;
					// The loaded name is saved, not the requested one, so the current map is
					// written to its own file before it is replaced.
					saveCache(loadedFile);
					}
				else
					pendingFile = "";
				}
			else
				loadCache(filename);
			}
		}

	/**
	 * Cancel an in-progress download of the specified file.
	 *
	 * @param fromUri the audio file uri used as cache index key
	 */
	public final void cancelDownload(final String fromUri)
		{
		// Only an entry whose status is DOWNLOADING leads to a cancel intent for FileDownloader;
		// QUEUED and every other status are left unchanged here.
		if (cache != null && fromUri != null && fromUri.length() > 0 )
			{
			final CacheState status = cache.getStatus(fromUri);

			if (status != CacheState.QUEUED)
				{
				if (status == CacheState.DOWNLOADING)
					{
					final Intent intent = new Intent("com.drasaria.chandra.nandini.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", fromUri);
					startService(intent);
					}
				}
			}
		}

	/**
	 * Download a file from the specified uri and store it to a local cache.
	 *
	 * @param fromUri  the web url of the file
	 * @param override true to download even if the file is already cached
	 * @param autoplay true to request playback once the file is available
	 * @return true if the file is already cached or its download was started
	 */
	public final boolean download(final String fromUri, final boolean override, final boolean autoplay)
		{
		// Returns false for a null or empty URI, when there is no map, or when caching is disabled
		// and no usable cached copy exists.
		if (cache != null && fromUri != null && fromUri.length() > 0)
			{
			// A cached entry whose file has vanished from disk falls through and is downloaded
			// again; override skips this check entirely.
			if (!override && cache.isCached(fromUri))
				{
				final String filename = cache.getPath(fromUri);

				if (new File(filename).exists())
					{
					// The status becomes READY and ALREADY_IN_CACHE carries the existing path and
					// the autoplay flag, so listeners can start playback without a download.
					cache.setStatus(fromUri, CacheState.READY);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.TO_PATH", filename);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
					return true;
					}
				}

			if (CachePreferences.isCacheEnabled())
				{
				//		Setup file path
				//------------------------------------------

				cache.setStatus(fromUri, CacheState.QUEUED);

				// mkdirs does nothing when the directory already exists and its result is ignored;
				// it is called so the directory exists for the path that createPath builds.
				new File(cache.getCacheDirPath()).mkdirs();

				final String filePath = cache.createPath(fromUri);

				cache.setPath(fromUri, filePath);

				final Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", fromUri);
				// The path is read back from the map after setPath rather than reusing filePath,
				// so the downloader gets whatever the map stored.
				intent.putExtra("com.drasaria.chandra.nandini.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.drasaria.chandra.nandini.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite; the override argument only
				// decides whether an existing cache entry is bypassed above.
				intent.putExtra("com.drasaria.chandra.nandini.extra.OVERWRITE", false);

				final ArrayList<String> unacceptables = new ArrayList<String>();
				unacceptables.add("text/html");

				intent.putStringArrayListExtra("com.drasaria.chandra.nandini.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

				startService(intent);
				return true;
				}
			}

		return false;
		}

	/**
	 * Delete the file associated with this cache index key.
	 *
	 * @param fromUri the cache index key
	 * @return true if the key is cached and deletion was attempted
	 */
	public final boolean deleteCachedFile(final String fromUri)
		{
		// Returns true once the key is cached with caching enabled, even when the path is empty or
		// the later delete fails; the outcome of the delete is reported only by broadcast.
		if (cache != null && fromUri != null && fromUri.length() > 0 && CachePreferences.isCacheEnabled() && cache.isCached(fromUri))
			{
			final String path = cache.getPath(fromUri);

			if (path != null && path.length() > 0)
				{
				if (new File(path).exists())
					{
					// The delete runs on a DeleteTask and the callback updates the map. On success
					// the entry is marked not downloaded and READY, and DELETED is broadcast. On
					// failure an ERROR broadcast carries a localized message built from the path.
					final DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
						{
						@Override
						public final void onResult(boolean result)
							{
							if (result)
								{
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheState.READY);

								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DELETED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", fromUri);
								broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.TO_PATH", path);
								sendBroadcast(broadcastIntent);
								}
							else
								{
								final String errorMsg = getString(R.string.unable_to_delete_file, path);

								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.ERROR");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE", errorMsg);
								broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILE", fromUri);
								sendBroadcast(broadcastIntent);
								}
							}
						});
					task.execute(new String[]{path});
					}
				else
					{
					// A file already missing from disk is treated as deleted: the entry is reset
					// at once, with no DELETED broadcast.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheState.READY);
					}
				}
			return true;
			}
		return false;
		}

	//	BROADCAST RECEIVERS
	//------------------------------------------------------------

	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			final String action = intent.getAction();

			// Each branch acts only on a broadcast whose FILENAME matches savingFile, so results
			// for another save are ignored.
			if ("com.drasaria.chandra.nandini.AudioCacheSaver.broadcast.SAVED".equals(action))
				{
				final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");

				if (filename != null && filename.equals(savingFile))
					{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					saving = false;
					savingFile = "";

					// The pending load starts after a save whether it succeeded, was cancelled or
					// failed, so a switch requested through requestLoad is never stuck behind a
					// save.
					if (pendingFile != null && pendingFile.length() > 0)
						{
						loadCache(pendingFile);
						pendingFile = "";
						}
					}
				}

			else if ("com.drasaria.chandra.nandini.AudioCacheSaver.broadcast.CANCELLED".equals(action))
				{
				final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");

				if (filename != null && filename.equals(savingFile))
					{
					broadcastCancelled(filename);

					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0)
						{
						loadCache(pendingFile);
						pendingFile = "";
						}
					}
				}

			else if ("com.drasaria.chandra.nandini.AudioCacheSaver.broadcast.ERROR".equals(action))
				{
				final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");

				if (filename != null && filename.equals(savingFile))
					{
					broadcastError();

					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0)
						{
						loadCache(pendingFile);
						pendingFile = "";
						}
					}
				}
			}
		}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			final String action = intent.getAction();

			if ("com.drasaria.chandra.nandini.AudioCacheLoader.broadcast.LOADED".equals(action))
				{
				final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");

				// A LOADED broadcast for any name other than loadingFile is dropped, so an earlier
				// load that finishes late cannot replace a newer one.
				if (filename != null && filename.equals(loadingFile))
					{
					loadedFile = filename;

					// The map arrives unparcelled from the intent and replaces the current one
					// outright; entries in the old map are not merged.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.drasaria.chandra.nandini.extra.AUDIO_CACHE");

					if (filename.equals(pendingFile))
						pendingFile = "";

					// The new map is a different object from the one set up in onCreate, so the
					// status listener that broadcasts and forwards changes must be attached again.
					cache.setListener(new StatusListener()
						{
						@Override
						public final void onStatusChanged(final String fromUri, final CacheState status)
							{
							broadcastStatus(fromUri, status);
							if (listener != null) listener.onStatusChanged(fromUri, status);
							}
						});

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);

					loading = false;
					loadingFile = "";
					}
				}

			else if ("com.drasaria.chandra.nandini.AudioCacheLoader.broadcast.CANCELLED".equals(action))
				{
				final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");

				// On cancel or error, the current map and loadedFile stay as they were; only the
				// in-flight load state is cleared.
				if (filename != null && filename.equals(loadingFile))
					{
					broadcastCancelled(filename);

					loading = false;
					loadingFile = "";
					}
				}

			else if ("com.drasaria.chandra.nandini.AudioCacheLoader.broadcast.ERROR".equals(action))
				{
				final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");

				if (filename != null && filename.equals(loadingFile))
					{
					broadcastError();

					loading = false;
					loadingFile = "";
					}
				}
			}
		}

	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(final Context context, final Intent intent)
			{
			final String action = intent.getAction();

			if ("com.drasaria.chandra.nandini.FileDownloader.broadcast.DOWNLOADING".equals(action))
				{
				final String fromUrl = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FROM_URI");

				// Events for URIs the current map does not contain are ignored, for example a
				// download begun before a different cache was loaded.
				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
					{
					final String path = intent.getStringExtra("com.drasaria.chandra.nandini.extra.TO_PATH");

					cache.setStatus(fromUrl, CacheState.DOWNLOADING);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", fromUrl);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.TO_PATH", path);
					sendBroadcast(broadcastIntent);
					}
				}

			if ("com.drasaria.chandra.nandini.FileDownloader.broadcast.DOWNLOADED".equals(action))
				{
				final String fromUrl = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
					{
					final String path = intent.getStringExtra("com.drasaria.chandra.nandini.extra.TO_PATH");

					// The entry is flagged as downloaded before its status changes, so anything
					// reacting to the DOWNLOADED status already sees the flag set.
					cache.setDownloaded(fromUrl, true);

					cache.setStatus(fromUrl, CacheState.DOWNLOADED);

					// The autoplay flag given to download() travels through FileDownloader and
					// back here, so the final DOWNLOADED broadcast can ask for playback.
					final boolean autoplay = intent.getBooleanExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", false);

					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.DOWNLOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FROM_URI", fromUrl);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.TO_PATH", path);
					broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", autoplay);
					sendBroadcast(broadcastIntent);
					}
				}

			else if ("com.drasaria.chandra.nandini.FileDownloader.broadcast.CANCELLED".equals(action))
				{
				final String fromUrl = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
					{
					// Cancellation only updates the status; no AudioCache broadcast is sent from
					// here.
					cache.setStatus(fromUrl, CacheState.CANCELLED);
					}
				}

			else if ("com.drasaria.chandra.nandini.FileDownloader.broadcast.ERROR".equals(action))
				{
				final String fromUrl = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0 && cache.contains(fromUrl))
					{
					cache.setStatus(fromUrl, CacheState.ERROR);

					final String errorMsg = intent.getStringExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE");

					// The downloader's own message is relayed when present; otherwise the generic
					// error broadcast is sent, whose FILE extra is empty rather than the URI.
					if (errorMsg != null && errorMsg.length() > 0)
						{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.ERROR");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE", errorMsg);
						broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILE", fromUrl);
						sendBroadcast(broadcastIntent);
						}
					else
						broadcastError();
					}
				}
			}
		}

	//	INTERNALS
	//--------------------------------------------------------------

	private void saveCache(final String filename)
		{
		// A null or empty name, a missing map, or a save already running for the same name makes
		// this a no-op. The whole map goes to AudioCacheSaver as a Parcelable extra, so it must be
		// an AudioCacheMap.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile))
			{
			final Intent saver = new Intent(this, AudioCacheSaver.class);
			saver.putExtra("com.drasaria.chandra.nandini.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saver.putExtra("com.drasaria.chandra.nandini.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(saver);
			}
		}

	final void loadCache(final String filename)
		{
		// Repeat requests for the name already loading are skipped. The map must be non-null even
		// though the loader supplies the new one, so after onDestroy nothing can be loaded.
		if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile))
			{
			final Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("com.drasaria.chandra.nandini.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(loader);

			// A direct load of the pending file satisfies the pending switch, so it is cleared to
			// stop the saver receiver from loading it twice.
			if (filename.equals(pendingFile))
				pendingFile = "";
			}
		}

	//	BROADCASTS
	//--------------------------------------------------------------

	final void broadcastStatus(final String fromUri, final CacheState status)
		{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the enum constant's name, which receivers can turn back into a
		// constant with CacheState.valueOf.
		broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILE", fromUri);
		sendBroadcast(broadcastIntent);
		}

	final void broadcastError()
		{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Used for load, save and download errors that have no message; FILE is set to an empty
		// string rather than left out.
		broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILE", "");
		sendBroadcast(broadcastIntent);
		}

	final void broadcastCancelled(final String filename)
		{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.drasaria.chandra.nandini.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
		}

	//	BINDING
	//--------------------------------------------------------------

	@Override
	public IBinder onBind(final Intent intent)
		{
		// Bound clients get this service through a ServiceBinder typed as ActiveSync, so they work
		// on the live map through the delegating methods.
		return new ServiceBinder<ActiveSync>(this);
		}

	@Override
	public boolean onUnbind(final Intent intent)
		{
		// Returning true asks Android to call onRebind, not onBind, when clients bind again later.
		return true;
		}

	//	Android component implementation
	//--------------------------------------------------------------
	@Override
	public void onCreate()
		{
		// Replaces a missing map or the shared EMPTY instance with a fresh one, so the listener
		// below is never set on EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		cache.setListener(new StatusListener()
			{
			@Override
			public final void onStatusChanged(final String fromUri, final CacheState status)
				{
				broadcastStatus(fromUri, status);
				if (listener != null) listener.onStatusChanged(fromUri, status);
				}
			});

		// Each receiver is created and registered once per instance; the null checks keep a second
		// onCreate call from registering it twice.
		if (downloaderReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("com.drasaria.chandra.nandini.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.drasaria.chandra.nandini.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.drasaria.chandra.nandini.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.drasaria.chandra.nandini.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
			}

		if (saverReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("com.drasaria.chandra.nandini.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.drasaria.chandra.nandini.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.drasaria.chandra.nandini.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
				{
				registerAppReceiver(saverReceiver, filter);
				// The save and load state starts clear alongside each receiver, so the name guards
				// in saveCache and loadCache accept the first request.
				saving = false;
				savingFile = "";
				}
			}

		if (loaderReceiver == null)
			{
			final IntentFilter filter = new IntentFilter("com.drasaria.chandra.nandini.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.drasaria.chandra.nandini.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.drasaria.chandra.nandini.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
				{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
				}
			}
		}

	private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
		{
		// From API 33 the receivers are registered as not exported, so broadcasts from other apps
		// cannot reach them; older versions register without the flag.
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
		}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
		{
		// The intent must carry an action. START and SET_ITEM only make sure the service is
		// running.
		final String action = intent.getAction();

		if (action.equals("com.drasaria.chandra.nandini.AudioCache.action.START"))
			{
			// nothing to do
			}

		else if (action.equals("com.drasaria.chandra.nandini.AudioCache.action.SAVE_CACHE"))
			{
			String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");

			// A missing or empty name falls back to the default cache file; the same default
			// applies to LOAD_CACHE.
			if (filename == null || filename.length() == 0)
				filename = "com.drasaria.chandra.nandini_cache.dat";

			saveCache(filename);
			}

		else if (action.equals("com.drasaria.chandra.nandini.AudioCache.action.LOAD_CACHE"))
			{
			String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");

			if (filename == null || filename.length() == 0)
				filename = "com.drasaria.chandra.nandini_cache.dat";

			// Unlike requestLoad, this loads directly without saving the current map first.
			loadCache(filename);
			}

		else if (action.equals("com.drasaria.chandra.nandini.AudioCache.action.SET_ITEM"))
			{
			// nothing to do
			}

		else if (action.equals("com.drasaria.chandra.nandini.AudioCache.action.DOWNLOAD"))
			{
			final String fromUri = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FROM_URI");
			// The OVERWRITE extra becomes the override argument of download().
			final boolean override = intent.getBooleanExtra("com.drasaria.chandra.nandini.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", false);
			download(fromUri, override, autoplay);
			}

		else if (action.equals("com.drasaria.chandra.nandini.AudioCache.action.DELETE"))
			{
			final String fromUri = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FROM_URI");
			deleteCachedFile(fromUri);
			}

		// START_NOT_STICKY: the system does not re-create the service after killing it, unless there are pending Intents to deliver.
		return START_NOT_STICKY;
		}

	@Override
	public void onDestroy()
		{
		if (downloaderReceiver != null)
			{
			// Receivers are unregistered first, so broadcasts from services still running after
			// this point are not handled here.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
			}

		if (saverReceiver != null)
			{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;

			saving = false;
			savingFile = "";
			}

		if (loaderReceiver != null)
			{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loading = false;
			loadingFile = "";
			}

		// The save request is made while the map still exists, because saveCache does nothing once
		// cache is null. With nothing loaded, the empty name makes it a no-op.
		saveCache(loadedFile);

		if (cache != null)
			cache.setListener(null);

		// With the map gone, every ActiveSync method falls back to its default value.
		cache = null;
		}
	}
