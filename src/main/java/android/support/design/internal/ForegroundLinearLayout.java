/*
 * Lays out children as a LinearLayoutCompat and paints one extra drawable over them after the
 * normal draw pass. The constructor reads the gravity, the drawable and the padding mode from the
 * style attributes, and the setters keep the drawable's callback and state in step with the view.
 * onLayout and onSizeChanged only raise foregroundBoundsChanged. The next draw then recomputes the
 * bounds from the current size, padding and gravity, so bounds are placed once per change rather
 * than on every frame.
 */
package android.support.design.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * Draws an optional foreground drawable on top of the children. Its bounds are placed by gravity
 * inside either the whole view or the padded area.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat {

    /**
     * The drawable painted over the children; null means nothing extra is drawn. Only
     * setForeground assigns it, so its callback and state handling always apply.
     */
    private Drawable foreground;

    /**
     * Gravity passed to Gravity.apply when the foreground bounds are computed. It starts as FILL,
     * which the constructor also uses as the fallback for the attribute.
     */
    private int foregroundGravity;

    /**
     * When true, the foreground covers the full view. When false, it is inset by the current
     * padding.
     */
    protected boolean mForegroundInPadding;

    /**
     * Dirty flag for the foreground bounds. Layout changes and size changes set it, and draw
     * clears it after recomputing the bounds.
     */
    boolean foregroundBoundsChanged;

    /**
     * Reused by draw as the container rectangle, so no Rect is allocated per frame.
     */
    private final Rect selfBounds;

    /**
     * Reused by draw to receive the gravity-positioned result that becomes the drawable bounds.
     */
    private final Rect overlayBounds;

    public ForegroundLinearLayout(Context context) {
        this(context, null);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.selfBounds = new Rect();
        this.overlayBounds = new Rect();
        // Defaults are assigned before the attributes are read, so they act as fallbacks for
        // attributes that are missing.
        this.foregroundGravity = Gravity.FILL;
        this.mForegroundInPadding = true;
        this.foregroundBoundsChanged = false;
        // defStyleRes is 0, so values come only from the attribute set, the theme and
        // defStyleAttr.
        TypedArray attributes = context.obtainStyledAttributes(attrs, android.support.design.R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
        // Read before the drawable because setForeground consults foregroundGravity. The attribute
        // value is stored as given, without the start/top fallback that setForegroundGravity adds.
        this.foregroundGravity = attributes.getInt(android.support.design.R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.foregroundGravity);
        Drawable drawable = attributes.getDrawable(android.support.design.R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        // The flag is only consulted in draw, so reading it after setForeground changes nothing
        // for the drawable itself.
        this.mForegroundInPadding = attributes.getBoolean(android.support.design.R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // Recycle only after the last attribute read. The TypedArray must not be used afterwards.
        attributes.recycle();
    }

    @Override
    public int getForegroundGravity() {
        return this.foregroundGravity;
    }

    /**
     * Example: Gravity.RIGHT alone has no vertical bits, so TOP is added and getForegroundGravity
     * then returns RIGHT | TOP. Gravity.FILL already carries bits for both axes and is stored as
     * is.
     */
    @Override
    public void setForegroundGravity(int foregroundGravity) {
        // An unchanged gravity returns early, so it does not trigger a relayout.
        if (this.foregroundGravity != foregroundGravity) {
            // fall back to start / top when no horizontal or vertical gravity is given
            if ((foregroundGravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.START;
            }
            if ((foregroundGravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                foregroundGravity |= Gravity.TOP;
            }
            this.foregroundGravity = foregroundGravity;
            if (this.foregroundGravity == Gravity.FILL && this.foreground != null) {
                this.foreground.getPadding(new Rect());
            }
            // requestLayout schedules a new layout pass; the stored gravity is only read when draw
            // recomputes the bounds.
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Without this check, invalidations coming from the foreground drawable would not redraw
        // this view.
        return super.verifyDrawable(drawable) || drawable == this.foreground;
    }

    /**
     * Lets the foreground skip running state transitions together with the layout's own drawables.
     */
    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.foreground != null) {
            this.foreground.jumpToCurrentState();
        }
    }

    /**
     * Pushes the view's current state set into the foreground, so a state-list drawable shows the
     * same state as the layout.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.foreground != null && this.foreground.isStateful()) {
            this.foreground.setState(getDrawableState());
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again is a no-op.
        if (this.foreground != drawable) {
            if (this.foreground != null) {
                // Detach the old drawable so its animations and invalidations no longer reach this
                // view.
                this.foreground.setCallback(null);
                // unscheduleDrawable drops any callbacks the old drawable had scheduled on this
                // view.
                unscheduleDrawable(this.foreground);
            }
            this.foreground = drawable;
            if (drawable != null) {
                // Drawing must be enabled, or draw may be skipped and the foreground would never
                // appear.
                setWillNotDraw(false);
                // The view becomes the callback, so invalidateSelf on the drawable passes
                // verifyDrawable and redraws this view.
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    // Syncs the new drawable with the current state right away instead of waiting
                    // for the next state change.
                    drawable.setState(getDrawableState());
                }
                if (this.foregroundGravity == Gravity.FILL) {
                    drawable.getPadding(new Rect());
                }
            } else {
                // With no foreground there is nothing extra to draw, so the draw pass may be
                // skipped again.
                setWillNotDraw(true);
            }
            requestLayout();
            // invalidate makes a removed or replaced drawable disappear even when the layout
            // itself does not change.
            invalidate();
        }
    }

    @Override
    public Drawable getForeground() {
        return this.foreground;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // changed is true when this view's position or size differs from the previous layout.
        super.onLayout(changed, left, top, right, bottom);
        // OR keeps a pending change. A later pass that reports no change before draw runs must not
        // clear the flag.
        this.foregroundBoundsChanged |= changed;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size always needs new bounds, whatever later layout passes report.
        this.foregroundBoundsChanged = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The foreground is drawn after super, so it sits above the children.
        super.draw(canvas);
        if (this.foreground != null) {
            Drawable drawable = this.foreground;
            // Bounds are only recomputed after a flagged change; otherwise the bounds set last
            // time are reused.
            if (this.foregroundBoundsChanged) {
                this.foregroundBoundsChanged = false;
                // Width and height come from the frame, so the container is in the view's own
                // coordinates starting at 0,0.
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                if (this.mForegroundInPadding) {
                    this.selfBounds.set(0, 0, width, height);
                } else {
                    // Example: a 300x200 view with padding 10 on every side gives the container
                    // (10,10,290,190).
                    this.selfBounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                // Gravity.apply fits the intrinsic size into selfBounds. Example: a 20x20 drawable
                // with RIGHT | TOP in a 100x80 view using the full view gives (80,0,100,20); with
                // FILL it stretches to (0,0,100,80).
                Gravity.apply(this.foregroundGravity, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), this.selfBounds, this.overlayBounds);
                drawable.setBounds(this.overlayBounds);
            }
            // Drawn on every frame, whether or not the bounds were just recomputed.
            drawable.draw(canvas);
        }
    }

    /**
     * Forwards touch hotspots, so a ripple in the foreground starts from the touch point.
     */
    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (this.foreground != null) {
            this.foreground.setHotspot(x, y);
        }
    }
}
