/*
 * Re-exports the generated attribute array of AspectRatioImageView under a fixed nested class
 * name.
 */
package com.drasaria.chandra.nandini;

/** Attribute sets of the app's own views. */
public final class ViewStyles {
    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
