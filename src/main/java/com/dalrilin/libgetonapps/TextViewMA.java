package com.dalrilin.libgetonapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * class TextViewMA instantiates TextView class which holds a moreapp object
 * used in moreapps screen, when the moreapp object is required
 *
 */
public class TextViewMA extends TextView
{
	private MoreApp m_moreapp; 
	 
 	/**
 	 * All three TextView constructors are kept so the view can also be built from layout XML.
 	 */
 	public TextViewMA(Context context)
	{
		super(context);
		this.m_moreapp = null;
	}


	public TextViewMA(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.m_moreapp = null;
    }
	
	
	public TextViewMA(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
		this.m_moreapp = null;
    }
	
	public void setMoreApp(MoreApp _moreapp)
	{
		this.m_moreapp = _moreapp;
	}

	
	/**
	 * Returns null until setMoreApp has been called.
	 */
	public MoreApp getMoreApp()
	{
		return(this.m_moreapp);
	}
}
