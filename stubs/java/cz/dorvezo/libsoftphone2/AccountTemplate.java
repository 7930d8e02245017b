// Stands in for the native SIP engine SDK's account templates (libsoftphone2), which cannot be
// had: a plain-Java replacement written from the app's calls.
package cz.dorvezo.libsoftphone2;

import android.util.Base64;

import cz.dorvezo.ali.XML;

import java.io.UnsupportedEncodingException;

/**
 * An account template: what a kind of account looks like. Its source is a "template" tree:
 * <ul>
 * <li>"plist" children, each with a "tag" attribute: the forms for the account
 * ("newaccount", "editaccount", ...);</li>
 * <li>a "values" child: the values an account made from the template gets;</li>
 * <li>"required" children, each naming a "key" attribute with the error text as value: the values
 * an account must not leave empty.</li>
 * </ul>
 */
public final class AccountTemplate {

	private final XML mSource;

	public AccountTemplate(XML source) {
		mSource = source;
	}

	/**
	 * The template source, Base64 encoded (what an account keeps in its "template" child).
	 */
	public String base64EncodedTemplateSource() {
		try {
			return Base64.encodeToString(mSource.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the template's values into the account.
	 */
	public void applyTemplate(XML account) {
		XML values = mSource.getChild("values");
		if (values == null)
			return;
		for (XML value : values.getChildren())
			account.addOrReplaceChild(value.getName(), value.getValue() == null ? "" : value.getValue());
	}

	/**
	 * The form with the tag, or null.
	 */
	public XML getPlistWithTag(String tag) {
		return tag == null ? null : mSource.getFirstChildWithAttribute("plist", "tag", tag);
	}

	/**
	 * Brings the account's values to their plain form: surrounding spaces removed.
	 */
	public void canonizeValues(XML account) {
		for (XML child : account.getChildren()) {
			String value = child.getValue();
			if (child.getChildren().length == 0 && value != null && !value.equals(value.trim()))
				account.setChildValue(child.getName(), value.trim());
		}
	}

	/**
	 * Null when the account has every required value, else the error text of the first missing
	 * one ("Missing KEY." when the template gives none).
	 */
	public String validate(XML account) {
		for (XML required : mSource.getChildren()) {
			if (!"required".equals(required.getName()))
				continue;
			String key = required.getAttribute("key");
			if (key == null)
				continue;
			String value = account.getChildValue(key);
			if (value == null || value.trim().length() == 0) {
				String message = required.getValue();
				return message == null || message.length() == 0 ? "Missing " + key + "." : message;
			}
		}
		return null;
	}
}
