/*
 * Checks three custom pieces under Robolectric. The first is how AspectRatioImageView measures
 * against its drawable and an optional ancestor cap. The second is MaxTextureSizeLinearLayout
 * copying a hardware canvas's bitmap limits into TextureLimits. The third is Glide finding the
 * app's module. The image view is built from a hand-made AttributeSet with a 200x100 drawable, so
 * each expected size can be traced by hand.
 */
package com.drasaria.chandra.nandini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private static AspectRatioImageView imageView(Activity activity, String widthRatio, String heightRatio) {
        // Defaults the ancestor to the window's content frame.
        return imageView(activity, "@android:id/content", widthRatio, heightRatio);
    }

    private static AspectRatioImageView imageView(Activity activity, String parentViewId, String widthRatio, String heightRatio) {
        // Attribute values are given as strings, as they would appear in layout XML, and are
        // resolved by the view's constructor.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.parentViewId, parentViewId)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Only the intrinsic size matters for measuring, giving a 2:1 shape whose drawing plays no
        // part.
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void aspectRatioImageViewFitsTheDrawableAndTheAncestorCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // The content frame gets 400x400 params, so a ratio of 0.5 yields a 200x200 cap.
        content.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Every measure below uses EXACTLY 300 on both axes unless stated otherwise.
        int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);

        // Ratios of 1 look up no ancestor: 300x300 available, 200x100 drawable gives 300x150.
        AspectRatioImageView free = imageView(activity, "1", "1");
        content.addView(free);
        free.measure(exactly300, exactly300);
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());

        // Half of the 400x400 ancestor caps the space at 200x200, which gives 200x100.
        AspectRatioImageView capped = imageView(activity, "0.5", "0.5");
        content.addView(capped);
        capped.measure(exactly300, exactly300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // No ancestor carries the id: the search ends at the window's root and nothing is capped.
        AspectRatioImageView uncapped = imageView(activity, "@id/recycler", "0.5", "0.5");
        content.addView(uncapped);
        uncapped.measure(exactly300, exactly300);
        // Only the width is asserted here, and it matches the free view's 300.
        assertEquals(300, uncapped.getMeasuredWidth());

        // In a vertically scrolling list the height is open: the width alone sets the scale.
        free.measure(exactly300, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, free.getMeasuredWidth());
        assertEquals(150, free.getMeasuredHeight());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOnAHardwareDraw() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        // The canvas overrides only the three calls the layout is expected to consult.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // The limits are stored statically, so they remain visible to code that never sees this
        // layout.
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        // willNotDraw is true after the draw, so the view is not asked to draw again.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void glidePicksUpTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection; if Glide renames it,
        // getDeclaredMethod throws and the test fails.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // PREFER_ARGB_8888 is the value the test expects from the module; seeing it on the Glide
        // instance is taken as proof that the module was applied.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
