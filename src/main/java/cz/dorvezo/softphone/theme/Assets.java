package cz.dorvezo.softphone.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;

import java.io.File;

/**
 * Theme files the code asks for by name. An image comes from the current theme
 * (ThemeManager.sCurrentThemeId) when that theme has it, else from the default theme in the
 * assets. Both keep their files under the same relative paths: the default theme in the assets
 * folder "theme/", a theme added by ThemeManager.addTheme in getThemeDirectory(its id).
 */
public final class Assets {

	/** The default theme's folder in the assets. */
	private static final String DEFAULT_THEME_DIR = "theme/";

	private Assets() {}

	/**
	 * Folder of the files of an added theme: data/themes/&lt;themeId&gt;/ in the app's private data.
	 */
	public static File getThemeDirectory(String themeId) {
		// getDir creates the "data" folder when it is missing. The folders below it are not
		// created here.
		File data = AndroidUtil.getApplicationContext().getDir("data", Context.MODE_PRIVATE);
		return new File(new File(data, "themes"), themeId);
	}

	/**
	 * An image of the theme, by its path relative to the theme's folder.
	 */
	public static class Image {
		private final String mPath;

		// The last bitmap read and the theme it was read for.
		private Bitmap mBitmap;
		/**
		 * Null for the default theme, so the comparison uses equal() to allow a null on either
		 * side.
		 */
		private String mBitmapThemeId;

		Image(String path) {
			mPath = path;
		}

		/**
		 * Returns null when neither the current theme nor the default theme has the image.
		 */
		public synchronized Bitmap asBitmap() {
			// The theme id is read once, so the check and the load below use the same theme even
			// if it changes meanwhile.
			String themeId = ThemeManager.sCurrentThemeId;
			// Reloads only when the theme changed or the last load found nothing. An image missing
			// from both themes is looked up again on every call.
			if (mBitmap == null || !equal(themeId, mBitmapThemeId)) {
				mBitmap = load(themeId);
				mBitmapThemeId = themeId;
			}
			return mBitmap;
		}

		/**
		 * A new drawable on each call, so views never share one. Null when there is no image.
		 */
		public Drawable asDrawable() {
			Bitmap bitmap = asBitmap();
			if (bitmap == null)
				return null;
			// All drawables share the one cached bitmap. The app's resources give them the screen
			// density.
			return new BitmapDrawable(AndroidUtil.getResources(), bitmap);
		}

		private Bitmap load(String themeId) {
			if (themeId != null) {
				// Falls back to the default theme when the current theme lacks the file or it
				// cannot be decoded.
				File file = new File(getThemeDirectory(themeId), mPath);
				if (file.exists()) {
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bitmap != null)
						return bitmap;
				}
			}
			return new URL("asset:" + DEFAULT_THEME_DIR + mPath).asBitmap();
		}

		private static boolean equal(String a, String b) {
			return a == null ? b == null : a.equals(b);
		}

		@Override
		public String toString() {
			return "Assets.Image(" + mPath + ")";
		}
	}

	/**
	 * A text file of the default theme.
	 */
	public static class Resource {
		private final String mPath;

		Resource(String path) {
			mPath = path;
		}

		/**
		 * The file's text, or null when it cannot be read.
		 */
		public String asString() {
			// Read from the assets on every call, with no caching, and never from the current
			// theme.
			return new URL("asset:" + DEFAULT_THEME_DIR + mPath).asString();
		}
	}

	public static final class Images {
		public static final Image badge = new Image("img/badge.png");
		public static final Image dragdropIcon = new Image("img/dragdropIcon.png");
		public static final Image generalAdd = new Image("img/generalAdd.png");
		public static final Image generalDelete = new Image("img/generalDelete.png");
		public static final Image generalEdit = new Image("img/generalEdit.png");
		public static final Image pagingDotActive = new Image("img/pagingDotActive.png");
		public static final Image pagingDotInactive = new Image("img/pagingDotInactive.png");
		public static final Image pagingDotPressed = new Image("img/pagingDotPressed.png");
		public static final Image plistSectionArrow = new Image("img/plistSectionArrow.png");
		public static final Image quickDialDelete = new Image("img/quickDialDelete.png");
		public static final Image themeBackToCall = new Image("img/themeBackToCall.png");

		private Images() {}

		/**
		 * Country flags, one image per country as the dialer names it (its ISO alpha-3 code): img/flags/&lt;code&gt;.png.
		 */
		public static final class Flags {
			private Flags() {}

			public static Image get(String country) {
				// A new Image on every call, so its cached bitmap lasts only as long as the caller
				// keeps it. For example, "CZE" gives img/flags/CZE.png.
				return new Image("img/flags/" + country + ".png");
			}
		}
	}

	public static final class RESOURCE {
		/**
		 * The default theme's definition (Theme.getDefaultXML), always the default theme's own.
		 */
		public static final Resource themeXml = new Resource("theme.xml");

		private RESOURCE() {}
	}
}
