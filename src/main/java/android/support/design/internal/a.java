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
public class a extends LinearLayoutCompat {

    private Drawable c;

    /**
     * Gravity passed to Gravity.apply when the foreground bounds are computed. It starts as 119,
     * which the constructor also uses as the fallback for the attribute.
     */
    private int f_4;

    /**
     * When true, the foreground covers the full view. When false, it is inset by the current
     * padding.
     */
    protected boolean a_5;

    /**
     * Dirty flag for the foreground bounds. Layout changes and size changes set it, and draw
     * clears it after recomputing the bounds.
     */
    boolean b_4;

    /**
     * Reused by draw as the container rectangle, so no Rect is allocated per frame.
     */
    private final Rect d_4;

    /**
     * Reused by draw to receive the gravity-positioned result that becomes the drawable bounds.
     */
    private final Rect e_4;

    public a(Context context) {
        this(context, null);
    }

    public a(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public a(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.d_4 = new Rect();
        this.e_4 = new Rect();
        // Defaults are assigned before the attributes are read, so they act as fallbacks for
        // attributes that are missing.
        this.f_4 = 119;
        this.a_5 = true;
        this.b_4 = false;
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, android.support.design.R.styleable.ForegroundLinearLayout, i, 0);
        this.f_4 = obtainStyledAttributes.getInt(android.support.design.R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.f_4);
        Drawable drawable = obtainStyledAttributes.getDrawable(android.support.design.R.styleable.ForegroundLinearLayout_android_foreground);
        if (drawable != null) {
            setForeground(drawable);
        }
        this.a_5 = obtainStyledAttributes.getBoolean(android.support.design.R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
        // Recycle only after the last attribute read. The TypedArray must not be used afterwards.
        obtainStyledAttributes.recycle();
    }

    @Override
    public int getForegroundGravity() {
        return this.f_4;
    }

    @Override
    public void setForegroundGravity(int i) {
        // An unchanged gravity returns early, so it does not trigger a relayout.
        if (this.f_4 != i) {
            // fall back to start / top when no horizontal or vertical gravity is given
            if ((8388615 & i) == 0) {
                i |= 8388611;
            }
            if ((i & 112) == 0) {
                i |= 48;
            }
            this.f_4 = i;
            if (this.f_4 == 119 && this.c != null) {
                this.c.getPadding(new Rect());
            }
            requestLayout();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        // Without this check, invalidations coming from the foreground drawable would not redraw
        // this view.
        return super.verifyDrawable(drawable) || drawable == this.c;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (this.c != null) {
            this.c.jumpToCurrentState();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (this.c != null && this.c.isStateful()) {
            this.c.setState(getDrawableState());
        }
    }

    @Override
    public void setForeground(Drawable drawable) {
        // Setting the same drawable again is a no-op.
        if (this.c != drawable) {
            if (this.c != null) {
                // Detach the old drawable so its animations and invalidations no longer reach this
                // view.
                this.c.setCallback(null);
                unscheduleDrawable(this.c);
            }
            this.c = drawable;
            if (drawable != null) {
                // Drawing must be enabled, or draw may be skipped and the foreground would never
                // appear.
                setWillNotDraw(false);
                drawable.setCallback(this);
                if (drawable.isStateful()) {
                    drawable.setState(getDrawableState());
                }
                if (this.f_4 == 119) {
                    drawable.getPadding(new Rect());
                }
            } else {
                setWillNotDraw(true);
            }
            requestLayout();
            invalidate();
        }
    }

    @Override
    public Drawable getForeground() {
        return this.c;
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        super.onLayout(z, i, i2, i3, i4);
        // OR keeps a pending change. A later pass that reports no change before draw runs must not
        // clear the flag.
        this.b_4 |= z;
    }

    @Override
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        this.b_4 = true;
    }

    @Override
    public void draw(Canvas canvas) {
        // The foreground is drawn after super, so it sits above the children.
        super.draw(canvas);
        if (this.c != null) {
            Drawable drawable = this.c;
            if (this.b_4) {
                this.b_4 = false;
                Rect rect = this.d_4;
                Rect rect2 = this.e_4;
                int width = getRight() - getLeft();
                int height = getBottom() - getTop();
                if (this.a_5) {
                    rect.set(0, 0, width, height);
                } else {
                    // Example: a 300x200 view with padding 10 on every side gives the container
                    // (10,10,290,190).
                    rect.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
                }
                Gravity.apply(this.f_4, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), rect, rect2);
                drawable.setBounds(rect2);
            }
            drawable.draw(canvas);
        }
    }

    @Override
    public void drawableHotspotChanged(float f2, float f3) {
        super.drawableHotspotChanged(f2, f3);
        if (this.c != null) {
            this.c.setHotspot(f2, f3);
        }
    }
}
