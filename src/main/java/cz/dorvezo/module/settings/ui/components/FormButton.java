/*
 * A form button that keeps the FormElement it was built from and reports that element's key as its
 * tag. It uses small black text.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.Button;

import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.util.TextUtil;

public class FormButton extends Button
{
	private FormElement mData;

	public FormButton(Context context)
	{
		super(context);
		mData = null;
		init();
	}

	public FormButton(Context context, FormElement data)
	{
		super(context);
		mData = data;
		init();
	}

	/**
	 * Overrides the view tag: it returns the element key, or null when built without data, and
	 * does not return any value set through setTag.
	 */
	@Override
	public String getTag()
	{
		return mData == null ? null : mData.getKey();
	}

	public FormElement getData()
	{
		return mData;
	}

	private void init()
	{
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setTextColor(Color.BLACK);
	}

}
