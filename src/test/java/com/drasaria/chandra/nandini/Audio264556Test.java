package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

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

/** Audio264556's row menu drives the download cache: its entries follow the row's cache state. */
@RunWith(RobolectricTestRunner.class)
public class Audio264556Test {
    private Host host;
    private Audio264556 activity;

    @Before
    public void start() throws Exception {
        Host.startContentServer();
        host = new Host();
        activity = host.launch(Audio264556.class);
        host.await(() -> recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0, 20000);
    }

    @After
    public void stopServer() {
        Host.stopContentServer();
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenuBuilder menu(int row) {
        recycler().scrollToPosition(row);
        host.settle();
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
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
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("row " + row + " offers no group " + group);
    }

    @Test
    public void rowMenuDownloadsPlaysAndDeletesTheRemoteTrack() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) recycler().getAdapter();
        int row = 0;
        while (((AudioItem) adapter.getItem(row)).type != AudioItem.MediaType.FILE) {
            row++;
        }
        String uri = ((AudioItem) adapter.getItem(row)).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);
        assertTrue(groups(row).contains(12));
        assertFalse(groups(row).contains(19));

        choose(row, 12); // download
        File file = new File(cache.getPath(uri));
        assertArrayEquals(Files.readAllBytes(new File("stubs/content/audio/remote.wav").toPath()), Files.readAllBytes(file.toPath()));
        assertTrue(groups(row).contains(19));
        assertFalse(groups(row).contains(12));

        choose(row, 15); // play the downloaded track
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertTrue(AudioItem.areSame((AudioItem) adapter.getItem(row), player.getCurrentItem()));
        assertFalse(player.isStreaming());

        choose(row, 19); // delete the download
        assertFalse(file.exists());
        assertTrue(groups(row).contains(11));
    }
}
