package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.drasaria.chandra.nandini.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The download cache: downloads, refusals, deletion and the index surviving a restart. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final byte[] AUDIO = {'R', 'I', 'F', 'F', 1, 2, 3, 4, 5};

    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio.wav", exchange -> reply(exchange, 200, "audio/wav", AUDIO));
        server.createContext("/page", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/missing", exchange -> reply(exchange, 404, "audio/wav", new byte[0]));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        File[] files = new File(new AudioCacheMap().getCacheDirPath()).listFiles();
        if (files != null)
            for (File file : files)
                if (file.getName().endsWith("_audio.wav"))
                    file.delete();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The system's part: runs the next service the app started, as the device would. */
    private void runNextStartedService(Class<? extends IntentService> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        IntentService service = Robolectric.buildService(type, intent).create().get();
        if (service instanceof FileDownloader) ((FileDownloader) service).onHandleIntent(intent);
        else if (service instanceof AudioCacheLoader) ((AudioCacheLoader) service).onHandleIntent(intent);
        else ((AudioCacheSaver) service).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadStoresTheFileInTheCache() throws Exception {
        String url = base + "/audio.wav";
        assertTrue(cache.download(url, false, false));
        runNextStartedService(FileDownloader.class);

        assertTrue(cache.isCached(url));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
    }

    @Test
    public void htmlPageIsRefusedAndNothingStored() {
        assertRefused(base + "/page");
    }

    @Test
    public void failedRequestStoresNothing() {
        assertRefused(base + "/missing");
    }

    private void assertRefused(String url) {
        cache.download(url, false, false);
        runNextStartedService(FileDownloader.class);

        assertEquals(CacheState.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
        assertFalse(new File(cache.getPath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/audio.wav";
        cache.download(url, false, false);
        runNextStartedService(FileDownloader.class);
        File file = new File(cache.getPath(url));

        assertTrue(cache.deleteCachedFile(url));
        for (int i = 0; i < 500 && cache.isCached(url); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void cacheIndexSurvivesARestart() {
        String url = base + "/audio.wav";
        RuntimeEnvironment.getApplication().deleteFile("test_cache.dat");
        cache.requestLoad("test_cache.dat");
        runNextStartedService(AudioCacheLoader.class);
        cache.setPath(url, "/somewhere/audio.wav");
        cache.setDownloaded(url, true);
        cache.setStatus(url, CacheState.PAUSED);
        controller.destroy();
        runNextStartedService(AudioCacheSaver.class);

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.requestLoad("test_cache.dat");
        runNextStartedService(AudioCacheLoader.class);

        assertTrue(restarted.isCached(url));
        assertEquals("/somewhere/audio.wav", restarted.getPath(url));
        assertEquals(CacheState.PAUSED, restarted.getStatus(url));
    }
}
