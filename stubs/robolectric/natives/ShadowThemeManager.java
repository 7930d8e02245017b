/*
 * Stands in for the native methods of cz.dorvezo.softphone.theme.ThemeManager, which the maker's
 * native engine implements and which can't be had: the store of added themes. A theme is added
 * from a theme zip (its theme.xml and the files it names) into its own folder,
 * Assets.getThemeDirectory(id), in the app's private data; getThemeValues builds the Theme model
 * from a theme's theme.xml, or from the default theme's (Theme.getDefaultXML) for no id.
 *
 * theme.xml: element names are the fields of Theme (themeName, themeDescription, colors.*,
 * images.*); an image is a path relative to the theme's folder, a two-state image has <active>
 * and <inactive>, a two-state colour likewise, a colour is #aarrggbb or #rrggbb.
 */
package natives;

import android.graphics.Color;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.softphone.theme.ThemeManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@Implements(ThemeManager.class)
public class ShadowThemeManager {

	/** The theme definition in a theme's folder (and at the top of a theme zip). */
	static final String THEME_XML = "theme.xml";

	/** Where the default theme's files are: the assets folder of Assets.RESOURCE.themeXml. */
	private static final String DEFAULT_THEME_BASE = "asset:theme/";

	@Implementation
	protected static int getThemeCount() {
		return themeIds().size();
	}

	/**
	 * The id of the theme at the ordinal (themes in the order they were added), or null.
	 */
	@Implementation
	protected static String getThemeId(int themeNo) {
		List<String> ids = themeIds();
		return themeNo >= 0 && themeNo < ids.size() ? ids.get(themeNo) : null;
	}

	/**
	 * The theme with the id; for no id (null or empty), the default theme. Null for an id that
	 * names no added theme or a theme.xml that does not parse.
	 */
	@Implementation
	protected static Theme getThemeValues(String themeId) {
		if (TextUtils.isEmpty(themeId)) {
			return buildTheme(null, XML.parse(Theme.getDefaultXML()), DEFAULT_THEME_BASE);
		}
		File dir = Assets.getThemeDirectory(themeId);
		XML xml = XML.load(new File(dir, THEME_XML).getAbsolutePath());
		if (xml == null) {
			return null;
		}
		return buildTheme(themeId, xml, "file:" + dir.getAbsolutePath() + "/");
	}

	/**
	 * Deletes the theme's folder; false when there is no such theme.
	 */
	@Implementation
	protected static boolean removeTheme(String themeId) {
		if (TextUtils.isEmpty(themeId) || !themeIds().contains(themeId)) {
			return false;
		}
		deleteRecursive(Assets.getThemeDirectory(themeId));
		return true;
	}

	/**
	 * Adds the theme in the theme zip at the path and makes it the current theme (the app
	 * context's reloadTheme, which stores the id and rethemes the running activities; so this runs
	 * on the main thread). Returns the new theme's id, or null when the zip cannot be read or has
	 * no theme.xml.
	 */
	@Implementation
	protected static String addTheme(String themeZip) {
		File themes = themesDirectory();
		// Ids grow with the time of adding, so their order is the order the themes were added, and
		// an id is never used again for another theme.
		long next = System.currentTimeMillis();
		while (new File(themes, String.valueOf(next)).exists()) {
			next++;
		}
		String themeId = String.valueOf(next);
		File dir = Assets.getThemeDirectory(themeId);
		try {
			unzip(new File(themeZip), dir);
		} catch (IOException e) {
			AndroidUtil.log("ThemeManager", "Cannot add theme " + themeZip + ": " + e);
			deleteRecursive(dir);
			return null;
		}
		if (XML.load(new File(dir, THEME_XML).getAbsolutePath()) == null) {
			AndroidUtil.log("ThemeManager", "No readable " + THEME_XML + " in " + themeZip);
			deleteRecursive(dir);
			return null;
		}
		reloadTheme(themeId);
		return themeId;
	}

	// ---------------------------------------------------------------- the store

	/** The folder that holds one folder per added theme (Assets.getThemeDirectory's parent). */
	private static File themesDirectory() {
		return Assets.getThemeDirectory("-").getParentFile();
	}

	/** Ids of the added themes, in the order they were added. */
	private static List<String> themeIds() {
		List<String> ids = new ArrayList<String>();
		File[] dirs = themesDirectory().listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				if (new File(dir, THEME_XML).isFile()) {
					ids.add(dir.getName());
				}
			}
		}
		Collections.sort(ids, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
		return ids;
	}

	private static void unzip(File zip, File dir) throws IOException {
		String root = dir.getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			boolean any = false;
			byte[] buffer = new byte[8192];
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				File file = new File(dir, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					throw new IOException("Entry outside the theme: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					for (int read; (read = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
				any = true;
			}
			if (!any) {
				throw new IOException("Not a theme zip");
			}
		} finally {
			in.close();
		}
	}

	private static void deleteRecursive(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		file.delete();
	}

	/** CloudphoneAppContext.reloadTheme, which the engine calls (it is not called from Java). */
	private static void reloadTheme(String themeId) {
		if (!(SoftphoneApplication.sAppContext instanceof CloudphoneAppContext)) {
			return;
		}
		try {
			Method reload = CloudphoneAppContext.class.getDeclaredMethod("reloadTheme", String.class);
			reload.setAccessible(true);
			reload.invoke(SoftphoneApplication.sAppContext, themeId);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- the model

	/**
	 * Builds the model; images resolve against base (a URL prefix ending in '/').
	 */
	private static Theme buildTheme(String themeId, XML xml, String base) {
		if (xml == null) {
			return null;
		}
		XML colorsXml = child(xml, "colors");
		XML statefulColor = child(colorsXml, "tabTextColor");
		Object tabTextColor = make(Theme.StatefulColor.class,
				color(child(statefulColor, "active")), color(child(statefulColor, "inactive")));
		Object colors = make(Theme.Colors.class,
				color(child(colorsXml, "bgColor")),
				color(child(colorsXml, "tintColor")),
				color(child(colorsXml, "numberTextColor")),
				color(child(colorsXml, "settingsTitleTextColor")),
				tabTextColor);

		XML i = child(xml, "images");
		Theme.Images images = new Theme.Images();
		images.background = bitmap(child(i, "background"), base);
		images.gsmButton = button(child(i, "gsmButton"), base);
		images.sipButton = button(child(i, "sipButton"), base);
		images.vmButton = button(child(i, "vmButton"), base);
		images.addToContactsButton = button(child(i, "addToContactsButton"), base);
		images.backspaceButton = button(child(i, "backspaceButton"), base);
		images.xButton = bitmap(child(i, "xButton"), base);
		images.numberField = bitmap(child(i, "numberField"), base);
		images.tab = tab(child(i, "tab"), base);
		images.allButtons = pair(Theme.AllButtons.class, child(i, "allButtons"), "grid", "icons", base);
		images.call = call(child(i, "call"), base);
		images.keyHighlighter = bitmap(child(i, "keyHighlighter"), base);
		images.accountPicker = bitmap(child(i, "accountPicker"), base);
		images.silhouette = bitmap(child(i, "silhouette"), base);
		images.quickdial = pair(Theme.QuickDial.class, child(i, "quickdial"), "add", "button", base);
		images.logo = bitmap(child(i, "logo"), base);
		images.about = pair(Theme.About.class, child(i, "about"), "background", "logo", base);
		XML b = child(i, "buttons");
		images.buttons = b == null ? null : make(Theme.Buttons.class,
				stateful(child(b, "black"), base),
				stateful(child(b, "blue"), base),
				stateful(child(b, "green"), base),
				stateful(child(b, "red"), base),
				stateful(child(b, "yellow"), base));

		return make(Theme.class, themeId, xml.getChildValue("themeName"), xml.getChildValue("themeDescription"),
				colors, images);
	}

	private static XML child(XML parent, String name) {
		return parent == null ? null : parent.getChild(name);
	}

	/** 0 (transparent) when the colour is not given. */
	private static int color(XML value) {
		return value == null || TextUtils.isEmpty(value.getValue()) ? 0 : Color.parseColor(value.getValue().trim());
	}

	private static Theme.Bitmap bitmap(XML value, String base) {
		if (value == null || TextUtils.isEmpty(value.getValue())) {
			return null;
		}
		return new Theme.Bitmap(new URL(base + value.getValue().trim()));
	}

	private static Theme.StatefulBitmap stateful(XML value, String base) {
		if (value == null) {
			return null;
		}
		return new Theme.StatefulBitmap(bitmap(child(value, "active"), base), bitmap(child(value, "inactive"), base));
	}

	private static Theme.Button button(XML value, String base) {
		if (value == null) {
			return null;
		}
		return make(Theme.Button.class, bitmap(child(value, "icon"), base), stateful(child(value, "background"), base));
	}

	/** A model class made of two images. */
	private static <T> T pair(Class<T> cls, XML value, String first, String second, String base) {
		if (value == null) {
			return null;
		}
		return make(cls, bitmap(child(value, first), base), bitmap(child(value, second), base));
	}

	private static Theme.Tab tab(XML value, String base) {
		if (value == null) {
			return null;
		}
		XML icons = child(value, "icons");
		Object tabIcons = icons == null ? null : make(Theme.Tab.Icons.class,
				stateful(child(icons, "contacts"), base),
				stateful(child(icons, "history"), base),
				stateful(child(icons, "keypad"), base),
				stateful(child(icons, "quickdial"), base),
				stateful(child(icons, "sms"), base));
		return make(Theme.Tab.class, stateful(child(value, "background"), base), tabIcons);
	}

	private static Theme.Call call(XML value, String base) {
		if (value == null) {
			return null;
		}
		XML i = child(value, "icons");
		Theme.Call.Icons icons = null;
		if (i != null) {
			icons = make(Theme.Call.Icons.class);
			icons.addCall = bitmap(child(i, "addCall"), base);
			icons.mute = bitmap(child(i, "mute"), base);
			icons.join = bitmap(child(i, "join"), base);
			icons.split = bitmap(child(i, "split"), base);
			icons.transfer = bitmap(child(i, "transfer"), base);
			icons.attendedTransfer = bitmap(child(i, "attendedTransfer"), base);
			icons.record = bitmap(child(i, "record"), base);
			icons.keypad = bitmap(child(i, "keypad"), base);
			icons.hold = bitmap(child(i, "hold"), base);
			icons.speaker = bitmap(child(i, "speaker"), base);
			icons.camera = bitmap(child(i, "camera"), base);
		}
		XML l = child(value, "led");
		Object led = l == null ? null : make(Theme.Call.LED.class,
				bitmap(child(l, "off"), base), bitmap(child(l, "green"), base), bitmap(child(l, "red"), base));
		return make(Theme.Call.class, stateful(child(value, "button"), base), icons, led,
				stateful(child(value, "topButton"), base));
	}

	/**
	 * The model's constructors are private (the engine makes its instances): calls the one that
	 * takes as many arguments as given.
	 */
	private static <T> T make(Class<T> cls, Object... args) {
		try {
			for (Constructor<?> constructor : cls.getDeclaredConstructors()) {
				if (constructor.getParameterCount() == args.length) {
					constructor.setAccessible(true);
					return cls.cast(constructor.newInstance(args));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot make " + cls.getName(), e);
		}
		throw new IllegalStateException("No constructor of " + cls.getName() + " takes " + args.length + " arguments");
	}
}
