/*
 * Builds a five-button menu bar by inflating the menu_bar layout into this LinearLayout. Every
 * TextView button shares one click listener, which reports the button's index, 0 to 4, through
 * IMenubar. Each button has a blue icon loaded up front so that setSelection can give it a
 * highlighted look. setSelection changes only the button it is given and does not touch the
 * others.
 */
package com.dalrilin.libgetonapps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Menubar2 extends LinearLayout
{
	/**
	 * Optional; while it is null, clicks are ignored.
	 */
	private IMenubar m_intfc = null;

	private TextView m_button1 = null;
	private TextView m_button2 = null;
	private TextView m_button3 = null;
	private TextView m_button4 = null;
	private TextView m_button5 = null;
	private Context m_context = null;

	Drawable m_d1 = null;
	Drawable m_d2 = null;
	Drawable m_d3 = null;
	Drawable m_d4 = null;
	Drawable m_d5 = null;

	/**
	 * m_dN_blue belongs to buttonN, which is selection index N-1.
	 */
	Drawable m_d1_blue = null;
	Drawable m_d2_blue = null;
	Drawable m_d3_blue = null;
	Drawable m_d4_blue = null;
	Drawable m_d5_blue = null;

	public Menubar2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		postConstructor(context);
	}

	public Menubar2(Context context)
	{
		super(context);
		postConstructor(context);
	}

	public void setInterface(IMenubar intfc)
	{
		m_intfc = intfc;
	}

	private void postConstructor(Context context)
	{
		// Stored first, because every getDrawable call below goes through it.
		m_context = context;
		m_d1 = m_context.getResources().getDrawable(R.drawable.settings);
		m_d2 = m_context.getResources().getDrawable(R.drawable.info);
		m_d3 = m_context.getResources().getDrawable(R.drawable.play);
		m_d4 = m_context.getResources().getDrawable(R.drawable.link);
		m_d5 = m_context.getResources().getDrawable(R.drawable.moreapps);

		m_d1_blue = m_context.getResources().getDrawable(R.drawable.settings_blue);
		m_d2_blue = m_context.getResources().getDrawable(R.drawable.info_blue);
		m_d3_blue = m_context.getResources().getDrawable(R.drawable.play_blue);
		m_d4_blue = m_context.getResources().getDrawable(R.drawable.link_blue);
		m_d5_blue = m_context.getResources().getDrawable(R.drawable.moreapps_blue);

		// Inflating with a null root drops the layout root's own layout attributes, so the params
		// below set full width and wrapped height instead.
		LinearLayout l = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.menu_bar, null);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(l, params);

		// menu_bar must contain TextViews with ids button1 to button5, or the cast or the listener
		// call fails.
		m_button1 = (TextView) l.findViewById(R.id.button1);
		m_button1.setOnClickListener(m_onclicklistener);
		m_button2 = (TextView) l.findViewById(R.id.button2);
		m_button2.setOnClickListener(m_onclicklistener);
		m_button3 = (TextView) l.findViewById(R.id.button3);
		m_button3.setOnClickListener(m_onclicklistener);
		m_button4 = (TextView) l.findViewById(R.id.button4);
		m_button4.setOnClickListener(m_onclicklistener);
		m_button5 = (TextView) l.findViewById(R.id.button5);
		m_button5.setOnClickListener(m_onclicklistener);
	}

	/**
	 * Indexes outside 0 to 4 match no case and change nothing.
	 */
	public void setSelection(int index)
	{
		switch (index)
		{
		case 0:
		{
			// Puts the blue icon above the text at its intrinsic size; the nulls leave the left,
			// right and bottom slots empty.
			m_button1.setCompoundDrawablesWithIntrinsicBounds(null, m_d1_blue, null, null);
			m_button1.setTextColor(Color.parseColor("#0099cc"));
			break;
		}
		case 1:
		{
			m_button2.setCompoundDrawablesWithIntrinsicBounds(null, m_d2_blue, null, null);
			m_button2.setTextColor(Color.parseColor("#0099cc"));
			break;
		}
		case 2:
		{
			m_button3.setCompoundDrawablesWithIntrinsicBounds(null, m_d3_blue, null, null);
			m_button3.setTextColor(Color.parseColor("#0099cc"));
			break;
		}
		case 3:
		{
			m_button4.setCompoundDrawablesWithIntrinsicBounds(null, m_d4_blue, null, null);
			m_button4.setTextColor(Color.parseColor("#0099cc"));
			break;
		}
		case 4:
		{
			m_button5.setCompoundDrawablesWithIntrinsicBounds(null, m_d5_blue, null, null);
			m_button5.setTextColor(Color.parseColor("#0099cc"));
			break;
		}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * postConstructor attaches it.
	 */
	private View.OnClickListener m_onclicklistener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (m_intfc != null)
			{
				// Maps the clicked view to an index by comparing identity with the stored buttons.
				if (v == m_button1)
					m_intfc.onItemSelect(0);
				if (v == m_button2)
					m_intfc.onItemSelect(1);
				if (v == m_button3)
					m_intfc.onItemSelect(2);
				if (v == m_button4)
					m_intfc.onItemSelect(3);
				if (v == m_button5)
					m_intfc.onItemSelect(4);
			}
		}
	};
}
