/*
 * Carries the outcome of one lookup back to Audio264552. A result goes to showTrackInfo together
 * with the item this listener was built for. An error may leave its message in lastBadHtml.
 */
package com.drasaria.chandra.nandini;

final class Audio264552ResultListener implements ErrorListener.ResultListener
{
	final Audio264552 activity;
	final AudioItem item;

	Audio264552ResultListener(Audio264552 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult res)
	{
		// The item given at construction travels with the result, so the activity knows which
		// track it belongs to.
		activity.showTrackInfo(item, res);
	}
	
	@Override
	public final void onError(final java.lang.String msg, final int code)
	{
		// Only codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
		switch(code)
    	{
    		case -3:
    		case -1:
    			activity.lastBadHtml = msg;
    		    break;

    		default:
    		break;
    	}
	}
}
