/*
 * A CheckedTextView with the small black, vertically centred text used by the other form
 * components. Both constructors apply the style, so inflated and code-built instances look the
 * same.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckedTextView;

import cz.dorvezo.util.TextUtil;

public class FormCheckedTextView extends CheckedTextView
{

	public FormCheckedTextView(Context context)
	{
		super(context);
		init();
	}

	public FormCheckedTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER_VERTICAL);
	}

}
