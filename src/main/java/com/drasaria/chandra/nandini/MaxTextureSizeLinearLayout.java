/*
 * A LinearLayout that, on its first hardware-accelerated draw, records the canvas's maximum bitmap
 * width and height in TextureLimits, then stops drawing itself.
 */
package com.drasaria.chandra.nandini;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }

        // Runs after every draw, even a software one, so on a software canvas the limits stay
        // unset and later draws can skip onDraw.
        setWillNotDraw(true);
    }
}
