/*
 * Converts pixels to and from density-independent pixels, using the screen's densityDpi against
 * the 160 dpi baseline; at 320 dpi, 10 dp is 20 px.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.util.DisplayMetrics;

public class Math
{
	public static float pxtodp(Context context,float px)
	{
		final float scale = context.getResources().getDisplayMetrics().densityDpi;
		return (px * DisplayMetrics.DENSITY_DEFAULT) / scale;
	}

	public static float dptopx(Context context,float dp)
	{
		final float scale = context.getResources().getDisplayMetrics().densityDpi;
		return (dp * scale) / DisplayMetrics.DENSITY_DEFAULT;
	}

}
