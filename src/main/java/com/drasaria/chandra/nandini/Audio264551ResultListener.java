package com.drasaria.chandra.nandini;

/**
 * Passes track lookup results for an item on to {@link Audio264551}.
 */
final class Audio264551ResultListener implements ErrorListener.ResultListener
{
	final Audio264551 owner;
	final AudioItem item;
	Audio264551ResultListener(Audio264551 owner, AudioItem item)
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
	public final void onError(String html, int code)
	{
		// Only these error codes keep the returned text
		switch (code)
		{
		    case -3:
			case -1:
				// Any other code leaves the previously stored text in place.
				owner.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
