/*
 * A plain mutable holder with public fields, starting as NONE, not downloaded, an empty path and
 * progress 0. empty() builds a new instance each call rather than sharing one.
 */
package com.drasaria.chandra.nandini;

/**
 * One entry of the download cache: where the file is stored, whether it is on disk, its cache
 * state and the playback position.
 */
public class CacheItem
	{
	public enum CacheState
		{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
		}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String path = "";
	public int progress;

	public static CacheItem empty()
		{
		return new CacheItem();
		}
	}
