/*
 * Turns a millisecond count into whole minutes and two-digit seconds, truncating any remainder, so
 * 61500 gives "1:01" and a negative count gives "0:00".
 */
package com.drasaria.chandra.nandini;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss". */
public final class TimeFormatter {
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
