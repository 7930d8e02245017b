package cz.dorvezo.module.settings.preferences.data;

/**
 * One language the app offers: the name shown in the list and the language code stored
 * ("none" for the automatic entry that follows the system).
 */
public class LanguageItem {
	private final String mName;
	private final String mCode;
	private final boolean mAutomatic;

	public LanguageItem(String name, String code) {
		this(name, code, false);
	}

	public LanguageItem(String name, String code, boolean automatic) {
		mName = name;
		mCode = code;
		mAutomatic = automatic;
	}

	public String getCode() {
		return mCode;
	}

	/**
	 * The list shows this text.
	 */
	@Override
	public String toString() {
		return mName;
	}
}
