/*
 * Drives the add/edit text screen through the extras it receives and the result it returns. The
 * screen is opened the way the paste editor opens it, for a new text (type 0) or an existing one
 * (type 1). The tests type text, choose a font, alignment, border and colour, and inspect the
 * preview bitmap pixel by pixel. They then read the extras the screen returns on confirm. The
 * helpers measure the preview by colour counts and by the mean x position of ink.
 */
package com.EvbeDor.cutoutpaste.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvbeDor.cutoutpaste.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The add/edit text screen as the paste editor opens it. */
@RunWith(RobolectricTestRunner.class)
public class AddTextActivityTest {

    /** Opens the screen with the extras PasteFaceNewActivity (type 0) sends. */
    private static AddTextActivity open(Intent extras) throws Exception {
        // The screen needs a real image at imageURI. A blank 40×30 PNG is written to external
        // storage for that.
        File base = new File(Environment.getExternalStorageDirectory(), "base.png");
        base.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(base)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddTextActivity.class);
        intent.putExtra("imageURI", Uri.fromFile(base));
        intent.putExtra("type", 0);
        // The caller's extras are merged in last, so they can replace the default type 0.
        if (extras != null) intent.putExtras(extras);
        AddTextActivity activity = Robolectric.buildActivity(AddTextActivity.class, intent).setup().get();
        // Idling runs the work the screen posts while loading, so the views are ready when the
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bitmap preview(Activity a) {
        ImageView view = a.findViewById(R.id.textPreviewImageView);
        // Returns null while the preview shows nothing, as it does for empty text.
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Counts pixels close to the colour (the preview is ARGB_4444). */
    private static int count(Bitmap b, int colour) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                int p = b.getPixel(x, y);
                // The preview is ARGB_4444, so each channel has only 16 levels. A tolerance of 24
                // per channel and an alpha above 200 let quantised pixels still count as the
                // target colour.
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(colour)) < 24
                        && Math.abs(Color.green(p) - Color.green(colour)) < 24
                        && Math.abs(Color.blue(p) - Color.blue(colour)) < 24) n++;
            }
        return n;
    }

    /** Mean x of opaque pixels in the rows [y0, y1). */
    private static float inkX(Bitmap b, int y0, int y1) {
        float sum = 0; int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (Color.alpha(b.getPixel(x, y)) > 128) { sum += x; n++; }
        // The result is a pixel column. Dividing it by the width gives 0 for the left edge and 1
        // for the right edge.
        return sum / n;
    }

    @Test
    public void typedTextAndStyleComeBackAsResult() throws Exception {
        AddTextActivity activity = open(null);
        ListView fonts = activity.findViewById(R.id.listViewFont);
        // The font list has exactly two entries.
        assertEquals(2, fonts.getAdapter().getCount());
        float[] widths = new float[3];
        for (int i = 0; i < 2; i++) {
            TextView row = (TextView) fonts.getAdapter().getView(i, null, fonts);
            assertEquals(fonts.getAdapter().getItem(i), row.getText().toString());
            widths[i] = row.getPaint().measureText("Wide gap");
        }
        // The third width comes from a plain TextView, which gives the default typeface as a
        // reference.
        widths[2] = new TextView(activity).getPaint().measureText("Wide gap");
        // each font row is drawn in its own face
        assertTrue(widths[0] != widths[1] && widths[0] != widths[2] && widths[1] != widths[2]);

        ((EditText) activity.findViewById(R.id.editTextAddFont)).setText("Hi");
        Bitmap shown = preview(activity);
        assertNotNull(shown);
        // Before any styling, new text is drawn with a white fill and a black outline.
        assertTrue("white fill", count(shown, Color.WHITE) > 20);
        assertTrue("black outline", count(shown, Color.BLACK) > 20);

        String font = (String) fonts.getAdapter().getItem(1);
        fonts.performItemClick(fonts.getAdapter().getView(1, null, fonts), 1, 1);
        // Selects font 1 and left alignment. Setting the seek bar to 6 should return a stroke
        // width of 6.
        activity.findViewById(R.id.imageButtonAlignLeft).performClick();
        ((SeekBar) activity.findViewById(R.id.seekBarBorder)).setProgress(6);

        // the colour picker: pick full red on the saturation/value square, then OK
        activity.findViewById(R.id.imageButtonTextColor).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        assertTrue(square.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // Touching the top-right corner of the square picks full saturation and full value. With
        // the hue at 0 this gives pure red.
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, square.getWidth(), 0, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown = preview(activity);
        assertTrue("red fill after OK", count(shown, Color.RED) > 20);
        // After OK the fill is red everywhere and no white remains.
        assertEquals(0, count(shown, Color.WHITE));

        activity.findViewById(R.id.fabAddText).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("type", -1));
        assertEquals("Hi", result.getStringExtra("text"));
        // Pressing the left-alignment button results in align code 2.
        assertEquals(2, result.getIntExtra("textAlign", 0));
        assertEquals(font, result.getStringExtra("textFont"));
        assertEquals(Color.RED, result.getIntExtra("textColor", 0));
        // The border colour was never changed, so it keeps its default, black.
        assertEquals(Color.BLACK, result.getIntExtra("borderColor", 0));
        assertEquals(6f, result.getFloatExtra("strokeWidth", 0), 0f);
    }

    @Test
    public void emptyTextGivesNoticeAndNoResult() throws Exception {
        AddTextActivity activity = open(null);
        EditText input = activity.findViewById(R.id.editTextAddFont);
        input.setText("x");
        assertNotNull(preview(activity));
        // Clearing the text clears the preview at once, with no separate confirm.
        input.setText("");
        assertNull("cleared text clears the preview", preview(activity));
        activity.findViewById(R.id.fabAddText).performClick();
        assertEquals(activity.getString(R.string.notice_add_text_first), ShadowToast.getTextOfLatestToast());
        // The confirm press only shows a toast. The screen stays open and sets no result.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void typeOneOpensFilledForEditing() throws Exception {
        // the extras PasteView.editSelectedText sends
        String font = RuntimeEnvironment.getApplication().getAssets().list("fonts")[0];
        Intent edit = new Intent();
        edit.putExtra("type", 1);
        edit.putExtra("text", "I\nWWWW");
        edit.putExtra("textAlign", 4);
        edit.putExtra("textFont", font);
        edit.putExtra("textColor", Color.BLUE);
        edit.putExtra("borderColor", Color.YELLOW);
        // A stroke of 2.6 is expected to show as seek bar position 3. The result later returns 3,
        // not 2.6, because the width is read back from the rounded seek bar position.
        edit.putExtra("strokeWidth", 2.6f);
        AddTextActivity activity = open(edit);
        assertEquals("I\nWWWW", ((EditText) activity.findViewById(R.id.editTextAddFont)).getText().toString());
        assertEquals(activity.getString(R.string.title_edit_text), activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekBarBorder)).getProgress());
        Bitmap shown = preview(activity);
        assertTrue(count(shown, Color.BLUE) > 20 && count(shown, Color.YELLOW) > 20);

        activity.findViewById(R.id.fabAddText).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("type", -1));
        // In edit mode the alignment code that came in (4) is returned unchanged.
        assertEquals(4, result.getIntExtra("textAlign", 0));
        assertEquals(font, result.getStringExtra("textFont"));
        assertEquals(Color.BLUE, result.getIntExtra("textColor", 0));
        assertEquals(Color.YELLOW, result.getIntExtra("borderColor", 0));
        assertEquals(3f, result.getFloatExtra("strokeWidth", 0), 0f);
    }

    @Test
    public void eachLineIsPlacedByItsAlignment() throws Exception {
        AddTextActivity activity = open(null);
        EditText input = activity.findViewById(R.id.editTextAddFont);
        // The text has a short line "I" and a long line "WWWW". The top half of the preview holds
        // the short line and the bottom half holds the long one.
        input.setText("I\nWWWW");
        int[] buttons = {R.id.imageButtonAlignLeft, R.id.imageButtonAlignCenter, R.id.imageButtonAlignRight};
        float[] shortLine = new float[3];
        Bitmap b = preview(activity);
        assertEquals("a new text starts centred", 0.5f, inkX(b, 0, b.getHeight() / 2) / b.getWidth(), 0.1f);
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            b = preview(activity);
            // The mean ink position of the short line, as a fraction of the width, is recorded for
            // each alignment.
            shortLine[i] = inkX(b, 0, b.getHeight() / 2) / b.getWidth();
        }
        // two lines give a bitmap about twice as tall as it is for one line
        assertTrue(b.getHeight() > b.getWidth() / 3);
        assertTrue("left " + shortLine[0], shortLine[0] < 0.25f);
        assertTrue("centre " + shortLine[1], Math.abs(shortLine[1] - 0.5f) < 0.1f);
        assertTrue("right " + shortLine[2], shortLine[2] > 0.75f);
        // the long line fills the width whatever the alignment
        float longLine = inkX(b, b.getHeight() / 2, b.getHeight()) / b.getWidth();
        // The long line sets the bitmap width, so its ink centres near 0.5 whatever the alignment.
        assertEquals(0.5f, longLine, 0.1f);
    }
}
