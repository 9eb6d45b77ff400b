/*
 * Stateless helpers that read colours and style ids from themes and mix colours arithmetically.
 * Every theme-reading method recycles the TypedArray it obtains, and the colour methods work on
 * packed ARGB ints through the Color helpers.
 */
package com.drasaria.chandra.nandini;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours of the app's themes and styles. */
public final class ThemeUtils {
    /** The style a theme attribute refers to, 0 if none. */
    public static int getThemeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; an attribute the
        // theme lacks gives false and so 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Resources.Theme obtainTheme(Context context, int style) {
        Resources.Theme theme = context.getResources().newTheme();
        // The new theme starts as a copy of the context's theme, and force true lets the style's
        // values replace the copied ones; the context's own theme is left unchanged.
        theme.setTo(context.getTheme());
        theme.applyStyle(style, true);
        return theme;
    }

    /** The colour of controls drawn with that theme. */
    public static int getActiveColor(Resources.Theme theme) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // Black when the theme has no textColorPrimary; a colour state list gives its default
        // colour.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** The active colour, dimmed for indicators that are off. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        // Alpha 0x60 of 0xFF, about 38% opacity, applied over the active colour's red, green and
        // blue; the active colour's own alpha is dropped.
        return Color.argb(0x60, Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colorPrimary of a style. */
    public static int getPrimaryColor(Context context, int style) {
        TypedArray array = context.obtainStyledAttributes(style, new int[] {R.attr.colorPrimary});
        // A style without colorPrimary falls back to the context theme's colorPrimary, and that
        // falls back to black.
        int color = array.getColor(0, resolveColor(context, R.attr.colorPrimary));
        array.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastColor(int color) {
        // Weighted brightness runs from 0 to 255. Pure red gives 0.299*255 ≈ 76, so the answer is
        // white; yellow gives 76 + 150 ≈ 226, so the answer is black.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return (luminance > 150) ? Color.BLACK : Color.WHITE;
    }

    /** Half of each colour. */
    public static int blendColors(int primary, int active) {
        // Channel averages round down and the result is opaque: red 200 with red 101 gives 150.
        return Color.rgb((Color.red(primary) + Color.red(active)) / 2,
                (Color.green(primary) + Color.green(active)) / 2,
                (Color.blue(primary) + Color.blue(active)) / 2);
    }

    /** The colour a theme attribute holds. */
    public static int resolveColor(Context context, int attr) {
        // Unlike getPrimaryColor, this reads the context's own theme; a missing attribute gives
        // black.
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }
}
