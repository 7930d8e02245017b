package cz.dorvezo.module.settings.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.util.TextUtil;

/**
 * Makes the views the settings forms are built of: the page title, group titles and the titles
 * of rows. Settings.controlFactory names the class SettingsBaseActivity uses; a variant may
 * subclass this one (it needs a public constructor taking a Context).
 */
public class ControlFactory
{
	/** Size in px of a page title. */
	public static final int TEXT_TITLE_SIZE = TextUtil.getLargeSize();

	/** Size in px of a group title; twice it is the height of a row that opens a page. */
	public static final int TEXT_SUBTITLE_SIZE = TextUtil.getMediumSize();

	/** Colour of the page title bar and of group titles. */
	public static final int TEXT_TITLE_COLOR = 0xFF1F5FA8;

	protected final Context mContext;

	public ControlFactory(Context context)
	{
		mContext = context;
	}

	/**
	 * The page title: white text on a bar of TEXT_TITLE_COLOR, with an optional view (a button)
	 * on its right.
	 */
	public View createPageTitleView(String title, View rightView)
	{
		LinearLayout bar = new LinearLayout(mContext);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setBackgroundColor(TEXT_TITLE_COLOR);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		int padding = TEXT_TITLE_SIZE / 3;
		bar.setPadding(padding, padding, padding, padding);

		TextView titleView = new TextView(mContext);
		titleView.setText(title);
		titleView.setTextColor(Color.WHITE);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_TITLE_SIZE);
		titleView.setSingleLine();
		bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		if (rightView != null)
			bar.addView(rightView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	/**
	 * The title of a group of rows.
	 */
	public TextView createGroupTitleView(String title)
	{
		TextView titleView = new TextView(mContext);
		titleView.setText(title);
		titleView.setTextColor(TEXT_TITLE_COLOR);
		titleView.setTypeface(Typeface.DEFAULT_BOLD);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SUBTITLE_SIZE);
		titleView.setPadding(0, TEXT_SUBTITLE_SIZE / 2, 0, TEXT_SUBTITLE_SIZE / 4);
		return titleView;
	}

	/**
	 * The title of one row: black, vertically centred.
	 */
	public TextView createRowTitleView(String title)
	{
		TextView titleView = new TextView(mContext);
		titleView.setText(title);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		titleView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		return titleView;
	}
}
