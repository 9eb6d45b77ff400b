package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The row menu of Audio264552 offers the cache entries that apply to the row's kind and cache state. */
@RunWith(RobolectricTestRunner.class)
public class Audio264552CacheMenuTest {
    private Host host;
    private Audio264552 activity;

    @After
    public void tearDown() {
        Host.stopContentServer();
    }

    private ContextMenu menuFor(int row) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        activity.onCreateTrackMenu(menu, row);
        return menu;
    }

    private List<Integer> cacheGroups(int row) throws Exception {
        ContextMenu menu = menuFor(row);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            if ((menu.getItem(i).getGroupId() >= 11) && (menu.getItem(i).getGroupId() != 14)) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    private void choose(int row, int group) throws Exception {
        ContextMenu menu = menuFor(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    @Test
    public void downloadThenDeleteAreOfferedByTheRowsCacheState() throws Exception {
        Host.startContentServer();
        host = new Host();
        activity = host.launch(Audio264552.class);
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.await(() -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() == 4), 20000));
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final String uri = ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(2)).uri;

        assertEquals(List.of(), cacheGroups(0));
        assertEquals(List.of(11, 12, 18), cacheGroups(2));

        choose(2, 12);
        assertTrue(host.await(() -> cache.isCached(uri), 10000));
        assertEquals(List.of(11, 15, 19, 18), cacheGroups(2));

        choose(2, 19);
        assertTrue(host.await(() -> !new File(cache.getPath(uri)).exists(), 10000));
        assertEquals(List.of(11, 12, 18), cacheGroups(2));
    }
}
