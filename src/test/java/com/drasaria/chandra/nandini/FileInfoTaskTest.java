package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTaskTest
{
	private String[] tags;

	@Test
	public void deliversTheTagsOfARemoteFile() throws Exception
	{
		// The host's decoder: what a device would read from the file's tags.
		String url = "http://127.0.0.1:8765/audio/remote.wav";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Tone");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Band");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		FileInfoTask task = new FileInfoTask(new FileOnRetrieved() {
			public void onRetrieved(String title, String artist, String album, String year) {
				tags = new String[] {title, artist, album, year};
			}
		});
		task.execute(url);
		task.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals(new String[] {"Remote Tone", "Stand-in Band", "Tones", "2024"}, tags);
	}
}
