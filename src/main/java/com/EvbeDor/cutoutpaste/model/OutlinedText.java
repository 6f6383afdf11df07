/*
 * Renders a string, one or more lines, into a new bitmap with a filled body and an optional
 * outline. The constructor stores the style, fixes the text size at 40 dp in pixels, and sets up
 * two paints that share typeface and alignment. render sizes the bitmap from the widest line and
 * the line count, then draws each line, outline first and fill on top.
 */
package com.EvbeDor.cutoutpaste.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Typeface;

public class OutlinedText {

	/**
	 * "0" selects the default typeface; any other value is a file name under the assets fonts
	 * folder.
	 */
	public String fontPath;
	public String text;
	/**
	 * 2 means left, 3 centre and 4 right; any other value falls back to centre.
	 */
	public int align;
	public int fillColor;
	public int strokeColor;
	public float strokeWidth;

	public Paint fillPaint;
	public Paint strokePaint;
	
	private int textSize;
	public Context context;
	
	
	

	public OutlinedText(Context context, String text, int align, String fontPath, int fillColor, int strokeColor, float strokeWidth) {

		this.context = context;

		this.align = align;
		this.fontPath = fontPath;
		this.text = text;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;

		// 40 dp rounded to pixels; density 2 gives 80, density 1.5 gives 60.
		textSize = (int) (40 * context.getResources().getDisplayMetrics().density + 0.5f);

		initPaints();

	}

 
	private void initPaints() {


		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setFilterBitmap(true);


		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setFilterBitmap(true);

		if (!fontPath.equals("0")) {
	
				Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontPath);
				fillPaint.setTypeface(tf);
				strokePaint.setTypeface(tf);
		}

		switch (align) { 
		case 2:
			fillPaint.setTextAlign(Align.LEFT);
			strokePaint.setTextAlign(Align.LEFT);
			break;
		case 3:
			fillPaint.setTextAlign(Align.CENTER);
			strokePaint.setTextAlign(Align.CENTER);
			break;

		case 4:
			fillPaint.setTextAlign(Align.RIGHT);
			strokePaint.setTextAlign(Align.RIGHT);
			break;
		default:
			fillPaint.setTextAlign(Align.CENTER);
			strokePaint.setTextAlign(Align.CENTER);
			break;
		}
	}

	public Bitmap render() {

		// Colours, stroke width and size are applied to the paints on every call, so changes to
		// the public fields take effect in the next render.
		String[] lines = text.split("\n");
		
		// Integer division: 80 px text gives 10 px between lines.
		int lineSpace = textSize / 8;

		fillPaint.setTextSize(textSize);
		fillPaint.setColor(fillColor);

		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeJoin(Join.ROUND);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setTextSize(textSize);

		strokePaint.setColor(strokeColor);



		// ascent is negative, so negating it gives the distance from the top down to the baseline.
		float topSpace = -fillPaint.ascent();

		String longest = text;
		float widthMax = 0;
		for (int i = 0; i < lines.length; i++) {
			float current = fillPaint.measureText(lines[i]);
			if (current > widthMax) {
				widthMax = current;
				longest = lines[i];
			}
		}

		// Four stroke widths are added to leave room for the outline; at least one pixel, so text
		// with nothing to measure still makes a bitmap.
		int width = Math.max(1, (int) (fillPaint.measureText(longest) + strokeWidth*4));
 
		// Single-line height without spacing, kept only when split yields no lines, as for text
		// made only of newlines.
		int height = (int) (topSpace + fillPaint.descent() + 1 + strokeWidth * 2); 
		if (lines.length > 0) {
			// Example: topSpace 74, descent 20, lineSpace 10, two lines and stroke 4 give
			// (74+20+10)*2 + 1 + 8 = 217.
			height = (int) ((topSpace + fillPaint.descent() + lineSpace) * lines.length + 1 + strokeWidth * 2);
		}
			
		// ARGB_4444 keeps 4 bits per channel, half the memory of ARGB_8888.
		Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(resultBitmap);

		// Baselines step by textSize + lineSpace, starting one stroke width plus topSpace from the
		// top. The x anchor follows the paint's alignment: the stroke width, the centre, or the
		// right edge minus two stroke widths. The outline is drawn first so the fill covers its
		// inner half.
		for(int i = 0; i < lines.length; i++){
			if (fillPaint.getTextAlign() == Align.LEFT) { 
				if(strokeWidth > 0) canvas.drawText(lines[i], strokeWidth , strokeWidth + topSpace + (textSize + lineSpace) * i, strokePaint); 
				canvas.drawText(lines[i],  strokeWidth, strokeWidth + topSpace + (textSize + lineSpace) * i, fillPaint);

			} else if (fillPaint.getTextAlign() == Align.CENTER) {
				if(strokeWidth > 0) canvas.drawText(lines[i], width/2, strokeWidth + topSpace + (textSize + lineSpace) * i, strokePaint); 
				canvas.drawText(lines[i],  width/2, strokeWidth + topSpace + (textSize + lineSpace) * i, fillPaint); 

			} else if (fillPaint.getTextAlign() == Align.RIGHT) {
				if(strokeWidth > 0) canvas.drawText(lines[i], width - strokeWidth*2, strokeWidth + topSpace + (textSize + lineSpace) * i, strokePaint); 
				canvas.drawText(lines[i],  width - strokeWidth*2, strokeWidth + topSpace + (textSize + lineSpace) * i, fillPaint); 
			}
		}  

		return resultBitmap;
	}

  
}
