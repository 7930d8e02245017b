/*
 * Builds the caption of one tab: an icon, a text label and a count badge, inflated from a layout
 * and styled with theme assets. Callers first store the active and inactive drawables and the text
 * color through the setters. setTabSelected or setTabDeselected then applies one of the two sets
 * to the caption. The tab id passed to the constructor identifies which tab the caption belongs
 * to.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.util.Util;

public class TabCaptionViewLayout extends LinearLayout {  

	private String mTabId;
	
	private TopTabTextView mTextView;
	private View mIconView;
	private TextView mCountView;
	
	private Drawable mIconInactive;
	private Drawable mIconActive;
	
	private Drawable mBackgroundInactive;
	private Drawable mBackgroundActive;

	private Theme.StatefulColor mColorTabText;

	 public TabCaptionViewLayout(String tabId, Context context, int textResourceId) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        // Inflating with this as the root attaches the caption children to this layout, and the
        // returned view is this layout itself.
        View layout = LayoutInflater.from(context).inflate(R.layout.tab_caption_view, this);
        layout.setContentDescription(context.getString(R.string.theme_tab));
        
        mCountView = (TextView) layout.findViewById(R.id.count);
        Util.setBackgroundDrawable(mCountView, Assets.Images.badge.asDrawable());
        // Uses half the badge width as side padding; a 40 px badge gives 20 px on each side, so
        // the count stays centred on the badge.
        int p = Assets.Images.badge.asBitmap().getWidth()/2;
        mCountView.setPadding(p , 0, p , 0);
        
        mIconView = layout.findViewById(R.id.icon);
        mTextView = (TopTabTextView) layout.findViewById(R.id.text);
		mTextView.setText(textResourceId);
     
		mTabId = tabId;
     }

	 public String getTabId() {
		 return mTabId;
	 }
	 
	 /**
	  * These setters only store drawables; nothing changes on screen until setTabSelected or
	  * setTabDeselected runs.
	  */
	 public void setIconActive(Drawable iconActive) {
		 mIconActive = iconActive;
	 }

	 public void setIconInactive(Drawable iconInactive) {
		 mIconInactive = iconInactive;
	 }

	 public void setBackgroundActive(Drawable backgroundActive){
		 mBackgroundActive = backgroundActive;
	 }

	 public void setBackgroundInactive(Drawable backgroundInactive){
		 mBackgroundInactive = backgroundInactive;
	 }
	 
	 public void setTabSelected() {
		 Util.setBackgroundDrawable(this, mBackgroundActive);
		 // The icon is drawn as the icon view's background, not as image content.
		 Util.setBackgroundDrawable(mIconView, mIconActive);
		 // Without a stateful color, the label keeps the color given by its layout.
		 if ( mColorTabText != null )
			 mTextView.setTextColor(mColorTabText.active);
	 }

	 public void setTabDeselected() {
		 Util.setBackgroundDrawable(this, mBackgroundInactive);
		 Util.setBackgroundDrawable(mIconView, mIconInactive);
		 if ( mColorTabText != null )
			 mTextView.setTextColor(mColorTabText.inactive);
	 }

	 public void setTextColor(Theme.StatefulColor statefulColor) {
		 mColorTabText = statefulColor;
	 }
	 
}
