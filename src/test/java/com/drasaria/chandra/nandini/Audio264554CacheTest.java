/*
 * Restricts the ScreenTest machinery to the single Audio264554 screen. The test downloads a FILE
 * row through its context menu, then deletes the cached file directly on disk. It then taps an
 * ASSET row so the player changes, and expects the cache to drop the entry for the missing file.
 * Finally it expects the row to accept download-and-play again.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/** Audio264554's cache sync: a download whose file has gone is unflagged when the player changes, and offered again. */
public class Audio264554CacheTest extends ScreenTest {
    public Audio264554CacheTest(String screen) {
        super(screen);
    }

    /**
     * The single parameter means this class runs once, for Audio264554 only.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Collections.singletonList(new Object[] {"Audio264554"});
    }

    /** Opens the row's context menu and picks its entry of that group; fails if the row does not offer it. */
    private void choose(int row, int group) {
        recycler().scrollToPosition(row);
        host.settle();
        // Builds the row's context menu directly rather than long-pressing, so its entries can be
        // walked without any dialog.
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
        // Reached only when no entry in the menu carries the requested group id.
        fail("row " + row + " offers no entry of group " + group);
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedForDownloadAgain() throws Exception {
        int row = rowOf(AudioItem.MediaType.FILE);
        String uri = item(row).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);
        choose(row, 12);
        // The download runs asynchronously against the content server, so isCached is polled for
        // up to 20000 ms.
        assertTrue(host.await(() -> cache.isCached(uri), 20000));

        // After this deletion the index still marks the URI as cached; only the player change is
        // expected to clear it.
        new File(cache.getPath(uri)).delete();
        tapRow(rowOf(AudioItem.MediaType.ASSET));
        assertTrue(host.await(() -> !cache.isCached(uri), 20000));
        choose(row, 11);
        assertTrue(host.await(() -> cache.isCached(uri), 20000));
        // Removes the second copy so it does not carry over into later runs.
        new File(cache.getPath(uri)).delete();
    }
}
