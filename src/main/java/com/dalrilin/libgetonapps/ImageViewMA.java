/*
 * An ImageView that also carries a MoreApp reference, stored by setMoreApp and returned by
 * getMoreApp. The reference starts as null, and nothing else in the view reads it.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewMA extends ImageView
{
	private MoreApp m_moreapp = null;
	
	public ImageViewMA(Context context) 
	{
		super(context);
	}
	
	public ImageViewMA(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public ImageViewMA(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	public void setMoreApp(MoreApp moreapp)
	{
		m_moreapp = moreapp;
	}
	
	public MoreApp getMoreApp()
	{
		return m_moreapp;
	}
}
