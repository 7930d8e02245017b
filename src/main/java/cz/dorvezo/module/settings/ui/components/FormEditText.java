/*
 * Builds a single-line text field for one plist settings element and keeps its key and priority
 * for the form. The constructor alone reads the element, picking the keyboard and the hint; after
 * that the field's text is the value the form reads and writes.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistConstants;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.util.TextUtil;

/**
 * Text field bound to a settings key. A "Secure" element hides what is typed; "KeyboardType"
 * NumberPad or PhonePad asks for digits or a phone number; "Placeholder" is shown while the field
 * is empty.
 */
public class FormEditText extends EditText implements FormElementGuiBase
{
	private String mKey;
	private ModificationProps mProps;

	public FormEditText(Context context, String key, FormElement data)
	{
		super(context);
		mKey = key;
		mProps = PlistSettingsActivity.getFormPriority(data);

		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setTextColor(Color.BLACK);
		setSingleLine();

		String keyboard = data.getString(PlistConstants.KEYBOARDTYPE);
		// A missing or unknown KeyboardType leaves plain text input.
		int inputType = InputType.TYPE_CLASS_TEXT;
		if (PlistConstants.NUMBERPAD.equals(keyboard))
			inputType = InputType.TYPE_CLASS_NUMBER;
		else if (PlistConstants.PHONEPAD.equals(keyboard))
			inputType = InputType.TYPE_CLASS_PHONE;
		// Secure keeps numeric input only for NumberPad, as a numeric password; PhonePad or text
		// become a text password, so a secure PhonePad field loses the phone keyboard.
		if (data.getBoolean(PlistConstants.SECURE, false))
			inputType = inputType == InputType.TYPE_CLASS_NUMBER
					? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD
					: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		setInputType(inputType);

		String placeholder = data.getString(PlistConstants.PLACEHOLDER);
		if (placeholder != null)
			setHint(PlistSettingsActivity.getTranslatedString(placeholder));
	}

	/**
	 * Never throws, so any text, empty included, can be saved.
	 */
	public void validatorError() throws FormValidatorException {}

	public String getValue()
	{
		// The text is returned as typed, without trimming.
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
		return mProps;
	}
}
