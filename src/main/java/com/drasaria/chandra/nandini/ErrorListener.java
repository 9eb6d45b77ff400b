/*
 * Declares no members of its own and only nests ResultListener, which MetadataFetchTask accepts in
 * a constructor and calls from onPostExecute.
 */
package com.drasaria.chandra.nandini;

/**
 * Holds the callback of a stream status lookup.
 */
public interface ErrorListener
{
	/**
	 * onResult gets the status. When the status page cannot be fetched (-1) or read (-3), onError
	 * gets the stream URL and the code first, then onResult gets TrackResult.empty().
	 */
	interface ResultListener
	{
		void onResult(TrackResult result);

		void onError(String url, int code);
	}
}
