// Stand-in for com.xw.repo.BubbleSeekBar (a slider library not served anywhere reachable here):
// a plain SeekBar over a float range read from the layout (app:bsb_min, app:bsb_max,
// app:bsb_progress), with only the members the app calls. No bubble is drawn.
package com.xw.repo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.EvbeDor.cutoutpaste.R;

/**
 * Unlike the library's BubbleSeekBar, which extends View, this one is a SeekBar, so SeekBar's own
 * methods apply to it as well.
 */
public class BubbleSeekBar extends SeekBar {

    /**
     * Fires on every change (drag or setProgress); when the finger lifts, getProgressOnActionUp
     * and then getProgressOnFinally. The int is the float value rounded.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    // positions along the track between min and max
    private static final int STEPS = 1000;

    private final float min;
    private final float max;
    private float value;
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar);
        min = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        max = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        float start = a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, min);
        a.recycle();
        setMax(STEPS);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only a drag recomputes value, from one of 1001 track positions spaced (max -
                // min) / 1000 apart, for example 0.1 over 0..100. After setProgress, value keeps
                // the exact clamped float.
                if (fromUser) value = min + (max - min) * position / STEPS;
                notifyChanged();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener == null) return;
                listener.getProgressOnActionUp(BubbleSeekBar.this, Math.round(value), value);
                listener.getProgressOnFinally(BubbleSeekBar.this, Math.round(value), value);
            }
        });
        setProgress(start);
    }

    public void setProgress(float progress) {
        value = Math.max(min, Math.min(max, progress));
        int position = Math.round((value - min) / (max - min) * STEPS);
        // SeekBar reports nothing when the position stays the same
        if (position == getProgress()) notifyChanged();
        else super.setProgress(position);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    private void notifyChanged() {
        if (listener != null) listener.onProgressChanged(this, Math.round(value), value);
    }
}
