/*
 * Tests the two advance edit screens, which each load a cutout's mask and original picture from
 * the app's data folder and show them in an editor view. The open helper writes both files under
 * the names that go with the cutout URI, then waits until loading ends and returns the view it
 * added last. Touches are sent as raw multi-pointer MotionEvents. The tests check the rendered
 * pixels and the static CropView.cropPoints list that a trace fills. A confirmed trace cuts the
 * outline out of the picture. Panning and pinching change how screen points map to picture points.
 */
package com.EvbeDor.cutoutpaste.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.customview.CropView;
import com.EvbeDor.cutoutpaste.customview.CutoutEditorView;
import com.EvbeDor.cutoutpaste.model.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The advance edit screens, started as CutFaceView starts them after a save. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceEditTest {

    /** Writes cutout_1_mask.png (grey oval, clear around) and cutout_1_ori.png (red | green). */
    private static <T extends Activity> View open(Class<T> screen) throws Exception {
        // The data files must be named after the cutout in the URI (cutout_1) and sit in
        // CutOutPaste/Data for the screen to find them.
        File data = new File(Environment.getExternalStorageDirectory(), "CutOutPaste/Data");
        data.mkdirs();
        Bitmap mask = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Paint grey = new Paint();
        grey.setColor(Color.GRAY);
        // The oval covers (20,10)-(180,90) of the 200×100 mask. Everything outside it stays
        // transparent.
        new Canvas(mask).drawOval(new RectF(20, 10, 180, 90), grey);
        Bitmap ori = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        ori.eraseColor(Color.RED);
        // The original is red in columns 0 to 99 and green in columns 100 to 199, so pixels on
        // either side of the centre tell the halves apart.
        for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) ori.setPixel(x, y, Color.GREEN);
        save(mask, new File(data, "cutout_1_mask.png"));
        save(ori, new File(data, "cutout_1_ori.png"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // The URI is parsed from a plain path with no scheme.
        intent.putExtra("imageURI", Uri.parse(Environment.getExternalStorageDirectory() + "/CutOutPaste/Cutouts/cutout_1.png"));
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A hidden progress bar means loading has finished before the editor is inspected.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarAdvanceEdit).getVisibility());
        ViewGroup host = activity.findViewById(R.id.relativeLayoutAdvanceEditView);
        // The editor is the last child added to the host layout.
        View editor = host.getChildAt(host.getChildCount() - 1);
        assertEquals(View.VISIBLE, editor.getVisibility());
        return editor;
    }

    private static void save(Bitmap b, File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static Bitmap render(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A touch with one pointer per (x, y) pair. */
    private static void touch(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids run from 0 to n-1 in the order the coordinates are given, which lets the
            // second pair act as a second finger.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static final int DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE, UP = MotionEvent.ACTION_UP;

    @Test
    public void editorShowsTheMaskOfTheCutout() throws Exception {
        View editor = open(AdvanceEditActivity.class);
        assertTrue(editor instanceof CutoutEditorView);
        Bitmap shown = render(editor);
        // The centre lies inside the oval, so the mask grey is shown there. Two pixels from the
        // left edge lies outside the oval, so it differs.
        assertEquals(Color.GRAY, shown.getPixel(editor.getWidth() / 2, editor.getHeight() / 2));
        assertNotEquals(Color.GRAY, shown.getPixel(2, editor.getHeight() / 2));
        // a double tap on the editor with no stickers asks nothing
        for (int i = 0; i < 2; i++) {
            touch(editor, DOWN, 50, 50);
            touch(editor, UP, 50, 50);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cropViewShowsPictureThroughMaskAndConfirmsATrace() throws Exception {
        View crop = open(AdvanceEditActivity2.class);
        float cx = crop.getWidth() / 2f, cy = crop.getHeight() / 2f, r = crop.getWidth() * 0.12f;
        Bitmap shown = render(crop);
        // Through the mask, the original shows red just left of centre and green just right of it.
        // Outside the oval neither colour appears.
        assertEquals(Color.RED, shown.getPixel((int) cx - 10, (int) cy));
        assertEquals(Color.GREEN, shown.getPixel((int) cx + 10, (int) cy));
        int outside = shown.getPixel(3, (int) cy);
        assertTrue(outside != Color.RED && outside != Color.GREEN);

        // trace a circle and lift the finger back at its start
        touch(crop, DOWN, cx + r, cy);
        for (int i = 1; i <= 20; i++) {
            double a = Math.PI * i / 10;
            touch(crop, MOVE, (float) (cx + r * Math.cos(a)), (float) (cy + r * Math.sin(a)));
        }
        // Lifting the finger 2 px from the start counts as a return to the start and closes the
        // trace.
        touch(crop, UP, cx + r, cy + 2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Crop the image?", ((TextView) confirm.findViewById(R.id.textViewTitle)).getText().toString());
        int points = CropView.cropPoints.size();
        // Closing appends the first point object itself, so the first and last entries are the
        // same instance.
        assertSame(CropView.cropPoints.get(0), CropView.cropPoints.get(points - 1));
        confirm.findViewById(R.id.buttonSave).performClick();
        assertFalse(confirm.isShowing());

        // the outline is cut out of the picture where the finger went, inside stays
        shown = render(crop);
        // The point at angle π lies on the traced line. After saving it shows neither picture
        // colour.
        int onLine = shown.getPixel((int) (cx - r), (int) cy);
        assertTrue(onLine != Color.RED && onLine != Color.GREEN);
        assertEquals(Color.RED, shown.getPixel((int) cx - 10, (int) cy));
        // once confirmed, touches trace no more
        touch(crop, DOWN, cx, cy);
        touch(crop, MOVE, cx + 20, cy);
        // After confirmation the point count stays the same.
        assertEquals(points, CropView.cropPoints.size());
    }

    @Test
    public void cropTraceRules() throws Exception {
        View crop = open(AdvanceEditActivity2.class);
        float cx = crop.getWidth() / 2f, cy = crop.getHeight() / 2f;
        // off the picture: nothing traced
        touch(crop, DOWN, cx, 3);
        touch(crop, MOVE, cx + 30, 3);
        assertEquals(0, CropView.cropPoints.size());
        // with fewer than 10 points a return to the start is still traced, and the lift does not close
        touch(crop, DOWN, cx, cy);
        touch(crop, MOVE, cx + 3, cy);
        // One DOWN and one MOVE give 2 points.
        assertEquals(2, CropView.cropPoints.size());
        for (int i = 1; i <= 10; i++) touch(crop, MOVE, cx + 3 * i, cy + 3 * i);
        // Ten more moves, each 3 px further out, give 12 points.
        assertEquals(12, CropView.cropPoints.size());
        touch(crop, MOVE, cx + 1, cy + 1);
        // A move back near the start is dropped once there are 10 or more points.
        assertEquals("near the start with 10+ points: skipped", 12, CropView.cropPoints.size());
        touch(crop, UP, cx, cy);
        // Lifting near the start with 12 points still does not close the trace.
        assertNull("12 points do not close", ShadowDialog.getLatestDialog());
        // This DOWN adds a 13th point, and the lift near the start that follows then closes the
        // trace.
        touch(crop, DOWN, cx + 40, cy);
        touch(crop, UP, cx + 1, cy);
        assertTrue("13 points close", ShadowDialog.getLatestDialog().isShowing());
        // No drops the closing point and the trace goes on
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
        // Cancel leaves 13 points, having removed the closing point that was added.
        assertEquals(13, CropView.cropPoints.size());
        touch(crop, MOVE, cx + 50, cy);
        assertEquals(14, CropView.cropPoints.size());

        // pan mode: drag by (30, 10); a new trace is stored where it lies on the picture
        CropView view = (CropView) open(AdvanceEditActivity2.class);
        view.editMode = 2;
        // In edit mode 2 a one-finger drag pans the view instead of tracing.
        touch(view, DOWN, 100, 100);
        touch(view, MOVE, 130, 110);
        touch(view, UP, 130, 110);
        view.editMode = 1;
        touch(view, DOWN, cx, cy);
        Coordinate p = CropView.cropPoints.get(0);
        // A screen point maps to the picture by taking away the pan of (30, 10).
        assertEquals(cx - 30, p.x, 0.01f);
        assertEquals(cy - 10, p.y, 0.01f);

        // pinch out 40x about the centre: the zoom stops at 25x
        view.editMode = 2;
        touch(view, DOWN, cx - 50, cy);
        // The pointer-down action carries pointer index 1 in its index bits, so the second finger
        // counts as added.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        // The fingers go from 100 px apart to 4000 px apart, which asks for a 40× zoom. The zoom
        // is capped at 25×.
        touch(view, MOVE, cx - 2000, cy, cx + 2000, cy);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 2000, cy, cx + 2000, cy);
        touch(view, UP, cx - 2000, cy);
        view.editMode = 1;
        // This MOVE follows the earlier trace without a new DOWN, so it appends a point.
        touch(view, MOVE, cx + 50, cy);
        Coordinate q = CropView.cropPoints.get(CropView.cropPoints.size() - 1);
        // Centred on the same picture point (cx − 30), a screen offset of 50 px divided by the
        // zoom of 25 gives 2 picture pixels.
        assertEquals(cx - 30 + 50 / 25f, q.x, 0.01f);
    }
}
