package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Audio264550's row menu reaches the download cache (groups 11 to 19) where they apply. */
@RunWith(RobolectricTestRunner.class)
public class Audio264550Test {
    private static final String REMOTE = "http://127.0.0.1:8765/audio/remote.wav";
    private Host host;
    private Audio264550 activity;

    @Before
    public void start() throws Exception {
        Host.startContentServer();
        host = new Host();
        activity = host.launch(Audio264550.class);
    }

    @After
    public void stop() {
        Host.stopContentServer();
        new File(host.service(AudioCacheService.class).getPath(REMOTE)).delete();
    }

    private ContextMenuBuilder menu(int row) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.scrollToPosition(row);
        host.settle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int row) {
        ContextMenuBuilder menu = menu(row);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private void choose(int row, int group) {
        ContextMenuBuilder menu = menu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no group " + group + " on row " + row);
    }

    @Test
    public void theRemoteTrackIsDownloadedPlayedFromItsFileAndDeleted() throws Exception {
        // Row 2 is the remote file, row 3 the live stream, which is never downloaded.
        assertFalse(groups(3).contains(12));
        choose(2, 12);
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/audio/remote.wav").toPath()),
                Files.readAllBytes(new File(cache.getPath(REMOTE)).toPath()));
        assertTrue(groups(2).contains(19));

        choose(2, 15);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());

        choose(2, 19);
        assertTrue(host.await(() -> !cache.isCached(REMOTE), 5000));
        assertFalse(new File(cache.getPath(REMOTE)).exists());
        assertTrue(groups(2).contains(11));
    }
}
