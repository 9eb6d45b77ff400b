package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

/** Audio264553's row menu offers the download cache's entries by the track's cache state. */
public class Audio264553CacheTest extends ScreenTest {
    public Audio264553CacheTest(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Collections.singletonList(new Object[] {"Audio264553"});
    }

    /** The entry of that group in the row's long-press menu, or null. */
    private MenuItem entry(int row, int group) {
        recycler().scrollToPosition(row);
        host.settle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int group) {
        activity.onContextItemSelected(entry(row, group));
        host.settle();
    }

    @Test
    public void downloadAndPlayThenDeleteFromTheRowMenu() throws Exception {
        int row = rowOf(AudioItem.MediaType.FILE);
        String uri = item(row).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals(null, entry(row, 19));

        choose(row, 11);
        assertTrue(host.await(() -> audioService().getState() == AudioService.PlaybackState.Playing, 10000));
        assertFalse(audioService().isStreaming());
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/audio/remote.wav").toPath()),
                Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
        assertEquals(null, entry(row, 11));

        choose(row, 17);
        choose(row, 19);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertEquals(null, entry(row, 19));
        assertTrue(entry(row, 11) != null);
    }
}
