/*
 * Adds a full-size view to a window's decor view and uses it as a modal overlay for one
 * DialogRequest. The overlay draws the dim layer with a circular hole, the ring and the title. It
 * turns every touch-up, and Back on a cancelable request, into one of the listener's callbacks.
 * The listener decides what happens next: only dismiss removes the overlay, and it reports the
 * close once through onDialogClosed.
 */
package com.queue.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Shows a <code>DialogRequest</code> as an overlay over a whole window: the screen is dimmed, a
 * ring is drawn around the target view and the title is shown next to it.
 *
 * A tap inside the ring accepts the dialog. A tap elsewhere finishes it if the request is
 * cancelable, else it is reported as dismissed and the overlay stays.
 */
public class QueuedDialog {
    /**
     * Callbacks for the taps on the overlay. The defaults close the dialog on accept and finish.
     */
    public static abstract class QueuedDialogListener {
        /**
         * A tap inside the ring.
         */
        public void onDialogAccepted(QueuedDialog dialog) {
            // Accepting closes the overlay and reports accepted = true through onDialogClosed.
            dialog.dismiss(true);
        }

        /**
         * A tap outside the ring (or Back) on a cancelable request.
         */
        public void onDialogFinished(QueuedDialog dialog) {
            // Finishing closes it with accepted = false.
            dialog.dismiss(false);
        }

        /**
         * A tap outside the ring on a request that is not cancelable.
         */
        public void onDialogDismissed(QueuedDialog dialog) {
        }

        /**
         * The overlay was removed by {@link QueuedDialog#dismiss(boolean)}.
         */
        public void onDialogClosed(QueuedDialog dialog, boolean accepted) {
        }
    }

    public final DialogRequest request;
    private final QueuedDialogListener listener;
    private final Overlay overlay;

    /**
     * Shows the request over the activity's window.
     */
    public static QueuedDialog show(Activity activity, DialogRequest request, QueuedDialogListener listener) {
        // The activity also serves as the overlay's context.
        return new QueuedDialog(activity, activity.getWindow(), request, listener);
    }

    /**
     * Shows the request over the dialog's window.
     */
    public static QueuedDialog show(Dialog dialog, DialogRequest request, QueuedDialogListener listener) {
        // Uses the dialog's window, so the overlay covers only that dialog's decor view.
        return new QueuedDialog(dialog.getContext(), dialog.getWindow(), request, listener);
    }

    private QueuedDialog(Context context, Window window, DialogRequest request, QueuedDialogListener listener) {
        this.request = request;
        this.listener = listener;
        // request and listener are assigned first because the Overlay constructor reads request
        // fields.
        overlay = new Overlay(context);
        // The decor view is cast to ViewGroup so the overlay can be added as a child that fills
        // it.
        ViewGroup decor = (ViewGroup) window.getDecorView();
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Lay the overlay out now if the window has its size, so it takes taps before the next
        // layout pass.
        if (decor.getWidth() > 0) {
            overlay.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            overlay.layout(0, 0, decor.getWidth(), decor.getHeight());
        }
        // Taking focus lets onKeyUp see Back; the overlay is focusable in touch mode, so this also
        // works after touch input.
        overlay.requestFocus();
    }

    /**
     * Removes the overlay and reports the close to the listener.
     *
     * @param accepted whether the dialog was accepted
     */
    public void dismiss(boolean accepted) {
        ViewGroup parent = (ViewGroup) overlay.getParent();
        // A second dismiss finds no parent and returns, so onDialogClosed is reported at most once
        // per attachment.
        if (parent == null) {
            return;
        }
        parent.removeView(overlay);
        listener.onDialogClosed(this, accepted);
    }

    private class Overlay extends View {
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Path dimPath = new Path();
        private final int[] targetLocation = new int[2];
        private final int[] ownLocation = new int[2];
        /**
         * Ring radius in pixels, fixed at construction.
         */
        private final float radius;
        /**
         * 16 dp, used as the gap between ring and title and as the side margin of the title.
         */
        private final int margin;
        private StaticLayout titleLayout;
        private float centerX;
        private float centerY;

        Overlay(Context context) {
            super(context);
            setFocusableInTouchMode(true);
            float density = getResources().getDisplayMetrics().density;
            radius = request.targetRadius * density;
            margin = Math.round(16 * density);
            int ringColor = request.ringColor != 0 ? ContextCompat.getColor(context, request.ringColor) : Color.WHITE;

            // Black, with the request's 0..1 opacity scaled to 0..255.
            dimPaint.setColor(Color.argb(Math.round(request.dimAlpha * 255), 0, 0, 0));
            // EVEN_ODD turns the circle added inside the rectangle into a hole, so the target
            // stays undimmed.
            dimPath.setFillType(Path.FillType.EVEN_ODD);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(3 * density);
            ringPaint.setColor(ringColor);
            if (request.drawShadow) {
                ringPaint.setShadowLayer(6 * density, 0, 2 * density, 0x80000000);
            }
            tintPaint.setColor(ringColor);
            // setAlpha replaces the colour's alpha with 0x40, so the tint is faint whatever
            // ringColor is.
            tintPaint.setAlpha(0x40);
            titlePaint.setColor(Color.WHITE);
            titlePaint.setTextSize(request.titleTextSize != 0
                    ? getResources().getDimension(request.titleTextSize)
                    : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
        }

        /**
         * The target's centre in this view's coordinates, from where both are in the window now.
         */
        private void locateTarget() {
            request.target.getLocationInWindow(targetLocation);
            getLocationInWindow(ownLocation);
            // Example: a 40x40 target at window (100,300) and the overlay at (0,20) give a centre
            // of (120,300).
            centerX = targetLocation[0] - ownLocation[0] + request.target.getWidth() / 2f;
            centerY = targetLocation[1] - ownLocation[1] + request.target.getHeight() / 2f;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Rebuilt on each size change, so the text wraps to the width minus both margins.
            // Math.max keeps the width at 1 px or more when the view is narrower than two margins.
            titleLayout = new StaticLayout(request.title, titlePaint, Math.max(1, w - 2 * margin),
                    Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The target is located again on every draw, so each redraw places the ring where the
            // target is now.
            locateTarget();
            // the dark layer has a hole where the ring is
            dimPath.reset();
            dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            dimPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
            canvas.drawPath(dimPath, dimPaint);
            if (request.tintTarget) {
                canvas.drawCircle(centerX, centerY, radius, tintPaint);
            }
            canvas.drawCircle(centerX, centerY, radius, ringPaint);
            // titleLayout is null until the first size change.
            if (titleLayout != null) {
                // below the ring when the target is in the upper half, else above it
                float top = centerY < getHeight() / 2f
                        ? centerY + radius + margin
                        : centerY - radius - margin - titleLayout.getHeight();
                canvas.save();
                // The left margin matches the layout width of w - 2 * margin, so the centred text
                // sits in the middle of the view.
                canvas.translate(margin, top);
                titleLayout.draw(canvas);
                canvas.restore();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // every touch is taken, so nothing under the overlay reacts
            if (event.getAction() == MotionEvent.ACTION_UP) {
                locateTarget();
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                // Squared distances avoid a square root, and a tap exactly on the circle counts as
                // inside. Example: radius 88 and an offset of (60,60) give 7200 <= 7744, so the
                // tap is accepted.
                if (dx * dx + dy * dy <= radius * radius) {
                    listener.onDialogAccepted(QueuedDialog.this);
                } else if (request.cancelable) {
                    listener.onDialogFinished(QueuedDialog.this);
                } else {
                    listener.onDialogDismissed(QueuedDialog.this);
                }
            }
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Back on a request that is not cancelable falls through to the normal handling and
            // does not call onDialogDismissed.
            if (keyCode == KeyEvent.KEYCODE_BACK && request.cancelable) {
                listener.onDialogFinished(QueuedDialog.this);
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }
    }
}
