/*
 * Robolectric tests that drive PasteFaceNewActivity as a user would. start() writes a 320 px blue
 * base picture, opens the editor on it, and finds the PasteView. Helpers then tap controls, swipe
 * through the window, and redraw the whole screen after each step so that layout and drawing side
 * effects happen as on a device. The main test layers a face, an emoji and a text over the base,
 * saves, and decodes the saved PNG to check pixel colours. It then relays FinalPasteActivity's
 * result back to the editor. Other tests cover Back handling, an unreadable base, and a cut
 * directory that changes while the editor is stopped.
 */
package com.EvbeDor.cutoutpaste.paste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.activity.AddTextActivity;
import com.EvbeDor.cutoutpaste.activity.FinalPasteActivity;
import com.EvbeDor.cutoutpaste.activity.PasteFaceNewActivity;
import com.EvbeDor.cutoutpaste.customview.PasteView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The paste editor as a user runs it, from the base picture to FinalPasteActivity's Done. */
@RunWith(RobolectricTestRunner.class)
public class PasteEditorTest {
    /**
     * Opaque magenta, used as the text colour so that text pixels can be counted exactly in the
     * saved picture.
     */
    private static final int MAGENTA = 0xFFFF00FF;
    private PasteFaceNewActivity activity;
    private PasteView pasteView;

    @Test
    public void faceEmojiAndTextLayersAreSavedOverTheBaseAndDoneEndsTheEditor() throws Exception {
        // a 160 px cutout in the cut directory, red on the left half and green on the right
        Bitmap face = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.RED);
        Canvas half = new Canvas(face);
        half.clipRect(80, 0, 160, 160);
        half.drawColor(Color.GREEN);
        // Writing the cutout into the cut directory is what makes it appear in the face panel's
        // grid.
        png(new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.cut_directory) + "/face1.png"), face);
        start();

        // the face panel opens on entry and lists the cutout; a tap adds it at the image's top-left
        GridView faces = activity.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.windowAddFaceView).getVisibility());
        assertEquals(1, faces.getAdapter().getCount());
        // The grid creates its cell and loads the thumbnail later, so the test waits for both.
        waitFor(() -> faces.getChildCount() == 1 && find(faces.getChildAt(0), ImageView.class).getDrawable() != null);
        faces.performItemClick(null, 0, 0);
        // The face's top option bar becomes visible once the new face layer is selected.
        waitFor(() -> activity.findViewById(R.id.optionFlipHorizontalTopButton).isShown());
        swipe(pasteView, 80, 104, 230, 254); // drag it 150 px right and down

        click(R.id.optionAddStickerButton);
        GridView emojis = find(activity.findViewById(R.id.windowAddStickerView), GridView.class);
        emojis.performItemClick(null, 0, 0);

        click(R.id.optionAddTextButton);
        // Adding text starts AddTextActivity for a result, with type 0.
        Intent toText = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(AddTextActivity.class.getName(), toText.getComponent().getClassName());
        assertEquals(0, toText.getIntExtra("type", -1));
        // This stands in for AddTextActivity returning; the extras carry the text and its
        // alignment, font, colours and stroke width.
        shadowOf(activity).receiveResult(toText, Activity.RESULT_OK, new Intent().putExtra("type", 0)
                .putExtra("text", "Hi").putExtra("textAlign", 2).putExtra("textFont", "Arvo-Regular.ttf")
                .putExtra("textColor", MAGENTA).putExtra("borderColor", Color.BLACK).putExtra("strokeWidth", 2f));
        draw();
        // the new text layer is selected: Edit opens the text screen pre-filled with its style
        click(R.id.optionEditTopButton);
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        // Editing uses request code 2 and sends type 1, where adding sent 0, together with the
        // layer's current style.
        assertEquals(2, edit.requestCode);
        assertEquals(1, edit.intent.getIntExtra("type", -1));
        assertEquals("Hi", edit.intent.getStringExtra("text"));
        assertEquals(2, edit.intent.getIntExtra("textAlign", -1));
        assertEquals("Arvo-Regular.ttf", edit.intent.getStringExtra("textFont"));
        assertEquals(MAGENTA, edit.intent.getIntExtra("textColor", 0));
        assertEquals(Color.BLACK, edit.intent.getIntExtra("borderColor", 0));
        // The text screen is built from that same intent to check that it fills in the text field.
        AddTextActivity textScreen = Robolectric.buildActivity(AddTextActivity.class, edit.intent).setup().get();
        assertEquals("Hi", ((EditText) textScreen.findViewById(R.id.editTextAddFont)).getText().toString());

        // select the face again, copy it and delete the copy, flip it, drag brightness to +60
        SystemClock.sleep(300);
        // A swipe that does not move is a tap at the spot the face was dragged to, which selects
        // it again.
        swipe(pasteView, 230, 254, 230, 254);
        click(R.id.optionCopyTopButton);
        click(R.id.optionDeleteTopButton);
        click(R.id.optionFlipHorizontalTopButton);
        click(R.id.optionAddFilterTopButton);
        // The bar is tapped at 80% of its track; the test expects this to mean a brightness of
        // +60.
        drag(activity.findViewById(R.id.sbBrightness), 0.8f);

        click(R.id.buttonPasteSave);
        yes();
        // The save completes later and then starts FinalPasteActivity for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toFinal = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FinalPasteActivity.class.getName(), toFinal.intent.getComponent().getClassName());
        assertEquals(3, toFinal.requestCode);
        File file = new File(((Uri) toFinal.intent.getParcelableExtra("finalURI")).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                activity.getString(R.string.paste_directory)), file.getParentFile());
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        // The saved picture keeps the base's 320 px width.
        assertEquals(320, saved.getWidth());
        // This point is covered by no layer, so it keeps the base's blue.
        assertEquals(Color.BLUE, saved.getPixel(300, 100));
        assertEquals(Color.BLUE, saved.getPixel(315, 315)); // where the deleted copy was
        // the face, flipped and brightened: green now on the left, red on the right
        assertNear(Color.rgb(60, 255, 60), saved.getPixel(180, 230));
        assertNear(Color.rgb(255, 60, 60), saved.getPixel(280, 230));
        // the emoji at the top-left, the magenta text over it
        assertNotEquals(Color.BLUE, saved.getPixel(88, 100));
        // More than 20 exact magenta pixels in the top-left 80 × 80 area show that the text was
        // drawn there.
        assertTrue(count(saved, MAGENTA, 0, 0, 80, 80) > 20);

        // FinalPasteActivity shows the picture; its Done answers RESULT_OK and the editor ends
        FinalPasteActivity done = Robolectric.buildActivity(FinalPasteActivity.class, toFinal.intent).setup().get();
        waitFor(() -> ((ImageView) done.findViewById(R.id.imageViewFinalPaste)).getDrawable() != null);
        done.findViewById(R.id.buttonFinalPasteDone).performClick();
        assertTrue(done.isFinishing());
        assertFalse(activity.isFinishing());
        // The editor finishes only once Done's result code and intent are passed back to it.
        shadowOf(activity).receiveResult(toFinal.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheOpenPanelThenAsksBeforeLeaving() throws Exception {
        start();
        assertTrue(activity.findViewById(R.id.windowAddFaceView).isShown());
        // The first Back only closes the face panel that opens on entry.
        activity.onBackPressed();
        assertFalse(activity.findViewById(R.id.windowAddFaceView).isShown());
        assertFalse(activity.isFinishing());
        // The second Back shows a dialog instead of leaving, and Yes then finishes the editor.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        yes();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aBaseThatCannotBeReadClosesTheEditorWithANotice() {
        // The base file is never created, so loading fails.
        activity = Robolectric.buildActivity(PasteFaceNewActivity.class, new Intent().putExtra("imageURI",
                Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "none.png")))).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFaceCutWhileAwayShowsWhenTheEditorComesBack() throws Exception {
        File cuts = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.cut_directory));
        // An existing but empty cut directory makes the editor show its no-face message.
        cuts.mkdirs();
        ActivityController<PasteFaceNewActivity> editor = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoFace).getVisibility());
        // The face is written while the editor is stopped; on its return the list must pick it up
        // and hide the message.
        editor.pause().stop();
        png(new File(cuts, "face1.png"), Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        editor.restart().start().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewNoFace).getVisibility());
    }

    private ActivityController<PasteFaceNewActivity> start() throws Exception {
        // The base is a 320 × 320 picture of plain blue, so any pixel no layer covers reads
        // exactly BLUE.
        Bitmap base = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        base.eraseColor(Color.BLUE);
        File file = png(new File(Environment.getExternalStorageDirectory(), "base.png"), base);
        ActivityController<PasteFaceNewActivity> controller = Robolectric.buildActivity(PasteFaceNewActivity.class,
                new Intent().putExtra("imageURI", Uri.fromFile(file)));
        activity = controller.setup().get();
        // The PasteView is found by its type anywhere under the paste layout.
        pasteView = find(activity.findViewById(R.id.relativeLayoutPasteFaceView), PasteView.class);
        waitFor(pasteView::isShown);
        // One full draw after the view appears lets it finish its first pass before the test
        // touches it.
        draw();
        return controller;
    }

    private static File png(File file, Bitmap bitmap) throws Exception {
        // The parent directories are created first, because the cut and paste directories may not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Draws the whole screen once, as the device would after each change. */
    private void draw() {
        // The looper runs first so that posted work is done. The screen is then drawn into a
        // throwaway bitmap of the decor view's size, which only matters for what drawing does to
        // the views.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void waitFor(BooleanSupplier condition) {
        // The wait is up to 200 rounds of 50 ms, drawing the screen each round so that conditions
        // depending on layout or drawing can become true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            draw();
            SystemClock.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        draw();
    }

    /** A finger put down on the view at (x, y), moved to (toX, toY) and lifted, through the window. */
    private void swipe(View view, float x, float y, float toX, float toY) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The view's window position is added, so callers give coordinates relative to the view.
        // Dispatching through the activity lets the window send the touch to whatever view lies at
        // that spot. The three events are 10 ms apart.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, at[0] + toX, at[1] + toY, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, at[0] + toX, at[1] + toY, 0));
        draw();
    }

    /** Drags a slider's thumb to the given fraction of its track. */
    private void drag(View bar, float fraction) {
        // The fraction is applied to the track between the paddings. For example, a bar 232 px
        // wide with 16 px of padding on each side gives 16 + 0.8 × 200 = 176 px.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        swipe(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f);
    }

    /**
     * A depth-first search that checks the view itself before its children in order; it returns
     * the first match, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void assertNear(int expected, int actual) {
        // Each of red, green and blue may differ by up to 3, and alpha is not compared.
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) <= 3
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
    }

    /**
     * Counts pixels exactly equal to the colour in the half-open box [left, right) × [top,
     * bottom).
     */
    private static int count(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }
}
