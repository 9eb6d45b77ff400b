/*
 * Supplies TagTask with the data source of a bundled track. The constructors only forward
 * whichever callback kind the caller has to TagTask. setDataSource points the metadata retriever
 * at the asset's bytes.
 */
package com.drasaria.chandra.nandini;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled track from its asset file descriptor, which it closes when done.
 */
public class AssetInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor>
{
	public AssetInfoTask(TrackInfoTask.TrackInfoCompletion completion) { super(completion); }

	public AssetInfoTask(TrackInfoTaskListener listener) { super(listener); }

	public AssetInfoTask(TrackInfoCallback callback) { super(callback); }

	public AssetInfoTask(PlayerTaskListener listener) { super(listener); }

	public AssetInfoTask(FileOnRetrieved callback) { super(callback); }

	public AssetInfoTask(TrackInfoListener listener) { super(listener); }

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception
	{
		try {
			// A bundled asset can sit inside a larger file, so the start offset and length select
			// just its bytes. The finally closes the descriptor even when setDataSource throws,
			// and that exception still reaches the caller.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} finally {
			afd.close();
		}
	}
}
