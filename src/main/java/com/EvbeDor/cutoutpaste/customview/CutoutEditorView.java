/*
 * Shows a base image with cut-out stickers layered on top and lets the user move, scale and rotate
 * them by touch. Touch events pick the topmost sticker under the finger and reorder the list so
 * that sticker is drawn last. They then rebuild its baseMatrix from a snapshot in initialMatrix
 * plus the gesture's total offset, scale or angle, and copy the result into matrix, which onDraw
 * uses. The sticker under the finger is activeSticker, and the one touched last stays as
 * lastSticker after release, getting the outline and the host activity's top buttons. The context
 * must be a PasteFaceNewActivity, since it is cast to one to toggle those buttons.
 */
package com.EvbeDor.cutoutpaste.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.activity.PasteFaceNewActivity;
import com.EvbeDor.cutoutpaste.model.CutoutSprite;

import java.util.ArrayList;
import java.util.List;

public class CutoutEditorView extends ImageView implements View.OnTouchListener {

	private Context context;
	private Bitmap maskBitmap;
	private Paint strokePaint, clearPaint,accentPaint,fillPaint;
	private Matrix imageMatrix;
	private float[] matrixValues;
	/**
	 * Area the displayed image occupies in view coordinates, filled on the first draw; everything
	 * outside it is painted black.
	 */
	private RectF imageBounds;
	
	public CutoutEditorView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);

		// List order is draw order: index 0 is drawn first and the last element ends up on top.
		this.stickers = new ArrayList<CutoutSprite>();
		tempMatrix = new Matrix();

		maskBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ALPHA_8);
		
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(5);
		strokePaint.setColor(Color.argb(100, 255, 255, 255));

		clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		accentPaint.setAntiAlias(true);
		accentPaint.setColor(getResources().getColor(R.color.colorPrimary));
		
		matrixValues = new float[9];
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The matrix and bounds are captured only on the first draw, so they reflect the image
		// scaling at that moment. The bounds mirror the left and top offsets on the right and
		// bottom, which fits an image centred in the view; for example, a width of 1080 and an x
		// offset of 40 give left 40 and right 1040.
		if (imageMatrix == null) {
			imageMatrix = getImageMatrix();
			imageMatrix.getValues(matrixValues);
			imageBounds = new RectF(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y],
					(float) getWidth() - matrixValues[Matrix.MTRANS_X],
					(float) getHeight() - matrixValues[Matrix.MTRANS_Y]);
		}

		// With no stickers nothing more is drawn, not even the black margins.
		if (stickers == null || stickers.size()<=0)
			return;

		// Each sprite is drawn with its own matrix in list order, so later entries cover earlier
		// ones.
		for (CutoutSprite sprite : stickers) {
			canvas.drawBitmap(sprite.bitmap, sprite.matrix, null);
		}

		// Remembers that the white outline was drawn so it can be repeated after the clip and
		// fill.
		boolean lastDrawn = false;
		
		// While a finger holds a sticker, its corner lines are drawn in translucent green; with
		// none held, all top buttons are hidden.
		strokePaint.setColor(Color.argb(100, 10, 255, 10));
		if (activeSticker != null) {
			canvas.drawLines(activeSticker.getCornerPoints(), strokePaint);
		}else{
			((PasteFaceNewActivity) context).setTopButtonVisible("all", false);
		}
		
		strokePaint.setColor(Color.argb(100, 255, 255, 255));
		// After release, the last touched sticker gets a translucent white outline and its
		// buttons: delete with edit for mode 0, delete with flip for any other mode.
		if (activeSticker == null && lastSticker != null) {
			canvas.drawLines(lastSticker.getCornerPoints(), strokePaint);
			
			if(lastSticker.mode == 0){
				((PasteFaceNewActivity) context).setTopButtonVisible("delete", true);
				((PasteFaceNewActivity) context).setTopButtonVisible("edit", true);
				
			}
			else{
				((PasteFaceNewActivity) context).setTopButtonVisible("delete", true);
				((PasteFaceNewActivity) context).setTopButtonVisible("flip", true);
			}
			
			
			lastDrawn = true;
		} else {
			((PasteFaceNewActivity) context).setTopButtonVisible("all", false);
		}

		// black out everything outside the image area
		canvas.clipRect(imageBounds, Region.Op.DIFFERENCE);
		// The DIFFERENCE clip limits drawing to outside imageBounds, so the black fill covers only
		// the margins and leaves the image and stickers inside intact.
		canvas.drawColor(Color.BLACK);
		
		// Redrawn after the fill because the black hides the parts of the outline that reach into
		// the margins; with the clip still active, only those outer parts are painted again.
		if(lastDrawn)
			canvas.drawLines(lastSticker.getCornerPoints(), strokePaint);

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
	}

	private ArrayList<CutoutSprite> stickers;;

	private CutoutSprite activeSticker, lastSticker;

	/**
	 * Scans from the end of the list down to index 0, so overlapping stickers resolve to the one
	 * drawn on top, and a hit is moved to the end of the list. Returns null when no sticker
	 * contains the point.
	 */
	private CutoutSprite findStickerAt(float x, float y) {
		CutoutSprite sticker = null;

		for (int i = stickers.size() - 1; i >= 0; i--) {
			if (stickers.get(i).containsPoint(x, y)) {
				sticker = stickers.get(i);
				moveToTop(stickers, i);
				break;
			}
		}

		return sticker;
	}

	/**
	 * Bubbles the item at pos to the last index by successive swaps, keeping the others in order;
	 * for example, [A, B, C] with pos 0 becomes [B, A, C] and then [B, C, A].
	 */
	private void moveToTop(List<CutoutSprite> items, int pos) {
		for (int i = pos; i < items.size() - 1; i++) {
			CutoutSprite tempObject = items.get(i);
			items.set(i, items.get(i + 1));
			items.set(i + 1, tempObject);
		}
	}
	
	/**
	 * Removes the sticker last released, not the one currently held, and hides the top buttons.
	 */
	public void removeSelected(){
		stickers.remove(lastSticker);
		//hide
		((PasteFaceNewActivity) context).setTopButtonVisible("all", false); 
		lastSticker = null;
	}
	
    /**
     * Only Yes changes anything: it closes the dialog, removes lastSticker and redraws; No and a
     * back-press just cancel.
     */
    public void showDeleteDialog() {
    	
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_confirm);
        dialog.setCancelable(true);
        
 
        final TextView textViewTitle = (TextView)dialog.findViewById(R.id.textViewTitle);
    	Button buttonSave = (Button)dialog.findViewById(R.id.buttonSave);
    	Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
    	
    	textViewTitle.setText("Remove this?");
    	buttonSave.setText("Yes");
    	buttonCancel.setText("No");
    	
        buttonSave.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	dialog.dismiss();
            	removeSelected();
            	invalidate();
            }
        });
        
        buttonCancel.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				 dialog.cancel();
			}
		});
 
 
        dialog.show();
        
        
        // Width matches the parent and height is a fixed 400 pixels, set once the dialog is shown.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, 400); //Controlling width and height.
        
    }

    
    
	/**
	 * Longest gap between two single-finger releases for them to count as a double tap.
	 */
	private final long doubleTapTimeout = 220; // in ms  
	
	private final String msgLimitReached = "cant add more image.";
	private final String msgAddFailed = "failed to add bitmap, try again.";
	
	private final long minMoveDistance = 30;
	
	private Matrix tempMatrix = new Matrix();

	/**
	 * 0 means no gesture, 1 dragging with one finger, 2 pinching and rotating with two.
	 */
	private int touchMode = 0;
	
	/**
	 * Finger position when the current drag began; move offsets are measured from here, not from
	 * the previous event.
	 */
	private PointF touchStart = new PointF();
	private PointF pinchMidpoint = new PointF();

	/**
	 * Finger spacing and angle at the moment the second finger went down; later moves are compared
	 * against these.
	 */
	private float startSpacing = 1f;
	private float startRotation = 0f;
	private float currentRotation = 0f;
	
	/**
	 * Set only when a second finger goes down on a sticker, which enables rotation in move events;
	 * cleared on each new press and on final release from a sticker.
	 */
	private float[] pointerCoords = null;

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts with a fresh hit test, so touching empty space leaves
			// activeSticker null and the move cases do nothing.
			activeSticker = findStickerAt(event.getX(), event.getY());

			// Set up the base matrix.
			if (activeSticker != null) {
				// initialMatrix keeps the matrix as it was at gesture start; each move rebuilds
				// baseMatrix from it, so the transform follows the total movement instead of
				// adding up changes event by event.
				activeSticker.initialMatrix.set(activeSticker.baseMatrix);
			}

			touchStart.set(event.getX(), event.getY());
			touchMode = 1;
			pointerCoords = null;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// The pointer count still includes the finger being lifted, so 1 means the last finger
			// is leaving; only such releases feed the double-tap check.
			if(event.getPointerCount()==1)
			{
				if(isDoubleTap() )
					showDeleteDialog();
			}
			
			// Assigned after the double-tap check so isDoubleTap can still compare the sticker
			// from the previous release with the one just pressed.
			lastSticker = activeSticker;

			if (activeSticker != null) {
				if (event.getPointerCount() == 1) {
					activeSticker = null;
					touchMode = 0;
					pointerCoords = null;
					
				}
				// check for two finger drag
				else if (event.getPointerCount() == 2) {
					// One finger is left, so dragging restarts from a fresh snapshot and the start
					// point of the finger that stays.
					activeSticker.initialMatrix.set(activeSticker.baseMatrix);
					touchMode = 1;
					// The lifted pointer sits at the action index, so the other of the two indices
					// is the finger that remains.
					int staying = event.getActionIndex() == 0 ? 1 : 0;
					touchStart.set(event.getX(staying), event.getY(staying));
				}
			}

			
			
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			if (activeSticker != null) {
				startSpacing = computeSpacing(event);
				// If the fingers are too close together, don't do anything.
				// Restrict minimum scale.
				
				if (startSpacing > 10f) {
					// The snapshot is retaken so scaling starts from the sticker as it stood after
					// any drag, and the midpoint stays the fixed pivot for the whole pinch.
					activeSticker.initialMatrix.set(activeSticker.baseMatrix);
					pinchMidpoint = computeMidpoint(pinchMidpoint, event);
					touchMode = 2;
				}

				pointerCoords = new float[] { event.getX(0), event.getX(1),
						event.getY(0), event.getY(1) };
				// Taken even when the fingers are too close for pinching, so rotation can still
				// follow the two fingers.
				startRotation = computeRotation(event);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (activeSticker != null) {
				if (touchMode == 1) { // drag mode
					// For example, a press at (200, 300) and a move to (250, 280) translate the
					// snapshot by (50, -20).
					activeSticker.baseMatrix.set(activeSticker.initialMatrix);
					// Compute horizontal and vertical distance that the user
					// has moved the sticker.
					float mdx = event.getX() - touchStart.x;
					float mdy = event.getY() - touchStart.y;

					activeSticker.baseMatrix.postTranslate(mdx, mdy);
					

				} else if (touchMode == 2) { // pinch and rotation mode

					// The touch adjustment is the additional spacing or
					// rotation from a user's pinching or twisting action
					// which will be performed onto a copy of the base matrix.

					// Pinch operation
					float actualSpacing = computeSpacing(event);
					// If the fingers are too close together, don't do
					// anything. Restrict minimum scale.
					if (actualSpacing > 10f) {
						activeSticker.baseMatrix.set(activeSticker.initialMatrix);
						// Scale is relative to the starting spacing: fingers 100 apart that spread
						// to 150 give 1.5 about the pinch midpoint.
						float actualScale = actualSpacing / startSpacing;
						activeSticker.baseMatrix.postScale(actualScale, actualScale,
								pinchMidpoint.x, pinchMidpoint.y);
					}

					// Rotation operation
					if (pointerCoords != null && event.getPointerCount() == 2) {
						currentRotation = computeRotation(event);
						
						
						// Angle change since the second finger went down, applied on top of the
						// scaled matrix about the sticker's mapped centre.
						float actualRotation = currentRotation - startRotation;

						float[] matrixValues = new float[9];
						activeSticker.baseMatrix.getValues(matrixValues);
						
						float tx = matrixValues[Matrix.MTRANS_X];
						float ty = matrixValues[Matrix.MTRANS_Y];
						
						float sx = matrixValues[Matrix.MSCALE_X];
						
						// The pivot is the bitmap's centre mapped by the matrix, rotation terms
						// included. For example, tx 100, sx 2 and width 300 give pivot x 400.
						float rx = sx * (activeSticker.bitmap.getWidth()/2) + matrixValues[Matrix.MSKEW_X] * (activeSticker.bitmap.getHeight()/2);
						float ry = matrixValues[Matrix.MSKEW_Y] * (activeSticker.bitmap.getWidth()/2) + matrixValues[Matrix.MSCALE_Y] * (activeSticker.bitmap.getHeight()/2);
						
						// rotate around the sticker's center
						activeSticker.baseMatrix.postRotate(actualRotation,tx+rx,ry+ty);
					}
				}

			}
			break;
		}

		// Redraw
		if(activeSticker!=null) activeSticker.matrix.set(activeSticker.baseMatrix);	
		invalidate();
		// The gesture is consumed, so its move and release events keep coming to this listener.
		return true;
	}
	
	boolean tapPending=false; long lastTapTime = 0;
	
	/**
	 * The first single-finger release arms the check and records its time. A second release within
	 * doubleTapTimeout disarms it and returns true only if the same sticker was pressed both
	 * times. A release that comes too late re-arms with the new time instead.
	 */
	private boolean isDoubleTap() {
		boolean v= false;
		
		if(tapPending && (System.currentTimeMillis()-lastTapTime)<=doubleTapTimeout)
		{
			 tapPending = false; // consume
			if(activeSticker!=null && lastSticker!=null && lastSticker==activeSticker)
				v = true;
		}
		else
		{
			tapPending = true;
			lastTapTime = System.currentTimeMillis();
		}
		return v;
	}

	// Determine the space between the first two fingers
	private float computeSpacing(MotionEvent event) {
		// Euclidean distance between pointers 0 and 1, so the event must carry at least two
		// pointers; for example, offsets of 30 and 40 give 50.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	private PointF computeMidpoint(PointF p, MotionEvent event) {
		p.set((event.getX(0) + event.getX(1))/2, (event.getY(0) + event.getY(1))/2);
		return p;
	}

	
	// Calculate the degree to be rotated by.
	private float computeRotation(MotionEvent event) {
		// atan2 gives the direction of the vector from pointer 1 to pointer 0, between -180 and
		// 180 degrees after conversion; for example, dx 100 and dy 100 give 45.
		double deltaX = (event.getX(0) - event.getX(1));
		double deltaY = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(deltaY, deltaX);
		return (float) Math.toDegrees(radians);
	}
	
}
