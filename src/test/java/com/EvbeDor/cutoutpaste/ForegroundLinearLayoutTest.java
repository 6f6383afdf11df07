/*
 * Robolectric tests that build the layout from attributes and from code, lay it out at fixed
 * sizes, and check both the foreground's bounds and the drawn pixels. The shared draw helper gives
 * every case a padding of 10 and one full-size blue child.
 */
package com.EvbeDor.cutoutpaste;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.design.internal.ForegroundLinearLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ForegroundLinearLayout places its foreground by gravity, inside or outside the padding. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundLinearLayoutTest {

    /** Lays the layout out at w x h with padding 10 and a blue child, draws it, returns the picture. */
    private static Bitmap draw(ForegroundLinearLayout layout, int w, int h) {
        layout.setPadding(10, 10, 10, 10);
        // The child is added only once, so calling draw again on the same layout reuses it.
        if (layout.getChildCount() == 0) {
            View child = new View(layout.getContext());
            child.setBackground(new ColorDrawable(Color.BLUE));
            layout.addView(child, new ForegroundLinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        layout.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        // layout sets the frame, which calls onSizeChanged when the size differs and so marks the
        // foreground bounds dirty before draw.
        layout.layout(0, 0, w, h);
        // A new ARGB_8888 bitmap starts fully transparent, so untouched pixels read 0.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(b));
        return b;
    }

    @Test
    public void foregroundFromAttributesSitsByGravityOutsideOrInsidePadding() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet outside = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/sticker_ic_scale_white_18dp")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right")
                .addAttribute(R.attr.foregroundInsidePadding, "false").build();
        ForegroundLinearLayout layout = new ForegroundLinearLayout(context, outside);
        Bitmap shown = draw(layout, 100, 80);
        // With foregroundInsidePadding false the container is (10,10,90,70), and bottom|right
        // places the 18 px wide icon at (72,52,90,70).
        assertEquals(new Rect(72, 52, 90, 70), layout.getForeground().getBounds());
        // (95,75) lies in the bottom-right padding, outside both the child and the icon.
        assertEquals("padding stays clear", 0, shown.getPixel(95, 75));
        assertNotEquals("drawn over the child", Color.BLUE, shown.getPixel(81, 61));

        AttributeSet inside = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/sticker_ic_scale_white_18dp")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right").build();
        layout = new ForegroundLinearLayout(context, inside);
        draw(layout, 100, 80);
        // Without the flag the whole 100x80 view is the container, so the same icon moves to
        // (82,62,100,80).
        assertEquals(new Rect(82, 62, 100, 80), layout.getForeground().getBounds());
    }

    @Test
    public void gravityFallbacksAndNewSizeReplaceTheForeground() {
        GradientDrawable red = new GradientDrawable();
        red.setColor(Color.RED);
        red.setSize(20, 20);
        // no gravity given: it fills the whole view
        ForegroundLinearLayout layout = new ForegroundLinearLayout(RuntimeEnvironment.getApplication());
        layout.setForeground(red);
        Bitmap shown = draw(layout, 100, 80);
        // The default FILL, using the full view, stretches the 20x20 drawable to the whole 100x80.
        assertEquals(new Rect(0, 0, 100, 80), red.getBounds());
        assertEquals(Color.RED, shown.getPixel(50, 40));
        // only a horizontal gravity: top is added
        layout = new ForegroundLinearLayout(RuntimeEnvironment.getApplication());
        layout.setForeground(red);
        // Set after setForeground; the gravity only matters once draw recomputes the bounds.
        layout.setForegroundGravity(Gravity.RIGHT);
        assertEquals(Gravity.RIGHT | Gravity.TOP, layout.getForegroundGravity());
        draw(layout, 100, 80);
        assertEquals(new Rect(80, 0, 100, 20), red.getBounds());
        // a new size places it again
        shown = draw(layout, 60, 40);
        assertEquals(new Rect(40, 0, 60, 20), red.getBounds());
        assertEquals(Color.RED, shown.getPixel(50, 10));
        // (20,20) is inside the padded area but away from the drawable, so the child's blue shows.
        assertEquals(Color.BLUE, shown.getPixel(20, 20));
    }
}
