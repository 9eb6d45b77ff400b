/*
 * Holds no stored settings: both methods return constants, and the private constructor keeps the
 * class from being instantiated.
 */
package com.drasaria.chandra.nandini;

/**
 * Cache settings. Caching is on, so downloads are kept and can be deleted; queued items are not
 * fetched again on their own, only when the user asks for them.
 */
public final class CachePreferences
	{
	private CachePreferences()
		{
		}

	public static boolean isCacheEnabled()
		{
		return true;
		}

	public static boolean isAutoDownloadEnabled()
		{
		return false;
		}
	}
