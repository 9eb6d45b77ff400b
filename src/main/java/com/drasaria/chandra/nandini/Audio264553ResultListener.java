/*
 * Each instance is bound to one Audio264553 and one AudioItem. A separate instance per lookup
 * keeps each outcome tied to the item it was started for.
 */
package com.drasaria.chandra.nandini;

/**
 * Callback for one track lookup. Results go to showTrackInfo, and only error codes -3 and -1 keep
 * the html.
 */
final class Audio264553ResultListener
	implements ErrorListener.ResultListener
{
	final Audio264553 activity;
	final AudioItem item;

	Audio264553ResultListener(final Audio264553 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		// The item given at construction is passed with the result, so showTrackInfo receives both
		// together.
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error)
	{
		// Any other error code is ignored, so lastBadHtml keeps its earlier value.
		switch (error)
		{
		case -3:
		case -1:
			// keep the html that could not be handled
			activity.lastBadHtml = html;
			break;
		}
	}
}
