/*
 * Describes a UI theme as a tree of plain holders (names, colors, and image references grouped by
 * screen area) whose leaves are Bitmap references to URLs. Images load lazily. Each leaf's load()
 * decodes its URL once and caches the Drawable. Every later call hands out a fresh Drawable from
 * the cached constant state, so views never share one mutable instance. StatefulBitmap and
 * Background build composite drawables from those leaves and cache them the same way.
 */
package cz.dorvezo.softphone.theme;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;

public class Theme {
	
	public String themeId;
	public String themeName;
	public String themeDescription;
	public  Colors colors;
	public  Images images;
	public  Background background;

	private Theme(String themeId, String themeName, String themeDescription, Colors colors, Images images){
		this.themeId = themeId;
		this.themeName = themeName;
		this.themeDescription = themeDescription;
		this.colors = colors;
		this.images = images;
		// The combined background is derived from the image set and the base color, so images and
		// colors must both be non-null here, or the constructor throws NullPointerException.
		this.background = new Background(this.images.background, this.colors.bgColor);
	}
	
	/**
	 * Returns the theme XML bundled as an asset, read as a string.
	 */
	public static String getDefaultXML() {
		return Assets.RESOURCE.themeXml.asString();
	}

	public static class Images {
		public Bitmap background;
		public Button gsmButton;
		public Button sipButton;
		public Button vmButton;
		public Button addToContactsButton;
		public Button backspaceButton;
		public Bitmap xButton;
		public Bitmap numberField;
		public Tab tab;
		public AllButtons allButtons;
		public Call call;
		public Bitmap keyHighlighter;
		public Bitmap accountPicker;
		public Bitmap silhouette;
		public QuickDial quickdial;
		public Bitmap logo;
		public About about;
		public Buttons buttons;
	}

	public static class Call {
		public StatefulBitmap button;
		public Icons icons;
		public LED led;
		public StatefulBitmap topButton;
				
		private Call(StatefulBitmap button, Icons icons, LED led, StatefulBitmap topButton){
			this.button = button;
			this.icons = icons;
			this.led = led;
			this.topButton = topButton;
		}
	
		public static class Icons {
			public Bitmap addCall;
			public Bitmap mute;
			public Bitmap join;
			public Bitmap split;
			public Bitmap transfer;
			public Bitmap attendedTransfer;
			public Bitmap record;
			public Bitmap keypad;
			public Bitmap hold;
			public Bitmap speaker;
			public Bitmap camera;

			private Icons() {}
		}
	
		public static class LED {

			Bitmap off;
			Bitmap green;
			Bitmap red;

			private LED(Bitmap off, Bitmap green, Bitmap red){
				this.off = off;
				this.green = green;
				this.red = red;
			}
		}
	}

	public static class Tab{
		StatefulBitmap background;
		Icons icons;
		
		private Tab(StatefulBitmap background, Icons icons){		
			this.background = background;			
			this.icons = icons;
		}
		
		public static class Icons {
			public StatefulBitmap contacts;
			public StatefulBitmap history;
			public StatefulBitmap keypad;
			public StatefulBitmap quickdial;
			public StatefulBitmap sms;

			
			private Icons(StatefulBitmap contacts, StatefulBitmap history, StatefulBitmap keypad, StatefulBitmap quickdial, StatefulBitmap sms){
				this.contacts = contacts;
				this.history = history;
				this.keypad = keypad;
				this.quickdial = quickdial;
				this.sms = sms;
			}
		}
	}
	
	public static class QuickDial{
		
		public Bitmap add;
		public Bitmap button;
		
		private QuickDial(Bitmap add, Bitmap button){
			this.add = add;
			this.button = button;
		}
	}
	
	public static class Buttons {
		public StatefulBitmap black;
		public StatefulBitmap blue;
		public StatefulBitmap green;
		public StatefulBitmap red;
		public StatefulBitmap yellow;
		
		private Buttons(StatefulBitmap black, StatefulBitmap blue, StatefulBitmap green, StatefulBitmap red, StatefulBitmap yellow){
			this.black = black;
			this.blue = blue;
			this.green = green;
			this.red = red;
			this.yellow = yellow;	
		}
	}
	
	public static class Button {
		public Bitmap icon;
		public StatefulBitmap background;

		private Button(Bitmap icon, StatefulBitmap background){
			this.icon = icon;
			this.background = background;
		}
	}
	
	public static class AllButtons {

		public Bitmap grid;
		public Bitmap icons;
		
		private AllButtons(Bitmap grid, Bitmap icons){
			this.grid = grid;
			this.icons = icons;
		}
	}
	
	public static class About {

		public Bitmap background;
		public Bitmap logo;
		
		private About(Bitmap background, Bitmap logo){
			this.background =background;
			this.logo = logo;
		}
	}
	
	public static class Background {

		/**
		 * Holds the composed drawable after the first load(); by then the stored color has already
		 * been forced opaque.
		 */
		protected Drawable _cache = null;		
		public Bitmap bitmap;
		public int color;
		
		private Background(Bitmap bitmap, int color){
			this.bitmap = bitmap;
			this.color = color;
		}

		public Drawable load() {
				if (_cache == null) {
					_cache = _load();
				}
				// Each call returns a new Drawable sharing the cached one's constant state, so
				// bounds or alpha changed on one view do not affect another.
				return _cache.getConstantState().newDrawable();
			}
		
		// Draws the background image over an opaque fill of the background color
		public Drawable _load() {
							
				URL url = this.bitmap.getURL();
				android.graphics.Bitmap bitmap = url.asBitmap();
				// getConfig() can return null for some decoded bitmaps, hence the ARGB_8888
				// fallback, which keeps an alpha channel.
				android.graphics.Bitmap.Config config = bitmap.getConfig();
				
				if(config == null){
					config = android.graphics.Bitmap.Config.ARGB_8888;
				}
		
				android.graphics.Bitmap newBg = android.graphics.Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), config);
				Canvas cnvs = new Canvas(newBg);
				
				// Forces the alpha byte to full, e.g. 0x00336699 becomes 0xFF336699, so the fill
				// is opaque; the field itself is changed, so later reads see the opaque value.
				this.color |= 0xFF000000; 
				cnvs.drawColor(this.color);
				// Drawn after the fill, so transparent pixels of the image show the background
				// color; the result has the image's exact pixel size.
				cnvs.drawBitmap(bitmap, 0, 0, null);
							
				return new BitmapDrawable(AndroidUtil.getResources(), newBg);
			}
	}
	
	public static class StatefulBitmap{
		
		public Bitmap active;
		public Bitmap inactive;
		
		/**
		 * Caches the composed StateListDrawable; the active and inactive Bitmaps keep their own
		 * caches as well.
		 */
		protected Drawable _cache = null;
		
		public StatefulBitmap(Bitmap active, Bitmap inactive){
			this.active = active;
			this.inactive = inactive;
		}
		
		public Drawable load() {
			if (_cache == null) {
				_cache = _load();
			}
			return _cache.getConstantState().newDrawable();
		}
		
		public Drawable _load() { 

			final int[] PRESSED_STATE = {
				android.R.attr.state_pressed,};

			final int[] FOCUSED_STATE = {
				android.R.attr.state_focused,};

			Drawable active = this.active.load();
			Drawable inactive = this.inactive.load();

			StateListDrawable state = new StateListDrawable();

			// StateListDrawable picks the first entry whose state set matches, so pressed and
			// focused are added before the wildcard; with the wildcard first it would win in every
			// state.
			state.addState(PRESSED_STATE, active);
			state.addState(FOCUSED_STATE, active);
			state.addState(StateSet.WILD_CARD, inactive);

			return state;
	
		}
		
	}
	
	/**
	 * Leaf reference to one image URL; the Drawable is decoded on the first load() and reused
	 * after that.
	 */
	public static class Bitmap {
		private URL _url;
		protected Drawable _cache = null;

		public Bitmap(URL url) {
			_url = url;
		}

		public Drawable load() {
			if (_cache == null) {
				_cache = _url.asDrawable();
				// A failed load leaves _cache null and returns null, so the next call tries the
				// URL again; callers must handle a null result.
				if(_cache == null){
					AndroidUtil.log("Theme", "Failed to load drawable " + _url);
					return null;
				}
			}
			return _cache.getConstantState().newDrawable();
		}

		public URL getURL() {
			return _url;
		}

		@Override
		public String toString() {
			return String.format("Theme.Bitmap(%s)", _url);
		}
	}
	
	
	public static class Colors{
		/**
		 * Colors are packed ARGB ints as Android uses them; bgColor feeds the Background fill.
		 */
		public  int bgColor;
		public  int tintColor;
		public  int numberTextColor;
		public  int settingsTitleTextColor;
		public StatefulColor tabTextColor;
		
		private Colors(int bgColor, int tintColor, int numberTextColor, int settingsTitleTextColor, StatefulColor tabTextColor){
			this.bgColor = bgColor;
			this.tintColor = tintColor;
			this.numberTextColor = numberTextColor;
			this.settingsTitleTextColor = settingsTitleTextColor;
			this.tabTextColor = tabTextColor;
		}
	}
	
	/**
	 * Pair of colors for selected and unselected states; the tab caption receives the whole pair.
	 */
	public static class StatefulColor{
		public  int active;
		public  int inactive;
		
		private StatefulColor(int active, int inactive){
			this.active = active;
			this.inactive = inactive;
		}
	}
}
