/*
 * Exercises AudioCacheService against a local ContentServer that serves the stubs/content folder.
 * Each test gets a fresh Host and service. tearDown stops the server and deletes every cache file
 * ending in _remote.wav, so one test's download does not leak into the next. Downloads, refused
 * URLs, deletion and reloading a saved index are all checked through isCached, getStatus and
 * getPath.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasaria.chandra.nandini.CacheItem.CacheState;
import com.drasaria.chandra.nandini.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The download cache: downloads, refusals, deletion and the index surviving a restart. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private ContentServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // base is built from the port the server reports, so the URLs follow whichever port it
        // bound.
        server = ContentServer.start(0, new File("stubs/content"));
        base = "http://127.0.0.1:" + server.getPort();
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop();
        File[] files = new File(new AudioCacheMap().getCacheDirPath()).listFiles();
        // listFiles returns null when the directory does not exist or cannot be listed, for
        // example when no test has downloaded anything.
        if (files != null)
            for (File file : files)
                if (file.getName().endsWith("_remote.wav"))
                    file.delete();
    }

    @Test
    public void downloadStoresTheFileInTheCache() throws Exception {
        String url = base + "/audio/remote.wav";
        // The request must be accepted; settle runs before any state is inspected.
        assertTrue(cache.download(url, false, false));
        host.settle();

        assertTrue(cache.isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
        // Byte-for-byte equality with the served stub file shows that the cache stored the body
        // unchanged.
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/audio/remote.wav").toPath()),
                Files.readAllBytes(new File(cache.getPath(url)).toPath()));
    }

    @Test
    public void htmlPageIsRefusedAndNothingStored() {
        // An HTML page from the stub server is not audio, so the download must end in ERROR.
        assertRefused(base + "/7.html");
    }

    @Test
    public void failedRequestStoresNothing() {
        assertRefused(base + "/audio/missing.wav");
    }

    /**
     * A refused download must leave status ERROR, not be cached, and leave neither the final file
     * nor a leftover .part file on disk.
     */
    private void assertRefused(String url) {
        cache.download(url, false, false);
        host.settle();

        assertEquals(CacheState.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getPath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = base + "/audio/remote.wav";
        cache.download(url, false, false);
        host.settle();
        File file = new File(cache.getPath(url));
        assertTrue(file.exists());

        assertTrue(cache.deleteCachedFile(url));
        // Polled rather than checked once, so the index update may lag behind the deleteCachedFile
        // call.
        assertTrue(host.await(() -> !cache.isCached(url), 5000));
        assertFalse(file.exists());
    }

    @Test
    public void cacheIndexSurvivesARestart() {
        String url = base + "/audio/remote.wav";
        // Removes any index left from an earlier run so the first load starts empty.
        host.app.deleteFile("test_cache.dat");
        cache.requestLoad("test_cache.dat");
        host.settle();
        // No real file is needed, because the index stores the path, the downloaded flag and the
        // state exactly as given.
        cache.setPath(url, "/somewhere/remote.wav");
        cache.setDownloaded(url, true);
        cache.setStatus(url, CacheState.PAUSED);
        // The first service is destroyed before the second is built, so the new instance can only
        // see what reached test_cache.dat.
        cache.onDestroy();
        host.settle();

        // Built directly by Robolectric rather than through Host, so it shares no in-memory state
        // with cache.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.requestLoad("test_cache.dat");
        host.settle();

        assertTrue(restarted.isCached(url));
        assertEquals("/somewhere/remote.wav", restarted.getPath(url));
        assertEquals(CacheState.PAUSED, restarted.getStatus(url));
    }
}
