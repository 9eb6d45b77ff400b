/*
 * IntentService queues the requests and runs onHandleIntent for them one at a time on a worker
 * thread, while onStartCommand runs on the main thread as each intent arrives. The two threads
 * share currentUri and cancelled, both volatile: the worker sets them at the start of a transfer,
 * and a cancel arriving on the main thread flips the flag that the copy loop checks. Only intents
 * with no action are downloads; the cancel intent is queued too but skipped when its turn comes.
 */
package com.drasaria.chandra.nandini;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URL per request into the cache file named by TO_PATH. The transfer goes to a
 * ".part" file that is renamed when complete, so a refused, failed or cancelled download leaves
 * nothing stored. Results are broadcast as DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 * A CANCEL request is acted on at once in onStartCommand and stops the running transfer.
 */
public class FileDownloader extends IntentService
	{
	private static final String ACTION_CANCEL = "com.drasaria.chandra.nandini.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.drasaria.chandra.nandini.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.drasaria.chandra.nandini.extra.TO_PATH";

	/**
	 * URI of the transfer in progress, null between downloads, so a cancel can be matched against
	 * it.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	public FileDownloader()
		{
		super("FileDownloader");
		}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
		{
		// Handled here rather than in onHandleIntent because the worker thread is busy with the
		// transfer; queued, the cancel would only run after the download had ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			{
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// A cancel for any other URI, including one still waiting in the queue, has no effect.
			if (fromUri != null && fromUri.equals(currentUri))
				cancelled = true;
			}
		// The cancel intent still goes through super and is queued; onHandleIntent then drops it
		// because it has an action.
		return super.onStartCommand(intent, flags, startId);
		}

	@Override
	protected void onHandleIntent(final Intent intent)
		{
		// Only action-less intents are download requests, which also filters out the queued cancel
		// intents.
		if (intent == null || intent.getAction() != null)
			return;

		final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final boolean autoplay = intent.getBooleanExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", false);
		final boolean overwrite = intent.getBooleanExtra("com.drasaria.chandra.nandini.extra.OVERWRITE", false);
		final String accept = intent.getStringExtra("com.drasaria.chandra.nandini.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.drasaria.chandra.nandini.extra.UNACCEPTABLE_MIME_TYPES");

		currentUri = fromUri;
		// Clears a cancel left over from an earlier transfer; a cancel that arrives before
		// currentUri is set here is not matched and so has no effect.
		cancelled = false;
		sendBroadcast(broadcast("DOWNLOADING", fromUri, toPath));

		final File target = new File(toPath);
		final File part = new File(toPath + ".part");
		HttpURLConnection connection = null;
		String error = null;
		try
			{
			// Without the overwrite flag an existing file is kept and the request ends with an
			// ERROR broadcast.
			if (target.exists() && !overwrite)
				throw new IOException("File already exists: " + toPath);

			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null)
				connection.setRequestProperty("Accept", accept);

			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + fromUri);

			final String type = connection.getContentType();
			// Drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a missing
			// header gives an empty type.
			final String mimeType = type != null ? type.split(";")[0].trim() : "";
			if (unacceptables != null)
				for (final String unacceptable : unacceptables)
					if (unacceptable.equalsIgnoreCase(mimeType))
						throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);

			final InputStream in = connection.getInputStream();
			try
				{
				final OutputStream out = new FileOutputStream(part);
				try
					{
					final byte[] buffer = new byte[8192];
					// The flag is checked before each read, so a cancel stops the copy once the
					// current read of up to 8192 bytes returns.
					for (int n; !cancelled && (n = in.read(buffer)) != -1; )
						out.write(buffer, 0, n);
					}
				finally
					{
					out.close();
					}
				}
			finally
				{
				in.close();
				}

			// After a cancel the rename is skipped and the partial file is deleted in the finally
			// block below.
			if (!cancelled && !part.renameTo(target))
				throw new IOException("Unable to store " + toPath);
			}
		catch (IOException e)
			{
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			}
		finally
			{
			if (connection != null)
				connection.disconnect();
			// Runs on every path: after a successful rename the .part file no longer exists,
			// otherwise this removes partial data, including any left from an earlier run.
			part.delete();
			currentUri = null;
			}

		// The error is checked first, so a failure that happens after a cancel is still reported
		// as ERROR; only a clean, uncancelled run reports DOWNLOADED and passes the autoplay flag
		// on.
		if (error != null)
			sendBroadcast(broadcast("ERROR", fromUri, null).putExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE", error));
		else if (cancelled)
			sendBroadcast(broadcast("CANCELLED", fromUri, null));
		else
			sendBroadcast(broadcast("DOWNLOADED", fromUri, toPath).putExtra("com.drasaria.chandra.nandini.extra.AUTOPLAY", autoplay));
		}

	private Intent broadcast(final String result, final String fromUri, final String toPath)
		{
		// One action per result, e.g. result "DOWNLOADED" gives the action ending in
		// ".broadcast.DOWNLOADED"; setPackage limits delivery to this app.
		final Intent broadcastIntent = new Intent("com.drasaria.chandra.nandini.FileDownloader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		// ERROR and CANCELLED pass null here, so only DOWNLOADING and DOWNLOADED carry the target
		// path.
		if (toPath != null)
			broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		return broadcastIntent;
		}
	}
