/*
 * Runs a caller's action around an interstitial display at a point chosen by the subclass's state,
 * and keeps a static broadcast receiver that captures the current audio item when playback pauses.
 * Subclasses must call onClosed or onFailed when a display ends so that deferred actions still run
 * and AdManager is told. All fields except enabled and pendingAction are static and shared by
 * every helper.
 */
package com.drasaria.chandra.nandini;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;

public abstract class InterstitialHelperBase {
    /**
     * Held statically so repeated registerReceiver calls register only one receiver.
     */
    private static AudioServiceReceiver audioReceiver;

    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, intentFilter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering throws, so a later registerReceiver call registers a
            // new receiver.
            audioReceiver = null;
        }
    }

    static AudioItem currentItem;
    static Context context;
    static boolean active;
    /**
     * Set elsewhere to request one item; the receiver clears it after the next Paused broadcast.
     */
    static boolean awaitingItem;
    boolean enabled = true;
    private Runnable pendingAction;

    /**
     * Clears the action after running it, so a second call runs nothing; for example, with
     * BEFORE_SHOW and a failed display, the action runs only once.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);

    public final boolean show(Activity activity, Runnable runnable) {
        pendingAction = runnable;

        // The state decides at which point the pending action is run
        if (getState() == ShowState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        // With ON_CLOSE or ON_CLOSE_OR_FAIL, a successful display leaves the action pending until
        // onClosed or onFailed.
        boolean displayed = displayFor(activity);

        // A failed display runs the action at once whatever the state, so a caller's action is
        // never lost when nothing is shown.
        if (!displayed || getState() == ShowState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }

        return displayed;
    }

    protected abstract boolean isLoaded();
    protected abstract boolean displayFor(Activity activity);
    protected abstract void load();
    protected void onDismissed() {
    }

    /**
     * AdManager is notified on every close, even when the state ran the action earlier.
     */
    protected final void onClosed() {
        if (getState() == ShowState.ON_CLOSE || getState() == ShowState.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }

        AdManager.onInterstitialHandled();
    }

    /**
     * With ON_CLOSE, a failure after display leaves the action unrun; only ON_CLOSE_OR_FAIL runs
     * it here.
     */
    protected final void onFailed() {
        if (getState() == ShowState.ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }

        AdManager.onInterstitialHandled();
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if ("com.drasaria.chandra.nandini.broadcast.STATE_CHANGED".equals(action)) {
                String extra_state = intent.getStringExtra("com.drasaria.chandra.nandini.extra.STATE");

                if (extra_state == null) {
                    return;
                }

                AudioService.PlaybackState state;
                try {
                    // Unknown state names are ignored rather than thrown.
                    state = AudioService.PlaybackState.valueOf(extra_state);
                } catch (IllegalArgumentException e) {
                    return;
                }

                switch (state) {
                    case Paused:
                        if (awaitingItem) {
                            Parcelable item;
                            try {
                                // Any error while reading the extra is treated as no item, which
                                // also clears currentItem.
                                item = intent.getParcelableExtra("com.drasaria.chandra.nandini.extra.CURRENT_ITEM");
                            } catch (RuntimeException e) {
                                item = null;
                            }
                            currentItem = item instanceof AudioItem ? (AudioItem) item : null;
                            awaitingItem = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
