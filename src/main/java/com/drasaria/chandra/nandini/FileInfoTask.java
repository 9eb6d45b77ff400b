/*
 * Supplies TagTask with the way to open a source, overriding setDataSource; the rest of the tag
 * reading happens in TagTask. The six constructors only pass their callback on to the matching
 * TagTask constructor.
 */
package com.drasaria.chandra.nandini;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a track from its file path or its http(s) URL.
 */
public class FileInfoTask extends TrackInfoTask.TagTask<String>
{
	public FileInfoTask(TrackInfoTask.TrackInfoCompletion completion) { super(completion); }

	public FileInfoTask(TrackInfoTaskListener listener) { super(listener); }

	public FileInfoTask(TrackInfoCallback callback) { super(callback); }

	public FileInfoTask(PlayerTaskListener listener) { super(listener); }

	public FileInfoTask(FileOnRetrieved callback) { super(callback); }

	public FileInfoTask(TrackInfoListener listener) { super(listener); }

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri)
	{
		// URLUtil.isNetworkUrl is true for http and https URLs; anything else, including content
		// or file URIs, goes to the single-argument form as a path.
		if (URLUtil.isNetworkUrl(uri)) {
			// The overload with a header map is the one for remote sources; the map is empty, so
			// no request headers are added.
			retriever.setDataSource(uri, new HashMap<String, String>());
		} else {
			retriever.setDataSource(uri);
		}
	}
}
