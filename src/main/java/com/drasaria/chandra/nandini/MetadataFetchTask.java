/*
 * doInBackground fetches and parses the page and records any failure through fail(), which stores
 * errorCode and errorMessage and returns null. onPostExecute then passes url, result and those
 * fields to the Delivery that the constructor chose. Each public constructor adapts one callback
 * type: most turn a null result into TrackResult.empty(), OnRetrieved receives the null,
 * TrackInfoCallback receives the error message, and ResultListener receives the url and code
 * before the empty result. Since url and the error fields are instance state, one task serves one
 * fetch.
 */
package com.drasaria.chandra.nandini;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the Shoutcast status page "7.html" at the root of a live stream's server, e.g.
 * http://host:8000/7.html for http://host:8000/stream, and reads its body
 * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle" (the song
 * title may hold commas) into a TrackResult.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackResult>
{
	public interface OnRetrieved
	{
		/** result is null when the status page cannot be fetched or read. */
		void onRetrieved(String url, TrackResult result);
	}

	/** The page could not be fetched. */
	private static final int ERROR_FETCH = -1;
	/** The page is not a status page. */
	private static final int ERROR_PAGE = -3;

	/**
	 * DOTALL lets the body span several lines, and the greedy .* runs to the last closing body
	 * tag.
	 */
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/** Every constructor wraps its callback in one of these; result is null on failure. */
	private interface Delivery
	{
		void deliver(String url, TrackResult result, int errorCode, String errorMessage);
	}

	private final Delivery delivery;
	private String url;
	private int errorCode;
	private String errorMessage;

	public MetadataFetchTask(final TrackInfoTask.TrackInfoCompletion completion)
	{
		this(new Delivery() {
			public void deliver(String url, TrackResult result, int errorCode, String errorMessage) {
				// Only the status reaches this callback; the error code and message are dropped.
				completion.onTaskComplete(result != null ? result : TrackResult.empty());
			}
		});
	}

	public MetadataFetchTask(final TrackInfoTaskListener listener)
	{
		this(new Delivery() {
			public void deliver(String url, TrackResult result, int errorCode, String errorMessage) {
				// The second argument is always null.
				listener.done(result != null ? result : TrackResult.empty(), null);
			}
		});
	}

	public MetadataFetchTask(final TrackInfoCallback callback)
	{
		this(new Delivery() {
			public void deliver(String url, TrackResult result, int errorCode, String errorMessage) {
				if (result != null) {
					// The item argument is always null because the task only knows the URL.
					callback.onTrackInfo(null, result);
				} else {
					callback.onTrackInfoError(errorMessage);
				}
			}
		});
	}

	public MetadataFetchTask(final PlayerTaskListener listener)
	{
		this(new Delivery() {
			public void deliver(String url, TrackResult result, int errorCode, String errorMessage) {
				listener.onTrackInfoDone(null, result != null ? result : TrackResult.empty());
			}
		});
	}

	public MetadataFetchTask(final OnRetrieved callback)
	{
		this(new Delivery() {
			public void deliver(String url, TrackResult result, int errorCode, String errorMessage) {
				// This is the only delivery that passes null on failure, so the callback must
				// check for it.
				callback.onRetrieved(url, result);
			}
		});
	}

	public MetadataFetchTask(final ErrorListener.ResultListener listener)
	{
		this(new Delivery() {
			public void deliver(String url, TrackResult result, int errorCode, String errorMessage) {
				if (result == null) {
					listener.onError(url, errorCode);
					result = TrackResult.empty();
				}
				listener.onResult(result);
			}
		});
	}

	private MetadataFetchTask(Delivery delivery)
	{
		this.delivery = delivery;
	}

	@Override
	protected TrackResult doInBackground(String... urls)
	{
		// Only the first URL is used; at least one must be passed.
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// Shoutcast servers send the status page only to browsers, and the stream to anyone else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Both timeouts are 10 seconds, in milliseconds, so a silent server ends as
			// ERROR_FETCH.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// Any status other than 200, redirects included, counts as a fetch failure.
				return fail(ERROR_FETCH, page + ": HTTP " + responseCode);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			// The whole body is buffered and decoded as UTF-8 before parsing.
			TrackResult result = parse(out.toString("UTF-8"));
			return result != null ? result : fail(ERROR_PAGE, page + ": not a status page");
		} catch (IOException e) {
			// Covers a malformed URL too, since MalformedURLException is an IOException, as well
			// as timeouts; the message is the exception's text.
			return fail(ERROR_FETCH, e.toString());
		} finally {
			// Runs on every path, including the early returns above.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns null so callers can write return fail(...) and hand the null result straight to
	 * onPostExecute.
	 */
	private TrackResult fail(int code, String message)
	{
		errorCode = code;
		errorMessage = message;
		return null;
	}

	/** The status in the page, or null if the page holds none. */
	private static TrackResult parse(String page)
	{
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return null;
		}
		// The limit of 7 keeps commas in the title: "5,1,9,32,4,128,Artist, Song" gives fields[6]
		// = "Artist, Song".
		String[] fields = body.group(1).split(",", 7);
		// Fewer fields means the body is not a status page, which doInBackground reports as
		// ERROR_PAGE.
		if (fields.length < 7) {
			return null;
		}
		TrackResult result = new TrackResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is only trimmed and may be empty.
		result.songTitle = fields[6].trim();
		return result;
	}

	@Override
	protected void onPostExecute(TrackResult result)
	{
		// On success errorCode and errorMessage still hold their defaults, 0 and null, and every
		// delivery tests result rather than the code.
		delivery.deliver(url, result, errorCode, errorMessage);
	}
}
