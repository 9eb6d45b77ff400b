/*
 * Resolves the app's display name, either from a given string resource or from the label the
 * package manager loads for the application.
 */
package com.drasaria.chandra.nandini;

import android.content.Context;

/** The app's name, for texts that fall back on it. */
public final class AppInfo {
    /** The string resource of the app's label (0 if it has none). */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        // A positive id is used directly. Zero or below falls back to the label loaded through the
        // PackageManager, which also covers a label set as a plain string with no resource behind
        // it.
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
