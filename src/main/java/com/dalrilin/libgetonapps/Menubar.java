/*
 * Draws a bottom bar of five equal-width slots, each holding an icon and a label, highlights the
 * pressed slot, and reports the selection through IMenubar. init loads the five icons once. onDraw
 * paints a gradient background and then draws each slot, adding a rounded blue box under the touch
 * point while the pointer is down. onTouchEvent records the slot on ACTION_DOWN, clears the
 * highlight and calls onItemSelect on ACTION_UP, and clears without selecting on ACTION_CANCEL.
 * Math here is this package's class, not java.lang.Math.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class Menubar extends ViewGroup
{
	/**
	 * Icons indexed by slot 0 to 4, in the same order as the labels chosen in onDraw.
	 */
	private Bitmap[] m_bitmaps = null;
	private boolean m_mousedown = false;
	/**
	 * Touch x in dp, compared with the slot bounds in onDraw; it is reset to 0 on release or
	 * cancel.
	 */
	private float m_mouseleftdp = 0;
	/**
	 * Label size in dp. It only ever shrinks, one dp at a time, when a label is too wide, and the
	 * smaller size carries over to later draws.
	 */
	private float m_textdp=15.0f;
	private IMenubar m_intfc = null;
	
	/**
	 * Slot index computed at ACTION_DOWN and reported at ACTION_UP, even if the pointer has moved
	 * in between.
	 */
	private int m_lastindex=0;

	public Menubar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public Menubar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public Menubar(Context context)
	{
		super(context);
		init();
	}

	public void setInterface(IMenubar intfc)
	{
		m_intfc=intfc;
	}
	
	private void init()
	{
		Log.d("com.dalrilin.libgetonapps", "menubar init()");
		// ViewGroup skips onDraw by default; clearing this flag makes onDraw run.
		setWillNotDraw(false);
		if (m_bitmaps == null)
		{
			m_bitmaps = new Bitmap[5];
			m_bitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.gear);
			m_bitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.about);
			m_bitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.headphones);
			m_bitmaps[3] = BitmapFactory.decodeResource(getResources(), R.drawable.environment);
			m_bitmaps[4] = BitmapFactory.decodeResource(getResources(), R.drawable.shoppingbasket_add);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// unused
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Log.d("com.dalrilin.libgetonapps", "menubar onDraw");
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		RectF rect = new RectF(0f, 0f, getWidth(), getHeight());
		// The shader runs from white at y=0 to black at y=10 px, and CLAMP keeps everything below
		// 10 px black.
		LinearGradient gradient = new LinearGradient(0f, 0f, 0f, 10f, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		paint.setShader(gradient);
		canvas.drawPaint(paint);
		canvas.drawRect(rect, paint);

		paint.setShader(null);

		// define 5 square:
		float partialwidth =  getWidth() / 5;
		float width = getWidth();

		Log.d("com.dalrilin.libgetonapps", String.format("width px: %f, partial width px: %f", width, partialwidth));

		DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
		// Same formula as Math.pxtodp, applied directly.
		float width_dp = (width * DisplayMetrics.DENSITY_DEFAULT) / displayMetrics.densityDpi;
		float partial_width_dp = (partialwidth * DisplayMetrics.DENSITY_DEFAULT) / displayMetrics.densityDpi;
		Log.d("com.dalrilin.libgetonapps", String.format("width dp: %f, partial width dp: %f", width_dp, partial_width_dp));

		for (int i = 0; i < 5; i++)
		{
			Bitmap bmp = null;
			String text = "";
			// Horizontal centre of slot i in dp; with 72 dp slots, slot 2 is centred at 180 dp.
			float textleftdp = (i * partial_width_dp + partial_width_dp / 2.0f);
			switch (i)
			{
				case 0:
				{
					bmp = m_bitmaps[0];
					text = getResources().getString(R.string.txt_settings);
					break;
				}
				case 1:
				{
					bmp = m_bitmaps[1];
					text = getResources().getString(R.string.txt_info);
					break;
				}
				case 2:
				{
					bmp = m_bitmaps[2];
					text = getResources().getString(R.string.txt_start);
					break;
				}
				case 3:
				{
					bmp = m_bitmaps[3];
					text = getResources().getString(R.string.txt_link);
					break;
				}
				case 4:
				{
					bmp = m_bitmaps[4];
					text = getResources().getString(R.string.txt_moreapps);
					break;
				}
			}

			// highlight the item under the pressed pointer
			if (m_mousedown == true)
			{
				// The bounds are strict, so a touch exactly on a slot edge highlights neither
				// neighbour.
				if ((m_mouseleftdp > i * partial_width_dp) && (m_mouseleftdp < (i + 1) * partial_width_dp))
				{
					// draw rounded background
					RectF rect2 = new RectF(i * partialwidth, Math.dptopx(getContext(),7), (i + 1) * partialwidth, Math.dptopx(getContext(),63));
					Log.d("com.dalrilin.libgetonapps", "painting marking rectangle on RectF: " + rect2.toString());
					paint.setColor(0xff34b4e3);
					canvas.drawRoundRect(rect2, Math.dptopx(getContext(),5), Math.dptopx(getContext(),5), paint);
				}
			}

			if (bmp != null)
			{
				// The icon's left edge is the slot centre minus half the bitmap width in dp. The
				// top offset of 5.0f is passed in pixels.
				float bmpleftdp = (i * partial_width_dp + partial_width_dp / 2.0f) - Math.pxtodp(getContext(),bmp.getWidth()) / 2.0f;
				canvas.drawBitmap(bmp, Math.dptopx(getContext(),bmpleftdp), 5.0f, paint);
			}

			paint.setColor(Color.WHITE);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTextSize(Math.dptopx(getContext(), m_textdp));
			// If a label is wider than its slot, i becomes -1 and the loop increment restarts it
			// at slot 0 with text one dp smaller, so all labels end up at one common size; slots
			// already drawn are painted again.
			if (paint.measureText(text) > partialwidth)
			{
				i = -1; // start over again
				m_textdp -= 1f; // but with smaller text
			}
			else
				canvas.drawText(text, Math.dptopx(getContext(), textleftdp), Math.dptopx(getContext(), 60), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returning true for DOWN tells the framework this view wants the rest of the gesture, so
		// UP and CANCEL arrive here.
		boolean retval = true;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// remember which item was pressed
				if (!m_mousedown)
				{
					m_mousedown = true;
					m_mouseleftdp = Math.pxtodp(getContext(), event.getX());
					float partial_width_dp = Math.pxtodp(getContext(), getWidth()/5);
					// Truncation maps x to a slot: 150 dp with 72 dp slots gives slot 2.
					m_lastindex = (int)(m_mouseleftdp/partial_width_dp);
                    Log.d("com.dalrilin.libgetonapps", String.format("m_mouseleftdp: %f", m_mouseleftdp));
					invalidate();
				}
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				if (m_mousedown)
				{
					m_mousedown = false;
					m_mouseleftdp = 0.0f;
					invalidate();	
					// The listener is optional; without it a release only clears the highlight.
					if (m_intfc!=null)
						m_intfc.onItemSelect(m_lastindex);
				}
				break;
			}

			case MotionEvent.ACTION_CANCEL:
			{
				// the gesture went elsewhere: nothing is selected
				m_mousedown = false;
				m_mouseleftdp = 0.0f;
				invalidate();
				break;
			}

			default:
			{
				// Other actions, such as moves, go to the default ViewGroup handling, and its
				// result is returned.
				retval = super.onTouchEvent(event);
			}
		}

		return retval;
	}
}
