/*
 * Runs once for each screen from ScreenTest and drives the download cache through each row's
 * long-press menu. That menu appears as an AlertDialog whose entries are MenuItems carrying group
 * ids. Helpers long-press a row, collect the groups it offers, and click the entry of a wanted
 * group by its position. The tests cover download, delete and download-and-play on a FILE row, and
 * check that STREAM rows offer no download. They also check that the index outlives an app restart
 * with the content server down, and that a failed download leaves no file, .part file or delete
 * entry.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download cache from a row's context menu (groups 11-19) on every screen. */
public class DownloadCacheTest extends ScreenTest {
    /**
     * Group ids of the row menu entries that these tests use.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int PLAY_DOWNLOADED = 15;
    private static final int DELETE = 19;

    public DownloadCacheTest(String screen) {
        super(screen);
    }

    @After
    public void removeDownloads() {
        // Removes every cache file whose name contains _remote.wav, so downloads do not carry over
        // between screens or tests.
        File[] files = new File(new AudioCacheMap().getCacheDirPath()).listFiles();
        for (int i = 0; (files != null) && (i < files.length); i++) {
            if (files[i].getName().contains("_remote.wav")) {
                files[i].delete();
            }
        }
    }

    /**
     * Fetched on every call rather than kept in a field, so calls after startApp go through
     * host.service again.
     */
    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /** Long-presses the row: the menu dialog the window shows, and its entries' groups. */
    private AlertDialog longPress(int position, List<Integer> groups) {
        recycler().scrollToPosition(position);
        host.settle();
        recycler().findViewHolderForAdapterPosition(position).itemView.performLongClick();
        host.settle();
        // Robolectric's most recent dialog, which the long-press is expected to have just opened.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // The adapter's items are the menu's MenuItems, so groups is filled in list order, and
            // choose relies on that order.
            groups.add(((MenuItem) entries.getItem(i)).getGroupId());
        }
        return menu;
    }

    private List<Integer> menuGroups(int position) {
        List<Integer> groups = new ArrayList<Integer>();
        // Dismissed so the dialog does not stay open behind later long-presses.
        longPress(position, groups).dismiss();
        return groups;
    }

    /** Chooses the row menu's entry of that group. */
    private void choose(int position, int group) {
        List<Integer> groups = new ArrayList<Integer>();
        AlertDialog menu = longPress(position, groups);
        assertTrue(screen + " row menu offers group " + group, groups.contains(group));
        // A position in groups is the same as the position in the dialog list; if a group appears
        // twice, its first entry is clicked.
        shadowOf(menu).clickOnItem(groups.indexOf(group));
        host.settle();
    }

    @Test
    public void downloadDeleteAndDownloadAndPlayFromTheRowMenu() throws Exception {
        int row = rowOf(AudioItem.MediaType.FILE);
        String uri = item(row).uri;
        List<Integer> groups = menuGroups(row);
        // Before any download, a FILE row offers download-and-play and download, but no delete.
        assertTrue(groups.contains(DOWNLOAD_AND_PLAY) && groups.contains(DOWNLOAD) && !groups.contains(DELETE));
        // A STREAM row never offers a download.
        assertFalse(menuGroups(rowOf(AudioItem.MediaType.STREAM)).contains(DOWNLOAD));

        choose(row, DOWNLOAD);
        assertTrue(host.await(() -> cache().isCached(uri), 20000));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/audio/remote.wav").toPath()),
                Files.readAllBytes(new File(cache().getPath(uri)).toPath()));
        groups = menuGroups(row);
        // Once cached, the row offers play-downloaded and delete instead.
        assertTrue(groups.contains(PLAY_DOWNLOADED) && groups.contains(DELETE));
        // A plain download does not start playback.
        assertFalse(audioService().isPlaying());
        // The row's text gains the row_downloaded prefix, polled for up to 5000 ms.
        assertTrue(host.await(() -> rowText(row).startsWith(string("row_downloaded")), 5000));

        File file = new File(cache().getPath(uri));
        choose(row, DELETE);
        // Deletion is confirmed by the file vanishing, after which the menu drops delete and the
        // row loses its prefix.
        assertTrue(host.await(() -> !file.exists(), 20000));
        assertFalse(menuGroups(row).contains(DELETE));
        assertFalse(rowText(row).startsWith(string("row_downloaded")));

        choose(row, DOWNLOAD_AND_PLAY);
        assertTrue(host.await(() -> audioService().isPlaying(), 20000));
        // Download-and-play plays this row's own item from the local file, not as a stream.
        assertTrue(AudioItem.areSame(item(row), audioService().getCurrentItem()));
        assertFalse(audioService().isStreaming());
        assertTrue(new File(cache().getPath(uri)).exists());
    }

    @Test
    public void theCacheIndexIsKeptWhenTheAppRestarts() throws Exception {
        int row = rowOf(AudioItem.MediaType.FILE);
        choose(row, DOWNLOAD);
        assertTrue(host.await(() -> cache().isCached(item(row).uri), 20000));

        // The server is stopped first, so after the restart nothing can be fetched again.
        Host.stopContentServer();
        closeApp();
        startApp();
        // The restarted cache must reload the saved index and still report the URI as cached.
        assertTrue(host.await(() -> cache().isCached(item(row).uri), 20000));
        assertTrue(menuGroups(row).contains(DELETE));
        // With the server down it can only play from the file the index names.
        choose(row, PLAY_DOWNLOADED);
        assertTrue(host.await(() -> audioService().isPlaying(), 20000));
        assertFalse(audioService().isStreaming());
    }

    @Test
    public void aFailedDownloadStoresNothing() {
        int row = rowOf(AudioItem.MediaType.FILE);
        String uri = item(row).uri;
        // With the server down, the download is accepted from the menu but can only fail.
        Host.stopContentServer();
        choose(row, DOWNLOAD);
        // Polled because the failure only arrives after the download attempt runs.
        assertTrue(host.await(() -> cache().getStatus(uri) == CacheItem.CacheState.ERROR, 20000));
        // The cache's error broadcast names the track and carries the downloader's message.
        Intent error = lastBroadcast("AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra("com.drasaria.chandra.nandini.extra.FILE"));
        assertNotNull(error.getStringExtra("com.drasaria.chandra.nandini.extra.ERROR_MESSAGE"));
        assertFalse(cache().isCached(uri));
        assertFalse(new File(cache().getPath(uri)).exists());
        assertFalse(new File(cache().getPath(uri) + ".part").exists());
        assertFalse(menuGroups(row).contains(DELETE));
    }
}
