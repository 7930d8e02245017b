/*
 * A settings check box that converts between its checked state and string values for a key. Simple
 * mode reads "1" or "on" and writes "1"/"0"; the five-argument constructor uses given on/off
 * strings instead. The element's Negate flag inverts the mapping both ways, and getPriority
 * returns the ModificationProps taken from the element.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;

public class FormCheckBox extends CheckBox implements FormElementGuiBase
{
	protected boolean mSimpleBoolean = true;
	protected boolean mNegate;
	protected String mOnValue;
	protected String mOffValue;
	private String mKey;

	private ModificationProps mProps;

	public FormCheckBox(Context context, String key, FormElement data)
	{
		super(context);
		init(key, data, "1", "0");
	}

	public FormCheckBox(Context context, String key, FormElement data, String onValue, String offValue)
	{
		super(context);

		mSimpleBoolean = false;
		init(key, data, onValue, offValue);
	}

	private void init(String key, FormElement data, String onValue, String offValue)
	{
		mKey = key;
		mOnValue = onValue;
		mOffValue = offValue;
		mNegate = data.getBoolean("Negate", false);
		mProps = PlistSettingsActivity.getFormPriority(data);
	}

	public void validatorError() throws FormValidatorException {}

	public void setValue(String value)
	{
		// A null value always unchecks the box, so with Negate set getValue then returns the on
		// value.
		if(value == null)
		{
			setChecked(false);
		}
		else if(mSimpleBoolean)
		{
			// For example, with Negate true, "1" makes the box unchecked and "0" makes it checked.
			setChecked(mNegate ^ (value.equals("1") || value.equals("on")));
		}
		else
		{
			setChecked(mNegate ^ value.equals(mOnValue));
		}
	}

	public String getValue()
	{
		// Both ternary branches are strings, so the XOR is applied to the booleans first; e.g.
		// Negate true and unchecked yields mOnValue.
		return mNegate ^ isChecked() ? mOnValue : mOffValue;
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
		return mProps;
	}
}
