/*
 * Applies the active theme, held in the static field theme, to Android views. applyViews walks a
 * view tree depth first and matches each view's content description against theme string
 * resources. For each match it sets backgrounds, icons, text colors or sizes from the matching
 * Theme entry, then descends into the children. Helper methods handle the compound widgets: dial
 * buttons, tabs, standard buttons and the workspace radio button. The public getters read theme
 * directly, so it must be set before they run; the native methods list, read, add and remove
 * stored themes.
 */
package cz.dorvezo.softphone.theme;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.TabCaptionViewLayout;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public final class ThemeManager {
	
	public static String sCurrentThemeId = null; 
	/**
	 * Active theme read by every method here; while it is null applyViews does nothing, but the
	 * getters and the apply helpers throw NullPointerException.
	 */
	public static Theme theme = null;

	/**
	 * Applies theme to whole Activity view.
	 * @param activity
	 */
	public static void applyTheme(Activity activity) {
		// Starting at the decor view themes the whole window, including views outside the content
		// layout.
		View view = activity.getWindow().getDecorView();
		applyViews(activity,view);
	}
	
	/**
	 * Applies theme to whole Dialog view.
	 * @param dialog
	 */
	public static void applyTheme(Dialog dialog, Activity containingActivity) {
		// Strings are taken from the containing activity because matching uses activity.getString.
		View view = dialog.getWindow().getDecorView();
		applyViews(containingActivity,view);
	}
	
	/**
	 * Applies theme to specific view inside Activity.
	 * @param activity
	 * @param view
	 */
	public static void applyTheme(Activity activity, View view){
		applyViews(activity,view);
	}

	// Applies the current theme to the view according to its content description,
	// then recurses into its children
	private static void applyViews(Activity activity, View view) {
			
		// Returning early on a null view also stops recursion at null children; with no theme,
		// nothing is changed.
		if (view == null || theme == null) {
			return;
		}

		CharSequence description = view.getContentDescription();

		if (description != null) {

			String value = description.toString();
			
			// This check stands alone, while the chain below starts at theme_about, so a
			// background match still runs through the later comparisons. Some comparisons ignore
			// case and others are exact.
			if (value.equalsIgnoreCase(activity.getString(R.string.theme_background))) {
					Drawable bg = theme.background.load();
					
					if (bg != null) {
						Util.setBackgroundDrawable(view, bg);
					}
			} 
			if (value.equals(activity.getString(R.string.theme_about))){
					Drawable bg = theme.images.about.background.load();
					if(bg != null){
						Util.setBackgroundDrawable(view, bg);
					}
					
					// Any about view gets the about background, but only an ImageView also gets
					// the logo as its image.
					if(view instanceof ImageView){
						bg = theme.images.about.logo.load();						
						if(bg != null){
							((ImageView)view).setImageDrawable(bg);							
						}
					}
			}
			else if (value.equalsIgnoreCase(activity.getString(R.string.theme_background_dialog))) {
					Drawable bg = theme.images.accountPicker.load();
					
					if (bg != null) {
						Util.setBackgroundDrawable(view, bg);
					}
			} 
			
			else if(value.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_allbutton))){
				Drawable bg = theme.images.allButtons.grid.load();
				if(bg != null){
					Util.setBackgroundDrawable(view, bg);
				}
			}
			else if(value.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_allbutton_ico))){
				Drawable bg = theme.images.allButtons.icons.load();
				if(bg != null){
					Util.setBackgroundDrawable(view, bg);
				}
			}
			else if (value.equalsIgnoreCase(activity.getString(R.string.theme_dial_pad_button))) {

				final int[] PRESSED_STATE = {
					android.R.attr.state_pressed,};

				
				Drawable PRESSED_DRAWABLE = theme.images.keyHighlighter.load();
			
				// Only a pressed entry is added, so in every other state no item matches and the
				// view shows no background; the highlight appears only while pressed.
				StateListDrawable state = new StateListDrawable();
				
				state.addState(PRESSED_STATE, PRESSED_DRAWABLE);			
				Util.setBackgroundDrawable(view, state);
				
			}
			else if (value.equalsIgnoreCase(activity.getString(R.string.theme_dial_button))) {
				// The button image is chosen by view id; a dial button with any other id is left
				// unchanged.
				if (view.getId() == R.id.dial_button_add) {
					applyDialButton(view, theme.images.addToContactsButton);
				} 
				else if (view.getId() == R.id.dial_button_vm) {
					applyDialButton(view, theme.images.vmButton);
				} 
				else if (view.getId() == R.id.dial_button_call) {
					applyDialButton(view, theme.images.sipButton);
				} 
				else if (view.getId() == R.id.dial_button_delete) {
					applyDialButton(view, theme.images.backspaceButton);
				} 
				else if (view.getId() == R.id.dial_button_extra) {
					// The extra button takes only an icon on its first child and keeps its own
					// background.
					applyDialButtonIcon(view,theme.images.xButton);					
				} 
				else if (view.getId() == R.id.dial_button_gsm) {
					applyDialButton(view, theme.images.gsmButton);
				}
			} 
			else if (value.equalsIgnoreCase(activity.getString(R.string.theme_color_text_keypad_number))) {
				// The cast requires such views to be a TextWithSwKeyboardLayout; any other type
				// throws ClassCastException.
				TextWithSwKeyboardLayout tw = (TextWithSwKeyboardLayout) view;
				tw.setTextColor(theme.colors.numberTextColor);
					
			}
			else if(value.equals(activity.getString(R.string.theme_tab))){
				applyTab((TabCaptionViewLayout)view, theme.images.tab);
			}
			else if(value.equals(activity.getString(R.string.theme_number_field))){
				Util.setBackgroundDrawable(view, theme.images.numberField.load());
			}
			else if(value.equals(activity.getString(R.string.theme_number_field_xbutton))){
				Util.setBackgroundDrawable(view, theme.images.xButton.load());
			}
			else if(value.equals(activity.getString(R.string.theme_dial_top_bar_separator_line))){
				view.setBackgroundColor(theme.colors.numberTextColor);
			}
			else if(value.equals(activity.getString(R.string.theme_quick_dial_button))){
				// Decodes the image to size the view to its pixel width and height;
				// getLayoutParams must be non-null, so the view needs layout params already.
				Bitmap buttonImage = theme.images.quickdial.button.getURL().asBitmap();
				view.getLayoutParams().height = buttonImage.getHeight();
				view.getLayoutParams().width = buttonImage.getWidth();
				
				Util.setBackgroundDrawable(view, theme.images.quickdial.button.load());
			}
			else if(value.equals(activity.getString(R.string.theme_color_text_top_bar))){
				((TextView)view).setTextColor(theme.colors.numberTextColor);
			}
			else if(value.equals(activity.getString(R.string.theme_color_text_top_bar_active))){
				((TextView)view).setTextColor(theme.colors.tabTextColor.active);
			}
			else if(value.equals(activity.getString(R.string.theme_button_black))){
				applyStandardButton(view, theme.images.buttons.black);
			}
			else if(value.equals(activity.getString(R.string.theme_button_blue))){
				applyStandardButton(view, theme.images.buttons.blue);
			}
			else if(value.equals(activity.getString(R.string.theme_button_green))){
				applyStandardButton(view, theme.images.buttons.green);
			}
			else if(value.equals(activity.getString(R.string.theme_button_red))){
				applyStandardButton(view, theme.images.buttons.red);
			}
			else if(value.equals(activity.getString(R.string.theme_imagebutton_red))){
				// Calls _load directly, so each such view gets a newly built StateListDrawable
				// instead of a copy of the cache.
				Drawable d = theme.images.buttons.red._load();
				Util.setBackgroundDrawable(view, d);
			}
			else if(value.equals(activity.getString(R.string.theme_button_yellow))){
				applyStandardButton(view, theme.images.buttons.yellow);
			}
			else if(value.equals(activity.getString(R.string.theme_radio_button_workspace))){
				applyWorkspaceRadioButton(view);
			}
			else if(value.equals(activity.getString(R.string.theme_recycle_bin))){
				((ImageView)view).setImageDrawable(Assets.Images.quickDialDelete.asDrawable());
			}
		}
		
		
		// Children are visited whether or not the parent matched, so themed views nested inside
		// themed containers are reached too.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyViews(activity, group.getChildAt(i));
			}
		}
	}

	// Returns photo used as default photo
	public static Drawable getSilhouettePhoto() {
		return theme.images.silhouette.load();
	}

	
	public static Drawable getAddPhoto() {
		return theme.images.quickdial.add.load();
	}
	
	public static void applyThemeQuickDialPhoto(View v, boolean add) {
		Drawable d = (add) ? theme.images.quickdial.add.load() :theme.images.silhouette.load();
		Util.setBackgroundDrawable(v, d);
	}

	/**
	 * Decodes the silhouette on each call and returns {width, height} in pixels.
	 */
	public static int[] getSilhouetteSize() {
		Bitmap b = theme.images.silhouette.getURL().asBitmap();
		return new int[] { b.getWidth(), b.getHeight() };
	}
	
	public static Bitmap getQuickDialButton() {
		return theme.images.quickdial.button.getURL().asBitmap();
	}

	public static void applyTab(TabCaptionViewLayout tab, Theme.Tab theTab){
		
		// The tab id picks the icon pair; an id not listed keeps its icons but still gets the
		// background and text color below.
		if(tab.getTabId().equals("Contacts")){
			tab.setIconActive(theme.images.tab.icons.contacts.active.load());
			tab.setIconInactive(theme.images.tab.icons.contacts.inactive.load());
		}
		else if(tab.getTabId().equals("Dialer")){
			tab.setIconActive(theme.images.tab.icons.keypad.active.load());
			tab.setIconInactive(theme.images.tab.icons.keypad.inactive.load());
		}
		else if(tab.getTabId().equals("History")){
			tab.setIconActive(theme.images.tab.icons.history.active.load());
			tab.setIconInactive(theme.images.tab.icons.history.inactive.load());
		}
		else if(tab.getTabId().equals("QuickDial")){
			tab.setIconActive(theme.images.tab.icons.quickdial.active.load());
			tab.setIconInactive(theme.images.tab.icons.quickdial.inactive.load());
		}
		else if(tab.getTabId().equals("SMS")){
			tab.setIconActive(theme.images.tab.icons.sms.active.load());
			tab.setIconInactive(theme.images.tab.icons.sms.inactive.load());
		}
		
		tab.setBackgroundActive(theme.images.tab.background.active.load());
		tab.setBackgroundInactive(theme.images.tab.background.inactive.load());
		
		// Passes both active and inactive colors, so the tab can switch its text color itself.
		tab.setTextColor(theme.colors.tabTextColor);
		
			
	}
	
	private static void applyDialButton(View v, Theme.Button button){
		Util.setBackgroundDrawable(v, button.background.load());
		applyDialButtonIcon(v, button.icon);
	}

	private static void applyDialButtonIcon(View v, Theme.Bitmap buttonImage){
		// v must be a LinearLayout whose first child shows the icon as its background, not as an
		// image.
		View view = ((LinearLayout)v).getChildAt(0);	
		Util.setBackgroundDrawable(view, buttonImage.load());
	}
	
	private static void applyStandardButton(View v, Theme.StatefulBitmap button){
		
		Button b;
		
		// Two layouts are supported: a LinearLayout holding a LinearLayout whose first child is
		// the Button, or the Button itself; other shapes throw ClassCastException.
		if(v instanceof LinearLayout){
			// Vertical padding in raw pixels, applied only to the wrapper.
			v.setPadding(0, 4, 0, 4);
			LinearLayout l = (LinearLayout)((LinearLayout) v ).getChildAt(0);
			b = (Button)l.getChildAt(0);
		}
		else{
			b = (Button)v;
		}
		
		// Horizontal padding is 3% of screen width with integer division, e.g. 1080 px gives 3240
		// / 100 = 32 px.
		int hPadding = AndroidUtil.getDeviceScreenWidth() * 3 / 100;
		b.setPadding(hPadding, 0, hPadding, 2);
		// Text height is capped at 5% of screen height, e.g. 1920 px gives 96 px, and the font
		// size is adjusted to fit it.
		int maxTextHeight = AndroidUtil.getDeviceScreenHeight() * 5 /100;
		TextUtil.adjustTextViewFontSize(b, b.getText().toString(), maxTextHeight);
		// The background goes on v, which is the wrapper when there is one, not the inner Button.
		Util.setBackgroundDrawable(v, button.load());
		
	}
	
	public static void applyWorkspaceRadioButton(View view){
		
		final int[] PRESSED_STATE = {
			android.R.attr.state_pressed,};
			
		final int[] ACTIVED_DEFAULT_STATE = {    
			android.R.attr.state_checked,};
		
		// An empty state set matches any state, so added last it serves as the fallback after
		// pressed and checked.
		final int[] INACTIVED_DEFAULT_STATE = {
			
		};
		
		
		// These dots come from Assets, not from the theme, so they look the same in every theme.
		Drawable PRESSED_DRAWABLE = Assets.Images.pagingDotPressed.asDrawable();
		Drawable ACTIVED_DEFAULT_DRAWABLE = Assets.Images.pagingDotActive.asDrawable();
		Drawable INACTIVED_DEFAULT_DRAWABLE = Assets.Images.pagingDotInactive.asDrawable();
		
		StateListDrawable state = new StateListDrawable();
		
		state.addState(PRESSED_STATE, PRESSED_DRAWABLE);
		state.addState(ACTIVED_DEFAULT_STATE, ACTIVED_DEFAULT_DRAWABLE);
		
		state.addState(INACTIVED_DEFAULT_STATE, INACTIVED_DEFAULT_DRAWABLE);
		
		Bitmap b = Assets.Images.pagingDotPressed.asBitmap();
		RadioButton rb = (RadioButton)view;
		// setCompoundDrawables uses the drawable's current bounds, so they are set first, sized
		// from the pressed dot image.
		state.setBounds(0, 0, b.getWidth(), b.getHeight());
		
		rb.setCompoundDrawables(state, null, null, null);
	}
	
	/**
	* gets the themes count
	*
	* @returns code int number of themes
	*/
	public static native int getThemeCount();
	
	/**
	* gets the themeId based on the theme ordinal
	*
	* @param themeNo param int ordinal number of the theme
	*
	* @returns code the theme id
	*/
	public static native String getThemeId(int themeNo);
	
	/**
	* gets additional theme info based on its id
	*
	* @param themeId param String id of the theme
	*
	* @returns code the theme object
	*/
	public static native Theme getThemeValues(String themeId);
	
	/**
	* deletes the theme based on its id
	*
	* @param themeId param String id of the theme
	*
	* @returns code success or unsuccess of the operation
	*/
	public static native boolean removeTheme(String themeId);
	
	/**
	* adds a theme based on the themeXML file
	*
	* @param themeXML param a theme XML settings file
	*
	* @returns code ThemeId of the created theme
	*/
	public static native String addTheme(String themeXML);
}
