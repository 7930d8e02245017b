package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.module.settings.ui.PlistConstants;

/**
 * A plist dictionary as Tree2FormElement makes it: its entries in document order. A value is a
 * String, a Boolean, an Integer, a String[] (array of strings), a FormElement[] (array of
 * dictionaries) or a FormElement (a nested dictionary).
 */
public class FormElement {
	private final KeyValue<?>[] mEntries;

	public FormElement(KeyValue<?>[] entries) {
		mEntries = entries == null ? new KeyValue<?>[0] : entries;
	}

	/**
	 * Returns the value of the first entry with this key, or null when there is none.
	 */
	public Object get(String key) {
		for (KeyValue<?> entry : mEntries) {
			if (entry.getKey().equals(key)) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Returns the value as text: a string as it is, an integer or a boolean in its decimal or
	 * "true"/"false" form; null for a missing key or an array or dictionary.
	 */
	public String getString(String key) {
		Object value = get(key);
		if (value instanceof String || value instanceof Integer || value instanceof Boolean) {
			return value.toString();
		}
		return null;
	}

	/**
	 * A boolean entry as it is; a string counts as true when it is "true", "yes" or "1" (any
	 * case); an integer when it is not 0. A missing key gives the default.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Integer) {
			return ((Integer) value) != 0;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
		}
		return defaultValue;
	}

	/**
	 * Returns an array of strings; a single string gives a one-item array. Null otherwise.
	 */
	public String[] getStringArray(String key) {
		Object value = get(key);
		if (value instanceof String[]) {
			return (String[]) value;
		}
		if (value instanceof String) {
			return new String[] { (String) value };
		}
		return null;
	}

	/**
	 * Returns an array of dictionaries, or null when the entry is not one.
	 */
	public FormElement[] getElementArray(String key) {
		Object value = get(key);
		return value instanceof FormElement[] ? (FormElement[]) value : null;
	}

	/**
	 * Returns a nested dictionary, or null when the entry is not one.
	 */
	public FormElement getElement(String key) {
		Object value = get(key);
		return value instanceof FormElement ? (FormElement) value : null;
	}

	/**
	 * The element's own key (PlistConstants.KEY), under which its value is stored.
	 */
	public String getKey() {
		return getString(PlistConstants.KEY);
	}

	/**
	 * The element's type (PlistConstants.TYPE).
	 */
	public String getType() {
		return getString(PlistConstants.TYPE);
	}

	/**
	 * The element's title: "Title", or the short "title" form.
	 */
	public String getTitle() {
		String title = getString(PlistConstants.TITLE);
		return title != null ? title : getString(PlistConstants.SMALL_TITLE);
	}
}
