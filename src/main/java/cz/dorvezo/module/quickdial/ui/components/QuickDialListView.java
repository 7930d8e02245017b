/*
 * Builds the quick-dial list rows on top of the generic drag list. Each row shows a delete button
 * in drag mode, an avatar, the name, an optional label, and an icon on the right. In drag mode
 * that icon is a drag handle; otherwise it is an edit button that opens the edit screen for the
 * item. Rows with a callee also get a touch listener that dials the entry. The host context must
 * be a QuickDialActivity, which is used for dialogs, resources and starting the edit activity.
 */
package cz.dorvezo.module.quickdial.ui.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;

import java.util.List;

public class QuickDialListView extends DragListView<QuickDialItem> {

	private QuickDialActivity mActivity;
	protected static final int PADDING_PRIORITY_LIST_BOTTOM = 0;
	protected static final int PADDING_PRIORITY_LIST_TOP = 1;

	public QuickDialListView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	public QuickDialListView(Context context, List<QuickDialItem> rows) {
		super(context, rows);
		init(context);
	}

	private void init(Context context) {
		// Throws ClassCastException if the view is inflated or created outside a
		// QuickDialActivity.
		mActivity = (QuickDialActivity) context;
		setPadding(0, PADDING_PRIORITY_LIST_TOP, 0, 0);
	}

	@Override
	protected void updateBackgroundViewChilds() {
		// Gives each row the list background and a bottom margin of 1, so the gap between rows
		// matches the 1 px top padding set in init; the cast assumes rows sit in a LinearLayout.
		for (int indexView = 0; indexView < getChildCount(); indexView++) {
			View child = getChildAt(indexView);
			if (child instanceof DragItemList) {
				child.setBackgroundResource(R.color.quick_dial_list_background_color);
				LinearLayout.LayoutParams	lp = (LinearLayout.LayoutParams) child.getLayoutParams();
				lp.bottomMargin = PADDING_PRIORITY_LIST_TOP;
				child.setLayoutParams(lp);
			}
		}
	}

	@Override
	public void addRowView(DragItemList listRow, final QuickDialItem item) {
		// The delete button exists only in rows built while in drag mode.
		if (isDragMode()) {
			addImageButton(listRow, Assets.Images.generalDelete.asDrawable(), 0,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Rechecks the mode at click time, so a stale row does nothing once
							// drag mode has ended.
							if (isDragMode()) {
								QuickDialUtil.showDialogDelete(mActivity, item.getId());
							}
						}
					});
		}
		// Falls back to the theme silhouette tinted gray when the item has no avatar bitmap.
		if (item.getBitmapAvatar() != null)
			addImageView(listRow, new BitmapDrawable(mActivity.getResources(), item.getBitmapAvatar()));
		else
			addImageView(listRow, ThemeManager.getSilhouettePhoto(), Color.GRAY);

		FormTextView txtName = new FormTextView(mActivity);
		txtName.setText(item.getName());
		txtName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		txtName.setSingleLine();
		txtName.setEllipsize(TextUtils.TruncateAt.END);
		txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		// Width 0 with weight 1 makes the name take the free width left after the fixed-size
		// images.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		lp.rightMargin = 5;
		lp.leftMargin = 5;
		listRow.addView(txtName, lp);

		FormTextView txtNumber = new FormTextView(mActivity);
		txtNumber.setText(item.getLabel());
		txtNumber.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
		txtNumber.setSingleLine();
		txtNumber.setTextColor(Color.BLUE);
		txtNumber.setGravity(Gravity.RIGHT);
		txtNumber.setEllipsize(TextUtils.TruncateAt.END);
		txtNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		// The same lp object is reused, so the label also has weight 1 and the name and label
		// split the free width equally.
		lp.rightMargin = 5;
		lp.leftMargin = 5;
		// An empty label is GONE, so it takes no space and the name gets the whole weighted width.
		txtNumber.setVisibility(TextUtils.isEmpty(item.getLabel()) ? View.GONE : View.VISIBLE);
		listRow.addView(txtNumber, lp);

		// Keeps a reference to the right icon: the drag handle in drag mode, otherwise the edit
		// icon.
		mRightImageView =
				addImageView(listRow, mIsDragMode ? Assets.Images.dragdropIcon.asDrawable() : Assets.Images.generalEdit
						.asDrawable());
		if (!mIsDragMode)
			mRightImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(mActivity, Settings.quickDialEditActivity);
					item.putToIntent(intent);
					// The item id doubles as the request code, so the activity result can be
					// matched to the edited item.
					mActivity.startActivityForResult(intent, item.getId());
				}
			});
		// Entries with an empty callee get no dial listener, so touching them does nothing.
		if (!item.getCallee().isEmpty()) {
			listRow.setOnTouchListener(new DialOnTouchListener(mActivity, QuickdialCallEntry.createFromQuickDialItem(item)));
		}
	}
}
