package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;

import cz.dorvezo.gui.softphone.R;

/**
 * Turns texts that name a string resource into the resource's text in the current language.
 * Texts from settings forms and pushes carry such names:
 * <ul>
 * <li>"resource:push_test_arrived" gives the string push_test_arrived, or null when the app has
 * no such string (a push may ask for an optional text such as "..._sub");
 * <li>"localized:invalid_username" gives the string invalid_username, or the name with its
 * underscores as spaces ("invalid username") when there is none;
 * <li>any other text is returned unchanged.
 * </ul>
 */
public final class Translator {

	private static final String RESOURCE = "resource:";
	private static final String LOCALIZED = "localized:";

	/**
	 * Until init runs every lookup gives null: "resource:" texts become null and "localized:"
	 * texts fall back to their name.
	 */
	private static Context sContext;

	private Translator() {
	}

	/**
	 * Binds the translator to the application, whose resources follow the chosen language.
	 */
	public static void init(Context context) {
		sContext = context;
	}

	public static String translate(String text) {
		if (text == null)
			return null;
		if (text.startsWith(RESOURCE))
			return lookup(text.substring(RESOURCE.length()));
		if (text.startsWith(LOCALIZED)) {
			String name = text.substring(LOCALIZED.length());
			String translated = lookup(name);
			return translated != null ? translated : name.replace('_', ' ');
		}
		return text;
	}

	private static String lookup(String name) {
		// An empty name gives null, so "localized:" with nothing after it gives "".
		if (sContext == null || name.length() == 0)
			return null;
		Resources resources = sContext.getResources();
		// The package the app's resources were built under, which need not be the application id.
		String resourcePackage = resources.getResourcePackageName(R.string.app_name);
		int id = resources.getIdentifier(name, "string", resourcePackage);
		// getIdentifier gives 0 when the app has no string of that name.
		return id == 0 ? null : resources.getString(id);
	}
}
