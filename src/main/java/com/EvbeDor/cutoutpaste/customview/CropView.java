/*
 * A custom View that shows a masked image over a tiled background and lets the user trace a closed
 * outline around part of it, with a magnifying lens, or pan and pinch-zoom the image.
 * onSizeChanged runs initialize once to build the bitmaps, paints, matrices and the static point
 * lists, so it must run before any onDraw or onTouch. In edit mode 1, onTouch maps each touch back
 * through the gesture matrix into cropPoints and records undo snapshots in pathHistory; in mode 2
 * it updates imageMatrix and inverseImageMatrix, which onDraw uses to place the image and the
 * outline. Lifting the finger near the start point closes the outline and asks for confirmation.
 * cropPoints, pathHistory, the scales and the offsets are static, so every instance shares them.
 */
package com.EvbeDor.cutoutpaste.customview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.model.Coordinate;

import java.util.ArrayList;
import java.util.List;

public class CropView extends View implements View.OnTouchListener {

	/**
	 * Values of inverseImageMatrix, the pan/zoom gesture applied on top of the initial fit;
	 * MSCALE_X is the zoom factor relative to that fit.
	 */
	private float[] inverseValues = new float[9];
	/**
	 * Values of imageMatrix, the full image-to-view transform; onTouch uses them to test whether a
	 * touch lands on the displayed image.
	 */
	private float[] displayValues = new float[9];
	/**
	 * Outline points in view coordinates of the unzoomed, fitted image; onDraw reads the even
	 * indices as curve anchors and the odd ones as curve end points.
	 */
	public static List<Coordinate> cropPoints;
	int initPar = 2;
	boolean drawingEnabled = true;
	boolean isDisabled = false;
	BitmapDrawable tileDrawable;
	Coordinate anchorPoint = null;
	boolean hasAnchor = false;
	boolean isDragging = false;
	public boolean needsNewCanvas;
	boolean layoutDone = false;
	Coordinate lastTouchPoint = null;
	Coordinate touchPoint = null;
	Context context;
	Coordinate tempPoint;
	/**
	 * Each ACTION_DOWN in drawing mode pushes a copy of cropPoints here, taken before that touch
	 * adds any point.
	 */
	public static List<List<Coordinate>> pathHistory;
	public static float baseScale;
	private float lensX;
	private float lensY;
	private int lensRadius;
	public static float offsetX;
	public static float offsetY;
	public int viewWidth;
	public int viewHeight;
	public int imageWidth;
	public int imageHeight;
	public Uri imageUri;

	/**
	 * Scales the bitmap by a single factor so it fits inside width x height without distortion,
	 * and stores the source size in bitmapWidth/bitmapHeight and the factor in fitScale. Example:
	 * a 2000x1000 source with width 1080 and height 1920 gives ratios 0.54 and 1.92, so fitScale
	 * is 0.54 and the result is 1080x540. The height argument comes before the width.
	 */
	public static Bitmap scaleBitmap(Bitmap scaledBmp, int height, int width) {

		float ratioWidth;
		float ratioHeight;

		int sourceWidth = scaledBmp.getWidth();
		int sourceHeight = scaledBmp.getHeight();

		bitmapWidth = sourceWidth;
		bitmapHeight = sourceHeight;

		ratioWidth = (float) width / sourceWidth;
		ratioHeight = (float) height / sourceHeight;

		Matrix scaleMatrix = new Matrix();

		if (ratioWidth < ratioHeight) {
			fitScale = ratioWidth;
		} else {
			fitScale = ratioHeight;
		}

		scaleMatrix.postScale(fitScale, fitScale);

		scaledBmp = Bitmap.createBitmap(scaledBmp, 0, 0, sourceWidth, sourceHeight, scaleMatrix, false);

		return scaledBmp;
	}

	public static float fitScale;

	Bitmap originalBitmap;

	public CropView(Context context, Bitmap bitmap, Bitmap bitmapGray, Uri imageUri) {
		super(context);
		this.context = context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.imageUri = imageUri;
		originalBitmap = Bitmap.createBitmap(bitmap);
		maskBitmap = Bitmap.createBitmap(bitmapGray);
		// Both bitmaps are kept as separate copies so initialize can rescale them independently of
		// the caller's objects.
		cutoutSource = Bitmap.createBitmap(bitmap);
		editMode = 1;

	}

	private void initialize(int w, int h) {
		tileDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.diagmonds));

		// The second call to scaleBitmap overwrites bitmapWidth, bitmapHeight and fitScale, so
		// those statics end up describing cutoutSource.
		maskBitmap = scaleBitmap(maskBitmap, h, w);

		cutoutSource = scaleBitmap(cutoutSource, h, w);

		// Set before the rest of setup so later size changes skip initialize and keep the existing
		// lists and matrices.
		layoutDone = true;

		tileDrawable.setBounds(0, 0, viewWidth, viewHeight);
		tileDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);

		this.setBackground(tileDrawable);

		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
		outlinePaint.setStrokeJoin(Join.ROUND);
		outlinePaint.setStrokeCap(Cap.ROUND);
		outlinePaint.setAntiAlias(true);
		outlinePaint.setStrokeWidth(8);
		outlinePaint.setColor(Color.WHITE);

		this.setOnTouchListener(this);

		// These lists are recreated only here, which is why onDraw and onTouch depend on
		// initialize having run first.
		cropPoints = new ArrayList<Coordinate>();
		pathHistory = new ArrayList<List<Coordinate>>();
		lensMatrix = new Matrix();
		lensShaderMatrix = new Matrix();

		// A one-pixel black frame around the mask; with CLAMP tiling the lens shows that edge
		// colour, black, wherever it samples outside the image.
		bitmapVisibleBorder = 1;

		// create bitmap with black padding
		Bitmap paddedBitmap = Bitmap.createBitmap(maskBitmap.getWidth() + Math.round(bitmapVisibleBorder * 2), maskBitmap.getHeight()
				+ Math.round(bitmapVisibleBorder * 2), maskBitmap.getConfig());

		Canvas canvas = new Canvas(paddedBitmap);

		Paint paint = new Paint();
		Matrix matrix = new Matrix();
		matrix.postTranslate(bitmapVisibleBorder, bitmapVisibleBorder);
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(maskBitmap, matrix, paint);

		// create bitmapShader with the paddedbitmap
		bitmapShader = new BitmapShader(paddedBitmap, TileMode.CLAMP, TileMode.CLAMP);
		// create paintA for drawing window and mask
		// lens
		lensPaintA = new Paint();
		lensPaintA.setShader(bitmapShader);

		// create paint B for drawing cropped line
		lensPaintB = new Paint();
		lensPaintB.setShader(bitmapShader);

		// create paint C for drawing line on original bitmap
		cropPaint = new Paint();
		cropPaint.setStyle(Paint.Style.STROKE);
		cropPaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
		cropPaint.setStrokeJoin(Join.ROUND);
		cropPaint.setStrokeCap(Cap.ROUND);
		cropPaint.setAntiAlias(true);
		cropPaint.setStrokeWidth(8);
		cropPaint.setColor(Color.WHITE);

		displayMatrix = new Matrix();
		inverseMatrix = new Matrix();
		pathMatrix = new Matrix();

		// Cleared so the next touch in drawing mode becomes the new start point of the outline.
		hasAnchor = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		// initialize scales the bitmaps to this first size, so later calls only recompute scale,
		// offsets and the lens size.
		if (!layoutDone)
			initialize(w, h);

		imageWidth = maskBitmap.getWidth();
		imageHeight = maskBitmap.getHeight();

		viewWidth = w;
		viewHeight = h;

		// Example: a 1080x1920 view and the 1080x540 mask produced by initialize give ratios 1 and
		// 3.56, so baseScale is 1.
		float ratioWidth = (float) viewWidth / imageWidth;
		float ratioHeight = (float) viewHeight / imageHeight;

		if (ratioWidth < ratioHeight) {
			baseScale = ratioWidth;
		} else {
			baseScale = ratioHeight;
		}

		// Centers along the axis the image does not fill; the example above gives
		// offsetY = (1920 - 540) / 2 = 690.
		if (ratioWidth < ratioHeight) {

			offsetX = 0;
			offsetY = ((float) h - (float) maskBitmap.getHeight() * baseScale) / 2;

		} else {

			offsetX = ((float) w - (float) maskBitmap.getWidth() * baseScale) / 2;
			offsetY = 0;
		}

		// The lens radius is one sixth of the longer view side, e.g. 320 for a 1920-pixel height.
		if (w > h) {

			lensRadius = w / 6;

		} else {

			lensRadius = h / 6;

		}

		// create new canvas that equals to bitmap size
		cropBitmap = Bitmap.createBitmap(Math.round((float) w / baseScale), Math.round((float) h / baseScale), Bitmap.Config.ARGB_8888);

		cropCanvas = new Canvas(cropBitmap);

		displayMatrix.reset();
		displayMatrix.postScale(baseScale, baseScale);
		displayMatrix.postTranslate(offsetX, offsetY);

		// Starting imageMatrix equal to the fit matrix makes it the base that mode-2 gestures
		// build on; inverseImageMatrix is not reset here, so an existing pan or zoom gesture stays
		// in it.
		imageMatrix.set(displayMatrix);

		imageMatrix.getValues(displayValues);

		inverseImageMatrix.getValues(inverseValues);

	}

	@Override
	public void onDraw(Canvas canvas) {

		canvas.save();

		canvas.drawColor(Color.YELLOW);

		float scaleWidth = ((float) cutoutSource.getWidth()) / cutoutSource.getWidth();
		float scaleHeight = ((float) cutoutSource.getHeight()) / cutoutSource.getHeight();

		float minScale = Math.min(scaleWidth, scaleHeight);

		// create new bitmap, that will be painted, and our final result
		Bitmap bmpTemp = Bitmap.createBitmap(cutoutSource.getWidth(), cutoutSource.getHeight(), cutoutSource.getConfig());

		// prepare canvas for transfer
		Canvas tempCanvas = new Canvas(bmpTemp);

		// The mask is drawn first so its alpha decides where cutoutSource will later show through.
		tempCanvas.drawBitmap(maskBitmap, new Matrix(), null);

		Path cropPath = new Path();

		// every second point is a quad control point
		boolean firstPoint = true;
		// Example with five points p0..p4: i=0 moves to p0, i=2 curves through p2 to p3, i=4 has
		// no next point and draws a line to p4; p1 is not used.
		for (int i = 0; i < cropPoints.size(); i = i + 2) {

			Coordinate c = cropPoints.get(i);
			if (firstPoint) {
				cropPath.moveTo(c.x, c.y);

				firstPoint = false;
			} else if (i < cropPoints.size() - 1) {

				Coordinate next = cropPoints.get(i + 1);
				cropPath.quadTo(c.x, c.y, next.x, next.y);
			} else {
				lastTouchPoint = cropPoints.get(i);
				cropPath.lineTo(c.x, c.y);
			}

		}

		// Applies the current pan/zoom gesture, taking the stored points to on-screen positions.
		cropPath.transform(pathMatrix);

		Paint erasePaint = new Paint();
		erasePaint.setAntiAlias(true);
		erasePaint.setDither(true);
		erasePaint.setStyle(Paint.Style.STROKE);
		erasePaint.setStrokeJoin(Paint.Join.ROUND);
		erasePaint.setStrokeCap(Paint.Cap.ROUND);
		erasePaint.setStrokeWidth(8);
		// CLEAR along the stroke makes the traced line fully transparent in the temporary bitmap.
		erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		erasePaint.setColor(Color.TRANSPARENT);
		erasePaint.setAlpha(0);
		erasePaint.setMaskFilter(null);

		// The path is in view coordinates; tempCanvas is in bitmap coordinates (shown through displayMatrix).
		Matrix toBitmap = new Matrix();
		displayMatrix.invert(toBitmap);
		Path bitmapPath = new Path();
		cropPath.transform(toBitmap, bitmapPath);
		tempCanvas.drawPath(bitmapPath, erasePaint);

		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// SRC_IN keeps cutoutSource pixels only where the temporary bitmap is still opaque, that
		// is inside the mask and off the erased stroke.
		tempCanvas.drawBitmap(cutoutSource, new Matrix(), paint);

		canvas.drawBitmap(bmpTemp, displayMatrix, null);

		// make line follow finger
		if (isDragging) {

			if (editMode == 1) {

				inverseMatrix.reset();
				// Dividing by baseScale puts the path into the unscaled space of cropBitmap.
				inverseMatrix.postScale((float) 1 / baseScale, (float) 1 / baseScale);

				cropPath.transform(inverseMatrix);

				// needsNewCanvas is public and is only cleared here; the replacement bitmap adds
				// room for the one-pixel border on each side.
				if (needsNewCanvas) {
					if (!cropBitmap.isRecycled()) {
						cropBitmap.recycle();
					}
					cropBitmap = Bitmap.createBitmap(Math.round((float) viewWidth / baseScale) + Math.round(bitmapVisibleBorder * 2),
							Math.round((float) viewHeight / baseScale) + Math.round(bitmapVisibleBorder * 2), Bitmap.Config.ARGB_8888);
					cropCanvas = new Canvas(cropBitmap);
					needsNewCanvas = false;
				}

				// cropCanvas is never cleared between frames, so each drag frame adds the path on
				// top of earlier drawings.
				cropCanvas.drawPath(cropPath, cropPaint);

				// create new bitmapShader with cropped border bitmap
				// set new shader to paintB and redraw the window
				BitmapShader newShader = new BitmapShader(cropBitmap, TileMode.CLAMP, TileMode.CLAMP);
				lensPaintB.setShader(newShader);

				// draw first window
				lensMatrix.reset();
				lensMatrix.set(imageMatrix);
				// Moves the image so the touched point lands at the lens centre, with a further
				// shift by the border times the gesture zoom to cover the padding around the
				// shader bitmap.
				lensMatrix.postTranslate(-touchPoint.x + lensX - bitmapVisibleBorder * inverseValues[Matrix.MSCALE_X], -touchPoint.y + lensY
						- bitmapVisibleBorder * inverseValues[Matrix.MSCALE_Y]);

				// set matrix to respective paint
				// window
				lensPaintA.getShader().setLocalMatrix(lensMatrix);

				// draw second window
				lensShaderMatrix.reset();
				// Scales cropBitmap back up by baseScale and moves the touch point to the lens
				// centre so the line lines up with the image in the first circle.
				lensShaderMatrix.postScale(baseScale, baseScale);
				lensShaderMatrix.postTranslate(-touchPoint.x + lensX, -touchPoint.y + lensY);
				lensPaintB.getShader().setLocalMatrix(lensShaderMatrix);

				// Both circles share the same centre and radius; the outline layer is drawn second
				// so it sits over the magnified image.
				canvas.drawCircle(lensX, lensY, lensRadius, lensPaintA);
				canvas.drawCircle(lensX, lensY, lensRadius, lensPaintB);

				Paint middleCircle = new Paint();
				middleCircle.setStyle(Paint.Style.STROKE);
				middleCircle.setStrokeWidth(8);
				middleCircle.setColor(Color.WHITE);
				canvas.drawCircle(lensX, lensY, lensRadius, middleCircle);

				Paint middleDot = new Paint();
				middleDot.setStyle(Paint.Style.STROKE);
				middleDot.setColor(Color.WHITE);
				middleDot.setStrokeWidth(4);
				canvas.drawCircle(lensX, lensY, 6, middleDot);
			}

		}
		canvas.restore();
	}

	private Matrix displayMatrix;
	private Matrix lensMatrix;
	private Matrix lensShaderMatrix;
	private Matrix inverseMatrix;
	private Matrix pathMatrix;

	private float bitmapVisibleBorder;

	private Paint lensPaintA;
	private Paint lensPaintB;
	private BitmapShader bitmapShader;

	private Canvas cropCanvas;
	private Bitmap cropBitmap;
	private Paint cropPaint;
	private Paint outlinePaint;

	Bitmap cutoutSource;
	Bitmap maskBitmap;
	public static int bitmapWidth;
	public static int bitmapHeight;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Coordinate ev = new Coordinate();
		ev.x = (int) event.getX();
		ev.y = (int) event.getY();

		if (editMode == 1) {

			// Touches outside the displayed image are ignored apart from ending any drag.
			if (ev.x > displayValues[Matrix.MTRANS_X] && ev.x < (displayValues[Matrix.MTRANS_X] + (imageWidth * displayValues[Matrix.MSCALE_X]))) {
				if (ev.y > displayValues[Matrix.MTRANS_Y] && ev.y < (displayValues[Matrix.MTRANS_Y] + (imageHeight * displayValues[Matrix.MSCALE_Y]))) {

					// The lens moves to the opposite half from the finger: top-left when the touch
					// is in the lower half of the image, bottom-left otherwise. With radius 320
					// the centre is 352 pixels from the edges, since 320 / 10 uses integer
					// division.
					if (ev.y > offsetY + imageHeight * baseScale / 2) {

						lensX = lensRadius + lensRadius / 10;
						lensY = lensRadius + lensRadius / 10;
					} else {
						lensX = lensRadius + lensRadius / 10;
						lensY = viewHeight - lensRadius - lensRadius / 10;
					}

					touchPoint = ev;

					if (drawingEnabled) {

						if (event.getAction() == MotionEvent.ACTION_DOWN) {

							pathHistory.add(copyPoints(cropPoints));
						}
						// Every event, including ACTION_UP, can add a point; once an anchor
						// exists, points within 15 pixels of it are skipped only when there are
						// already at least 10 points.
						if (hasAnchor) {

							// If there is anchor point, if current touch
							// position is near anchor, do nothing, otherwise
							// draw line.

							if (!isNearAnchor(anchorPoint, ev)) {

								addPoint(cropPoints, ev);
							}

						} else {

							// If there is no anchor point, it means this is
							// the starting point.
							addPoint(cropPoints, ev);

						}

						// The first point drawn becomes the anchor, kept in raw view coordinates
						// rather than mapped through addPoint.
						if (!hasAnchor) {

							anchorPoint = ev;

							hasAnchor = true;
						}
					}

					if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {

						isDragging = true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						lastTouchPoint = ev;

						// The outline closes only on lift, with more than 12 points, and within
						// the anchor box that isNearAnchor checks.
						if (drawingEnabled && cropPoints.size() > 12) {
							if (isNearAnchor(anchorPoint, lastTouchPoint)) {
								finishCrop();
							}

						}

						isDragging = false;
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
						isDragging = false;

					}

				} else {
					isDragging = false;
				}

			} else {
				isDragging = false;
			}
		} else if (editMode == 2) {

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				// Snapshots let each move rebuild the transform from the gesture start instead of
				// adding up small steps.
				savedImageMatrix.set(imageMatrix);
				savedInverseMatrix.set(inverseImageMatrix);

				startPoint.set(event.getX(), event.getY());

				touchMode = DRAG;

				pointerCoords = null;

				break;
			case MotionEvent.ACTION_UP:

			case MotionEvent.ACTION_POINTER_UP:

				touchMode = NONE;
				pointerCoords = null;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:

				startSpacing = spacing(event);

				// Pinches with the fingers 10 pixels apart or less are not treated as zoom, which
				// avoids dividing by a tiny start distance.
				if (startSpacing > 10f) {

					savedImageMatrix.set(imageMatrix);
					savedInverseMatrix.set(inverseImageMatrix);

					midpoint(midPoint, event);

					touchMode = ZOOM;
				}

				pointerCoords = new float[4];

				pointerCoords[0] = event.getX(0);
				pointerCoords[1] = event.getX(1);
				pointerCoords[2] = event.getY(0);
				pointerCoords[3] = event.getY(1);

				startAngle = angle(event);

				break;

			case MotionEvent.ACTION_MOVE:

				if (touchMode == DRAG) {

					// Both matrices receive the same translation, so inverseImageMatrix keeps
					// holding the gesture alone, on top of the fit.
					imageMatrix.set(savedImageMatrix);
					inverseImageMatrix.set(savedInverseMatrix);

					float dx = event.getX() - startPoint.x;
					float dy = event.getY() - startPoint.y;

					imageMatrix.postTranslate(dx, dy);
					inverseImageMatrix.postTranslate(dx, dy);

				} else if (touchMode == ZOOM) {

					float newDist = spacing(event);

					if (newDist > 10f) {

						imageMatrix.set(savedImageMatrix);
						inverseImageMatrix.set(savedInverseMatrix);

						float tScale = (newDist / startSpacing);

						imageMatrix.postScale(tScale, tScale, midPoint.x, midPoint.y);

						inverseImageMatrix.postScale(tScale, tScale, midPoint.x, midPoint.y);

						imageMatrix.getValues(displayValues);

						inverseImageMatrix.getValues(inverseValues);

						// clamp the zoom between 0.5x and 25x
						if (inverseValues[Matrix.MSCALE_X] <= 0.5f) {

							imageMatrix.postScale(((0.5f * baseScale) / displayValues[Matrix.MSCALE_X]), ((0.5f * baseScale) / displayValues[Matrix.MSCALE_Y]), midPoint.x,
									midPoint.y);

							inverseImageMatrix.postScale((0.5f / inverseValues[Matrix.MSCALE_X]), (0.5f / inverseValues[Matrix.MSCALE_Y]), midPoint.x, midPoint.y);

						} else if (inverseValues[Matrix.MSCALE_X] >= 25f) {

							imageMatrix.postScale(((25f * baseScale) / displayValues[Matrix.MSCALE_X]), ((25f * baseScale) / displayValues[Matrix.MSCALE_Y]), midPoint.x, midPoint.y);

							inverseImageMatrix.postScale((25f / inverseValues[Matrix.MSCALE_X]), (25f / inverseValues[Matrix.MSCALE_Y]), midPoint.x, midPoint.y);

						}

					}

				}

				break;

			}

			// The display and path matrices follow every mode-2 event, so the image and the
			// outline move together.
			displayMatrix.set(imageMatrix);

			pathMatrix.set(inverseImageMatrix);

			imageMatrix.getValues(displayValues);

			inverseImageMatrix.getValues(inverseValues);

		}
		invalidate();
		return true;// processed
	}

	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private Matrix imageMatrix = new Matrix();
	private Matrix savedImageMatrix = new Matrix();

	private Matrix inverseImageMatrix = new Matrix();
	private Matrix savedInverseMatrix = new Matrix();

	private int touchMode = NONE;

	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	private float startSpacing = 1f;

	private float startAngle = 0.0f;
	private float currRot = 0.0f;

	private float[] pointerCoords = null;

	/**
	 * Copies the list but not the points, so the snapshot shares the same Coordinate objects as
	 * cropPoints.
	 */
	private List<Coordinate> copyPoints(List<Coordinate> cropp) {
		List<Coordinate> newList = new ArrayList<Coordinate>(cropp.size());
		for (Coordinate p : cropp) {
			newList.add(p);
		}
		return newList;
	}

	/**
	 * Undoes the pan/zoom gesture on the touch, storing the point as it would sit in the unzoomed
	 * view; for example, at zoom 2 with a shift of 100, a touch at x=300 is stored as x=100. With
	 * a zero scale the point is dropped.
	 */
	private void addPoint(List<Coordinate> list, Coordinate ev) {
		inverseImageMatrix.getValues(inverseValues);

		if (inverseValues[Matrix.MSCALE_X] != 0 && inverseValues[Matrix.MSCALE_Y] != 0) {

			tempPoint = new Coordinate();
			tempPoint.x = (ev.x - inverseValues[Matrix.MTRANS_X]) / inverseValues[Matrix.MSCALE_X];
			tempPoint.y = (ev.y - inverseValues[Matrix.MTRANS_Y]) / inverseValues[Matrix.MSCALE_Y];

			list.add(tempPoint);
		}
	}

	public int editMode = 1;

	/**
	 * Appending the first point again closes the path; drawing stays off until the dialog's No
	 * button turns it back on.
	 */
	public void finishCrop() {
		if (cropPoints.size() > 0) {

			drawingEnabled = false;
			cropPoints.add(cropPoints.get(0));
			invalidate();
			showConfirmDialog();
		} else {
			Toast.makeText(context, "please draw crop area first", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks whether the anchor lies strictly inside a 30x30 box centred on pos, and also requires
	 * at least 10 points, so a stroke cannot close right after it starts.
	 */
	private boolean isNearAnchor(Coordinate anchor, Coordinate pos) {

		int range = 15;

		int left = (int) (pos.x - range);
		int top = (int) (pos.y - range);
		int right = (int) (pos.x + range);
		int bottom = (int) (pos.y + range);
		if (left < anchor.x && anchor.x < right && top < anchor.y && anchor.y < bottom) {
			if (cropPoints.size() >= 10)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	private void showConfirmDialog() {

		final Dialog dialog = new Dialog(context);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirm);

		// set dialog attribute
		dialog.setCancelable(true);

		// set view from dialog layout
		TextView textViewTitle = (TextView) dialog.findViewById(R.id.textViewTitle);

		Button buttonYes = (Button) dialog.findViewById(R.id.buttonSave);

		Button buttonNo = (Button) dialog.findViewById(R.id.buttonCancel);

		textViewTitle.setText("Crop the image?");

		buttonYes.setText("Crop");

		buttonNo.setText("No");

		// create onclick listeners
		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Confirming only dismisses the dialog; the outline stays closed and drawing stays
				// disabled.
				dialog.dismiss();
			}
		});

		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// drop the closing point and let the outline go on
				cropPoints.remove(cropPoints.size() - 1);
				drawingEnabled = true;
				invalidate();
				dialog.cancel();
			}
		});

		// show dialog
		dialog.show();
		// The layout is set after show, once the dialog window has been created.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, 400);

	}

	// return left, top, right, bottom, width, height
	public static int[] getPathPositionInt() {

		float maxY = Float.MIN_VALUE;
		float maxX = Float.MIN_VALUE;
		float minY = Float.MAX_VALUE;
		float minX = Float.MAX_VALUE;

		for (int i = 0; i < (cropPoints.size()); i++) {
			Coordinate p = cropPoints.get(i);

			if (p.x > maxX) {
				maxX = p.x;
			}

			if (p.x < minX) {
				minX = p.x;
			}

			if (p.y > maxY) {
				maxY = p.y;
			}

			if (p.y < minY) {
				minY = p.y;
			}

		}
		int[] result = new int[] { Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY), Math.round((maxX - minX)),
				Math.round((maxY - minY)) };

		return result;
	}

	/**
	 * Distance between the first two pointers, which is the base for the zoom ratio.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Midpoint of the first two pointers, used as the fixed point for scaling.
	 */
	private void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Angle in degrees of the line from the second pointer to the first, from atan2, so it lies
	 * between -180 and 180.
	 */
	private float angle(MotionEvent event) {
		double deltaX = (event.getX(0) - event.getX(1));
		double deltaY = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(deltaY, deltaX);
		return (float) Math.toDegrees(radians);
	}

}
