/*
 * Connects a stream-status lookup for one AudioItem to Audio264556. A result opens the track info
 * through showTrackInfo with the stored item. An error at most records its message in lastBadHtml
 * and shows nothing.
 */
package com.drasaria.chandra.nandini;

final class TrackResultListener
implements ErrorListener.ResultListener
{
    TrackResultListener(final Audio264556 pOuter, final AudioItem pItem)
    {
        outer = pOuter;
        item = pItem;
    }

    @Override
    public final void onResult(final TrackResult pInfo)
    {
        outer.showTrackInfo(item, pInfo);
    }

    @Override
    public final void onError(String pMessage, int pCaller)
    {
        // Only caller codes -3 and -1 keep the message in lastBadHtml; every other error is
        // dropped.
        switch (pCaller)
        {
            case -3:
            case -1:
                outer.lastBadHtml = pMessage;
                break;

            default:
                break;
        }
    }

    final Audio264556 outer;
    final AudioItem item;
}
