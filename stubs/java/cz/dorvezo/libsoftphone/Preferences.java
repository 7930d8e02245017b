// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The engine's typed preferences. The app extends this class and declares its own keys as fields;
 * the one instance made is Instance.preferences.
 *
 * A key's value is, in this order: the value set on it (kept in a file in the app's "data" dir,
 * where the engine's files are, so it lasts across restarts and a reset wipes it), the default the
 * provisioning gives (prefKeys), the default the app gives in overrideDefaults(), the engine's own
 * default, or false / 0 / "" by the key's type.
 * Read-only keys (ROKey) are never set and never taken from provisioning.
 */
public class Preferences {

	private static final String FILE = "libsoftphone_preferences.properties";

	/** The engine's own defaults, by key name. */
	private static final Map<String, String> ENGINE_DEFAULTS = new HashMap<String, String>();
	static {
		ENGINE_DEFAULTS.put("allCodecs", "opus,g722,pcmu,pcma,gsm,ilbc");
		ENGINE_DEFAULTS.put("userAgent", "libsoftphone/" + SDK.version);
		// A tap on a call button calls.
		ENGINE_DEFAULTS.put("dialActionOnTap", "autoCall");
		ENGINE_DEFAULTS.put("gsmDialActionOnTap", "gsmCall");
	}

	/** "on": calls only over Wi-Fi. */
	public final Key<String> networkUse = new Key<>("networkUse");
	/** "always": keep the connection for incoming calls at all times. */
	public final Key<String> keepAwake = new Key<>("keepAwake");
	/** How incoming calls reach the app: "push" or "fg". */
	public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode");
	public final Key<Boolean> checkForVoiceMail = new Key<>("checkForVoiceMail");
	public final Key<Boolean> voiceMailButtonAlwaysVisible = new Key<>("voiceMailButtonAlwaysVisible");
	public final Key<Boolean> forwardingEnabled = new Key<>("forwardingEnabled");
	public final Key<Integer> keypadVolume = new Key<>("keypadVolume");
	public final Key<Boolean> showDorvezo = new Key<>("showDorvezo");
	/** Whether the SIP log also records the traffic lines (JNI.trafficLog). */
	public final Key<Boolean> trafficLogging = new Key<>("trafficLogging");
	public final Key<String> userAgent = new Key<>("userAgent");

	private boolean mBound;

	public Preferences() {
		Instance.preferences = this;
	}

	/**
	 * Called once, before the first key is read, so that a subclass can give its keys defaults
	 * with overrideDefault.
	 */
	protected void overrideDefaults() {
	}

	/**
	 * Tells every key field its value type (from the field's declaration), then lets the app
	 * override defaults. Runs on first use, when the subclass's fields exist.
	 */
	private synchronized void bind() {
		if (mBound)
			return;
		mBound = true;
		for (Class<?> c = getClass(); c != null && Preferences.class.isAssignableFrom(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (!ROKey.class.isAssignableFrom(field.getType()))
					continue;
				try {
					field.setAccessible(true);
					ROKey<?> key = (ROKey<?>) field.get(this);
					Type type = field.getGenericType();
					if (key != null && type instanceof ParameterizedType) {
						Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
						if (arg instanceof Class)
							key.mType = (Class<?>) arg;
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		overrideDefaults();
	}

	private static File file() {
		return new File(AndroidUtil.getApplicationContext().getDir("data", Context.MODE_PRIVATE), FILE);
	}

	private static synchronized Properties storage() {
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(file())) {
			stored.load(in);
		} catch (FileNotFoundException e) {
			// nothing set yet
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return stored;
	}

	/** Sets (null: forgets) a stored value. */
	private static synchronized void store(String name, String value) {
		Properties stored = storage();
		if (value == null)
			stored.remove(name);
		else
			stored.setProperty(name, value);
		try (OutputStream out = new FileOutputStream(file())) {
			stored.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A read-only key.
	 */
	public class ROKey<T> {
		public final String name;
		private Class<?> mType = String.class;
		private boolean mOverridden;
		private T mOverriddenDefault;

		public ROKey(String name) {
			this.name = name;
		}

		public T get() {
			bind();
			String stored = storage().getProperty(name);
			if (stored != null)
				return convert(stored);
			if (this instanceof Key) {
				String provisioned = Engine.provisionedDefault(name);
				if (provisioned != null)
					return convert(provisioned);
			}
			if (mOverridden)
				return mOverriddenDefault;
			String engine = ENGINE_DEFAULTS.get(name);
			return convert(engine == null ? "" : engine);
		}

		/**
		 * The app's default for this key.
		 */
		public void overrideDefault(T value) {
			bind();
			mOverridden = true;
			mOverriddenDefault = value;
		}

		@SuppressWarnings("unchecked")
		private T convert(String s) {
			Object value;
			if (mType == Boolean.class) {
				value = s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("on") || s.equalsIgnoreCase("yes");
			} else if (mType == Integer.class) {
				try {
					value = s.length() == 0 ? 0 : Integer.parseInt(s.trim());
				} catch (NumberFormatException e) {
					value = 0;
				}
			} else {
				value = s;
			}
			return (T) value;
		}
	}

	/**
	 * A key the app can set. Setting null forgets the set value, so the default applies again.
	 */
	public class Key<T> extends ROKey<T> {
		public Key(String name) {
			super(name);
		}

		public void set(T value) {
			bind();
			store(name, value == null ? null : String.valueOf(value));
		}
	}
}
