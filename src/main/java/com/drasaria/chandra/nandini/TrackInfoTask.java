/*
 * Reads tag data off the main thread and routes the outcome to whichever of six callback types the
 * caller supplied. Each TagTask constructor adapts its callback into a private Delivery, and a
 * subclass supplies setDataSource for its source type. doInBackground reads four tags, and
 * onPostExecute passes either the tags or the captured error text to that Delivery. The error
 * travels from the background step to the main-thread step through an instance field, so each
 * instance serves a single run, as AsyncTask already requires.
 */
package com.drasaria.chandra.nandini;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that look up what the track info dialog shows: P is what execute() takes (a
 * URL or an asset's file descriptor), R what the background work hands to onPostExecute. Callbacks
 * run on the main thread, and not at all once the task is cancelled.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	/**
	 * Receives only a TrackResult; TagTask passes the empty singleton whether reading succeeded or
	 * failed.
	 */
	public interface TrackInfoCompletion
	{
		void onTaskComplete(TrackResult result);
	}

	/**
	 * Reads a track's tags with MediaMetadataRetriever. Only TrackInfoListener and FileOnRetrieved
	 * receive them; a file has no stream status, so the TrackResult callbacks get
	 * TrackResult.empty() (TrackInfoCallback gets onTrackInfoError when the file cannot be read).
	 */
	abstract static class TagTask<P> extends TrackInfoTask<P, TrackInfo>
	{
		/** Every constructor wraps its callback in one of these; info is null on failure. */
		private interface Delivery
		{
			void deliver(TrackInfo info, String errorMessage);
		}

		/**
		 * Set once through the private constructor that every public constructor chains to, so it
		 * is never null when onPostExecute runs.
		 */
		private final Delivery delivery;
		/**
		 * Written only in doInBackground when reading throws, and read afterwards in
		 * onPostExecute; it stays null after a successful read.
		 */
		private String errorMessage;

		TagTask(final TrackInfoCompletion completion)
		{
			// The tags and any error are dropped, so completion learns only that the task ended.
			this(new Delivery() {
				public void deliver(TrackInfo info, String errorMessage) {
					completion.onTaskComplete(TrackResult.empty());
				}
			});
		}

		TagTask(final TrackInfoTaskListener listener)
		{
			this(new Delivery() {
				public void deliver(TrackInfo info, String errorMessage) {
					// item is null because the task never holds the AudioItem; the tags are not
					// forwarded.
					listener.done(TrackResult.empty(), null);
				}
			});
		}

		TagTask(final TrackInfoCallback callback)
		{
			this(new Delivery() {
				public void deliver(TrackInfo info, String errorMessage) {
					// info is non-null exactly when doInBackground succeeded; even then only the
					// empty result is forwarded, not the tags.
					if (info != null) {
						callback.onTrackInfo(null, TrackResult.empty());
					} else {
						callback.onTrackInfoError(errorMessage);
					}
				}
			});
		}

		TagTask(final PlayerTaskListener listener)
		{
			this(new Delivery() {
				public void deliver(TrackInfo info, String errorMessage) {
					listener.onTrackInfoDone(null, TrackResult.empty());
				}
			});
		}

		TagTask(final FileOnRetrieved callback)
		{
			this(new Delivery() {
				public void deliver(TrackInfo info, String errorMessage) {
					if (info != null) {
						callback.onRetrieved(info.title, info.artist, info.album, info.year);
					} else {
						// A readable file with no tags also produces four nulls, so this receiver
						// cannot tell a failed read from an untagged file.
						callback.onRetrieved(null, null, null, null);
					}
				}
			});
		}

		TagTask(final TrackInfoListener listener)
		{
			this(new Delivery() {
				public void deliver(TrackInfo info, String errorMessage) {
					// info is passed through as it is, null on failure.
					listener.onTrackInfo(info);
				}
			});
		}

		/**
		 * Keeping this constructor private forces every caller to go through a typed callback.
		 */
		private TagTask(Delivery delivery)
		{
			this.delivery = delivery;
		}

		/** Points the retriever at the track; throws when the track cannot be opened. */
		abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

		@Override
		protected TrackInfo doInBackground(P... sources)
		{
			// A fresh retriever is made for each run and released in finally, whether the read
			// succeeded or threw.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Only the first argument is used; calling execute() with none throws inside the
				// try block and is reported as an error with that exception's text.
				setDataSource(retriever, sources[0]);
				TrackInfo info = new TrackInfo();
				// extractMetadata returns null for a key the file lacks, so a readable file with
				// no tags yields a TrackInfo whose fields are all null.
				info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				return info;
			} catch (Exception e) {
				// toString gives the exception's class name followed by its message, if there is
				// one.
				errorMessage = e.toString();
				return null;
			} finally {
				try {
					// A failure to release is swallowed, because an exception thrown in finally
					// would replace the returned info or the null that signals the error.
					retriever.release();
				} catch (Exception e) {
					// nothing left to free
				}
			}
		}

		@Override
		protected void onPostExecute(TrackInfo info)
		{
			// errorMessage is null here whenever info is non-null, because it is only assigned on
			// the failure path.
			delivery.deliver(info, errorMessage);
		}
	}
}
