/*
 * Runs once for each screen that ScreenTest supplies and checks the ad area twice: right after
 * launch, and again after the activity is paused, stopped, restarted and resumed.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Each screen's ad area holds the ad stand-in's placeholder, and holds it again when the screen comes back. */
public class AdsTest extends ScreenTest {
    public AdsTest(String screen) {
        super(screen);
    }

    /**
     * The area must hold exactly one child that is visible and is a non-empty TextView; an extra
     * view, a hidden child or an empty label fails the check.
     */
    private void assertPlaceholderShown() {
        ViewGroup adArea = (ViewGroup) view(R.id.contentAdLayout);
        assertEquals(1, adArea.getChildCount());
        assertTrue(adArea.getChildAt(0).isShown());
        assertTrue(((TextView) adArea.getChildAt(0)).getText().length() > 0);
    }

    @Test
    public void theAdAreaShowsThePlaceholderAtStartAndAfterARestart() {
        assertPlaceholderShown();
        // Pause comes before stop, in lifecycle order, so the screen goes fully into the
        // background before it is restarted.
        controller().pause().stop();
        host.settle();
        controller().restart().resume();
        host.settle();
        assertPlaceholderShown();
    }
}
