package cz.dorvezo.module.settings.ui.components;

import android.view.View;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;

/**
 * A form control bound to one stored value: the plist forms load its value by its key, read it
 * back when they save, and save it with the control's priority.
 */
public interface FormElementGuiBase {

	/**
	 * Throws when the value the control holds cannot be saved.
	 */
	void validatorError() throws FormValidatorException;

	/**
	 * Always the stored form of the value, as text, whatever the control shows.
	 */
	String getValue();

	void setValue(String value);

	String getKey();

	/**
	 * The view the form places on screen for this control.
	 */
	View getView();

	ModificationProps getPriority();
}
