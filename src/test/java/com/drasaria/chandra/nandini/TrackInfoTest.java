/*
 * Tests the track info dialog reached from the row menu on each screen: for a bundled track, for
 * the live stream, after a failed lookup and across a rotation mid-lookup. info() picks the menu
 * entry and returns the progress dialog, which must be showing at once. Each test then settles or
 * waits until that dialog hides and reads the info dialog through dialogText. Stream results are
 * checked against the status page the content server serves, which statusPage splits into seven
 * comma-separated fields.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Track info on every screen: row menu "Info" shows dialog 3 while it looks the track up, then dialog 2. */
public class TrackInfoTest extends ScreenMenuTest {
    /**
     * The expected texts join their lines with the platform separator, so the dialog must use the
     * same one.
     */
    private static final String LINE = System.getProperty("line.separator");

    public TrackInfoTest(String screen) {
        super(screen);
    }

    /** Chooses Info on that row: the progress dialog shows while the lookup runs. */
    private ProgressDialog info(int row) {
        chooseFromRowMenu(row, string("audio_context_menu_track_info"));
        // This runs right after the choice and before any settle, so the progress dialog is still
        // the one showing.
        Dialog progress = shownDialog();
        assertTrue("progress dialog shown", progress instanceof ProgressDialog);
        assertEquals(string("getting_track_info"), shadowOf((ProgressDialog) progress).getMessage().toString());
        return (ProgressDialog) progress;
    }

    /** The stand-in's Shoutcast status page: currentlisteners,status,peak,max,unique,bitrate,songtitle. */
    private static String[] statusPage() throws Exception {
        String page = new String(Files.readAllBytes(new File("stubs/content/7.html").toPath()), StandardCharsets.UTF_8);
        // Keeps the text between the body tags (6 is the length of "<body>") and splits it into at
        // most 7 fields, so a song title that contains commas stays whole in the last field.
        return page.substring(page.indexOf("<body>") + 6, page.indexOf("</body>")).split(",", 7);
    }

    private void assertStreamStatus(Dialog dialog, AudioItem stream) throws Exception {
        String[] status = statusPage();
        // The expected title is the stream's title, a blank line, then field 6, the song title.
        assertEquals(stream.title + LINE + LINE + status[6], dialogText(dialog, R.id.title_text));
        // A status field of "0" selects the offline text. The listeners line is formatted from
        // fields 0 and 4, and peak, max and bitrate come from fields 2, 3 and 5.
        assertEquals(string("0".equals(status[1]) ? "metadata_status_offline" : "metadata_status_online") + LINE
                + string("metadata_current_listeners", status[0], status[4]) + LINE
                + string("metadata_peak_listeners", status[2]) + LINE
                + string("metadata_max_listeners", status[3]) + LINE
                + string("metadata_bitrate", status[5]), dialogText(dialog, R.id.shoutcast_text));
        assertEquals(stream.description, dialogText(dialog, R.id.description_text));
    }

    @Test
    public void infoOnABundledTrackShowsItsTitleAndDescription() {
        int row = rowOf(AudioItem.MediaType.ASSET);
        ProgressDialog progress = info(row);
        // A single settle is expected to finish a bundled track's lookup.
        host.settle();
        assertFalse("progress dialog gone", progress.isShowing());
        Dialog dialog = shownDialog();
        assertEquals(item(row).title, dialogText(dialog, R.id.title_text));
        assertEquals(item(row).description, dialogText(dialog, R.id.description_text));
        assertNull("no stream status", dialogText(dialog, R.id.shoutcast_text));
    }

    @Test
    public void infoOnTheLiveStreamShowsTheServerStatus() throws Exception {
        int row = rowOf(AudioItem.MediaType.STREAM);
        ProgressDialog progress = info(row);
        // The stream lookup goes to the content server, so the test waits with a limit rather than
        // settling once.
        assertTrue(host.await(() -> !progress.isShowing(), 20000));
        assertStreamStatus(shownDialog(), item(row));
    }

    @Test
    public void aFailedLookupShowsWhatTheScreenShowsAndNoProgressStaysUp() {
        // With the server stopped the lookup fails. The screen may show the basic info or a toast,
        // and either passes as long as the progress dialog goes away.
        Host.stopContentServer();
        int row = rowOf(AudioItem.MediaType.STREAM);
        ProgressDialog progress = info(row);
        assertTrue("progress dialog gone", host.await(() -> !progress.isShowing(), 20000));
        Dialog dialog = shownDialog();
        if (dialog != null) {
            // The basic info: the row's title and description, no stream status.
            assertEquals(item(row).title, dialogText(dialog, R.id.title_text));
            assertEquals(item(row).description, dialogText(dialog, R.id.description_text));
            assertNull(dialogText(dialog, R.id.shoutcast_text));
        } else {
            assertNotNull("a toast tells the lookup failed", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aRotationDuringTheLookupStillEndsInTheInfo() throws Exception {
        // The lookup is slow: it does not finish until the screen has been rotated.
        PausedExecutorService lookups = new PausedExecutorService();
        // AsyncTasks now queue on this executor and run only when runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        int row = rowOf(AudioItem.MediaType.STREAM);
        AudioItem stream = item(row);
        ProgressDialog progress = info(row);
        rotate();
        // The rotation takes away the old progress dialog, and the recreated screen must show a
        // new one with the same message.
        assertFalse(progress.isShowing());
        ProgressDialog again = (ProgressDialog) shownDialog();
        assertEquals(string("getting_track_info"), shadowOf(again).getMessage().toString());
        // runAll returns the number of tasks it ran. The wait ends once a pass runs none and the
        // new progress dialog has hidden, meaning the lookup's result reached the new screen.
        assertTrue(host.await(() -> lookups.runAll() == 0 && !again.isShowing(), 20000));
        // The stream was read before the rotation and is compared against the dialog now showing
        // on the recreated screen.
        assertStreamStatus(shownDialog(), stream);
    }
}
