/*
 * Renders the polygon traced in CutFaceView as a soft-edged cut-out of the source bitmap, cropped
 * to the polygon and centred on white. onSizeChanged records the view size and calls initialize
 * once, which builds the cut-out through createCutout; setBlurRadius rebuilds it later.
 * createCutout reads the static points, offsets and scales of CutFaceView, so these must be set
 * before layout, and it leaves displayMatrix ready for onDraw.
 */
package com.EvbeDor.cutoutpaste.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;

import com.EvbeDor.cutoutpaste.model.Coordinate;

/**
 * Shows the cut-out region of sourceBitmap on white. It is built from the shared CutFaceView points
 * and rebuilt whenever the blur radius changes.
 */
public class CutoutPreview extends AppCompatImageView {

    private Bitmap sourceBitmap;
    /**
     * Cropped cut-out that onDraw paints; null until the first createCutout call.
     */
    public Bitmap maskBitmap;
    private Matrix displayMatrix;

    private int viewWidth, viewHeight;

    private Paint layerPaint, bitmapPaint;
    private boolean ready;

    private int blurRadius = 5;

    public CutoutPreview(Context context, Bitmap originalBitmap, int blurRadius) {
        super(context);
        this.sourceBitmap = originalBitmap;
        this.blurRadius = blurRadius;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Without a source there is nothing to cut, so the view stays uninitialized and onDraw
        // draws nothing.
        if (sourceBitmap == null) return;

        viewWidth = w;
        viewHeight = h;
        // The ready flag limits setup to the first size change; later resizes only store the new
        // size and do not rebuild the cut-out or its fit matrix.
        if (!ready) initialize();
    }

    private void initialize() {
        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        layerPaint.setColor(Color.WHITE);
        setLayerType(LAYER_TYPE_HARDWARE, layerPaint);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskBitmap = createCutout();
        ready = true;
        invalidate();
    }

    /**
     * Rebuilds the bitmap and fit matrix at once, so it depends on the same CutFaceView state and
     * on the view size already recorded.
     */
    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        maskBitmap = createCutout();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(sourceBitmap == null || !ready) return;
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(maskBitmap, displayMatrix, bitmapPaint);
    }


    private Bitmap createCutout() {

        // Starts fully transparent at the source's full size, so the path and the source are both
        // drawn in source pixel coordinates.
        Bitmap finalBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());

        Canvas canvas = new Canvas(finalBitmap);
        Paint p = new Paint();
        p.setAntiAlias(true);

        //build scaled path
        Path outlinePath = new Path();

        for(int i = 0; i < CutFaceView.points.size(); i++) {
            // Points are in CutFaceView space. Subtracting the offset makes them relative to the
            // displayed image.
            if (i == 0) outlinePath.moveTo(CutFaceView.points.get(i).x - CutFaceView.offsetX, CutFaceView.points.get(i).y - CutFaceView.offsetY);
            else outlinePath.lineTo(CutFaceView.points.get(i).x - CutFaceView.offsetX, CutFaceView.points.get(i).y - CutFaceView.offsetY);
        }

        Matrix sizingMatrix = new Matrix();
        // Dividing by the combined scale turns displayed coordinates into source pixels; for
        // example a point 250 px from the image edge with a combined scale of 0.5 lands at pixel
        // 500.
        float scaleInv = CutFaceView.viewScale * CutFaceView.previewScale;
        sizingMatrix.preScale(1f / scaleInv, 1f / scaleInv);
        outlinePath.transform(sizingMatrix);

        // A radius of 0 or less leaves the edge hard.
        if(blurRadius > 0) p.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        canvas.drawPath(outlinePath, p);

        // SRC_IN keeps source pixels only where the path was drawn, taking their alpha from it, so
        // the blurred edge fades the image out.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, new Matrix(), p);


        //crop bitmap to path extents
        int[] dimens = computeCropBounds(scaleInv, blurRadius, finalBitmap);

        // Indices 0 and 1 give the origin and 4 and 5 the size; the right and bottom values at 2
        // and 3 are not read here.
        Bitmap cropBitmap = Bitmap.createBitmap(finalBitmap, dimens[0], dimens[1], dimens[4], dimens[5]);

        //scale back to visually fit in the view
        Matrix fitMatrix = getImageMatrix();
        // setRectToRect replaces the matrix contents with a uniform scale that fits the crop
        // inside the view and centres it.
        fitMatrix.setRectToRect(new RectF(0, 0, cropBitmap.getWidth(), cropBitmap.getHeight()), new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        displayMatrix = fitMatrix;

        return cropBitmap;
    }

    /**
     * Returns {x, y, right, bottom, width, height} in source pixels: the rounded point bounds
     * widened by blurRadius on each side and clamped to the bitmap. For instance x values 100 to
     * 300 with radius 5 give left 95, right 305 and width 210.
     */
    public static int[] computeCropBounds(float scaleInv, int blurRadius, Bitmap bitmap) {
        //get bounds of path
        float minLeft = Float.MAX_VALUE;
        float minTop = Float.MAX_VALUE;
        float maxRight = Float.MIN_VALUE;
        float maxBottom = Float.MIN_VALUE;
        for(int i = 0; i < CutFaceView.points.size(); i++) {
            Coordinate c = CutFaceView.points.get(i);
            // Same transform as the path in createCutout, rounded per point.
            int cX = Math.round((c.x - CutFaceView.offsetX) / scaleInv);
            int cY = Math.round((c.y - CutFaceView.offsetY) / scaleInv);
            if(cX > maxRight) maxRight = cX;
            if(cX < minLeft) minLeft = cX;
            if(cY > maxBottom) maxBottom = cY;
            if(cY < minTop) minTop = cY;
        }

        //apply a margin of the blur radius for blur fidelity
        minLeft -= blurRadius;
        minTop -= blurRadius;
        maxRight += blurRadius;
        maxBottom += blurRadius;

        //check in range of original bitmap
        if(minLeft < 0) minLeft = 0;
        if(minTop < 0) minTop = 0;
        if(maxRight > bitmap.getWidth()) maxRight = bitmap.getWidth();
        if(maxBottom > bitmap.getHeight()) maxBottom = bitmap.getHeight();


        int cropX = Math.round(minLeft);
        int cropY = Math.round(minTop);
        int cropWidth = Math.round(maxRight - minLeft);
        int cropHeight = Math.round(maxBottom - minTop);
        return new int[] { cropX, cropY, Math.round(maxRight),  Math.round(maxBottom), cropWidth, cropHeight };
    }
}
