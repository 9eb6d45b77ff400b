/*
 * Reads the cache index on the IntentService worker thread. The whole file is read into text,
 * parsed as a JSON object of uri to entry, and rebuilt into an AudioCacheMap through its setters.
 * The outcome goes out as one broadcast limited to this app's package. The request's file name is
 * echoed so a receiver can tell which load finished.
 */
package com.drasaria.chandra.nandini;

import android.app.IntentService;
import android.content.Intent;

import com.drasaria.chandra.nandini.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;

/**
 * Reads a cache index written by AudioCacheSaver and broadcasts LOADED with the AudioCacheMap; a
 * file not yet written loads as an empty cache. An unreadable file gives ERROR.
 */
public class AudioCacheLoader extends IntentService
	{
	public AudioCacheLoader()
		{
		super("AudioCacheLoader");
		}

	@Override
	protected void onHandleIntent(final Intent intent)
		{
		// A null intent gives no work and no broadcast.
		if (intent == null)
			return;

		final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");
		AudioCacheMap cache = null;

		// A missing or empty name skips reading. cache stays null, so ERROR is broadcast.
		if (filename != null && filename.length() > 0)
			{
			try
				{
				final StringBuilder text = new StringBuilder();
				final Reader reader = new InputStreamReader(openFileInput(filename), "UTF-8");
				try
					{
					final char[] buffer = new char[8192];
					// Reading stops when read returns -1 at end of stream. The loop condition is >
					// 0 rather than >= 0.
					for (int n; (n = reader.read(buffer)) > 0; )
						text.append(buffer, 0, n);
					}
				finally
					{
					reader.close();
					}

				final JSONObject json = new JSONObject(text.toString());
				final AudioCacheMap map = new AudioCacheMap();
				for (final Iterator<String> keys = json.keys(); keys.hasNext(); )
					{
					final String fromUri = keys.next();
					// getJSONObject, getString, getInt and getBoolean throw JSONException when an
					// entry or field is missing or mistyped. valueOf throws
					// IllegalArgumentException for an unknown state name. Either one rejects the
					// whole file through the catch below, not just that entry.
					final JSONObject entry = json.getJSONObject(fromUri);
					map.setPath(fromUri, entry.getString("path"));
					map.setProgress(fromUri, entry.getInt("progress"));
					// A new map has no listener, so setStatus notifies nobody during the load.
					map.setStatus(fromUri, CacheState.valueOf(entry.getString("state")));
					map.setDownloaded(fromUri, entry.getBoolean("downloaded"));
					}
				cache = map;
				}
			catch (FileNotFoundException e)
				{
				// FileNotFoundException is an IOException, so it must be caught before the broader
				// clause. A file never written yields an empty cache and LOADED.
				cache = new AudioCacheMap();
				}
			catch (IOException | JSONException | IllegalArgumentException e)
				{
				// An unreadable or malformed file yields ERROR, with no partial map.
				cache = null;
				}
			}

		// The action ends in LOADED or ERROR. For example, a missing file gives the action ending
		// in "broadcast.LOADED" with an empty map.
		final Intent broadcastIntent = new Intent("com.drasaria.chandra.nandini.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILENAME", filename);
		if (cache != null)
			broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcastIntent);
		}
	}
