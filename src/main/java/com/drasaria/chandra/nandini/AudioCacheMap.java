/*
 * Holds cache entries in memory, keyed by uri. Setters create the entry on first use through
 * obtain. Queries never create entries and answer defaults for unknown uris. Status changes go to
 * one StatusListener after the map lock is released. The map crosses process boundaries as a
 * Parcelable, which is how AudioCacheSaver receives it and AudioCacheLoader returns it.
 */
package com.drasaria.chandra.nandini;

import android.os.Parcel;
import android.os.Parcelable;

import com.drasaria.chandra.nandini.CacheItem.CacheState;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: entries keyed by the audio uri. The listener is not parcelled; its owner
 * installs it again on the copy.
 */
public class AudioCacheMap implements ActiveSync, Parcelable
	{
	/**
	 * This single shared instance is returned wherever EMPTY is used. Anything set on it is seen
	 * by every holder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps first-insertion order, so parcelling and saving list entries in the
	 * order they were created. The field is package-private because AudioCacheSaver walks it
	 * directly.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	/**
	 * transient has no effect on parcelling. writeToParcel simply never writes this field, so a
	 * copy starts with no listener.
	 */
	private transient StatusListener listener;

	public AudioCacheMap()
		{
		}

	/**
	 * Callers hold the map's lock. An unknown uri gets a fresh CacheItem stored under it, so a
	 * later query finds it.
	 */
	private CacheItem obtain(final String fromUri)
		{
		CacheItem item = items.get(fromUri);
		if (item == null)
			{
			item = new CacheItem();
			items.put(fromUri, item);
			}
		return item;
		}

	private void notifyStatus(final String fromUri, final CacheState status)
		{
		// The listener is copied to a local, so a setListener(null) between the check and the call
		// cannot cause a null dereference.
		final StatusListener l = listener;
		if (l != null)
			l.onStatusChanged(fromUri, status);
		}

	@Override
	public synchronized CacheItem getItem(final String fromUri)
		{
		final CacheItem item = items.get(fromUri);
		// An unknown uri gets CacheItem.empty() rather than null, and no entry is created for it.
		return item != null ? item : CacheItem.empty();
		}

	/**
	 * The app's own cache folder: Android points java.io.tmpdir at it when the app starts.
	 */
	@Override
	public String getCacheDirPath()
		{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
		}

	@Override
	public void setListener(final StatusListener listener)
		{
		this.listener = listener;
		}

	@Override
	public synchronized void setProgress(final String fromUri, final int progress)
		{
		obtain(fromUri).progress = progress;
		}

	@Override
	public void setProgressStatus(final String fromUri, final int progress, final CacheState status)
		{
		synchronized (this)
			{
			final CacheItem item = obtain(fromUri);
			item.progress = progress;
			item.state = status;
			}
		// Notification happens outside the synchronized block, so the listener runs without
		// holding the map's lock.
		notifyStatus(fromUri, status);
		}

	@Override
	public void setStatus(final String fromUri, final CacheState status)
		{
		synchronized (this)
			{
			obtain(fromUri).state = status;
			}
		notifyStatus(fromUri, status);
		}

	@Override
	public synchronized void setPath(final String fromUri, final String path)
		{
		obtain(fromUri).path = path;
		}

	@Override
	public synchronized void setDownloaded(final String fromUri, final boolean result)
		{
		obtain(fromUri).downloaded = result;
		}

	@Override
	public synchronized boolean contains(final String fromUri)
		{
		return items.containsKey(fromUri);
		}

	@Override
	public synchronized boolean isCached(final String fromUri)
		{
		final CacheItem item = items.get(fromUri);
		// Only the downloaded flag counts. An entry in progress with a path is still not cached.
		return item != null && item.downloaded;
		}

	@Override
	public synchronized CacheState getStatus(final String fromUri)
		{
		final CacheItem item = items.get(fromUri);
		// An unknown uri reports NONE.
		return item != null ? item.state : CacheState.NONE;
		}

	@Override
	public synchronized String getPath(final String fromUri)
		{
		final CacheItem item = items.get(fromUri);
		// An unknown uri or a null path both give "", never null, so callers can test length().
		return item != null && item.path != null ? item.path : "";
		}

	@Override
	public String getName(final String fromUri)
		{
		final String path = getPath(fromUri);
		// Example: path "/x/audio_cache/2s_a.mp3" gives "2s_a.mp3"; no path gives "".
		return path.length() > 0 ? new File(path).getName() : "";
		}

	/**
	 * A new file in the cache folder, named after the uri's last segment behind a unique prefix,
	 * so a fresh download never lands on an earlier file.
	 */
	@Override
	public String createPath(final String fromUri)
		{
		final String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		long stamp = System.currentTimeMillis();
		File file;
		do
			file = new File(getCacheDirPath(), Long.toString(stamp++, 36) + "_" + name);
		while (file.exists());
		return file.getPath();
		}

	//	Parcelable
	//------------------------------------------------------------------------
	@Override
	public int describeContents()
		{
		return 0;
		}

	@Override
	public synchronized void writeToParcel(final Parcel out, final int flags)
		{
		// Layout is the entry count, then per entry: key, path, progress, state name, and
		// downloaded as 1 or 0. createFromParcel reads in exactly this order.
		out.writeInt(items.size());
		for (final Map.Entry<String, CacheItem> entry : items.entrySet())
			{
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.progress);
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			}
		}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
		{
		@Override
		public AudioCacheMap createFromParcel(final Parcel in)
			{
			final AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--)
				{
				// obtain creates each entry. A key repeated in the parcel would overwrite the
				// earlier entry.
				final CacheItem item = map.obtain(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
				// The state is restored from the name written by writeToParcel.
				item.state = CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				}
			return map;
			}

		@Override
		public AudioCacheMap[] newArray(final int size)
			{
			return new AudioCacheMap[size];
			}
		};
	}
