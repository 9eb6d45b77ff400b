/*
 * Phases of loading, expanding and saving a playlist; renaming a constant breaks names already
 * stored.
 */
package com.drasaria.chandra.nandini;

/** Where a playlist manager stands; the names are stored in preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
