/*
 * A TextView whose typeface can be swapped at runtime for a font file bundled in the app's assets.
 */
package com.EvbeDor.cutoutpaste.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {

	 public CustomFontTextView(Context context) {
	        super(context);
	    }

	    public CustomFontTextView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        
	    }

	    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	    
	    /**
	     * fontname is a path relative to the app's assets folder; each call loads a new Typeface
	     * from that file and applies it to the text.
	     */
	    public void setFont(String fontname){
	    	 Typeface font = Typeface.createFromAsset(getContext().getAssets(),fontname);  
	         setTypeface(font);  
	    }
	    
	    @Override  
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);

	   }
    
}
