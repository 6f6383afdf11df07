/*
 * Drives DialogQueue end to end in a Robolectric activity. Three buttons each get a request, taps
 * are sent to the window's decor view, and the queue's listener callbacks are kept as strings in
 * heard. The decor view's child count shows whether a dialog overlay is up (2) or not (1). start()
 * must run before tap() or decor(), because it builds the activity, buttons and requests they
 * read.
 */
package com.EvbeDor.cutoutpaste.queue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.queue.dialogs.DialogQueue;
import com.queue.dialogs.DialogRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** DialogQueue shows its requests one at a time over an activity and reports each. */
@RunWith(RobolectricTestRunner.class)
public class DialogQueueTest {

    private Activity activity;
    /**
     * Each callback appends one entry, so the order of this list is the order in which the events
     * happened.
     */
    private final List<String> heard = new ArrayList<>();
    private final Button[] buttons = new Button[3];
    private DialogRequest[] requests = new DialogRequest[3];

    private DialogQueue start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 3; i++) {
            buttons[i] = new Button(activity);
            buttons[i].setText("b" + i);
            layout.addView(buttons[i], new LinearLayout.LayoutParams(200, 100));
            // The 30 px radius is why a tap 150 px to the side of a button's centre counts as
            // outside its ring.
            requests[i] = DialogRequest.forView(buttons[i], "step " + i).targetRadius(30);
        }
        activity.setContentView(layout);
        // Lets layout run so the buttons have a size and a position before the queue and tap()
        // read them.
        idle();
        DialogQueue queue = new DialogQueue(activity).add(requests).setListener(new DialogQueue.QueueListener() {
            public void onDialogResult(DialogRequest request, boolean accept) {
                heard.add(indexOf(request) + (accept ? " accepted" : " not accepted"));
            }
            public void onDialogCancelled(DialogRequest request) {
                heard.add(indexOf(request) + " cancelled");
            }
            public void onQueueEmpty() {
                heard.add("empty");
            }
        });
        // start() is called twice on purpose. The tests expect exactly one overlay child, so a
        // second start while the queue is running must not add another overlay.
        queue.start();
        queue.start();
        idle();
        return queue;
    }

    @Test
    public void showsEachRequestInTurnAndEnds() {
        start();
        for (int i = 0; i < 3; i++) {
            // Exactly one overlay is up for each step in turn.
            assertEquals(2, decor().getChildCount());
            // A dx of 0 taps the button's centre, inside the ring, which the queue reports as
            // accepted.
            tap(buttons[i], 0);
        }
        // After the third tap the overlay is gone, and "empty" is reported after the last result.
        assertEquals(1, decor().getChildCount());
        assertEquals("[0 accepted, 1 accepted, 2 accepted, empty]", heard.toString());
    }

    @Test
    public void unacceptedFinishReportsCancelledAndStops() {
        start();
        tap(buttons[0], 0);
        // outside the ring of a cancelable request
        tap(buttons[1], 150);
        // A cancel removes the overlay and ends the run: request 2 is never shown, and
        // onQueueEmpty is not called.
        assertEquals(1, decor().getChildCount());
        assertEquals("[0 accepted, 1 cancelled]", heard.toString());
    }

    private int indexOf(DialogRequest request) {
        // Gives the request's place among the three, or -1 if it is none of them.
        return java.util.Arrays.asList(requests).indexOf(request);
    }

    private ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    private void tap(View target, float dx) {
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
        // Aims at the button's centre in window coordinates, moved by dx. Those coordinates match
        // the decor view the events are sent to.
        float x = loc[0] + target.getWidth() / 2f + dx, y = loc[1] + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp, making a tap with no movement.
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            decor().dispatchTouchEvent(e);
            e.recycle();
        }
        // Runs the work posted by the tap, so the overlay changes and callbacks happen before the
        // caller asserts.
        idle();
    }

    private static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
