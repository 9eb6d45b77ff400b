package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

/** The download cache from Audio264554's row menu (groups 11 to 19), with the cache bound by the screen. */
public class Audio264554CacheTest extends ScreenTest {
    public Audio264554CacheTest(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Collections.singletonList(new Object[] {"Audio264554"});
    }

    /** Long-presses the row and picks its entry of that group; fails if the row does not offer it. */
    private void choose(int row, int group) {
        recycler().scrollToPosition(row);
        host.settle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        fail("row " + row + " offers no entry of group " + group);
    }

    @Test
    public void theRowMenuDownloadsPlaysAndDeletesTheRemoteTrack() throws Exception {
        int row = rowOf(AudioItem.MediaType.FILE);
        String uri = item(row).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);

        choose(row, 12);
        assertTrue(host.await(() -> cache.isCached(uri), 10000));
        File file = new File(cache.getPath(uri));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/audio/remote.wav").toPath()), Files.readAllBytes(file.toPath()));

        choose(row, 15);
        assertEquals(AudioService.PlaybackState.Playing, audioService().getState());
        assertFalse(audioService().isStreaming());

        choose(row, 19);
        assertTrue(host.await(() -> !file.exists() && !cache.isCached(uri), 10000));
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedForDownloadAgain() throws Exception {
        int row = rowOf(AudioItem.MediaType.FILE);
        String uri = item(row).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(row, 12);
        assertTrue(host.await(() -> cache.isCached(uri), 10000));

        new File(cache.getPath(uri)).delete();
        tapRow(rowOf(AudioItem.MediaType.ASSET));
        assertTrue(host.await(() -> !cache.isCached(uri), 10000));
        choose(row, 11);
        assertTrue(host.await(() -> cache.isCached(uri), 10000));
        new File(cache.getPath(uri)).delete();
    }
}
