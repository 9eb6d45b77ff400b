/*
 * Callback for a cache entry's state change, keyed by its source URI.
 */
package com.drasaria.chandra.nandini;

import com.drasaria.chandra.nandini.CacheItem.CacheState;

public interface StatusListener
	{
	void onStatusChanged(String fromUri, CacheState status);
	}
