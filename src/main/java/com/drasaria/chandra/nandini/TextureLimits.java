/*
 * Global mutable fields shared by every caller; readers must treat 0 as unknown.
 */
package com.drasaria.chandra.nandini;

/** The largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout; 0 until known. */
public final class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
