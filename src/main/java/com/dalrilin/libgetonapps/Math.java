package com.dalrilin.libgetonapps;

import android.content.Context;

public class Math
{
	public static float pxtodp(Context context,float px)
	{
		final float scale = context.getResources().getDisplayMetrics().densityDpi;
	    final float nv = ((px * 160.0f)/scale);
		return nv;
	}

	public static float dptopx(Context context,float dp)
	{
		final float scale = context.getResources().getDisplayMetrics().densityDpi;
	    final float nv = ((dp * scale) / 160.0f);
		return nv;
	}

}
