package com.drasaria.chandra.nandini;

/**
 * Passes track lookup results for an item on to {@link Audio264550}.
 */
final class Audio264550ResultListener implements ErrorListener.ResultListener
{
	final Audio264550 owner;
	final AudioItem item;
	Audio264550ResultListener(Audio264550 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(TrackResult result)
	{
		// The result is handed to the owner together with the item it was requested for.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these error codes keep the returned text
		switch (code)
		{
		    case -3:
			case -1:
				// Any other code leaves the previously stored text in place.
				owner.lastFailedHtml = url;
				break;
			default:
				break;
		}
	}
}
