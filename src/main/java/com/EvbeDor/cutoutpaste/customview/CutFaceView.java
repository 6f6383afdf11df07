/*
 * Lets the user trace a closed outline over a picture with a finger and save the enclosed region.
 * The view fits a working copy of the bitmap into itself, stores touches in a class-wide point
 * list with an undo stack of snapshots, and draws them as a dashed curve, with a magnifier circle
 * in a corner while the finger is down. A second finger soon after touching down switches the
 * activity to zoom mode, where drag and pinch move a base matrix for the bitmap and a shadow
 * matrix for the path. Closing the outline near its first point asks for confirmation, then shows
 * a feathered preview, and a background task writes the preview's mask as a PNG before finishing
 * or opening the advanced editor. Nothing works until the first size change has run setup.
 */
package com.EvbeDor.cutoutpaste.customview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.EvbeDor.cutoutpaste.R;
import com.EvbeDor.cutoutpaste.activity.AdvanceEditActivity2;
import com.EvbeDor.cutoutpaste.activity.CutFaceActivity;
import com.EvbeDor.cutoutpaste.activity.MainActivity;
import com.EvbeDor.cutoutpaste.config.Config;
import com.EvbeDor.cutoutpaste.model.Coordinate;
import com.bumptech.glide.Glide;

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
 * The view is its own touch listener, registered in setup. The static fields are class-wide, so
 * setup in a new instance replaces the point list, the history and the fit values.
 */
public class CutFaceView extends View implements View.OnTouchListener {
	public Uri imageUri;
	private SharedPreferences prefs;
	private boolean advanceEdit;

	/**
	 * Outline points in unzoomed view pixels: addPoint divides out the zoom held in shadowMatrix,
	 * and onDraw maps them back with pathMatrix.
	 */
	public static List<Coordinate> points;
	/**
	 * Stack of outline snapshots. A snapshot is pushed on each ACTION_DOWN in cut mode and by
	 * confirmCut; undo pops the newest.
	 */
	public static List<List<Coordinate>> pointHistory;

	/**
	 * Set false by confirmCut and back to true by the dialog's negative button, undo or reset;
	 * while false, touches move the magnifier but add no points.
	 */
	public boolean drawingEnabled = true;
	public int bitmapWidth, bitmapHeight;
	public int viewWidth, viewHeight;

	// modes
	public int mode;
	private boolean pinching, showMagnifier, hasAnchor, isDrawing,
			bitmapFitted;
	public boolean magnifierDirty;

	private int cutDotColor, saveQuality;

	private float magnifierX, magnifierY, magnifierPadding;

	/**
	 * fitScale comes from scaleBitmap, viewScale and the offsets from onSizeChanged, previewScale
	 * from showFinalCutDialog.
	 */
	public static float previewScale, fitScale, viewScale, offsetX, offsetY;

	@SuppressWarnings("unused")
	private float startAngle, lastAngle, startDistance = 1.0f;
	/**
	 * Uptime of the last cut-mode ACTION_DOWN, compared with secondFingerWindow to detect a quick
	 * second finger.
	 */
	private long lastDownTime;

	/**
	 * matrixValues mirrors baseMatrix and drives the cut-mode hit test; currentMatrixValues
	 * mirrors shadowMatrix and drives addPoint and the zoom limits.
	 */
	private float[] currentMatrixValues = new float[9],
			matrixValues = new float[9];

	private int magnifierRadius;
	private PointF startPoint = new PointF(), midPoint = new PointF();
	/**
	 * viewMatrix draws the bitmap (fit scale, centring offset, then zoom) and pathMatrix draws the
	 * outline (zoom only). baseMatrix and shadowMatrix are their working copies during gestures;
	 * the saved ones snapshot them at gesture start so each move is computed from the start and
	 * does not accumulate.
	 */
	private Matrix viewMatrix, baseMatrix = new Matrix(), magnifierMatrix,
			magnifierShaderMatrix, inverseScaleMatrix, pathMatrix,
			savedBaseMatrix = new Matrix(), shadowMatrix = new Matrix(),
			savedShadowMatrix = new Matrix();

	private Bitmap scaledBitmap, originalBitmap, magnifierBitmap;
	private Canvas magnifierCanvas;

	private Paint cutPaint, magnifierPaint, magnifierCopyPaint,
			magnifierPathPaint;
	private BitmapDrawable diagonalTile;
	private BitmapShader magnifierShader;

	private float[] pointerCoords;

	private Coordinate anchorPoint = null;
	Coordinate scratchPointHolder;
	private int touchMode;

	/**
	 * Milliseconds after touch-down within which a second finger counts as a zoom gesture.
	 */
	private int secondFingerWindow = 1000;

	Coordinate releasePoint = null;
	Coordinate touchPoint = null;
	CutoutPreview featherView;
	/**
	 * Starting blur level for the preview and its seek bar.
	 */
	private int featherLevel = 10;

	Context context;

	public CutFaceView(Context context, Bitmap bitmap, Uri imageUri) {
		super(context);
		this.context = context;
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.imageUri = imageUri;

		try {
			// A mutable copy is rescaled and drawn on; the original is kept at full size for the
			// preview. After an out-of-memory failure scaledBitmap stays null, so onSizeChanged
			// and onDraw do nothing while the activity closes.
			scaledBitmap = bitmap.copy(bitmap.getConfig(), true);
			originalBitmap = bitmap;

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			CrashReporter.logError("error on first load image", e);
			Toast.makeText(context,
					context.getString(R.string.error_load_image),
					Toast.LENGTH_SHORT).show();
			((Activity) context).finish();
		}
		mode = CutFaceActivity.MODE_CUT;
	}

	/**
	 * Runs once, from the first onSizeChanged, because bitmapFitted is then set. Reads
	 * preferences, shrinks the working copy to fit w by h, builds the paints and starts empty
	 * point and history lists.
	 */
	private void setup(int w, int h) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The quality preference is stored as a string; a value that is not a number makes
		// Integer.parseInt throw.
		saveQuality = Integer.parseInt(prefs.getString("image_quality", "90"));
		showMagnifier = prefs.getBoolean("show_glass_cut", true);

		diagonalTile = new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.diagmonds));
		// Argument order matches scaleBitmap's maxHeight, maxWidth parameters.
		scaledBitmap = scaleBitmap(scaledBitmap, h, w);
		bitmapFitted = true;
		diagonalTile.setBounds(0, 0, viewWidth, viewHeight);
		diagonalTile.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);

		cutDotColor = prefs.getInt("color_cut_dot", Color.WHITE);
		cutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		cutPaint.setStyle(Style.STROKE);
		// Dash pattern of 10 pixels drawn, 20 skipped.
		cutPaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
		cutPaint.setStrokeJoin(Join.ROUND);
		cutPaint.setStrokeCap(Cap.ROUND);
		cutPaint.setAntiAlias(true);
		cutPaint.setStrokeWidth(8);
		cutPaint.setColor(cutDotColor);

		setOnTouchListener(this);
		points = new ArrayList<Coordinate>();
		pointHistory = new ArrayList<List<Coordinate>>();

		magnifierMatrix = new Matrix();
		magnifierShaderMatrix = new Matrix();
		magnifierPadding = 1;
		Bitmap tempMagnifyingBitmap = null;
		try {
			// Magnifier source: the working bitmap on black with a magnifierPadding border.
			// Example: a 1080 x 810 bitmap gives 1082 x 812, the image drawn at (1, 1). CLAMP
			// repeats the black edge when the circle looks past the picture.
			tempMagnifyingBitmap = Bitmap.createBitmap(scaledBitmap.getWidth()
					+ Math.round(magnifierPadding * 2), scaledBitmap.getHeight()
					+ Math.round(magnifierPadding * 2), scaledBitmap.getConfig());
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.logError("error create tempMagnifyingBitmap", e);
			((Activity) context).finish();
		}
		Canvas tempCanvas = new Canvas(tempMagnifyingBitmap);
		Paint tempPainter = new Paint();
		Matrix tempMatrix = new Matrix();
		tempMatrix.postTranslate(magnifierPadding, magnifierPadding);
		tempCanvas.drawColor(Color.BLACK);
		tempCanvas.drawBitmap(scaledBitmap, tempMatrix, tempPainter);

		// magnifierPaint keeps this shader; onDraw gives magnifierCopyPaint a new one over the
		// path layer on each frame.
		magnifierShader = new BitmapShader(tempMagnifyingBitmap,
				Shader.TileMode.CLAMP, Shader.TileMode.CLAMP); // magnifying
																// glass
																// bitmap

		magnifierPaint = new Paint();
		magnifierPaint.setShader(magnifierShader);
		magnifierCopyPaint = new Paint();
		magnifierCopyPaint.setShader(magnifierShader);
		magnifierPathPaint = new Paint();
		magnifierPathPaint.setStyle(Style.STROKE);
		magnifierPathPaint.setPathEffect(new DashPathEffect(new float[] { 10,
				20 }, 0));
		magnifierPathPaint.setStrokeJoin(Join.ROUND);
		magnifierPathPaint.setStrokeCap(Cap.ROUND);
		magnifierPathPaint.setAntiAlias(true);
		magnifierPathPaint.setStrokeWidth(8);
		magnifierPathPaint.setColor(cutDotColor);

		viewMatrix = new Matrix();
		inverseScaleMatrix = new Matrix();
		pathMatrix = new Matrix();

		hasAnchor = false;
	}

	/**
	 * resizes image according to aspect ratio so it fits largest possible in
	 * given dimensions
	 * 
	 * @param original
	 * @param maxHeight
	 * @param maxWidth
	 * @return resized bitmap
	 */
	public static Bitmap scaleBitmap(Bitmap original, int maxHeight,
			int maxWidth) {
		// Picks the smaller ratio so both sides fit. Example: 4000 x 3000 into 1080 x 1920 gives
		// widthRatio 0.27 and heightRatio 0.64, so fitScale 0.27 and a 1080 x 810 result. The
		// original size is recorded in imageWidth and imageHeight.
		Bitmap resizedBitmap;

		int originalWidth = original.getWidth();
		int originalHeight = original.getHeight();
		imageWidth = originalWidth;
		imageHeight = originalHeight;

		float widthRatio = (float) maxWidth / (float) originalWidth;
		float heightRatio = (float) maxHeight / (float) originalHeight;

		// will use whichever ratio is smaller
		Matrix scale = new Matrix();
		if (widthRatio < heightRatio) {
			fitScale = widthRatio;
		} else {
			fitScale = heightRatio;
		}
		scale.postScale(fitScale, fitScale);

		resizedBitmap = Bitmap.createBitmap(original, 0, 0, originalWidth,
				originalHeight, scale, false);
		return resizedBitmap;
	}

	/**
	 * Size of the last bitmap passed to scaleBitmap, before scaling.
	 */
	public static int imageWidth, imageHeight;

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Null after a failed load in the constructor.
		if (null != scaledBitmap) {
			if (!bitmapFitted) {
				setup(w, h);
			}

			bitmapWidth = scaledBitmap.getWidth();
			bitmapHeight = scaledBitmap.getHeight();
			viewWidth = w;
			viewHeight = h;

			// Smaller ratio wins so the whole bitmap fits. Example: a 1080 x 540 bitmap in a 1080
			// x 1920 view gives viewScale 1 and offsetY (1920 - 540) / 2 = 690. A bitmap that fills
			// the width centres vertically; one that fills the height centres horizontally.
			float heightScale = ((float) h) / bitmapHeight;
			float widthScale = ((float) w) / bitmapWidth;
			if (widthScale < heightScale) {
				viewScale = widthScale;
			} else {
				viewScale = heightScale;
			}

			if (widthScale < heightScale) {
				offsetX = 0;
				offsetY = (h - viewScale * scaledBitmap.getHeight()) / 2;
			} else {
				offsetY = 0;
				offsetX = (w - viewScale * scaledBitmap.getWidth()) / 2;
			}

			// A sixth of the longer side, e.g. 320 for a 1920 tall view.
			if (w > h) {
				magnifierRadius = w / 6;
			} else {
				magnifierRadius = h / 6;
			}

			// Path layer for the magnifier, the view's size in bitmap pixels: with viewScale 1 a
			// 1080 x 1920 view gives 1080 x 1920.
			magnifierBitmap = Bitmap.createBitmap(Math.round(w / viewScale),
					Math.round(h / viewScale), Bitmap.Config.ARGB_8888);
			magnifierCanvas = new Canvas(magnifierBitmap);

			// Scale then translate, so the offset is in screen pixels. shadowMatrix is left
			// untouched, so any zoom state survives a resize only in the path.
			viewMatrix.reset();
			viewMatrix.postScale(viewScale, viewScale);
			viewMatrix.postTranslate(offsetX, offsetY);
			baseMatrix.set(viewMatrix);
			baseMatrix.getValues(matrixValues);
			shadowMatrix.getValues(currentMatrixValues);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (null != scaledBitmap) {
			if (viewMatrix != null) {
				canvas.drawBitmap(scaledBitmap, viewMatrix, null);
				Coordinate point;
				Path path = new Path();
				boolean isFirstPoint = true;

				// Even indices start the path or act as quad control points and the following odd
				// index ends each curve. Example with five points: moveTo p0, quadTo via p2 to p3,
				// then lineTo p4, which also becomes releasePoint; p1 is not part of the path.
				for (int i = 0; i < points.size(); i += 2) {
					point = points.get(i);
					if (isFirstPoint) {
						path.moveTo(point.x, point.y);
						isFirstPoint = false;
					} else {
						if (i < points.size() - 1) {
							Coordinate next = points.get(i + 1);
							path.quadTo(point.x, point.y, next.x, next.y);
						} else {
							releasePoint = points.get(i);
							path.lineTo(point.x, point.y);
						}
					}
				}

				// Stored points are in unzoomed view pixels, so only the zoom is applied here; the
				// bitmap's viewMatrix already contains the fit scale and offset.
				path.transform(pathMatrix);
				canvas.drawPath(path, cutPaint);
				// The magnifier shows only while a finger is tracing in cut mode.
				if (isDrawing && mode == CutFaceActivity.MODE_CUT) {
					if (showMagnifier && drawingEnabled) {
						inverseScaleMatrix.reset();
						inverseScaleMatrix.postScale(1 / viewScale,
								1 / viewScale);
						// Divides the screen-space path by viewScale to match magnifierBitmap,
						// which is the view size over viewScale.
						path.transform(inverseScaleMatrix);

						// magnifierDirty is public and set elsewhere; when set, the path layer is
						// replaced by a blank padded one, dropping earlier strokes.
						if (magnifierDirty) {
							if (!magnifierBitmap.isRecycled())
								magnifierBitmap.recycle();

							try {
								magnifierBitmap = Bitmap.createBitmap(Math
										.round(viewWidth / viewScale)
										+ Math.round(magnifierPadding * 2), Math
										.round(viewHeight / viewScale)
										+ Math.round(magnifierPadding * 2),
										Bitmap.Config.ARGB_8888);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								CrashReporter.logError(
										"error redrawing magnifying glass", e);
								Glide.with(context.getApplicationContext()).onLowMemory();
								Toast.makeText(context,
										R.string.error_while_drawing,
										Toast.LENGTH_SHORT).show();
								((Activity) context).finish();
								return;
							}
							magnifierCanvas = new Canvas(magnifierBitmap);
							magnifierDirty = false;
						}

						// Strokes pile up on this layer across frames until reset, undo or a dirty
						// flag replaces it.
						magnifierCanvas.drawPath(path, magnifierPathPaint);

						BitmapShader tempShader = new BitmapShader(
								magnifierBitmap, Shader.TileMode.CLAMP,
								Shader.TileMode.CLAMP);
						magnifierCopyPaint.setShader(tempShader);

						// Starts from the bitmap's current matrix and shifts it so the touched
						// point lands at the circle centre; the padding times the zoom scale
						// cancels the black border. Example: touch (600, 900), circle at (352,
						// 352), zoom 1 gives a shift of (-249, -549).
						magnifierMatrix.reset();
						magnifierMatrix.set(baseMatrix);
						magnifierMatrix.postTranslate(-touchPoint.x
								+ magnifierX - magnifierPadding
								* currentMatrixValues[Matrix.MSCALE_X],
								-touchPoint.y + magnifierY - magnifierPadding
										* currentMatrixValues[Matrix.MSCALE_Y]);
						magnifierPaint.getShader().setLocalMatrix(
								magnifierMatrix);

						// The path layer is in bitmap pixels, so scaling by viewScale and the same
						// shift lines its strokes up with the image drawn by the first circle.
						magnifierShaderMatrix.reset();
						magnifierShaderMatrix.postScale(viewScale, viewScale);
						magnifierShaderMatrix.postTranslate(-touchPoint.x
								+ magnifierX, -touchPoint.y + magnifierY);

						magnifierCopyPaint.getShader().setLocalMatrix(
								magnifierShaderMatrix);

						// Image circle first, path layer on top.
						canvas.drawCircle(magnifierX, magnifierY,
								magnifierRadius, magnifierPaint);
						canvas.drawCircle(magnifierX, magnifierY,
								magnifierRadius, magnifierCopyPaint);

						// White ring around the circle and a small ring marking the touch point at
						// its centre.
						Paint borderPaint = new Paint();
						borderPaint.setStyle(Paint.Style.STROKE);
						borderPaint.setStrokeWidth(8f);
						borderPaint.setColor(Color.WHITE);
						canvas.drawCircle(magnifierX, magnifierY, magnifierRadius, borderPaint);

						Paint centerPaint = new Paint();
						centerPaint.setStyle(Paint.Style.STROKE);
						centerPaint.setColor(Color.WHITE);
						centerPaint.setStrokeWidth(4f);
						canvas.drawCircle(magnifierX, magnifierY, 6, centerPaint);
					}
				}
			}
		}
	}

	public boolean onTouch(View v, MotionEvent event) {

		Coordinate point = new Coordinate();
		// Coordinates are truncated to whole pixels.
		point.x = (int) event.getX();
		point.y = (int) event.getY();

		if (mode == CutFaceActivity.MODE_CUT) {
			// Cut-mode touches count only inside the bitmap's on-screen rectangle from baseMatrix;
			// outside, tracing stops and nothing is added.
			if (point.x > matrixValues[Matrix.MTRANS_X]
					&& point.x < (matrixValues[Matrix.MTRANS_X] + bitmapWidth
							* matrixValues[Matrix.MSCALE_X])
					&& point.y > matrixValues[Matrix.MTRANS_Y]
					&& point.y < (matrixValues[Matrix.MTRANS_Y] + bitmapHeight
							* matrixValues[Matrix.MSCALE_Y])) {
				// Touches in the lower half of the fitted picture put the magnifier top-left,
				// others bottom-left, keeping it away from the finger. Example: radius 320 gives
				// centre x 352.
				if (point.y > offsetY + (bitmapHeight * viewScale / 2)) {
					magnifierX = magnifierRadius + (magnifierRadius / 10);
					magnifierY = magnifierRadius + (magnifierRadius / 10);
				} else {
					magnifierX = magnifierRadius + (magnifierRadius / 10);
					magnifierY = viewHeight - magnifierRadius
							- (magnifierRadius / 10);
				}

				touchPoint = point;
				if (drawingEnabled) {
					// Snapshot before the stroke's first point, so one undo removes the whole
					// stroke.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						pointHistory.add(copyPoints(points));
						lastDownTime = SystemClock.uptimeMillis();
					}
					// Once an anchor exists, a point within its 30-pixel box (when the outline has
					// at least 10 points) is not stored.
					if (hasAnchor) {
						if (isNearAnchor(anchorPoint, point)) {
						} else {
							addPoint(points, point);
						}
					} else {
						addPoint(points, point);
					}
					// The first touch becomes the anchor in screen pixels; isNearAnchor later
					// compares it with screen-pixel release points.
					if (!hasAnchor) {
						anchorPoint = point;
						hasAnchor = true;
					}
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE) {
					isDrawing = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					releasePoint = point;
					// Releasing within the anchor box with more than 12 stored points closes the
					// outline automatically.
					if (drawingEnabled && points.size() > 12
							&& isNearAnchor(anchorPoint, releasePoint)) {
						confirmCut();
					}
					isDrawing = false;
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					isDrawing = false;
				}
				// a second finger shortly after touching down switches to zoom/pan
				if (event.getPointerCount() == 2
						&& SystemClock.uptimeMillis() - lastDownTime < secondFingerWindow) {
					((CutFaceActivity) context).setMode(CutFaceActivity.MODE_ZOOM);
					// The first finger's ACTION_DOWN pushed a snapshot, so undo drops the points
					// it added.
					if (drawingEnabled) {
						undo();
					}
					isDrawing = false;
					pinching = true;
				}
			} else {
				isDrawing = false;
			}
		}
		if (mode == CutFaceActivity.MODE_ZOOM) {
			// touchMode is 1 for drag, 2 for pinch, 0 for idle.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			// touch-down
			case MotionEvent.ACTION_DOWN:
				// Snapshot both matrices and the finger position; moves are measured from here.
				savedBaseMatrix.set(baseMatrix);
				savedShadowMatrix.set(shadowMatrix);
				startPoint.set(event.getX(), event.getY());
				touchMode = 1;
				pointerCoords = null;
				break;

			// release
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (pinching && event.getPointerCount() == 1) {
					pinching = false;
				}
				// When one of two fingers lifts, the remaining finger (index j) becomes the new
				// drag origin, so the picture does not jump.
				if (event.getPointerCount() == 2) {
					savedBaseMatrix.set(baseMatrix);
					savedShadowMatrix.set(shadowMatrix);
					int j = event.getActionIndex() == 0 ? 1 : 0;
					startPoint.set(event.getX(j), event.getY(j));
					touchMode = 1;
					pointerCoords = null;
					break;
				} else {
					touchMode = 0;
					pointerCoords = null;
					break;
				}

			// drag-gesture
			case MotionEvent.ACTION_MOVE:
				// Restores the snapshot and applies the whole displacement since the start.
				if (touchMode == 1) {
					baseMatrix.set(savedBaseMatrix);
					shadowMatrix.set(savedShadowMatrix);

					float xx = event.getX();
					float yy = event.getY();

					float dx = xx - startPoint.x;
					float dy = yy - startPoint.y;

					baseMatrix.postTranslate(dx, dy);
					shadowMatrix.postTranslate(dx, dy);
				} else if (touchMode == 2) {
					// Distances of 10 pixels or less are ignored to avoid huge factors. Example:
					// start 200, now 300 gives 1.5, applied around the old midpoint, then the
					// midpoint's movement is added as a pan.
					float distance = pointerDistance(event);
					if (distance > 10) {
						baseMatrix.set(savedBaseMatrix);
						shadowMatrix.set(savedShadowMatrix);

						float scaleFactor = distance / startDistance;

						baseMatrix.postScale(scaleFactor, scaleFactor,
								midPoint.x, midPoint.y);
						shadowMatrix.postScale(scaleFactor, scaleFactor,
								midPoint.x, midPoint.y);

						midpoint(midPoint, event);
						float xr = midPoint.x - startPoint.x;
						float yr = midPoint.y - startPoint.y;
						baseMatrix.postTranslate(xr, yr);
						shadowMatrix.postTranslate(xr, yr);
						baseMatrix.getValues(matrixValues);
						shadowMatrix.getValues(currentMatrixValues);
						// Keeps the zoom between 0.5 and 25. baseMatrix also holds viewScale, so
						// its targets are multiplied by it. Example: zoom 30 scales the shadow by
						// 25/30 and the base from 30 times viewScale to 25 times viewScale.
						if (currentMatrixValues[Matrix.MSCALE_X] <= 0.5f) {
							baseMatrix.postScale(
									0.5f * viewScale
											/ matrixValues[Matrix.MSCALE_X],
									0.5f * viewScale
											/ matrixValues[Matrix.MSCALE_Y],
									midPoint.x, midPoint.y);
							shadowMatrix.postScale(
									0.5f / currentMatrixValues[Matrix.MSCALE_X],
									0.5f / currentMatrixValues[Matrix.MSCALE_Y],
									midPoint.x, midPoint.y);
						} else if (currentMatrixValues[Matrix.MSCALE_X] >= 25.0f) {
							baseMatrix.postScale(
									25.0f * viewScale
											/ matrixValues[Matrix.MSCALE_X],
									25.0f * viewScale
											/ matrixValues[Matrix.MSCALE_Y],
									midPoint.x, midPoint.y);
							shadowMatrix.postScale(
									25.0f / currentMatrixValues[Matrix.MSCALE_X],
									25.0f / currentMatrixValues[Matrix.MSCALE_Y],
									midPoint.x, midPoint.y);
						}
					}
				}
				break;

			// multiple touches
			case MotionEvent.ACTION_POINTER_DOWN:
				// Pinch starts only when the fingers are more than 10 pixels apart; the midpoint
				// becomes the reference point for later panning.
				startPoint.set(event.getX(event.getPointerCount() - 1),
						event.getY(event.getPointerCount() - 1));
				startDistance = pointerDistance(event);
				if (startDistance > 10) {
					savedBaseMatrix.set(baseMatrix);
					savedShadowMatrix.set(shadowMatrix);
					midpoint(midPoint, event);
					startPoint.set(midPoint.x, midPoint.y);
					touchMode = 2;
				}
				pointerCoords = new float[4];
				pointerCoords[0] = event.getX(0);
				pointerCoords[1] = event.getX(1);
				pointerCoords[2] = event.getY(0);
				pointerCoords[3] = event.getY(1);
				startAngle = pointerAngle(event);
				break;
			}
			// Publishes the working matrices for drawing and refreshes the arrays used by the hit
			// test and addPoint.
			viewMatrix.set(baseMatrix);
			pathMatrix.set(shadowMatrix);
			baseMatrix.getValues(matrixValues);
			shadowMatrix.getValues(currentMatrixValues);
		}
		invalidate();
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * Copies the list only; the Coordinate objects are shared. This class only adds new points
	 * and never changes stored ones.
	 */
	private List<Coordinate> copyPoints(List<Coordinate> pointsToCopy) {
		List<Coordinate> copiedPoints = new ArrayList<Coordinate>(
				pointsToCopy.size());
		for (Coordinate point : pointsToCopy) {
			copiedPoints.add(point);
		}
		return copiedPoints;
	}

	private void addPoint(List<Coordinate> inputPoints, Coordinate point) {
		// Undoes the zoom: stored = (screen - translation) / scale. Example: zoom 2 with
		// translation (-100, -50) maps touch (300, 250) to (200, 150). A zero scale adds nothing.
		shadowMatrix.getValues(currentMatrixValues);
		if (currentMatrixValues[Matrix.MSCALE_X] != 0
				&& currentMatrixValues[Matrix.MSCALE_Y] != 0) {
			scratchPointHolder = new Coordinate();
			scratchPointHolder.x = (point.x - currentMatrixValues[Matrix.MTRANS_X])
					/ currentMatrixValues[Matrix.MSCALE_X];
			scratchPointHolder.y = (point.y - currentMatrixValues[Matrix.MTRANS_Y])
					/ currentMatrixValues[Matrix.MSCALE_Y];
			inputPoints.add(scratchPointHolder);
		}
	}

	public void confirmCut() {
		// The snapshot lets undo reopen the outline; appending the first point closes the loop. An
		// empty outline shows the activity's crop warning instead.
		if (points.size() > 0) {
			drawingEnabled = false;
			pointHistory.add(copyPoints(points));
			points.add(points.get(0));
			invalidate();
			showConfirmDialog();
		} else
			((CutFaceActivity) context).showCropWarningDialog();
	}

	private boolean isNearAnchor(Coordinate anchor, Coordinate end) {
		// Open 30 by 30 pixel box centred on the end point; outlines with fewer than 10 points
		// never count as near.
		int x1 = (int) (end.x - 15);
		int y1 = (int) (end.y - 15);

		int x2 = (int) (end.x + 15);
		int y2 = (int) (end.y + 15);

		if (x1 < anchor.x && anchor.x < x2 && y1 < anchor.y && anchor.y < y2
				&& points.size() >= 10) {
			return true;
		}
		return false;
	}

	public void reset() {
		// Clears the list in place and replaces the history; the new path layer drops old
		// magnifier strokes.
		points.clear();
		cutPaint.setColor(Color.WHITE);
		cutPaint.setStyle(Style.STROKE);
		magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / viewScale),
				Math.round(viewHeight / viewScale), Bitmap.Config.ARGB_8888);
		magnifierCanvas = new Canvas(magnifierBitmap);
		anchorPoint = null;
		hasAnchor = false;
		releasePoint = null;
		touchPoint = null;
		drawingEnabled = true;
		pointHistory = new ArrayList<List<Coordinate>>();
		invalidate();
	}

	public void undo() {
		if (pointHistory != null && pointHistory.size() > 0) {
			drawingEnabled = true;
			// Restores the newest snapshot as a fresh list. An empty result clears the anchor so
			// the next touch sets a new one.
			points = copyPoints(pointHistory.get(pointHistory.size() - 1));
			pointHistory.remove(pointHistory.size() - 1);
			if (points.isEmpty()) {
				anchorPoint = null;
				hasAnchor = false;
			}
			magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth
					/ viewScale), Math.round(viewHeight / viewScale),
					Bitmap.Config.ARGB_8888);
			magnifierCanvas = new Canvas(magnifierBitmap);
			invalidate();
		}
	}

	private void showConfirmDialog() {
		DialogInterface.OnClickListener dl = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Positive moves on to the preview; negative lets tracing continue with the closed
				// outline still stored.
				case DialogInterface.BUTTON_POSITIVE:
					dialog.dismiss();
					showFinalCutDialog();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					drawingEnabled = true;
					dialog.cancel();
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog confirmDialog = builder.setMessage(getResources().getString(R.string.confirm_cut_image))
				.setPositiveButton(getResources().getString(R.string.dialog_crop), dl)
				.setNegativeButton(getResources().getString(R.string.dialog_no), dl).show();
		confirmDialog.setCancelable(true);
	}

	private void showFinalCutDialog() {
		// The path layer is freed here; reset or undo create a new one.
		magnifierBitmap.recycle();
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.requestWindowFeature(Window.FEATURE_PROGRESS);
		dialog.setContentView(R.layout.dialog_final_cut);
		dialog.setCancelable(true);

		// Ratio of working copy to original, e.g. 1080 / 4000 = 0.27.
		previewScale = Math.min((float) scaledBitmap.getWidth()
				/ originalBitmap.getWidth(), (float) scaledBitmap.getHeight()
				/ originalBitmap.getHeight());

		final LinearLayout previewContainer = (LinearLayout) dialog
				.findViewById(R.id.containerFacePreview);
		// The preview works from the full-size original.
		featherView = new CutoutPreview(context, originalBitmap, featherLevel);

		previewContainer.addView(featherView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		SeekBar seekbarFeatherLevel = (SeekBar) dialog
				.findViewById(R.id.sbFeatherLevel);
		seekbarFeatherLevel.setProgress(featherLevel);
		seekbarFeatherLevel
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					int lastProgress = 0;

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						lastProgress = seekBar.getProgress();
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Blur is recomputed only when the drag ends on a new value.
						if (seekBar.getProgress() != lastProgress)
							featherView.setBlurRadius(seekBar.getProgress());
					}
				});

		Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		Button btnSave = (Button) dialog.findViewById(R.id.buttonSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				new SaveTask().execute();
			}
		});
		Button btnAdvance = (Button) dialog
				.findViewById(R.id.buttonAdvanceEdit);
		btnAdvance.setVisibility(View.GONE);
		btnAdvance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				advanceEdit = true;
			}
		});

		dialog.show();
		// The dialog takes the view's size.
		dialog.getWindow().setLayout(viewWidth, viewHeight);
	}

	private void showInterstitial() {
		if (((CutFaceActivity) context).interstitialAd.isLoaded()) {
			((CutFaceActivity) context).interstitialAd.show();
		}
	}

	/**
	 * Called with no arguments; the result is always null, and success is carried by
	 * saveSucceeded.
	 */
	private class SaveTask extends AsyncTask<Bitmap[], Void, Bitmap> {

		Uri savedUri;
		ProgressDialog progressDialog;
		boolean saveSucceeded = false, showInGallery = false;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context, R.style.ProgressBar);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage(context
					.getString(R.string.progress_saving_image));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			// Read on the UI thread before the background work starts.
			showInGallery = prefs.getBoolean("show_cut_face_on_gallery", false);
		}

		@Override
		protected Bitmap doInBackground(Bitmap[]... params) {
			return saveImage(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showResult(result);
		}

		protected Bitmap saveImage(Bitmap[]... params) {
			// Second-resolution timestamp makes the file name.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault()).format(new Date());

			String dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ context.getString(R.string.cut_directory);
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}

			// prevent MediaScanner from getting these files
			if (!showInGallery) {
				File nomedia = new File(dir, ".nomedia");
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			File cuttedFace = new File(dir,
					context.getString(R.string.photo_cut_name) + timeStamp
							+ ".png");
			// Path of the new file, passed to the advanced editor.
			savedUri = Uri.parse(cuttedFace.toString());
			OutputStream out = null;
			try {
				out = new FileOutputStream(cuttedFace);

				// The mask from the preview is written; PNG is lossless, so the quality value has
				// no effect on it.
				featherView.maskBitmap.compress(Bitmap.CompressFormat.PNG,
						saveQuality, out);
				out.flush();
				out.close();

				saveSucceeded = true;
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.logError("failed while saving cutted face", e);
			} finally {
				// Closes the stream when an exception left it open.
				if (out != null) try { out.close(); } catch (IOException ignored) { }
			}
			// Only shown files are handed to the media scanner.
			if (showInGallery) {
				try {
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(cuttedFace);
					mediaScanIntent.setData(contentUri);
					context.sendBroadcast(mediaScanIntent);
				} catch (NullPointerException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void showResult(Bitmap result) {
			// Runs on the UI thread after the write.
			progressDialog.dismiss();
			showInterstitial();
			if (saveSucceeded) {
				// Both bitmaps are freed only after a successful write, here on the UI thread so
				// that onDraw never meets a recycled one. With scaledBitmap null it draws nothing.
				originalBitmap.recycle();
				scaledBitmap.recycle();
				originalBitmap = null;
				scaledBitmap = null;
				Toast.makeText(
						context,
						context.getString(R.string.notice_success_save_cutted_face),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(
						context,
						context.getString(R.string.notice_failed_save_cutted_face),
						Toast.LENGTH_LONG).show();
			}
			if (!advanceEdit) {
				// Opened from a share, the app restarts at the main screen in a cleared task;
				// otherwise the activity returns an OK result.
				if (!Config.launchedFromShare) {
					((CutFaceActivity) context).setResultAndFinish(Activity.RESULT_OK);
				} else {
					((Activity) context).finish();
					Intent gotoMain = new Intent(context, MainActivity.class);
					gotoMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(gotoMain);
				}
			} else {
				// The advanced editor is opened with the saved file while this activity stays.
				Intent intent = new Intent(context, AdvanceEditActivity2.class);
				intent.putExtra("imageURI", savedUri);
				context.startActivity(intent);
			}
		}
	}

	public static int[] getPathPositionInt() {
		// Bounding box of the stored points as {minX, minY, maxX, maxY, width, height}. Example:
		// points (10, 20) and (110, 70) give {10, 20, 110, 70, 100, 50}.
		float maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		Coordinate point;
		for (int i = 0; i < points.size(); i++) {
			point = points.get(i);

			if (point.x > maxX)
				maxX = point.x;
			if (point.x < minX)
				minX = point.x;
			if (point.y > maxY)
				maxY = point.y;
			if (point.y < minY)
				minY = point.y;
		}
		return new int[] { Math.round(minX), Math.round(minY),
				Math.round(maxX), Math.round(maxY),
				Math.round(maxX - minX),
				Math.round(maxY - minY) };
	}

	/**
	 * Distance between pointers 0 and 1; needs at least two pointers.
	 */
	private float pointerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Average of pointers 0 and 1, written into the given point.
	 */
	private void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Angle of the line from pointer 1 to pointer 0, in degrees from atan2.
	 */
	private float pointerAngle(MotionEvent event) {
		double deltaX = (event.getX(0) - event.getX(1));
		double deltaY = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(deltaY, deltaX);
		return (float) Math.toDegrees(radians);
	}

}
