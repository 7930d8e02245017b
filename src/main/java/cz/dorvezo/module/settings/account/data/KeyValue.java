package cz.dorvezo.module.settings.account.data;

/**
 * One key with its value: an entry of a plist dictionary, or an item of a priority list (the
 * stored value as the key and its title as the value).
 */
public class KeyValue<T> {
	private final String mKey;
	private final T mValue;

	public KeyValue(String key, T value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public T getValue() {
		return mValue;
	}

}
