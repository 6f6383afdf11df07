/*
 * Builds an Android ColorFilter from brightness, contrast, saturation and hue settings by chaining
 * 5x5 color matrices. createFilter resets one shared static ColorMatrix and passes it through the
 * apply methods in a fixed order; each clamps its input, does nothing at zero and otherwise
 * post-concatenates its own matrix onto the target.
 */
package com.EvbeDor.cutoutpaste.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilters {
	private static ColorMatrix matrix = new ColorMatrix();
	/**
	 * Holds 101 entries so a clamped contrast of 0 to 100 can index it directly; entry 50 is 1.0.
	 */
	private static double[] contrastCurve = new double[] { 0.0, 0.01, 0.02, 0.04, 0.05, 0.06, 0.07, 0.08, 0.1, 0.11, 0.12, 0.14, 0.15, 0.16, 0.17, 0.18, 0.2, 0.21, 0.22, 0.24, 0.25, 0.27, 0.28, 0.3, 0.32, 0.34, 0.36, 0.38, 0.4, 0.42, 0.44, 0.46, 0.48, 0.5, 0.53, 0.56, 0.59, 0.62, 0.65, 0.68, 0.71, 0.74, 0.77, 0.8, 0.83, 0.86, 0.89, 0.92, 0.95, 0.98, 1.0, 1.06, 1.12, 1.18, 1.24, 1.3, 1.36, 1.42, 1.48, 1.54, 1.6, 1.66, 1.72, 1.78, 1.84, 1.9, 1.96, 2.0, 2.12, 2.25, 2.37, 2.5, 2.62, 2.75, 2.87, 3.0, 3.2, 3.4, 3.6, 3.8, 4.0, 4.3, 4.7, 4.9, 5.0, 5.5, 6.0, 6.5, 6.8, 7.0, 7.3, 7.5, 7.8, 8.0, 8.4, 8.7, 9.0, 9.4, 9.6, 9.8, 10.0 };

	public static void applyHue(ColorMatrix colorMatrix, float degrees){
		// Clamps to ±180 degrees and converts to radians, so 90 becomes π/2.
		degrees = clamp(degrees, 180f)/180f*(float)Math.PI;
		if (degrees != 0){
			float cosVal = (float)Math.cos(degrees);
			float sinVal = (float)Math.sin(degrees);
			float lumR = 0.213f;
			float lumG = 0.715f;
			float lumB = 0.072f;
			float[] mat = new float[] {
					lumR+cosVal*(1-lumR)+sinVal*(-lumR), lumG+cosVal*(-lumG)+sinVal*(-lumG), lumB+cosVal*(-lumB)+sinVal*(1-lumB), 0, 0,
					lumR+cosVal*(-lumR)+sinVal*(0.143f),lumG+cosVal*(1-lumG)+sinVal*(0.140f),lumB+cosVal*(-lumB)+sinVal*(-0.283f), 0, 0,
					lumR+cosVal*(-lumR)+sinVal*(-(1-lumR)),lumG+cosVal*(-lumG)+sinVal*(lumG),lumB+cosVal*(1-lumB)+sinVal*(lumB), 0, 0,
					0, 0, 0, 1f, 0,
					0, 0, 0, 0, 1f
			};
			// postConcat applies this matrix after whatever the target already holds.
			colorMatrix.postConcat(new ColorMatrix(mat));
		}
	}

	public static void applyBrightness(ColorMatrix colorMatrix, float brightness){
		// Adds the clamped value to the R, G and B offsets; 150 is clamped to 100, so each channel
		// gains 100.
		brightness = clamp(brightness, 100);
		if (brightness != 0){
			float[] mat = new float[] {
					1, 0, 0, 0, brightness,
					0, 1, 0, 0, brightness,
					0, 0, 1, 0, brightness,
					0, 0, 0, 1f, 0,
					0, 0, 0, 0, 1f
			};
			colorMatrix.postConcat(new ColorMatrix(mat));
		}
	}

	public static void applyContrast(ColorMatrix colorMatrix, int contrast){
		contrast = (int)clamp(contrast, 100);
		if (contrast != 0){
			float newContrast;
			// Negative values scale linearly toward 0: -50 gives 63.5, so channels are scaled by
			// 0.5 and offset by 31.75.
			if (contrast < 0)
				newContrast = 127 + (contrast / 100f) * 127;
			else {
				float mul = contrast % 1;
				if (mul == 0) {
					newContrast = (float)contrastCurve[contrast];
				} else {
					newContrast = (float)contrastCurve[contrast] * (1 - mul) + (float)contrastCurve[contrast + 1] * mul;
				}
				// Example: contrast 50 reads 1.0 from the curve, giving 254, a scale of 2 and an
				// offset of -63.5.
				newContrast = newContrast * 127 + 127;
			}
			// Each channel is multiplied by newContrast/127 and shifted by half the difference
			// from 127.
			float[] mat = new float[] {
					newContrast/127, 0, 0, 0, 0.5f*(127-newContrast),
					0, newContrast/127, 0, 0, 0.5f*(127-newContrast),
					0, 0, newContrast/127, 0, 0.5f*(127-newContrast),
					0, 0, 0,            1f, 0,
					0, 0, 0,            0, 1f
			};
			colorMatrix.postConcat(new ColorMatrix(mat));
		}
	}

	public static void applySaturation(ColorMatrix colorMatrix, float saturation){
		saturation = clamp(saturation, 100);
		if (saturation != 0){
			float multiplier = 1f;
			// Positive values can reach four times the saturation: 50 gives a multiplier of 2.5,
			// while -100 gives 0, which makes every RGB row the same weighted sum and yields gray.
			if (saturation > 0)
				multiplier = 1 + (saturation * 3) / 100;
			else
				multiplier = 1 + saturation/100f;
			float lumR = 0.3086f;
			float lumG = 0.6094f;
			float lumB = 0.0820f;
			float[] mat = new float[] {
					lumR*(1-multiplier)+multiplier, lumG*(1-multiplier),   lumB*(1-multiplier),   0, 0,
					lumR*(1-multiplier),            lumG*(1-multiplier)+multiplier, lumB*(1-multiplier),   0, 0,
					lumR*(1-multiplier),            lumG*(1-multiplier),   lumB*(1-multiplier)+multiplier, 0, 0,
					0,                              0,                     0,                     1, 0,
					0,                              0,                     0,                     0, 1f
			};
			colorMatrix.postConcat(new ColorMatrix(mat));
		}
	}

	/**
	 * Limits value to [-range, range].
	 */
	protected static float clamp(float value, float range){
		return Math.min(range, Math.max(-range, value));
	}

	public static ColorFilter createFilter(int brightness, int contrast, int saturation, int hue){
		// Reset first so earlier calls do not accumulate in the shared matrix; hue, contrast,
		// brightness, saturation is the order the steps apply to each pixel.
		matrix.reset();
		applyHue(matrix, hue);
		applyContrast(matrix, contrast);
		applyBrightness(matrix, brightness);
		applySaturation(matrix, saturation);
		return new ColorMatrixColorFilter(matrix);
	}
}
