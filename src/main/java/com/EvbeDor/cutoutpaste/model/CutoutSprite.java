/*
 * A drawable layer: a bitmap, either rendered from OutlinedText or supplied directly, drawn
 * through a transform matrix with its own paint. Edge and size getters read the translate and
 * scale entries straight out of the matrix. The corner, anchor and centre helpers pass those
 * through screenToImage, and containsPoint and buildRotationMatrix build on them. Brightness,
 * contrast and saturation are kept as fields and rebuilt into a paint colour filter, for image
 * layers only. Several getters return shared scratch objects that the next call overwrites, so
 * callers must copy any value they keep.
 */
package com.EvbeDor.cutoutpaste.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;

import com.EvbeDor.cutoutpaste.util.ColorFilters;

import java.util.ArrayList;

public class CutoutSprite {

	/**
	 * Returned by screenToImage and each corner or anchor getter; every call overwrites it, so
	 * read one result before making the next call.
	 */
	private Coordinate tempPoint = new Coordinate();
	/**
	 * Filled by getMatrixValues using Matrix indexes: 0 is scale x, 2 is translate x, 4 is scale
	 * y, 5 is translate y.
	 */
	private float[] matrixValues = new float[9];

	// keep these single instances so unecessary objects don't have to be created during drawing
	float[] cornerBuffer = new float[16];
	float[] pointBuffer = new float[2];
	/**
	 * buildRotationMatrix hands this same instance to its caller; drawScaled replaces it with a
	 * fresh copy.
	 */
	private Matrix tempMatrix = new Matrix();

	public Bitmap bitmap;
	// 0 = rendered text, 1 = bitmap
	public int mode;
	public Matrix matrix;
	/**
	 * Each constructor sets this to a new identity matrix.
	 */
	public Matrix initialMatrix;

	public Paint paint;
	public OutlinedText source;
	
	/**
	 * Right after construction this is the very object held in matrix, so changes through either
	 * one show in both.
	 */
	public Matrix baseMatrix;

	// colour filter values
	private float brightness;
	/**
	 * All three filter values start at 0 and are truncated to int when the filter is built.
	 */
	private float contrast;
	private float saturation;

	/**
	 * Toggled by flipHorizontal; it decides which side the anchors sit on.
	 */
	private boolean flipped;



	/**
	 * Text layers render their bitmap at once and keep the text so setSource can re-render. The
	 * matrix passed in is stored by reference.
	 */
	public CutoutSprite(OutlinedText text, Matrix initialMatrix) {
		this.source = text;
		this.matrix = initialMatrix;
		this.initialMatrix = new Matrix();
		this.baseMatrix = initialMatrix;
		bitmap = text.render();

		mode = 0;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
	}

	public CutoutSprite(Bitmap bmp, Matrix initialMatrix) {
		bitmap = bmp;
		this.matrix = initialMatrix;
		this.initialMatrix = new Matrix();
		this.baseMatrix = initialMatrix;
		mode = 1;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
	}

	/**
	 * The copy shares the bitmap and text source, but has its own paint and matrix shifted 30 px
	 * right and down. Because the bitmap is shared, recycling either sprite recycles it for both.
	 */
	public CutoutSprite(CutoutSprite other) {
		this.source = other.source;
		this.mode = other.mode;
		this.bitmap = other.bitmap;
		this.paint = new Paint(other.paint);

		brightness = other.brightness;
		contrast = other.contrast;
		saturation = other.saturation;

		matrix = new Matrix();
		matrix.set(other.matrix);
		flipped = other.flipped;

		matrix.postTranslate(30, 30);
		initialMatrix = new Matrix();
		this.baseMatrix = this.matrix;
	}

	/**
	 * Returns the shared matrixValues array, which the next call overwrites.
	 */
	public float[] getMatrixValues(Matrix m) {
		m.getValues(matrixValues);
		return matrixValues;
	}


	/**
	 * The matrix is kept, so the re-rendered text keeps its position and scale.
	 */
	public void setSource(OutlinedText text) {
		this.source = text;
		bitmap = source.render();
	}

	// transforms a point on the screen to the coordinates of the sprite within the image
	public Coordinate screenToImage(float x, float y) {
		// Undoes only the translate and scale entries, then maps the point forward through the
		// full matrix, so any rotation or skew gets applied. Example with translate (100, 50),
		// scale 2 and no rotation: (300, 250) becomes (100, 100), which maps back to (300, 250).
		x -= getMatrixValues(matrix)[2];
		x /= getMatrixValues(matrix)[0];

		y -= getMatrixValues(matrix)[5];
		y /= getMatrixValues(matrix)[4];

		pointBuffer[0] = x;
		pointBuffer[1] = y;

		matrix.mapPoints(pointBuffer);

		tempPoint.x = pointBuffer[0];
		tempPoint.y = pointBuffer[1];

		return tempPoint; 
	}

	//returns the corner points 
	public float[] getCornerPoints() {
		// Fills 16 floats as four segments, top-left to top-right, top-right to bottom-right,
		// bottom-right to bottom-left, and bottom-left back to top-left. That is the x0,y0,x1,y1
		// layout Canvas.drawLines reads. The array is the shared cornerBuffer.
		cornerBuffer[0] = getTopLeft().x;
		cornerBuffer[1] = getTopLeft().y;
		cornerBuffer[2] = getTopRight().x;
		cornerBuffer[3] = getTopRight().y;
		cornerBuffer[4] = getTopRight().x;
		cornerBuffer[5] = getTopRight().y;
		cornerBuffer[6] = getBottomRight().x;
		cornerBuffer[7] = getBottomRight().y;
		cornerBuffer[8] = getBottomRight().x;
		cornerBuffer[9] = getBottomRight().y;
		cornerBuffer[10] = getBottomLeft().x;
		cornerBuffer[11] = getBottomLeft().y;
		cornerBuffer[12] = getBottomLeft().x;
		cornerBuffer[13] = getBottomLeft().y;
		cornerBuffer[14] = getTopLeft().x;
		cornerBuffer[15] = getTopLeft().y;
		return cornerBuffer;
	}

	public PointF getCenter() {
		// Copies the centre into a new PointF, so unlike the other point getters its result
		// survives later calls.
		PointF p = new PointF();
		tempPoint = getCenterPoint();
		p.set(tempPoint.x, tempPoint.y);
		return p;
	}

	public boolean isSmall() {
		// Both scaled sides must be under 160 px; e.g. 200 x 100 is not small.
		return getScaledWidth() < 160 && getScaledHeight() < 160;
	}

	public float getContrast() {
		return contrast;
	}

	public void setContrast(float value) {
		// Ignored for text layers (mode 0); image layers rebuild the paint filter at once.
		if (mode == 1) {
			contrast = value;

			updateColorFilter();
		}
	}

	private void updateColorFilter() {
		// The values are cast to int, so 12.7 becomes 12.
		paint.setColorFilter(ColorFilters.createFilter((int) brightness, (int) contrast, (int) saturation, 0));
	}


	public float getBrightness() {
		return brightness;
	}

	public float getSaturation() {
		return saturation;
	}




	public void setBrightness(float value) {
		if (mode == 1) {
			brightness = value;

			updateColorFilter();
		}
	}

	public void setSaturation(float value) {
		if (mode == 1) {
			saturation = value;
			updateColorFilter();
		}
	}


	public void draw(Canvas canvas) { 
		canvas.drawBitmap(bitmap, matrix, paint);


	}

	/**
	 * Undoes a view transform given as nine Matrix values: subtracts its translation, then divides
	 * both axes by its x scale. Example with scale 2 and translation (40, 20): a point at (140,
	 * 70) lands at (50, 25).
	 */
	public void drawScaled(Canvas canvas, float scale[]) { 
		tempMatrix = new Matrix(this.matrix);

		tempMatrix.postTranslate(-scale[Matrix.MTRANS_X], -scale[Matrix.MTRANS_Y]);
		tempMatrix.postScale(1f/scale[Matrix.MSCALE_X], 1f/scale[Matrix.MSCALE_X]);

		canvas.drawBitmap(bitmap, tempMatrix, paint);
	}

	public Coordinate getCenterPoint() { 
		return screenToImage(getCenterX(), getCenterY());
	} 

	public Coordinate getTopLeft() { 
		return screenToImage(getLeft(), getTop());
	} 

	public Coordinate getTopRight() { 
		return screenToImage(getRight(), getTop());
	} 

	public Coordinate getBottomLeft() { 
		return screenToImage(getLeft(), getBottom());
	} 

	public Coordinate getBottomRight() { 
		return screenToImage(getRight(), getBottom());
	} 

	public Coordinate getBottomAnchor() {
		// Bottom-left when flipped, bottom-right otherwise, so the anchor follows the mirrored
		// image.
		return this.flipped ? screenToImage(getLeft(), getBottom()) : screenToImage(getRight(), getBottom());
	}

	public Coordinate getSideAnchor() {
		return this.flipped ? screenToImage(getLeft(), getCenterY()) : screenToImage(getRight(), getCenterY());
	}

	public Coordinate getBottomCenter() { 
		return screenToImage(getCenterX(), getBottom());
	} 



	public Matrix buildRotationMatrix(Drawable overlayImage, float rotationDegrees) {


		// Rotates the overlay about its own centre, then moves that centre onto the bottom anchor.
		// For a 40x40 overlay and anchor (200, 300), the translation is (180, 280). The returned
		// matrix is the shared tempMatrix, which the next call resets.
		tempMatrix.reset();

		// rotate the overlay around its center, then move it onto the bottom anchor
		tempMatrix.postRotate(rotationDegrees, overlayImage.getIntrinsicWidth()/2, overlayImage.getIntrinsicHeight()/2 );	

		tempPoint = getBottomAnchor();
		tempMatrix.postTranslate(tempPoint.x - overlayImage.getIntrinsicWidth()/2,
				tempPoint.y - overlayImage.getIntrinsicHeight()/2);
		
		
		return tempMatrix;

	}


	// actual coordinates (taking into account offset and scale)
	public float getCenterX(){
		// Example: translate 100, scale 2 and a bitmap 80 px wide give 100 + 160/2 = 180.
		return getMatrixValues(matrix)[2] + (getWidth() / 2);
	} 

	public float getCenterY(){
		return getMatrixValues(matrix)[5] + (getHeight() / 2);
	} 

	public float getLeft(){
		// Left and top are the raw translate entries, i.e. where bitmap pixel (0, 0) lands.
		return getMatrixValues(matrix)[2];
	} 

	public float getTop(){
		return getMatrixValues(matrix)[5];
	} 

	public float getRight(){
		return getMatrixValues(matrix)[2] + (getWidth());
	} 

	public float getBottom(){
		return getMatrixValues(matrix)[5] + (getHeight());
	} 

	public float getWidth() {
		// The scale entry holds scale times cosine under rotation and turns negative after
		// flipHorizontal, and this width follows it.
		return bitmap.getWidth() * getMatrixValues(matrix)[0];
	} 

	public float getHeight() {
		return bitmap.getHeight() * getMatrixValues(matrix)[4];
	} 

	public float getScaledWidth() {
		float[] matrixValues = getMatrixValues(matrix);
		// Uses the length of the matrix's first column, which rotation leaves unchanged. At scale
		// 2 rotated 90 degrees the entries are 0 and 2, giving sqrt(0 + 4) = 2 times the bitmap
		// width.
		return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X] + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]) * bitmap.getWidth();
	} 

	public float getScaledHeight() {
		float[] matrixValues = getMatrixValues(matrix);
		return (float) Math.sqrt(matrixValues[Matrix.MSCALE_Y] * matrixValues[Matrix.MSCALE_Y] + matrixValues[Matrix.MSKEW_X] * matrixValues[Matrix.MSKEW_X]) * bitmap.getHeight();
	} 


	/**
	 * Gives 0 when the point lies on the line through the other two, as for a point on a quad
	 * edge.
	 */
	private static double triangleArea(float ax, float ay, float bx, float by, float cx, float cy) {  

		// lengths of sides of the triangle
		double a = Math.sqrt(Math.pow(Math.abs(ay - by),2) + Math.pow(Math.abs(ax - bx), 2));
		double b = Math.sqrt(Math.pow(Math.abs(ay - cy),2) + Math.pow(Math.abs(ax - cx), 2));
		double c = Math.sqrt(Math.pow(Math.abs(by - cy),2) + Math.pow(Math.abs(bx - cx), 2));

		// length of pseudo-perimeter
		double l = (a + b + c) / 2;

		// area (using Heron's formula)
		return  Math.sqrt(l * (l - a) * (l - b) * (l - c));
	}

	private static double edgeProduct(float q1x, float q1y, float q2x, float q2y, float q3x, float q3y, float q4x, float q4y) {
		// Multiplies the lengths of edges q1-q2 and q2-q3, which for a rectangle equals its area.
		double edge1 = Math.sqrt(Math.pow(Math.abs(q1y - q2y),2) + Math.pow(Math.abs(q1x - q2x), 2));
		double edge2 = Math.sqrt(Math.pow(Math.abs(q2y - q3y),2) + Math.pow(Math.abs(q2x - q3x), 2));
		return edge1 * edge2;
	}  

	public boolean containsPoint(float x, float y) {
		// Inside a convex quad, the four triangles formed with the point sum to the quad's area,
		// and outside they sum to more. The bound is 5% over the edge product, plus 1 after
		// flooring. Example: at the centre of a 100x50 box, the triangles are 1250 each, and 5000
		// <= floor(5250) + 1.
		float[] cornerPoints = getCornerPoints();
		// Entries 0, 2, 6 and 10 are the top-left, top-right, bottom-right and bottom-left
		// corners.
		float q1x = cornerPoints[0];
		float q1y = cornerPoints[1];

		float q2x = cornerPoints[2];
		float q2y = cornerPoints[3];

		float q3x = cornerPoints[6];
		float q3y = cornerPoints[7];

		float q4x = cornerPoints[10];
		float q4y = cornerPoints[11];

		double area1 = triangleArea(q1x, q1y, q2x, q2y, x, y);
		double area2 = triangleArea(q2x, q2y, q3x, q3y, x, y);
		double area3 = triangleArea(q3x, q3y, q4x, q4y, x, y);
		double area4 = triangleArea(q4x, q4y, q1x, q1y, x, y);

		double edge = edgeProduct(q1x, q1y, q2x, q2y, q3x, q3y, q4x, q4y) * 1.05f;
		return Math.floor(area1+area2+area3+area4) <= Math.floor(edge) + 1;
	}


	public void flipHorizontal() {
		this.flipped = !flipped;
		// preScale mirrors about the bitmap's own centre, so the layer flips in place rather than
		// around the canvas origin.
		matrix.preScale(-1f , 1f , bitmap.getWidth() / 2 , bitmap.getHeight() / 2);
	}


	public void recycle() {
		// A second call does nothing; after the first, matrix and bitmap are null and the sprite
		// must not be drawn or measured.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
			matrix = null;
			initialMatrix = null;
			baseMatrix = null;
		}
	}


	/**
	 * Null entries are skipped, and the list is emptied afterwards.
	 */
	public static void recycleAll(ArrayList<CutoutSprite> sprites) {
		for (CutoutSprite s : sprites) {
			if (s != null) {
				s.recycle();

			}
		}
		sprites.clear();
	}





}
