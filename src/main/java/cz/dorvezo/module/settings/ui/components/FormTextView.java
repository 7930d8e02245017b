/*
 * A text view used as a form element whose value is simply its displayed text, under a key given
 * to the constructor or read from the styleable tag attribute. validatorError has an empty body,
 * so it never throws.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.util.TextUtil;

public class FormTextView extends TextView implements FormElementGuiBase
{
	private String mKey;

	public FormTextView(Context context)
	{
		super(context);
		// Without a key argument the key is the empty string.
		init("");
	}
	
	public FormTextView(Context context, String key)
	{
		super(context);
		init(key);
	}

	public FormTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Reads the key from the custom FormTextView tag attribute and recycles the TypedArray
		// after reading.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormTextView);  
		init(a.getString(R.styleable.FormTextView_tag));
		a.recycle();
	}
	
	private void init(String key)
	{
		mKey = key;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER_VERTICAL);
	}
	
	public void validatorError() throws FormValidatorException {}
	
	public String getValue()
	{
		return getText().toString();
	}
	
	public void setValue(String value)
	{
		setText(value);
	}
	
	public String getKey()
	{
		return mKey;
	}
	
	public View getView()
	{
		return this;
	}
	
	public ModificationProps getPriority()
	{
		// Returns a new default ModificationProps on each call instead of one taken from a
		// FormElement.
		return new ModificationProps();
	}
	
}
