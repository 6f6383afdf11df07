/*
 * Robolectric tests that run CutFaceActivity end to end. Each test builds the activity from a
 * generated picture URI through open(), which waits until the CutFaceView is added and laid out.
 * It then feeds synthetic MotionEvents straight to that view, presses dialog buttons, and checks
 * the saved PNG, the result code, the preferences and the static CutFaceView.points list. The
 * activity and view fields are shared by every helper and are replaced on each open(). idle() must
 * run after any step that posts a dialog. waitFor() covers work that completes later, such as
 * loading and saving.
 */
package com.EvbeDor.cutoutpaste.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.config.Config;
import com.EvbeDor.cutoutpaste.customview.CutFaceView;
import com.EvbeDor.cutoutpaste.customview.CutoutPreview;
import com.EvbeDor.cutoutpaste.util.AppHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The cut editor with its tutorial, and the rules of CutFaceView's outline. */
@RunWith(RobolectricTestRunner.class)
public class CutFaceActivityTest {

    /**
     * Set by open(); the helpers dispatch touches to view, which is the second child of
     * relativeLayoutContent.
     */
    private CutFaceActivity activity;
    private CutFaceView view;

    @After
    public void clearShareFlag() {
        // The flag is static, so it is reset after every test to keep a value left by one test
        // from reaching the next.
        Config.launchedFromShare = false;
    }

    @Test
    public void cutSavesThePictureInsideTheOutline() throws Exception {
        open(new Intent().putExtra("imageURI", picture()));
        // A radius of 60 px with 24 steps gives 25 events: one down, 23 moves, and an up at the
        // same point as the down.
        traceCircle(60, 24);
        // lifting the finger at the start closes the outline and asks to confirm
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Confirming the outline opens the final-cut dialog, which holds the preview and the
        // feather slider.
        press(DialogInterface.BUTTON_POSITIVE);
        Dialog finalCut = ShadowDialog.getLatestDialog();
        // The preview is read as the first child of the dialog's preview container.
        CutoutPreview preview = (CutoutPreview) ((ViewGroup) finalCut.findViewById(R.id.containerFacePreview)).getChildAt(0);
        assertNotNull(preview.maskBitmap);
        // This is the mask width at the default feather level, kept for the comparison below.
        int feathered = preview.maskBitmap.getWidth();
        SeekBar slider = finalCut.findViewById(R.id.sbFeatherLevel);
        assertEquals(10, slider.getProgress());
        // The listener is called by hand around setProgress so that the start and stop of a drag
        // reach the activity as they would from a finger.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(0);
        drag.onStopTrackingTouch(slider);
        // no feather: the preview loses its blur margin on each side
        assertEquals(feathered - 20, preview.maskBitmap.getWidth());

        finalCut.findViewById(R.id.buttonSave).performClick();
        // Saving completes later, so the test polls until the activity finishes instead of
        // checking at once.
        waitFor(() -> activity.isFinishing());
        assertEquals(CutFaceActivity.RESULT_OK, shadowOf(activity).getResultCode());
        File dir = cutDir();
        // In this run the gallery preference is not set, so the directory is expected to hold a
        // .nomedia file; the next test checks the opposite.
        assertTrue(new File(dir, ".nomedia").exists());
        Bitmap cut = BitmapFactory.decodeFile(savedPng(dir).getPath());
        // The saved width equals the mask width at feather 0, so the slider's last value is the
        // one used for saving.
        assertEquals(preview.maskBitmap.getWidth(), cut.getWidth());
        int w = cut.getWidth(), h = cut.getHeight();
        // The circle sits over the middle of the picture, so a quarter of the way in lies on the
        // red half and three quarters on the blue half.
        assertEquals(Color.RED, cut.getPixel(w / 4, h / 2));
        assertEquals(Color.BLUE, cut.getPixel(w * 3 / 4, h / 2));
        // The corners lie outside the circle and must be fully transparent in the cut.
        assertEquals(0, Color.alpha(cut.getPixel(1, 1)));
        assertEquals(0, Color.alpha(cut.getPixel(w - 2, h - 2)));
    }

    @Test
    public void sharedPictureSavesVisibleInGalleryAndGoesHome() throws Exception {
        // The preference is written before open() so that the new activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("show_cut_face_on_gallery", true).commit();
        // A share intent carries the picture as EXTRA_STREAM instead of the imageURI extra that
        // the other tests use.
        open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picture()));
        traceCircle(60, 24);
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave).performClick();
        waitFor(() -> activity.isFinishing());
        File dir = cutDir();
        assertNotNull(BitmapFactory.decodeFile(savedPng(dir).getPath()));
        assertFalse(new File(dir, ".nomedia").exists());
        // The first broadcast the application sent must be the media-scanner request for the saved
        // file.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // When launched from a share, saving is expected to start MainActivity as well as finish.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cropWarningModesAndBackAsking() throws Exception {
        open(new Intent().putExtra("imageURI", picture()));
        // Pressing Cut with no outline drawn must show the crop warning instead of a confirmation.
        activity.findViewById(R.id.fabCut).performClick();
        idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.warning_draw_crop_area),
                ((TextView) warning.findViewById(R.id.textViewTitle)).getText().toString());
        warning.findViewById(R.id.buttonOk).performClick();
        assertFalse(warning.isShowing());

        TextView label = activity.findViewById(R.id.textViewMode);
        // Each click on the mode label toggles the view between mode 0 (cut) and mode 1 (zoom) and
        // updates the label text.
        label.performClick();
        assertEquals(1, view.mode);
        assertEquals(activity.getString(R.string.cut_view_mode_zoom), label.getText().toString());
        label.performClick();
        assertEquals(0, view.mode);
        assertEquals(activity.getString(R.string.cut_view_mode_cut), label.getText().toString());

        // Back asks first; No keeps the activity and Yes finishes it.
        activity.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confrim_back_main_menu),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // With ask_before_leave set to false, a freshly opened activity finishes on the first Back
        // without any dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ask_before_leave", false).commit();
        open(new Intent().putExtra("imageURI", picture()));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingOrUnreadablePictureFinishesWithANotice() throws Exception {
        // With no picture extra, the activity finishes during setup, so no waitFor is needed.
        activity = Robolectric.buildActivity(CutFaceActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.failed_load_implicit_image), ShadowToast.getTextOfLatestToast());
        // The file is never created, and the helper is expected to return null for it.
        Uri missing = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "none.png"));
        assertNull(AppHelper.getRealPathFromUri(activity, missing));
        activity = Robolectric.buildActivity(CutFaceActivity.class, new Intent().putExtra("imageURI", missing)).setup().get();
        // A URI that points nowhere fails only when loading runs, so the finish is awaited.
        waitFor(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.error_loading_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpTutorialWalksEveryStep() throws Exception {
        open(new Intent().putExtra("imageURI", picture()));
        // The help button starts the tutorial overlay.
        activity.findViewById(R.id.ibHelp).performClick();
        idle();
        // Back is ignored while the tutorial runs
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        // Taps go through the decor view, because the tutorial overlay covers the controls and
        // must receive the touch first.
        tapRing(R.id.optionZoomButton);
        assertEquals(1, view.mode);
        tapRing(R.id.textViewMode);
        gifDialogOk(R.string.dialog_tutorial_zoom_photo);
        tapRing(R.id.optionCutButton);
        assertEquals(0, view.mode);
        tapRing(R.id.textViewMode);
        gifDialogOk(R.string.dialog_tutorial_crop_photo);
        tapRing(R.id.optionUndoButton);
        tapRing(R.id.buttonCutSave);
        // Once the last step is done, the overlay is gone and the decor view holds only its
        // original child.
        assertEquals(1, ((ViewGroup) activity.getWindow().getDecorView()).getChildCount());
        // Finishing the tutorial must record CUT_TUTORIAL so that it is marked as seen.
        assertTrue(AppHelper.getPrefBoolean(activity, "CUT_TUTORIAL", false));
        // With the tutorial over, Back shows the leave dialog again.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void outlineClosesOnlyWhenLongAndBackAtItsStart() throws Exception {
        open(new Intent().putExtra("imageURI", picture()));
        // a short loop lifted at its start stays open
        traceCircle(40, 8);
        assertNull(ShadowDialog.getLatestDialog());
        // reset() clears the points before the second stroke is drawn.
        view.reset();
        // a long stroke lifted far from its start stays open
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Twelve moves of 8 px each carry the stroke to x + 96.
        for (int i = 1; i <= 12; i++) touch(MotionEvent.ACTION_MOVE, x + 8 * i, y);
        // once ten points stand, a point beside the start is not added
        touch(MotionEvent.ACTION_MOVE, x + 3, y + 3);
        // The down and the 12 moves give 13 points; the move beside the start was dropped.
        assertEquals(13, CutFaceView.points.size());
        // The up still adds its point, making 14, but at 100 px and 40 px from the start it does
        // not close the outline.
        touch(MotionEvent.ACTION_UP, x + 100, y + 40);
        assertEquals(14, CutFaceView.points.size());
        assertTrue(view.drawingEnabled);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void undoTakesBackWholeStrokesAndReopensTheOutline() throws Exception {
        open(new Intent().putExtra("imageURI", picture()));
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // undoing the only stroke forgets its start too: a new loop lifted at its own start closes
        stroke(x, y, 5);
        activity.findViewById(R.id.optionUndoButton).performClick();
        // The loop closes here, which shows that the undone stroke's start no longer counts as the
        // outline's start.
        traceCircle(60, 24);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        activity.findViewById(R.id.optionRefreshButton).performClick();
        // stroke(x, y, 5) sends a down and 5 further events, which is 6 points; stroke(..., 4)
        // adds 5 more, for 11 in all.
        stroke(x, y, 5);
        stroke(x, y + 30, 4);
        assertEquals(11, CutFaceView.points.size());
        // Undo removes the whole second stroke of 5 points, leaving the first stroke's 6.
        activity.findViewById(R.id.optionUndoButton).performClick();
        assertEquals(6, CutFaceView.points.size());
        // Pressing the cut button closes the outline by adding one point (6 becomes 7) and stops
        // drawing while the dialog is up.
        activity.findViewById(R.id.buttonCutSave).performClick();
        assertEquals(7, CutFaceView.points.size());
        assertFalse(view.drawingEnabled);
        // No keeps the closed outline; undo reopens it and drawing goes on
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(view.drawingEnabled);
        // Undo on the kept closed outline removes only the closing point, bringing it back to 6.
        view.undo();
        assertEquals(6, CutFaceView.points.size());
        activity.findViewById(R.id.optionRefreshButton).performClick();
        // Refresh empties the list, and undo on an empty list leaves 0 without error.
        view.undo();
        assertEquals(0, CutFaceView.points.size());
        // touches off the picture draw nothing
        touch(MotionEvent.ACTION_DOWN, x, 2);
        assertEquals(0, CutFaceView.points.size());
    }

    @Test
    public void zoomModeMovesThePictureAndTracingFollowsIt() throws Exception {
        open(new Intent().putExtra("imageURI", picture()));
        // the picture is fitted to the view once, so it shows at its fitted size
        assertEquals(1f, CutFaceView.viewScale, 0.01f);
        float x = view.getWidth() / 2, y = view.getHeight() / 2;
        // a second finger soon after the first switches to zoom and drops the started stroke
        touch(MotionEvent.ACTION_DOWN, x, y);
        // The high bits carry pointer index 1, so this is the second finger going down, 20 px
        // right of the first.
        touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 20, y);
        assertEquals(1, view.mode);
        assertEquals(activity.getString(R.string.cut_view_mode_zoom),
                ((TextView) activity.findViewById(R.id.textViewMode)).getText().toString());
        // Switching to zoom drops the point that the first finger's down had stored.
        assertEquals(0, CutFaceView.points.size());
        // The fingers move from 20 px apart to 40 px apart, which doubles the scale; their
        // midpoint stays at x + 10.
        touch2(MotionEvent.ACTION_MOVE, x - 10, y, x + 30, y);
        touch2(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - 10, y, x + 30, y);
        touch(MotionEvent.ACTION_UP, x - 10, y);
        // zoomed 2x about (x+10, y), then dragged by (15, 5)
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 15, y + 5);
        touch(MotionEvent.ACTION_UP, x + 15, y + 5);
        assertEquals(0, CutFaceView.points.size());
        activity.findViewById(R.id.optionCutButton).performClick();
        // the stored point is the touch mapped back through the drag and the zoom
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Worked example: take x, remove the 15 px drag, halve the distance from the pivot x + 10,
        // and add the pivot back, which gives x − 2.5. The y coordinate likewise gives y − 2.5.
        assertEquals((x - 15 - (x + 10)) / 2 + x + 10, CutFaceView.points.get(0).x, 0.01);
        assertEquals((y - 5 - y) / 2 + y, CutFaceView.points.get(0).y, 0.01);
    }

    /**
     * The view is added to the content layout after setup, so the test waits until a second child
     * exists and has been laid out with a width. Without that wait, touches aimed at its centre
     * would miss.
     */
    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(CutFaceActivity.class, intent).setup().get();
        final ViewGroup content = activity.findViewById(R.id.relativeLayoutContent);
        waitFor(() -> content.getChildCount() > 1 && content.getChildAt(1).getWidth() > 0);
        view = (CutFaceView) content.getChildAt(1);
    }

    /** A 200 x 160 picture, red on the left half and blue on the right. */
    private static Uri picture() throws Exception {
        // The picture is written as a lossless PNG to the external-storage root, so the colour
        // assertions can compare exact values.
        Bitmap b = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(b).drawRect(100, 0, 200, 160, blue);
        File file = new File(Environment.getExternalStorageDirectory(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private File cutDir() {
        // The resource string is appended with no separator added between it and the storage path.
        return new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.cut_directory));
    }

    private static File savedPng(File dir) {
        // Returns the first .png in listing order, or null when there is none.
        for (File f : dir.listFiles()) if (f.getName().endsWith(".png")) return f;
        return null;
    }

    /** A circle around the view's centre, down at its top and lifted there again. */
    private void traceCircle(float r, int steps) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        for (int i = 0; i <= steps; i++) {
            // The angle starts at π/2, so the first point is straight above the centre; y is
            // subtracted because screen y grows downward. At i == steps the angle has turned a
            // full circle, so the up lands on the start.
            double a = Math.PI / 2 + i * 2 * Math.PI / steps;
            touch(i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
                    (float) (cx + r * Math.cos(a)), (float) (cy - r * Math.sin(a)));
        }
        // The confirmation dialog is posted, so the looper must run before the caller reads it.
        idle();
    }

    private void stroke(float x, float y, int moves) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // Points are 10 px apart along x, and the last of the moves events is the up at x + 10 ×
        // moves.
        for (int i = 1; i <= moves; i++) touch(i == moves ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + 10 * i, y);
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        // The event goes straight to the view and skips the window, so overlays such as the
        // tutorial do not intercept it.
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private void touch2(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The two pointers get ids 0 and 1, so that index 1 in a pointer action refers to the
        // second finger.
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0; coords[0].y = y0; coords[1].x = x1; coords[1].y = y1;
        long t = SystemClock.uptimeMillis();
        // The call uses two pointers, no meta or button state, a precision of 1 on both axes, and
        // zero for device, edge flags, source and flags.
        MotionEvent e = MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger tap on the centre of a control, as the window receives it (the tutorial's ring sits there). */
    private void tapRing(int id) {
        View target = activity.findViewById(id);
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        // Window coordinates of the control's centre, so that the decor view routes the touch as a
        // real tap.
        float x = loc[0] + target.getWidth() / 2f, y = loc[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void gifDialogOk(int text) {
        Dialog gif = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(text), ((TextView) gif.findViewById(R.id.textViewTitle)).getText().toString());
        // The tutorial dialog must have its animation drawable loaded, not just its title.
        assertNotNull(((android.widget.ImageView) gif.findViewById(R.id.ivGifTutorial)).getDrawable());
        gif.findViewById(R.id.buttonOk).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The wait is at most 200 rounds of 50 ms, about ten seconds. Each round runs the main
        // looper so that results posted from background work can arrive.
        for (int i = 0; i < 200 && !done.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.call());
    }
}
