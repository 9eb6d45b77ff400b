/*
 * Builds a numbered label block into each ad area passed to showContentAd, and keeps those areas
 * in a weak map so that refreshAds can redraw each one still referenced; onInterstitialHandled
 * only records the time.
 */
package com.drasaria.chandra.nandini;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * STAND-IN for the ad network's SDK (content/banner ads and interstitials). No ad network is
 * contacted: a content ad is a plain labelled block ("Ad" and a serial number on a coloured
 * background) put into the screen's ad area; a refresh replaces it with the next one.
 */
public final class AdManager {
    private static final Map<LinearLayout, Boolean> adAreas = new WeakHashMap<LinearLayout, Boolean>();
    private static int served;
    /** When the last interstitial round ended (elapsedRealtime, ms); 0 = none yet. */
    static long lastInterstitialHandled;

    private AdManager() {
    }

    /** Fills the activity's ad area with a content ad and remembers the area for refreshes. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adAreas.put(adLayout, Boolean.TRUE);
            placeAd(adLayout);
        }
    }

    /** Replaces the ad in every ad area still on screen with the next one. */
    public static void refreshAds() {
        for (LinearLayout adLayout : new ArrayList<LinearLayout>(adAreas.keySet())) {
            placeAd(adLayout);
        }
    }

    /** An interstitial round is over; may be called more than once for one show. */
    public static void onInterstitialHandled() {
        lastInterstitialHandled = SystemClock.elapsedRealtime();
    }

    private static void placeAd(LinearLayout adLayout) {
        TextView ad = new TextView(adLayout.getContext());
        ad.setText("Ad " + (++served));
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(0xFF607D8B);
        ad.setGravity(Gravity.CENTER);
        int height = (int) (50 * adLayout.getResources().getDisplayMetrics().density);
        adLayout.removeAllViews();
        adLayout.addView(ad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        adLayout.setVisibility(LinearLayout.VISIBLE);
    }
}
