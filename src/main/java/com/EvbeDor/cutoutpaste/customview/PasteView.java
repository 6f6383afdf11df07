/*
 * Lets the user stack cutout bitmaps, emoji and outlined text as movable layers over a base image
 * and save the composite as a PNG. Layers sit in a list in z-order, and the last entry is the top
 * layer. Every layer below the top is cached in an overlay bitmap, so each frame draws only that
 * cache plus the live top layer and the selection outline and handles. Touch handling picks a drag
 * mode on finger-down, rebuilds the layer's matrix from a saved starting matrix on each move, and
 * makes the touched layer the selection on finger-up. The host activity's top buttons and seek
 * bars are driven from here, and saving runs a background task that composites all layers onto a
 * copy of the base bitmap.
 */
package com.EvbeDor.cutoutpaste.customview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.activity.AddTextActivity;
import com.EvbeDor.cutoutpaste.activity.FinalPasteActivity;
import com.EvbeDor.cutoutpaste.activity.PasteFaceNewActivity;
import com.EvbeDor.cutoutpaste.model.Coordinate;
import com.EvbeDor.cutoutpaste.model.CutoutSprite;
import com.EvbeDor.cutoutpaste.model.OutlinedText;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import io.github.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as its own touch listener, so gestures arrive through onTouch and not through
 * onTouchEvent overrides.
 */
public class PasteView extends AppCompatImageView implements View.OnTouchListener
{
    /**
     * Drag modes are set on finger-down, on second-finger-down and on finger-up, and are read on
     * each move to choose which transform to rebuild.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int PINCH_ZOOM = 2;
    private static final int DRAG_ROTATE = 3;
    private static final int SCALE_WIDTH = 4;
    private static final int SCALE_HEIGHT = 5;

    /**
     * Two finger-ups on the same layer within 220 ms count as a double tap, which opens the
     * remove-layer dialog.
     */
    private final long doubleTapInterval = 220;
    private final String outOfMemoryMessage = getContext().getString(R.string.notice_out_off_memory_message_add);
    private final String failedAddMessage = getContext().getString(R.string.failed_add_bitmap_message);
    /**
     * The large radius is used for the corner handle and for every hit test, which accepts touches
     * within twice this radius, 46 px, of a handle centre.
     */
    private final long largeHandleRadius = 23;
    private final long smallHandleRadius = 18;
    private final float minPinchDistance = 10f; //minimum allowed distance between two fingers in multitouch
    /**
     * Captured on the first onDraw, when the view has been laid out and the base image is
     * positioned.
     */
    public Matrix imageMatrix;
    private PasteFaceNewActivity activity;
    /**
     * State for isDoubleTap: the time of the last finger-up and whether it is still waiting for a
     * second one.
     */
    long tapTime;
    boolean tapPending;
    private Paint strokePaint;
    private Paint handlePaint;
    private int tapCount = 0;
    /**
     * Z-ordered layers; index 0 is drawn first, and a touched layer is moved to the end so it is
     * drawn on top.
     */
    private ArrayList<CutoutSprite> layers;
    private Matrix tempMatrix = new Matrix();
    private Paint erasePaint;
    private Paint textPaint;
    private Paint bitmapPaint;
    private Bitmap baseBitmap;
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    private SharedPreferences preferences;
    /**
     * Read from the "image_quality" preference string; a non-numeric value makes parseInt throw
     * during construction.
     */
    private int imageQuality;
    private Coordinate handlePoint = new Coordinate();
    private Coordinate centerPoint = new Coordinate();
    private float startDistance = 0;
    private float startAngle = 0;
    /**
     * Layer under the current gesture; set on finger-down and cleared when the last finger lifts,
     * so it is null between gestures.
     */
    private CutoutSprite touchedLayer;
    /**
     * Persistent selection that the delete, copy, flip, filter and edit actions work on; it
     * survives between gestures.
     */
    private CutoutSprite selectedLayer;
    /**
     * Centre of the layer when a handle was grabbed; rotation angles and scale distances are
     * measured from it.
     */
    private PointF startPoint = new PointF();
    private PointF lastPoint = new PointF();
    /**
     * Midpoint between the first two pointers, used as the pinch scaling pivot and as the
     * translation reference.
     */
    private PointF pinchMidpoint = new PointF();
    /**
     * The layer whose handles were drawn last: the touched layer during a gesture, otherwise the
     * selected one.
     */
    private CutoutSprite controlLayer;
    /**
     * Finger distance at the second finger's touch-down; the initial 1 is replaced before any
     * pinch scale uses it.
     */
    private float pinchStartDistance = 1;
    private float startRotation = 0;
    private float currentRotation = 0;
    /**
     * Non-null only while a second finger is down, which enables two-finger rotation on moves.
     */
    private float[] touchCoords = null;
    /**
     * Rectangle covered by the base image on screen; everything outside it is painted over in
     * onDraw.
     */
    private RectF imageBounds;
    /**
     * Values of the image matrix; its translation is the origin for new layers, and the whole
     * array is passed to drawScaled when saving.
     */
    private float[] matrixValues;
    private float[] inverseMatrixValues;
    float[] tempValues = new float[16];
    private int dragMode = NONE;
    /**
     * Last finger position; for a lifted small layer it is the far end of the guide line drawn
     * from the layer's centre.
     */
    private float downX;
    private float downY;
    private Context context;
    /**
     * Glide target for loadFromFile; a loaded bitmap becomes a new layer, and a failure is logged
     * and shown as a toast.
     */
    SimpleTarget<Bitmap> imageTarget = new SimpleTarget<Bitmap>() {
        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            super.onLoadFailed(e, errorDrawable);
            e.printStackTrace();
            CrashReporter.logError("failed load face layer using glide", e);
            Toast.makeText(context, failedAddMessage, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            try {
                // Copied as mutable in the bitmap's own config so the layer owns a bitmap that can
                // be drawn into.
                addBitmapLayer(resource.copy(resource.getConfig(), true));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On running out of memory, Glide is asked to release its caches before the user
                // is told.
                Glide.with(context.getApplicationContext()).onLowMemory();
                Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Time a small layer was lifted; a finger-up within liftRevertWindow (440 ms) of it moves the
     * drawn layer back down 160 px.
     */
    private long liftTime = 0;
    private int liftRevertWindow = 440;
    /**
     * True while a small layer is being dragged in lifted form; it hides the handles and shows the
     * guide line instead.
     */
    private boolean smallLayerLifted;
    /**
     * Extra pixels added to handle hit points of small layers, so their handles are hit slightly
     * further out than they are drawn.
     */
    private float smallLayerHandleOffset = 25;


    public PasteView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    /**
     * Sets up focus and the touch listener, reads the quality preference, and builds every paint
     * and the scale icon before any drawing.
     */
    private void initView() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        imageQuality = Integer.parseInt(preferences.getString("image_quality", "90"));

        layers = new ArrayList<>();

        tempMatrix = new Matrix();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(2.6f);
        strokePaint.setColor(Color.WHITE);

        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);

        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2f);
        // Same colour as the outline drawn around the touched layer in onDraw.
        guidePaint.setColor(Color.argb(0xff, 0x0a, 0xdc, 0x0a));
        guideDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guideDotPaint.setAntiAlias(true);
        guideDotPaint.setColor(Color.argb(0xff, 0x0a, 0xdc, 0x0a));

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(getResources().getColor(R.color.color_paste_icon_button));
        
        scaleIcon = ContextCompat.getDrawable(getContext(), R.drawable.sticker_ic_scale_white_18dp);
        // Icon bounds at its intrinsic size; drawSelectionHandles positions it with a matrix
        // instead of moving these bounds.
        scaleIconBounds = new Rect(0, 0, scaleIcon.getIntrinsicWidth(), scaleIcon.getIntrinsicHeight());
        
        // The view must be created with a PasteFaceNewActivity context, otherwise this cast throws
        // ClassCastException.
        activity = (PasteFaceNewActivity) context;

        matrixValues = new float[9];
        inverseMatrixValues = new float[9];

    }

    /**
     * Shows the host activity's interstitial only if it has finished loading; otherwise nothing
     * happens.
     */
    private void showAd() {
        if (activity.interstitialAd.isLoaded()) {
            activity.interstitialAd.show();
        }
    }

    /**
     * Decodes the file as ARGB_8888 with both disk and memory caches skipped, then hands the
     * result to imageTarget.
     */
    public void loadFromFile(final String filePath) {
        Glide.with(context.getApplicationContext()).load(new File(filePath)).asBitmap().format(DecodeFormat.PREFER_ARGB_8888).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageTarget);
    }

    /**
     * New layers start at the image's top-left corner; before the first onDraw the values are
     * zero, so the layer starts at the view origin.
     */
    public void addBitmapLayer(Bitmap newBitmap) {
        try {
            Matrix transform = new Matrix();
            transform.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            layers.add(new CutoutSprite(newBitmap, transform));
            selectedLayer = layers.get(layers.size() - 1);
            // The new layer is now on top, so the layer it covered is drawn into the overlay
            // cache; the cache holds every layer but the top one.
            cachePreviousLayer();
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            CrashReporter.logError("error adding bitmap layer on paste menu", e);
        }
    }

    /**
     * Adds a copy of the given layer on top, selects it and copies its brightness, contrast and
     * saturation to the seek bars.
     */
    public void addLayer(CutoutSprite duplicated) {
        try {
            layers.add(new CutoutSprite(duplicated));
            selectedLayer = layers.get(layers.size() - 1);
            updateAdjustSliders();
            cachePreviousLayer();
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            CrashReporter.logError("error adding bitmap layer on paste menu", e);
        }
    }

    public void addEmoji(Emojicon addedEmoji) {
        try {
            Matrix transform = new Matrix();
            transform.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            // The emoji is rendered to a bitmap at text size 150, so it behaves like any other
            // bitmap layer afterwards.
            layers.add(new CutoutSprite(renderTextBitmap(addedEmoji.getEmoji()), transform));
            selectedLayer = layers.get(layers.size() - 1);
            cachePreviousLayer();
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public void addTextLayer(OutlinedText text) {
        try {
            Matrix transform = new Matrix();
            transform.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            layers.add(new CutoutSprite(text, transform));
            selectedLayer = layers.get(layers.size() - 1);
            cachePreviousLayer();
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces the text of the selected layer, or adds a new text layer at the image origin when
     * nothing is selected; the whole cache is rebuilt either way.
     */
    public void applyText(OutlinedText text) {
        if (selectedLayer != null) {
            selectedLayer.setSource(text);
        } else {
            Matrix transform = new Matrix();
            transform.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            layers.add(new CutoutSprite(text, transform));
            selectedLayer = layers.get(layers.size() - 1);
        }
        redrawLayersCache();
        invalidate();
    }

    private Paint guidePaint;
    private Paint guideDotPaint;
    private Drawable scaleIcon;
    private Rect scaleIconBounds;

    /**
     * Squared-distance test against the corner anchor: with the 23 px radius the limit is 46
     * squared, 2116, so a touch 30 px right and 30 px down (1800) hits.
     */
    protected boolean hitTestScaleHandle(MotionEvent event) {
        if (selectedLayer != null) {
            Coordinate point = selectedLayer.getBottomAnchor();
            // Small layers have their corner handle hit point moved 25 px further out on both
            // axes.
            if (selectedLayer.isSmall()) {
                point.x += smallLayerHandleOffset;
                point.y += smallLayerHandleOffset;
            }
            float dx = point.x - event.getX();
            float dy = point.y - event.getY();
            return (dx * dx) + (dy * dy) <= Math.pow(largeHandleRadius * 2, 2.0);
        }
        return false;
    }

    /**
     * Same 46 px test against the side anchor; small layers shift it 25 px along x only.
     */
    protected boolean hitTestWidthHandle(MotionEvent event) {
        if (selectedLayer != null) {
            Coordinate point = selectedLayer.getSideAnchor();
            if (selectedLayer.isSmall()) {
                point.x += smallLayerHandleOffset;
            }
            float dx = point.x - event.getX();
            float dy = point.y - event.getY();
            return (dx * dx) + (dy * dy) <= Math.pow(largeHandleRadius * 2, 2.0);
        }
        return false;
    }

    /**
     * Same 46 px test against the bottom-centre anchor; small layers shift it 25 px along y only.
     */
    protected boolean hitTestHeightHandle(MotionEvent event) {
        if (selectedLayer != null) {
            Coordinate point = selectedLayer.getBottomCenter();
            if (selectedLayer.isSmall()) {
                point.y += smallLayerHandleOffset;
            }
            float dx = point.x - event.getX();
            float dy = point.y - event.getY();
            return (dx * dx) + (dy * dy) <= Math.pow(largeHandleRadius * 2, 2.0);
        }
        return false;
    }

    /**
     * Bitmap size comes from font metrics: width is the measured text plus 1 and height is ascent
     * plus descent plus 1, so an empty string still gives a 1 px wide bitmap.
     */
    public Bitmap renderTextBitmap(String string) {
        textPaint.setTextSize(150);
        // Ascent is negative, so its negation puts the baseline low enough for the tallest glyph
        // to fit from y = 0.
        float baseline = -textPaint.ascent();
        int width = (int) (textPaint.measureText(string) + 1);
        int height = (int) (baseline + textPaint.descent() + 1);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        canvas.drawText(string, 0, baseline, textPaint);
        return image;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Done once: the image matrix and its screen bounds are read on the first frame, when
        // layout has placed the image.
        if (this.imageMatrix == null) {
            this.imageMatrix = this.getImageMatrix();
            imageMatrix.getValues(matrixValues);
            // The bounds assume the image is centred, using the same margin on both sides of each
            // axis.
            imageBounds = new RectF(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], getWidth() - matrixValues[Matrix.MTRANS_X], getHeight() - matrixValues[Matrix.MTRANS_Y]);
        }

        if (layers == null || layers.size() <= 0) return;

        // The overlay already holds every layer below the top, so only the top layer is drawn live
        // each frame.
        if (overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
        }

        layers.get(layers.size() - 1).draw(canvas);

        strokePaint.setColor(Color.argb(0xff, 0x0a, 0xdc, 0x0a));

        // During a gesture the touched layer gets the highlight outline, and its handles are shown
        // unless it is a lifted small layer.
        if (touchedLayer != null) {
            canvas.drawLines(touchedLayer.getCornerPoints(), strokePaint);
            if (!smallLayerLifted) {
                drawSelectionHandles(canvas);
            }
            drawControls(canvas);
        } else {
            activity.setTopButtonVisible("all", false);
        }

        strokePaint.setColor(Color.WHITE);

        boolean drawSelectionEnabled = false;
        if (touchedLayer == null && selectedLayer != null) {
            drawSelectionEnabled = true;
            canvas.drawLines(selectedLayer.getCornerPoints(), strokePaint);
            // text layers (mode 0) can be edited, other layers can be flipped and filtered
            if (selectedLayer.mode == 0) {
                activity.setTopButtonVisible("delete", true);
                activity.setTopButtonVisible("copy", true);
                activity.setTopButtonVisible("edit", true);
            } else {
                activity.setTopButtonVisible("delete", true);
                activity.setTopButtonVisible("copy", true);
                activity.setTopButtonVisible("flip", true);
                activity.setTopButtonVisible("filter", true);
            }

            drawSelectionHandles(canvas);
        } else {
            activity.setTopButtonVisible("all", false);
        }

        // Paints over everything outside the image area, which hides any part of a layer hanging
        // past the image edges.
        canvas.clipRect(imageBounds, Region.Op.DIFFERENCE);

        // API 18 and below fill the margin with transparent colour; newer versions fill it with
        // black.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            canvas.drawColor(Color.TRANSPARENT);
        } else {
            canvas.drawColor(Color.BLACK);
        }

        // The outline, handles and guide are drawn again after the margin fill so they stay
        // visible where they extend past the image.
        if (touchedLayer != null) {
            strokePaint.setColor(Color.argb(0xff, 0x0a, 0xdc, 0x0a));
            canvas.drawLines(touchedLayer.getCornerPoints(), strokePaint);

            if (!smallLayerLifted) {
                drawSelectionHandles(canvas);
            }
            drawControls(canvas);
        } else if (drawSelectionEnabled) {
            canvas.drawLines(selectedLayer.getCornerPoints(), strokePaint);
            drawSelectionHandles(canvas);
        }
    }

    /**
     * Draws a dot at the lifted layer's centre and a line from it to the finger, linking the
     * raised layer to the touch point.
     */
    private void drawControls(Canvas canvas) {
        if (smallLayerLifted) {
            handlePoint = touchedLayer.getCenterPoint();
            canvas.drawCircle(handlePoint.x, handlePoint.y, 3, guideDotPaint);
            canvas.drawLine(handlePoint.x, handlePoint.y, downX, downY, guidePaint);
        }
    }

    /**
     * Draws the corner, side and bottom handles of the touched layer, or of the selected one when
     * no gesture is active, and puts the scale icon on the corner handle.
     */
    private void drawSelectionHandles(Canvas canvas) {
        if (selectedLayer == null && touchedLayer == null) return;

        if (touchedLayer != null) {
            controlLayer = touchedLayer;
        } else {
            controlLayer = selectedLayer;
        }
        
        handlePoint = controlLayer.getBottomAnchor();
        canvas.drawCircle(handlePoint.x, handlePoint.y, largeHandleRadius, handlePaint);

        handlePoint = controlLayer.getSideAnchor();
        canvas.drawCircle(handlePoint.x, handlePoint.y, smallHandleRadius, handlePaint);

        handlePoint = controlLayer.getBottomCenter();
        canvas.drawCircle(handlePoint.x, handlePoint.y, smallHandleRadius, handlePaint);

        // The icon is turned to match the layer's right edge; for an upright layer with top-right
        // (100, 0) and bottom-right (100, 50) the angle is atan2(-50, 0), -90 degrees.
        float angle = angleBetween(controlLayer.getTopRight().x, controlLayer.getTopRight().y, controlLayer.getBottomRight().x, controlLayer.getBottomRight().y);
        canvas.save();
        canvas.concat(controlLayer.buildRotationMatrix(scaleIcon, angle));
        scaleIcon.setBounds(scaleIconBounds);
        scaleIcon.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.baseBitmap = bm;
    }

    /**
     * Searches from the top layer down so the visually topmost hit wins, and moves that layer to
     * the end of the list.
     */
    private CutoutSprite takeLayerAt(float x, float y) {
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (layers.get(i).containsPoint(x, y)) {
                CutoutSprite layer = layers.get(i);
                moveLayerToTop(layers, i);
                return layer;
            }
        }
        return null;
    }

    /**
     * Opens the text editor with the selected layer's text settings, request code 2; selectedLayer
     * and its source must be non-null.
     */
    public void editSelectedText() {
        Intent intent = new Intent(context, AddTextActivity.class);
        OutlinedText text = selectedLayer.source;
        intent.putExtra("imageURI", activity.imageUri);
        intent.putExtra("type", 1);
        intent.putExtra("text", text.text);
        intent.putExtra("textAlign", text.align);
        intent.putExtra("textFont", text.fontPath);
        intent.putExtra("textColor", text.fillColor);
        intent.putExtra("borderColor", text.strokeColor);
        intent.putExtra("strokeWidth", text.strokeWidth);
        activity.startActivityForResult(intent, 2);
    }

    public void flipLastTouched() {
        selectedLayer.flipHorizontal();
        invalidate();
    }

    /**
     * Bubbles the layer to the end by adjacent swaps, keeping the others in order: [A, B, C, D]
     * with i = 1 becomes [A, C, D, B].
     */
    private void moveLayerToTop(List<CutoutSprite> layers, int i) {
        while (i < layers.size() - 1) {
            CutoutSprite oldTop = layers.get(i);
            layers.set(i, layers.get(i + 1));
            layers.set(i + 1, oldTop);
            i = i + 1;
        }
    }

    /**
     * After removal the new top layer becomes the selection, and the cache is rebuilt because the
     * top layer changed.
     */
    public void deleteSelected() {
        layers.remove(selectedLayer);
        activity.setTopButtonVisible("all", false);
        if (layers.size() > 0) {
            selectedLayer = layers.get(layers.size() - 1);
        } else {
            selectedLayer = null;
        }
        redrawLayersCache();
        invalidate();
    }

    /**
     * The list is empty after clear, so the selection always ends up null here and the cache is
     * wiped.
     */
    public void clearLayers() {
        layers.clear();
        activity.setTopButtonVisible("all", false);
        if (layers.size() > 0) {
            selectedLayer = layers.get(layers.size() - 1);
        } else {
            selectedLayer = null;
        }
        redrawLayersCache();
        invalidate();
    }

    public void duplicateSelected() {
        addLayer(selectedLayer);
    }

    /**
     * Recycles every layer bitmap, the base bitmap and the bitmaps behind the touched, selected
     * and control layers, then drops those references.
     */
    public void releaseResources() {
        CutoutSprite.recycleAll(layers);
        if (baseBitmap != null) baseBitmap.recycle();
        if (touchedLayer != null) {
            touchedLayer.recycle();
            touchedLayer = null;
        }
        if (selectedLayer != null) {
            selectedLayer.recycle();
            selectedLayer = null;
        }
        if (controlLayer != null) {
            controlLayer.recycle();
            controlLayer = null;
        }
    }

    /**
     * On confirmation the selected layer is drawn into the cache, the selection is cleared so no
     * outline shows, and saving starts on a background task.
     */
    public void confirmSave() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        drawLayerToCache(selectedLayer);
                        selectedLayer = null;
                        activity.resetOptionPanels();
                        new SaveImageTask().execute(new Bitmap[]{baseBitmap});
                        invalidate();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.cancel();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.confirm_save_image)).setPositiveButton(context.getString(R.string.dialog_yes), dialogClickListener)
                .setNegativeButton(context.getString(R.string.dialog_keep_editing), dialogClickListener).show().setCancelable(true);
    }

    public void confirmClearAll() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        clearLayers();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.cancel();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.confirm_remove_all_image_layer_paste)).setPositiveButton(context.getString(R.string.dialog_yes), dialogClickListener)
                .setNegativeButton(context.getString(R.string.dialog_no), dialogClickListener).show().setCancelable(true);
    }

    public void confirmRemoveLayer() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteSelected();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.cancel();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.confirm_remove_image_layer_paste)).setPositiveButton(context.getString(R.string.dialog_yes), dialogClickListener)
                .setNegativeButton(context.getString(R.string.dialog_no), dialogClickListener).show().setCancelable(true);
    }

    /**
     * Handle hits are checked before layer hits; a move rebuilds baseMatrix from initialMatrix,
     * and the drawn matrix is copied from baseMatrix after every event. Always returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (selectedLayer != null) {
                    // Handles belong to the selected layer, so a touch on a handle grabs that
                    // layer even where another layer lies on top.
                    if (hitTestScaleHandle(event) || hitTestWidthHandle(event) || hitTestHeightHandle(event)) {
                        downX = event.getX();
                        downY = event.getY();
                        lastPoint.set(event.getX(), event.getY());
                        touchCoords = null;
                        // The corner handle wins when handles overlap, then the side handle, then
                        // the bottom one.
                        if (hitTestScaleHandle(event)) {
                            dragMode = DRAG_ROTATE;
                        } else if (hitTestWidthHandle(event)) {
                            dragMode = SCALE_WIDTH;
                        } else if (hitTestHeightHandle(event)) {
                            dragMode = SCALE_HEIGHT;
                        }
                        touchedLayer = selectedLayer;
                        startPoint = touchedLayer.getCenter();
                        // Starting distance and angle from the layer centre; later moves scale by
                        // the ratio to this distance and rotate by the angle difference.
                        startDistance = distance(startPoint.x, startPoint.y, downX, downY);
                        startAngle = angleBetween(startPoint.x, startPoint.y, downX, downY);
                        touchedLayer.initialMatrix.set(touchedLayer.baseMatrix);
                        return false;
                    }
                }

                touchedLayer = takeLayerAt(event.getX(), event.getY());
                if (touchedLayer != null) {

                    // A different layer moved to the top, so the cache is rebuilt to hold the
                    // previous top and drop the new one.
                    if (selectedLayer != touchedLayer) {
                        redrawLayersCache();
                    }

                    touchedLayer.initialMatrix.set(touchedLayer.baseMatrix);

                    smallLayerLifted = touchedLayer.isSmall();
                    if (smallLayerLifted) {
                        // small layers are lifted above the finger so they stay visible while dragging
                        liftTime = SystemClock.uptimeMillis();
                        touchedLayer.matrix.postTranslate(0, -160);
                        // Setting lastPoint 160 px below the finger makes each move's translation
                        // include -160, so the small layer is drawn above the finger.
                        lastPoint.set(event.getX(), event.getY() + 160);
                        downX = event.getX();
                        downY = event.getY();
                    } else {
                        lastPoint.set(event.getX(), event.getY());
                    }

                    dragMode = DRAG;
                    touchCoords = null;
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchedLayer != null) {
                    if (smallLayerLifted) {
                        downX = event.getX();
                        downY = event.getY();
                    }

                    // Uniform scale and rotation about the layer centre: a grab 50 px from the
                    // centre dragged out to 100 px doubles the size.
                    if (dragMode == DRAG_ROTATE) {
                        float angle = angleBetween(startPoint.x, startPoint.y, event.getX(), event.getY());
                        float distance = distance(startPoint.x, startPoint.y, event.getX(), event.getY());
                        touchedLayer.baseMatrix.set(touchedLayer.initialMatrix);
                        touchedLayer.baseMatrix.postScale(distance / startDistance, distance / startDistance, startPoint.x, startPoint.y);
                        touchedLayer.baseMatrix.postRotate(angle - startAngle, startPoint.x, startPoint.y);
                    } else if (dragMode == SCALE_WIDTH) {
                        float angle = angleBetween(startPoint.x, startPoint.y, event.getX(), event.getY());
                        float distance = distance(startPoint.x, startPoint.y, event.getX(), event.getY());
                        touchedLayer.baseMatrix.set(touchedLayer.initialMatrix);
                        touchedLayer.baseMatrix.preScale(distance / startDistance, 1, touchedLayer.bitmap.getWidth() / 2, touchedLayer.bitmap.getHeight() / 2);
                        touchedLayer.baseMatrix.postRotate(angle - startAngle, startPoint.x, startPoint.y);
                    } else if (dragMode == SCALE_HEIGHT) {
                        float angle = angleBetween(startPoint.x, startPoint.y, event.getX(), event.getY());
                        float distance = distance(startPoint.x, startPoint.y, event.getX(), event.getY());
                        touchedLayer.baseMatrix.set(touchedLayer.initialMatrix);
                        touchedLayer.baseMatrix.preScale(1, distance / startDistance, touchedLayer.bitmap.getWidth() / 2, touchedLayer.bitmap.getHeight() / 2);
                        touchedLayer.baseMatrix.postRotate(angle - startAngle, startPoint.x, startPoint.y);
                    } else if (dragMode == DRAG) {
                        touchedLayer.baseMatrix.set(touchedLayer.initialMatrix);
                        float dx = event.getX(0) - lastPoint.x;
                        float dy = event.getY(0) - lastPoint.y;
                        touchedLayer.baseMatrix.postTranslate(dx, dy);
                    } else if (dragMode == PINCH_ZOOM) {
                        float newDistance = pointerDistance(event);
                        if (newDistance > minPinchDistance) {
                            // Scales about the stored midpoint, then refreshes the midpoint and
                            // translates by how far it has moved from the pinch start.
                            touchedLayer.baseMatrix.set(touchedLayer.initialMatrix);
                            // pinchStartDistance holds the finger distance at the second finger's
                            // touch-down. Fingers that started 200 px apart and are now 300 px
                            // apart give a scale of 1.5. Distances of 10 px or less are skipped to
                            // avoid extreme ratios.
                            float scale = (newDistance / pinchStartDistance);
                            touchedLayer.baseMatrix.postScale(scale, scale, pinchMidpoint.x, pinchMidpoint.y);
                            midpoint(pinchMidpoint, event);
                            touchedLayer.baseMatrix.postTranslate(pinchMidpoint.x - lastPoint.x, pinchMidpoint.y - lastPoint.y);
                        }
                        // Adds the change in the angle of the line between the two fingers,
                        // rotating about the layer's top-left offset plus its half-size scaled by
                        // MSCALE_X on both axes.
                        if (touchCoords != null && event.getPointerCount() == 2) {
                            currentRotation = pointerAngle(event);
                            float rotation = currentRotation - startRotation;

                            float values[] = new float[9];
                            touchedLayer.baseMatrix.getValues(values);
                            float tx = values[Matrix.MTRANS_X];
                            float ty = values[Matrix.MTRANS_Y];
                            float sx = values[Matrix.MSCALE_X];
                            float xc = (touchedLayer.bitmap.getWidth() / 2) * sx;
                            float yc = (touchedLayer.bitmap.getHeight() / 2) * sx;

                            touchedLayer.baseMatrix.postRotate(rotation, tx + xc, ty + yc);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchedLayer != null) {
                    // The initial matrix and reference point are taken again here so the pinch
                    // starts from the layer's current transform.
                    lastPoint.set(event.getX(event.getPointerCount() - 1), event.getY(event.getPointerCount() - 1));
                    pinchStartDistance = pointerDistance(event);
                    // Pinch mode starts only when the fingers are more than 10 px apart; closer
                    // fingers keep the current mode.
                    if (pinchStartDistance > minPinchDistance) {
                        touchedLayer.initialMatrix.set(touchedLayer.baseMatrix);
                        pinchMidpoint = midpoint(pinchMidpoint, event);
                        lastPoint.set(pinchMidpoint.x, pinchMidpoint.y);
                        dragMode = PINCH_ZOOM;
                    }
                    // Any second finger enables rotation, even when the pinch distance was too
                    // small to switch modes.
                    touchCoords = new float[4];
                    touchCoords[0] = event.getX(0);
                    touchCoords[1] = event.getX(1);
                    touchCoords[2] = event.getY(0);
                    touchCoords[3] = event.getY(1);
                    startRotation = pointerAngle(event);
                }
                break;
            // getPointerCount still counts the lifting finger, so 1 means the last finger is up
            // and 2 means one finger is left.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() == 1) {
                    if (isDoubleTap()) {
                        confirmRemoveLayer();
                    }
                }
                // The gesture's layer becomes the selection, which is null when the touch started
                // on a handle of nothing.
                selectedLayer = touchedLayer;
                if (touchedLayer != null) {
                    if (event.getPointerCount() == 1) {
                        // A small layer released within 440 ms of being lifted is moved back down
                        // the 160 px it was raised.
                        if (smallLayerLifted && SystemClock.uptimeMillis() - liftTime < liftRevertWindow) {
                            touchedLayer.matrix.postTranslate(0, 160);
                        }
                        touchedLayer = null;
                        dragMode = NONE;
                        touchCoords = null;
                        smallLayerLifted = false;
                    } else if (event.getPointerCount() == 2) {
                        touchedLayer.initialMatrix.set(touchedLayer.baseMatrix);
                        // The remaining finger is the one whose index is not the lifting one, and
                        // dragging continues from its position.
                        int index = event.getActionIndex() == 0 ? 1 : 0;
                        lastPoint.set(event.getX(index), event.getY(index));
                        dragMode = DRAG;
                        touchCoords = null;
                    }
                }
                break;
        }

        // baseMatrix is the working transform; copying it into matrix is what makes the change
        // visible on the next draw.
        if (touchedLayer != null) {
            touchedLayer.matrix.set(touchedLayer.baseMatrix);
        }

        invalidate();
        return false;
    }

    /**
     * Clears the overlay and redraws every layer except the top one; does nothing until the view
     * has a size.
     */
    private void redrawLayersCache() {
        if (!ensureOverlay()) {
            return;
        }

        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (int i = 0; i < layers.size() - 1; i++) {
            layers.get(i).draw(overlayCanvas);
        }
    }

    /**
     * Draws the second layer from the top into the cache, for use right after a new layer has been
     * added on top.
     */
    private void cachePreviousLayer() {
        if (!ensureOverlay()) {
            return;
        }

        int prevIdx = layers.size() - 2;
        if (prevIdx >= 0 && layers.get(prevIdx) != null) {
            layers.get(prevIdx).draw(overlayCanvas);
        }
    }

    /**
     * Adds one layer to the cache without clearing it; used before saving so the selected layer
     * stays visible with no selection.
     */
    private void drawLayerToCache(CutoutSprite layer) {
        if (!ensureOverlay() || layer == null) {
            return;
        }

        layer.draw(overlayCanvas);
    }

    /**
     * Creates the overlay once at the view's size; returns false while the view has no size, so
     * caching calls do nothing then.
     */
    private boolean ensureOverlay() {
        if (overlayBitmap == null && getWidth() > 0 && getHeight() > 0) {
            overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);
        }
        return overlayBitmap != null;
    }

    /**
     * Each seek bar shows the selected layer's value of the same name, and the three setters
     * below write it back.
     */
    public void updateAdjustSliders() {
        if (selectedLayer != null) {
            activity.brightnessSeekBar.setProgress(selectedLayer.getBrightness());
            activity.contrastSeekBar.setProgress(selectedLayer.getContrast());
            activity.saturationSeekBar.setProgress(selectedLayer.getSaturation());
            activity.hideToast();
        }
    }

    /**
     * Changes apply to the selected layer only; with no selection the value is ignored and nothing
     * is redrawn.
     */
    public void setLastTouchedBitmapBrightness(float brightness) {
        if (selectedLayer != null) {
            selectedLayer.setBrightness(brightness);
            invalidate();
        }
    }

    public void setLastTouchedBitmapContrast(float contrast) {
        if (selectedLayer != null) {
            selectedLayer.setContrast(contrast);
            invalidate();
        }
    }

    public void setLastTouchedBitmapSaturation(float saturation) {
        if (selectedLayer != null) {
            selectedLayer.setSaturation(saturation);
            invalidate();
        }
    }

    /**
     * Angle in degrees of the vector from the second point to the first: from centre (100, 100) to
     * point (200, 100) gives atan2(0, -100), 180 degrees.
     */
    protected float angleBetween(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
    }

    /**
     * Euclidean distance, computed in double and returned as float.
     */
    protected float distance(float x1, float y1, float x2, float y2) {
        double diffX = x1 - x2;
        double diffY = y1 - y2;
        return (float) Math.sqrt((diffX * diffX) + (diffY * diffY));
    }

    /**
     * A finger-up within 220 ms of a pending one ends the pending tap and counts as a double tap
     * only when the gesture's layer is also the selection; otherwise it starts a new pending tap.
     */
    private boolean isDoubleTap() {
        if (tapPending && System.currentTimeMillis() - tapTime <= doubleTapInterval) {
            tapPending = false;
            if (touchedLayer != null && selectedLayer != null && selectedLayer == touchedLayer) {
                return true;
            }
            return false;
        } else {
            tapPending = true;
            tapTime = System.currentTimeMillis();
            return false;
        }
    }

    /**
     * Distance between the first two pointers; the event must contain at least two.
     */
    private float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private final float[] pointBuffer = new float[2];
    private final float[] pointBuffer2 = new float[2];

    /**
     * Writes the midpoint of the first two pointers into the given point and returns that same
     * object.
     */
    private PointF midpoint(PointF point, MotionEvent event) {
        float midX = (event.getX(0) + event.getX(1)) / 2;
        float midY = (event.getY(0) + event.getY(1)) / 2;
        point.set(midX, midY);
        return point;
    }

    /**
     * Angle in degrees of the line between the first two pointers, used to measure two-finger
     * rotation.
     */
    private float pointerAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        return (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
    }

    /**
     * Shows a progress dialog that cannot be dismissed, composites and writes the image off the UI
     * thread, then reports the result and opens the final screen.
     */
    private class SaveImageTask extends AsyncTask {
        ProgressDialog progressDialog;
        Boolean saved;
        private Paint drawPaint;

        @Override
        protected Object doInBackground(Object[] params) {
            return saveBitmap((Bitmap[]) params);
        }

        @Override
        protected void onPostExecute(Object uri) {
            onSaveFinished((Uri) uri);
        }

        @Override
        protected void onPreExecute() {
            saved = false;
            drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            drawPaint.setFilterBitmap(true);

            progressDialog = new ProgressDialog(context, R.style.ProgressBar);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.progress_saving_paste_image));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        /**
         * Returns the saved file's Uri, or null when the base bitmap is null or writing failed;
         * saved records whether the file was written.
         */
        protected Uri saveBitmap(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            if (bitmap != null) {
                // Works on a mutable ARGB_8888 copy so the on-screen base bitmap is left
                // unchanged.
                Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas c = new Canvas(newBitmap);
                c.drawBitmap(bitmap, new Matrix(), drawPaint);
                for (CutoutSprite layer : layers) {
                    // Each layer maps its screen placement through the image matrix values, so
                    // layers land at the same spot on the full-size image.
                    layer.drawScaled(c, matrixValues);
                }
                // Saves under external storage in the folder named by a string resource, creating
                // it if needed.
                String fpath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + context.getString(R.string.paste_directory);

                File dir = new File(fpath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // A second-resolution timestamp in the name keeps successive saves from sharing a
                // file name.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String date = simpleDateFormat.format(new Date());
                File saveFile = new File(fpath, context.getString(R.string.photo_paste_name) + date + ".png");

                OutputStream out = null;
                try {
                    out = new FileOutputStream(saveFile);
                    // PNG is lossless, so the quality argument does not change the output here.
                    newBitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, out);
                    out.flush();
                    out.close();
                    saved = true;
                } catch (NullPointerException e) {

                } catch (Exception e) {

                } finally {
                    if (out != null) try { out.close(); } catch (IOException ignored) { }
                }

                Uri uri = null;
                // The media scanner broadcast makes the new file visible in gallery apps; a
                // failure here is logged but the save still counts.
                if (saved) {
                    try {
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        uri = Uri.fromFile(saveFile);
                        scanIntent.setData(uri);
                        context.sendBroadcast(scanIntent);
                    } catch (NullPointerException e) {
                        CrashReporter.logError("Error refresh gallery and get uri", e);
                    } catch (Exception e) {
                        CrashReporter.logError("Error refresh gallery and get uri", e);
                    }
                }
                newBitmap.recycle();
                return uri;
            } else {
                return null;
            }
        }

        /**
         * Runs on the UI thread: dismisses the progress dialog, then either opens the final screen
         * with the file Uri, request code 3, and shows an ad, or shows a failure toast.
         */
        protected void onSaveFinished(Uri uri) {
            progressDialog.dismiss();

            if (saved) {
                Toast.makeText(context, getResources().getString(R.string.notice_success_save_paste_photo), Toast.LENGTH_LONG).show();

                Intent intent = new Intent(context, FinalPasteActivity.class);

                if (uri != null) {
                    intent.putExtra("finalURI", uri);
                }

                activity.startActivityForResult(intent, 3);

                showAd();
            } else {
                Toast.makeText(context, getResources().getString(R.string.notice_failed_save_paste_photo), Toast.LENGTH_LONG).show();
            }
        }
    }
}
