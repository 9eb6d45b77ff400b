package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** show(activity, action) runs the action at the point the helper's ShowState names. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /** The ad network's part: a display that succeeds or fails, noted in the event list. */
    static class Helper extends InterstitialHelperBase {
        final List<String> events = new ArrayList<String>();
        final int state;
        final boolean displays;

        Helper(int state, boolean displays) {
            this.state = state;
            this.displays = displays;
        }

        @Override protected int getState() { return state; }
        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean isLoaded() { return true; }
        @Override protected void load() { }
        @Override protected boolean displayFor(Activity activity) {
            events.add("display");
            return displays;
        }

        void show() {
            show(null, new Runnable() {
                @Override public void run() { events.add("action"); }
            });
            events.add("shown");
        }
    }

    @Test
    public void beforeShowRunsActionFirst() {
        Helper helper = new Helper(ShowState.BEFORE_SHOW, true);
        helper.show();
        helper.onClosed();
        assertEquals(Arrays.asList("action", "display", "shown"), helper.events);
    }

    @Test
    public void afterShowRunsActionRightAfterDisplay() {
        Helper helper = new Helper(ShowState.AFTER_SHOW, true);
        helper.show();
        helper.onClosed();
        assertEquals(Arrays.asList("display", "action", "shown"), helper.events);
    }

    @Test
    public void onCloseWaitsForCloseNotFailure() {
        Helper helper = new Helper(ShowState.ON_CLOSE, true);
        helper.show();
        helper.onFailed();
        helper.events.add("failed");
        helper.onClosed();
        assertEquals(Arrays.asList("display", "shown", "failed", "action"), helper.events);
    }

    @Test
    public void onCloseOrFailRunsOnCloseOrOnFailure() {
        Helper helper = new Helper(ShowState.ON_CLOSE_OR_FAIL, true);
        helper.show();
        helper.onClosed();
        helper.show();
        helper.onFailed();
        helper.onClosed();
        assertEquals(Arrays.asList("display", "shown", "action", "display", "shown", "action"), helper.events);
    }

    @Test
    public void failedDisplayRunsActionAtOnce() {
        Helper helper = new Helper(ShowState.ON_CLOSE, false);
        helper.show();
        assertEquals(Arrays.asList("display", "action", "shown"), helper.events);
    }
}
