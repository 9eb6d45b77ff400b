/*
 * Takes the file paths as execute() arguments, deletes them in doInBackground and passes the
 * combined Boolean to onPostExecute, which forwards it to the optional callback.
 */
package com.drasaria.chandra.nandini;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether every one was deleted.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean>
	{
	public interface DeleteCallback
		{
		void onResult(boolean result);
		}

	private final DeleteCallback callback;

	public DeleteTask(final DeleteCallback callback)
		{
		this.callback = callback;
		}

	@Override
	protected Boolean doInBackground(final String... paths)
		{
		// Starts true and is ANDed with each delete, so one failure makes it false and no paths at
		// all gives true; &= does not short-circuit, so every path is still tried.
		boolean result = true;
		for (final String path : paths)
			result &= new File(path).delete();
		return result;
		}

	@Override
	protected void onPostExecute(final Boolean result)
		{
		if (callback != null)
			callback.onResult(result);
		}
	}
