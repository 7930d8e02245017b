package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A plist form over the app's preferences: each element's Key names a preference of the app
 * context (AppContext and the engine's Preferences, by the key's name). Values are saved through
 * the engine's preferences; after each save the settings observers are told.
 */
public class PreferencesFormActivity extends PlistSettingsActivity {
	private static final String TAG = "PreferencesForm";

	/**
	 * The app context's field holding the preference with this name, or null.
	 */
	private static Field findPreferenceField(String name) {
		for (Field field : SoftphoneApplication.sAppContext.getClass().getFields()) {
			if (!Preferences.ROKey.class.isAssignableFrom(field.getType()))
				continue;
			try {
				Preferences.ROKey<?> key = (Preferences.ROKey<?>) field.get(SoftphoneApplication.sAppContext);
				if (key != null && key.name.equals(name))
					return field;
			} catch (IllegalAccessException e) {
				AndroidUtil.log(TAG, e.toString());
			}
		}
		return null;
	}

	/**
	 * The value type a preference field is declared with (Boolean, Integer or String).
	 */
	private static Class<?> valueType(Field field) {
		Type type = field.getGenericType();
		if (type instanceof ParameterizedType) {
			Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
			if (arg instanceof Class)
				return (Class<?>) arg;
		}
		return String.class;
	}

	/**
	 * A boolean preference reads as "1" or "0", as the toggle switches store it; others as text.
	 */
	@Override
	protected String loadFormValue(String key) {
		Field field = key == null ? null : findPreferenceField(key);
		if (field == null)
			return null;
		try {
			Object value = ((Preferences.ROKey<?>) field.get(SoftphoneApplication.sAppContext)).get();
			if (value instanceof Boolean)
				return ((Boolean) value) ? "1" : "0";
			return value == null ? null : value.toString();
		} catch (IllegalAccessException e) {
			AndroidUtil.log(TAG, e.toString());
			return null;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void saveFormValue(String key, String value, ModificationProps props) {
		Field field = findPreferenceField(key);
		if (field == null || !Preferences.Key.class.isAssignableFrom(field.getType())) {
			AndroidUtil.log(TAG, "No preference " + key + " to save");
			return;
		}
		try {
			Class<?> type = valueType(field);
			Object converted;
			if (type == Boolean.class)
				converted = value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on");
			else if (type == Integer.class)
				converted = Integer.valueOf(value.trim());
			else
				converted = value;
			((Preferences.Key<Object>) field.get(SoftphoneApplication.sAppContext)).set(converted);
		} catch (IllegalAccessException e) {
			AndroidUtil.log(TAG, e.toString());
			return;
		}
		Instance.Settings.flushChanges();
		SoftphoneApplication.flushChanges();
	}
}
