/*
 * Tests on each screen the share actions, the go-to-current-track menu item, and the state that
 * survives a rotation or a restart. sharedText reads the next activity the screen started, unwraps
 * a chooser if there is one, and checks for a plain-text send. The rotation test compares the
 * track info dialog field by field before and after rotate(). The restart test picks modes and
 * scrolls, then calls restart() and checks the list position and the mode indicators.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.ScrollView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Share from a row and from the options menu, go to current track, and the state a screen keeps. */
public class ShareStateTest extends ScreenMenuTest {
    public ShareStateTest(String screen) {
        super(screen);
    }

    /** The text of the share the screen started. */
    private String sharedText() {
        // Settling first records the share that the preceding click started.
        // getNextStartedActivity consumes it, so each share is read only once.
        host.settle();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The share may be wrapped in a chooser whose EXTRA_INTENT holds the actual send.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int firstWholeRow() {
        // Position of the first row whose whole view is visible; it moves past 0 once the list is
        // scrolled to its end.
        return ((LinearLayoutManager) recycler().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void shareSendsTheAppTheRowOrWhatPlays() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // Nothing is playing yet, so the app name fills listening_to.
        assertEquals(string("listening_to", string("app_name")), sharedText());

        int row = rowOf(AudioItem.MediaType.FILE);
        chooseFromRowMenu(row, string("audio_context_menu_share"));
        // A row share sends the item's title and uri joined by a single space.
        assertEquals(string("listening_to", item(row).title + " " + item(row).uri), sharedText());

        tapRow(rowOf(AudioItem.MediaType.ASSET));
        shadowOf(activity).clickMenuItem(R.id.share);
        // After a row is tapped, the share text is what the audio service reports as now playing.
        assertEquals(string("listening_to", audioService().getNowPlayingText()), sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // A freshly started screen has no current track.
        assertEquals(string("no_current_track"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationKeepsTheOpenTrackInfoWithItsTextAndScroll() {
        chooseFromRowMenu(rowOf(AudioItem.MediaType.STREAM), string("audio_context_menu_track_info"));
        // The info dialog appears only after a lookup, so the wait is for a showing dialog that
        // contains the title view.
        assertTrue(host.await(() -> shownDialog() != null && shownDialog().findViewById(R.id.title_text) != null, 20000));
        Dialog before = shownDialog();
        ScrollView scroll = (ScrollView) before.findViewById(R.id.scrollview);
        // Checking that the scroll reached 40 proves the content is taller than the view, so the
        // dialog after rotation must report 40 rather than 0.
        scroll.scrollTo(0, 40);
        assertEquals("the info scrolls", 40, scroll.getScrollY());

        rotate();
        Dialog after = shownDialog();
        // The old dialog goes away with the old activity; the one showing now is its replacement.
        assertFalse(before.isShowing());
        for (int id : new int[] {R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            assertEquals(dialogText(before, id), dialogText(after, id));
        }
        assertEquals(40, ((ScrollView) after.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void aRestartKeepsTheChosenModesAndTheListPosition() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Scrolling to the last row moves the first whole row past 0, giving a position the
        // restart must restore.
        recycler().scrollToPosition(recycler().getAdapter().getItemCount() - 1);
        host.settle();
        int first = firstWholeRow();
        assertTrue("the list scrolled", first > 0);

        restart();
        assertEquals(first, firstWholeRow());
        // The indicators step on from the kept modes: shuffle on -> off, all tracks -> off.
        click(R.id.indicator_shuffle);
        assertEquals(string("audio_shuffle_is_off"), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(string("repeat_is_off"), ShadowToast.getTextOfLatestToast());
    }
}
