/*
 * Turns an AudioCacheMap into the JSON text that AudioCacheLoader reads back. The keys and field
 * names written here are the ones the loader asks for. State is stored by enum name, so valueOf
 * restores it. The whole index is rewritten on each save, and the outcome is one broadcast to this
 * app's package.
 */
package com.drasaria.chandra.nandini;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes a cache index, handed over as a parcelled AudioCacheMap, to an app-private file as JSON
 * (uri -> path, progress, state, downloaded), and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
	{
	public AudioCacheSaver()
		{
		super("AudioCacheSaver");
		}

	@Override
	protected void onHandleIntent(final Intent intent)
		{
		if (intent == null)
			return;

		final String filename = intent.getStringExtra("com.drasaria.chandra.nandini.extra.FILENAME");
		// The map arrives parcelled, so its listener is not part of the copy. Only entries are
		// saved.
		final AudioCacheMap cache = intent.getParcelableExtra("com.drasaria.chandra.nandini.extra.AUDIO_CACHE");
		String result = "ERROR";

		// A missing name or map broadcasts ERROR without touching any file.
		if (filename != null && filename.length() > 0 && cache != null)
			{
			try
				{
				final JSONObject json = new JSONObject();
				for (final Map.Entry<String, CacheItem> entry : cache.items.entrySet())
					{
					final CacheItem item = entry.getValue();
					json.put(entry.getKey(), new JSONObject()
							.put("path", item.path)
							.put("progress", item.progress)
							.put("state", item.state.name())
							.put("downloaded", item.downloaded));
					}
				// MODE_PRIVATE truncates an existing file, so each save replaces the previous
				// index entirely.
				final Writer writer = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE), "UTF-8");
				try
					{
					writer.write(json.toString());
					}
				finally
					{
					// The writer is closed in the finally even when the write fails. The
					// IOException then falls to the catch and gives ERROR.
					writer.close();
					}
				result = "SAVED";
				}
			catch (IOException | JSONException e)
				{
				// A failure may leave a partly written file, which the loader will then reject.
				result = "ERROR";
				}
			}

		final Intent broadcastIntent = new Intent("com.drasaria.chandra.nandini.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.setPackage(getPackageName());
		broadcastIntent.putExtra("com.drasaria.chandra.nandini.extra.FILENAME", filename);
		sendBroadcast(broadcastIntent);
		}
	}
