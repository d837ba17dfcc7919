/*
 * Converts between dp and pixels using the display density, reads the default display's size, and
 * adjusts colors. The size methods called with includeOrientation true return the shorter side as
 * width and the longer side as height, so portrait and landscape give the same pair.
 */
package com.admixer.common.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils
{
	public static int dpToPx(Context ctx, float dp)
	{
	    // The cast truncates: 10.5 dp at density 1.5 is 15.75, which gives 15 px.
	    return (int) (dp * ctx.getResources().getDisplayMetrics().density);
	}
	
	public static float pxToDp(Context ctx, int px)
	{
		return px / ctx.getResources().getDisplayMetrics().density;
	}
	
	public static int getScreenWidth(Context ctx, boolean includeOrientation)
	{
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		if (includeOrientation && width > display.getHeight())
		{
			width = display.getHeight();
		}
		return width;
	}
	
	public static int getScreenWidth(Context ctx) { return getScreenWidth(ctx, false); }

	public static int getScreenHeight(Context ctx, boolean includeOrientation)
	{
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int height = display.getHeight();
		if (includeOrientation && height < display.getWidth())	{ height = display.getWidth(); }
		return height;
	}
	
	public static int getScreenHeight(Context ctx) { return getScreenHeight(ctx, false); }
	
	/** scales the brightness (HSV value) of the color by factor, clamped to 1.0 **/
	public static int scaleColor(int originalColor, float factor) {
		float[] hsv = new float[3];
		Color.colorToHSV(originalColor, hsv);
		// Only the value channel changes; hue and saturation stay. For example, factor 2 on value
		// 0.6 gives 1.2, clamped to 1.0. The result is opaque because HSVToColor(hsv) sets alpha
		// to 255.
		hsv[2] *= factor;
		if (hsv[2]>1.0f) hsv[2] = 1.0f;

		return Color.HSVToColor(hsv);
	}

	static public float getLuminance(int color) {
		double R = Color.red(color) / 255.0;
		double G = Color.green(color) / 255.0;
		double B = Color.blue(color) / 255.0;
		// Weighted brightness in 0..1, ignoring alpha: white gives 1.0 and pure red gives 0.3.
		return (float) (R * 0.3 + G * 0.59 + B * 0.11);
	}
	
}
