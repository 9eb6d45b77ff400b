/*
 * The cache contract that AudioCacheMap implements. Setters and queries are keyed by the track's
 * source uri. getCacheDirPath, createPath and getName cover where a downloaded file lives and what
 * it is called.
 */
package com.drasaria.chandra.nandini;

import com.drasaria.chandra.nandini.CacheItem.CacheState;

/**
 * A download cache keyed by the audio uri. Setting a status on an unknown uri creates its entry,
 * and every status change is reported to the listener.
 */
public interface ActiveSync
	{
	CacheItem getItem(String fromUri);
	String getCacheDirPath();
	void setListener(StatusListener listener);
	void setProgress(String fromUri, int progress);
	void setProgressStatus(String fromUri, int progress, CacheState status);
	void setStatus(String fromUri, CacheState status);
	void setPath(String fromUri, String path);
	void setDownloaded(String fromUri, boolean result);
	boolean contains(String fromUri);
	boolean isCached(String fromUri);
	CacheState getStatus(String fromUri);
	String getPath(String fromUri);
	String getName(String fromUri);
	/**
	 * Gives a new file path for a download of fromUri in the cache folder. Implementations decide
	 * how the name is built.
	 */
	String createPath(String fromUri);
	}
