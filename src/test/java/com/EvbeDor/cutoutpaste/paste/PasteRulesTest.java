/*
 * Checks, on Robolectric's Android graphics, the drawing rules that ColorFilters, CutoutSprite and
 * OutlinedText must keep. Each case builds its own bitmaps and matrices, runs the class under
 * test, then reads pixels or mapped points back, so no state is shared between cases. The helpers
 * at the end turn a filter into one filtered pixel, map a layer-space point to the screen before
 * hit testing, and scan a bitmap for a colour, so every assertion is stated in plain pixels.
 */
package com.EvbeDor.cutoutpaste.paste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.EvbeDor.cutoutpaste.model.Coordinate;
import com.EvbeDor.cutoutpaste.model.CutoutSprite;
import com.EvbeDor.cutoutpaste.model.OutlinedText;
import com.EvbeDor.cutoutpaste.util.ColorFilters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the paste editor's layers rest on: colour filters, hit testing, flipping, text rendering. */
@RunWith(RobolectricTestRunner.class)
public class PasteRulesTest {
    /**
     * The three channels differ, so a per-channel shift or a collapse to grey shows up in the
     * filtered result.
     */
    private static final int GREY = Color.rgb(100, 120, 140);

    @Test
    public void colorFiltersAreIdentityAtZeroAndClampEachSlider() {
        assertEquals(GREY, filtered(GREY, ColorFilters.createFilter(0, 0, 0, 0)));
        // Brightness 60 adds 60 to every channel, so 100, 120, 140 become 160, 180, 200; a
        // multiply by 1.6 would have given 160, 192, 224, so this pins brightness as an additive
        // shift.
        assertEquals(Color.rgb(160, 180, 200), filtered(GREY, ColorFilters.createFilter(60, 0, 0, 0)));
        // brightness, contrast and saturation stop at +-100, hue at +-180
        assertEquals(filtered(GREY, ColorFilters.createFilter(100, 0, 0, 0)), filtered(GREY, ColorFilters.createFilter(250, 0, 0, 0)));
        assertEquals(filtered(GREY, ColorFilters.createFilter(0, 100, 0, 0)), filtered(GREY, ColorFilters.createFilter(0, 150, 0, 0)));
        assertEquals(filtered(GREY, ColorFilters.createFilter(0, -100, 0, 0)), filtered(GREY, ColorFilters.createFilter(0, -150, 0, 0)));
        // Saturation far below the limit must give a colour with all three channels equal; the
        // exact grey level is not asserted.
        int grey = filtered(GREY, ColorFilters.createFilter(0, 0, -250, 0));
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        // Hue 400 must match 180, so hue is clamped and does not wrap: wrapping at 360 would have
        // given the result for 40.
        assertEquals(filtered(GREY, ColorFilters.createFilter(0, 0, 0, 180)), filtered(GREY, ColorFilters.createFilter(0, 0, 0, 400)));
    }

    @Test
    public void containsPointFollowsTheTransformedLayer() {
        // The order is rotate 30 degrees, then scale by 2, then move to (100, 40), so the layer
        // covers a tilted 200 x 100 area on screen and the hit test must undo the rotation, not
        // test an upright box.
        Matrix m = new Matrix();
        m.setRotate(30);
        m.postScale(2, 2);
        m.postTranslate(100, 40);
        // The bitmap is left fully transparent, so every hit below comes from the layer's
        // rectangle alone, never from opaque pixels.
        CutoutSprite sprite = new CutoutSprite(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), m);
        // points given in the layer's own pixels, mapped to the screen
        assertTrue(contains(sprite, m, 50, 25));
        // Points 3 px inside opposite corners of the 100 x 50 bitmap must hit, so the whole
        // rectangle counts and not only its centre.
        assertTrue(contains(sprite, m, 3, 3));
        assertTrue(contains(sprite, m, 97, 47));
        // Each miss lies 20 px past one edge in layer pixels, which is 40 px on screen after the
        // scale of 2.
        assertFalse(contains(sprite, m, -20, 25));
        assertFalse(contains(sprite, m, 120, 25));
        assertFalse(contains(sprite, m, 50, -20));
        assertFalse(contains(sprite, m, 50, 70));
    }

    @Test
    public void flipMirrorsInPlaceAndKeepsTheHandlesOnTheRight() {
        // The left half is red and the right half green, so a mirror shows up as the two colours
        // swapping sides.
        Bitmap halves = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        new Canvas(halves).drawRect(50, 0, 100, 50, paint(Color.GREEN));
        Matrix m = new Matrix();
        m.setTranslate(10, 20);
        CutoutSprite sprite = new CutoutSprite(halves, m);
        // With the 100 x 50 bitmap moved by (10, 20) it spans x 10..110 and y 20..70, so the
        // bottom anchor sits at its bottom-right corner, (110, 70).
        Coordinate anchor = sprite.getBottomAnchor();
        assertEquals(110, anchor.x, 0.01);
        assertEquals(70, anchor.y, 0.01);

        sprite.flipHorizontal();
        Bitmap screen = Bitmap.createBitmap(130, 80, Bitmap.Config.ARGB_8888);
        // The flip must mirror within the same span, x 10..110, so green moves to x 10..60 and red
        // to x 60..110. A mirror about the origin would have put the image near x -90..10, and the
        // checks at x 5 and x 115 confirm nothing is drawn outside the span.
        sprite.draw(new Canvas(screen));
        assertEquals(Color.GREEN, screen.getPixel(20, 45));
        assertEquals(Color.RED, screen.getPixel(100, 45));
        assertEquals(0, screen.getPixel(5, 45));
        assertEquals(0, screen.getPixel(115, 45));
        // The content is mirrored but the handles stay on the right edge at x 110, unchanged by
        // the flip.
        anchor = sprite.getBottomAnchor();
        assertEquals(110, anchor.x, 0.01);
        assertEquals(70, anchor.y, 0.01);
        assertEquals(110, sprite.getSideAnchor().x, 0.01);
        // Hit testing follows the flipped placement: x 60 lies inside 10..110 and x 150 lies
        // outside it.
        assertTrue(sprite.containsPoint(60, 45));
        assertFalse(sprite.containsPoint(150, 45));

        // A second flip must restore the exact starting matrix. Matrix equality compares the
        // values exactly, so any drift left by the two flips would fail this check.
        sprite.flipHorizontal();
        Matrix back = new Matrix();
        back.setTranslate(10, 20);
        assertEquals(back, sprite.matrix);
    }

    @Test
    public void drawScaledMapsALayerFromTheScreenIntoThePicture() {
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Matrix m = new Matrix();
        m.setTranslate(60, 40);
        // the picture is shown at half size, 10 px right and 20 px down
        float[] display = {0.5f, 0, 10, 0, 0.5f, 20, 0, 0, 1};
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The layer at screen (60, 40), 40 x 20 px, maps back to picture ((60 - 10) / 0.5, (40 -
        // 20) / 0.5) = (100, 40) at 80 x 40 px. It should therefore cover x 100..180 and y 40..80,
        // which the inside and just-outside pixels below check.
        new CutoutSprite(red, m).drawScaled(new Canvas(picture), display);
        assertEquals(Color.RED, picture.getPixel(101, 41));
        assertEquals(Color.RED, picture.getPixel(178, 78));
        assertEquals(0, picture.getPixel(98, 60));
        assertEquals(0, picture.getPixel(182, 60));
        assertEquals(0, picture.getPixel(140, 38));
        assertEquals(0, picture.getPixel(140, 82));
    }

    @Test
    public void outlinedTextIsSizedByItsWidestLineAndAlignedWithinIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments are two lines, alignment 2, the default font "0", a magenta fill, a black
        // outline and an outline width of 3.
        OutlinedText left = new OutlinedText(context, "Hi\nWide line", 2, "0", Color.MAGENTA, Color.BLACK, 3f);
        Bitmap b = left.render();
        Paint p = left.fillPaint;
        // One line's height is ascent plus descent plus an eighth of the text size. The size is
        // cast to int before the division, so for example a 40 px size adds 5 px.
        float line = -p.ascent() + p.descent() + (int) p.getTextSize() / 8;
        // At outline width 3 the bitmap is the widest line plus 12 px wide, and two line heights
        // plus 1 plus 6 px tall. The short "Hi" therefore sits inside a box sized by "Wide line".
        assertEquals((int) (p.measureText("Wide line") + 12), b.getWidth());
        assertEquals((int) (line * 2 + 1 + 6), b.getHeight());
        int top = (int) line / 2; // a row through the first line
        int[] ink = inkSpan(b, Color.MAGENTA, top);
        // With alignment 2, the first line's fill starts within 10 px of the left and ends before
        // the middle.
        assertTrue(ink[0] <= 10 && ink[1] < b.getWidth() / 2);
        // Black pixels mean the outline was drawn.
        assertTrue(count(b, Color.BLACK) > 0);

        OutlinedText right = new OutlinedText(context, "Hi\nWide line", 4, "0", Color.MAGENTA, Color.BLACK, 3f);
        ink = inkSpan(right.render(), Color.MAGENTA, top);
        // With alignment 4, the same first line ends within 12 px of the right edge and starts
        // past the middle.
        assertTrue(ink[0] > b.getWidth() / 2 && ink[1] >= b.getWidth() - 12);

        // no outline at width 0; a named font comes from assets/fonts and changes the measure
        OutlinedText plain = new OutlinedText(context, "Wide line", 3, "Arvo-Regular.ttf", Color.MAGENTA, Color.BLACK, 0f);
        // At outline width 0 there is no black outline and no padding: the height is one line plus
        // 1 px. Loading the named font must change the measured width compared with the default
        // font.
        Bitmap one = plain.render();
        assertEquals(0, count(one, Color.BLACK));
        Paint arvo = plain.fillPaint;
        assertEquals((int) (-arvo.ascent() + arvo.descent() + (int) arvo.getTextSize() / 8 + 1), one.getHeight());
        assertNotEquals((int) p.measureText("Wide line"), one.getWidth());
        // empty text with no outline still renders
        assertEquals(1, new OutlinedText(context, "", 3, "0", Color.MAGENTA, Color.BLACK, 0f).render().getWidth());
    }

    /**
     * Maps a point given in the layer's own pixels through the layer's matrix to screen space,
     * then hit tests there. Only the point array changes; the matrix is left as it is.
     */
    private static boolean contains(CutoutSprite sprite, Matrix m, float x, float y) {
        float[] pt = {x, y};
        m.mapPoints(pt);
        return sprite.containsPoint(pt[0], pt[1]);
    }

    /**
     * Draws one opaque pixel through the filter onto a fresh ARGB_8888 pixel and reads it back, so
     * each filter's effect can be compared as a single colour int.
     */
    private static int filtered(int color, ColorFilter filter) {
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        pixel.eraseColor(color);
        Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        p.setColorFilter(filter);
        new Canvas(out).drawBitmap(pixel, 0, 0, p);
        return out.getPixel(0, 0);
    }

    private static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    /** First and last column of the given colour in one row. */
    private static int[] inkSpan(Bitmap b, int color, int y) {
        int first = -1, last = -1;
        for (int x = 0; x < b.getWidth(); x++) {
            if (b.getPixel(x, y) == color) {
                if (first < 0) first = x;
                last = x;
            }
        }
        return new int[]{first, last};
    }

    private static int count(Bitmap b, int color) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == color) n++;
        return n;
    }
}
