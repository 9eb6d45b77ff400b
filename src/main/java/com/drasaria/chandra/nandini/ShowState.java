/*
 * Holds constants only; the private constructor blocks instances, and callers compare these int
 * codes directly.
 */
package com.drasaria.chandra.nandini;

/**
 * When InterstitialHelperBase.show runs its action: before the display, right after it, when the
 * ad closes, or when it closes or fails.
 */
final class ShowState {
    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_CLOSE = 2;
    static final int ON_CLOSE_OR_FAIL = 3;

    private ShowState() {
    }
}
