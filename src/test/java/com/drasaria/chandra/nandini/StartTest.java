/*
 * Launches each screen with native graphics in a fixed 360x640dp xxhdpi configuration and checks
 * what it first shows. The test waits for the playlist to reach the expected row count, draws the
 * whole window into a PNG and prints the view tree's texts. It then checks the action bar title,
 * that every row has a child view, that the player controls are visible and that the ad layout has
 * content.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts each launcher screen as Android would, writes a picture of it to target/screens/ and
 * prints the texts it shows (the README's start command runs this class).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest extends ScreenTest {
    public StartTest(String screen) {
        super(screen);
    }

    /** The tracks the screen's arrays give, with the stand-in feed's episodes in place of the feed. */
    private int expectedRows(AppCompatActivity activity) throws Exception {
        // The feed's episode count is the number of "<enclosure" occurrences, since splitting on
        // it gives one more piece than there are matches; for example, three enclosures give four
        // pieces and 3 episodes.
        int episodes = new String(Files.readAllBytes(new File("stubs/content/feed.xml").toPath()), StandardCharsets.UTF_8).split("<enclosure").length - 1;
        int rows = 0;
        // The screen's <screen>_track_types array lists one type per configured track.
        int types = activity.getResources().getIdentifier(screen + "_track_types", "array", activity.getPackageName());
        for (String type : activity.getResources().getStringArray(types)) {
            // A feed entry expands to all its episodes and any other type counts as one row; for
            // example, two non-feed entries plus one feed with 3 episodes give 5 rows.
            rows += "feed".equals(type) ? episodes : 1;
        }
        return rows;
    }

    /**
     * Depth-first walk that appends each visible TextView with non-empty text, indented two spaces
     * and one per line. Only the view itself is checked for visibility, so children of a hidden
     * group are still visited.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if ((view.getVisibility() == View.VISIBLE) && (view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistAndControls() throws Exception {
        final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        final int rows = expectedRows(activity);
        assertTrue("rows shown", host.await(() -> (recycler.getAdapter() != null) && (recycler.getAdapter().getItemCount() == rows), 20000));

        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap takes the laid-out root's size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        FileOutputStream png = new FileOutputStream("target/screens/" + screen + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("== " + screen + " (target/screens/" + screen + ".png)\n" + texts);

        int title = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(title), activity.getSupportActionBar().getTitle().toString());
        // getChildCount counts the laid-out row views, so every row must fit on the 640dp screen
        // for the count to equal rows.
        assertEquals(rows, recycler.getChildCount());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // At least one child in contentAdLayout counts as an ad being shown.
        assertTrue("ad shown", ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount() > 0);
    }
}
