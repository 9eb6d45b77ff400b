package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drasaria.chandra.nandini.stubs.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest
{
	private final List<Object> calls = new ArrayList<Object>();

	private final ErrorListener.ResultListener listener = new ErrorListener.ResultListener() {
		public void onResult(TrackResult result) { calls.add(result); }
		public void onError(String url, int code) { calls.add(url + " " + code); }
	};

	private void fetch(String url) throws Exception
	{
		MetadataFetchTask task = new MetadataFetchTask(listener);
		task.execute(url);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheStatusPageNextToTheStream() throws Exception
	{
		ContentServer server = ContentServer.start(0, new File("stubs/content"));
		try {
			fetch("http://127.0.0.1:" + server.getPort() + "/stream");
		} finally {
			server.stop();
		}
		assertEquals(1, calls.size());
		TrackResult result = (TrackResult) calls.get(0);
		assertEquals(1, result.status);
		assertEquals(3, result.currentListeners);
		assertEquals(10, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(5, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Stand-in Radio - Morning Song, Part 1", result.getSongTitle());
	}

	@Test
	public void serverDownReportsTheUrlThenTheEmptyResult() throws Exception
	{
		ContentServer server = ContentServer.start(0, new File("stubs/content"));
		String url = "http://127.0.0.1:" + server.getPort() + "/stream";
		server.stop();
		fetch(url);
		assertEquals(2, calls.size());
		assertEquals(url + " -1", calls.get(0));
		assertSame(TrackResult.empty(), calls.get(1));
	}
}
