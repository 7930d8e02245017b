package cz.dorvezo.module.settings.account;

/**
 * Thrown by a form control whose value cannot be saved; the message tells the user why.
 */
public class FormValidatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public FormValidatorException(String message) {
		super(message);
	}
}
