package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.ui.PlistConstants;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of a priority list form (the enabled items in their order, or the disabled ones): the
 * items of a group, each a stored value with its title, reordered and moved between the two lists
 * by dragging. Its value is the comma separated stored values in list order. An item the form
 * locks (PriorityListFormActivity.isItemLocked) cannot be dropped into the enabled list; an enabled
 * list with a MinCount cannot be saved with fewer items.
 */
public class PriorityListFormView extends DragListView<KeyValue<String>> implements FormElementGuiBase
{
	private final String mKey;
	private final KeyValue<String>[] mItems;
	private final int mMinCount;
	private final ModificationProps mProps;
	private boolean mEnabledType = true;

	public PriorityListFormView(Context context, String key, KeyValue<String>[] items, boolean hasLockedItems, FormElement data)
	{
		// Starts empty. setValue fills it.
		super(context, new ArrayList<KeyValue<String>>());
		mKey = key;
		mItems = items;
		// MinCount is read only for a group with locked items. There it must be present and
		// numeric, or Integer.parseInt throws and the view is not built.
		int minCount = 0;
		if (hasLockedItems)
			minCount = Integer.parseInt(data.getString(PlistConstants.MINCOUNT));
		mMinCount = minCount;
		mProps = PlistSettingsActivity.getFormPriority(data);
		// An empty list still needs room to drop an item on.
		setMinimumHeight(TextUtil.getSmallSize() * 3);
	}

	/**
	 * True for the list of enabled items, false for the list of the disabled ones.
	 */
	public void setEnabledType(boolean enabled)
	{
		mEnabledType = enabled;
	}

	@Override
	public void addRowView(DragItemList listRow, KeyValue<String> item)
	{
		TextView title = new TextView(getContext());
		title.setText(PlistSettingsActivity.getTranslatedString(item.getValue()));
		title.setTextColor(Color.BLACK);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		title.setSingleLine();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		// 5 pixels between the row's edge and the title.
		lp.leftMargin = 5;
		listRow.addView(title, lp);
		// The drag icon sits at the right end. The title's weight of 1 with zero width gives it
		// the rest of the row.
		mRightImageView = addImageView(listRow, Assets.Images.dragdropIcon.asDrawable());
	}

	@Override
	public boolean updateChildViewInDragEnd(KeyValue<String> item)
	{
		// Returns false for a locked item dropped into the enabled list from the other list.
		// Reordering an item already in the enabled list is not checked.
		if (mEnabledType && !getListData().contains(item)
				&& ((PriorityListFormActivity) getContext()).isItemLocked(item.getValue()))
			return false;
		return super.updateChildViewInDragEnd(item);
	}

	public void validatorError() throws FormValidatorException
	{
		// The disabled list has no minimum. mMinCount is 0 without locked items, so this check can
		// only fail for a group that has them.
		if (mEnabledType && getListData().size() < mMinCount)
			throw new FormValidatorException(String.format(getContext().getString(R.string.keep_at_least_enabled), mMinCount));
	}

	public String getValue()
	{
		StringBuilder sb = new StringBuilder();
		// Joins the stored keys, not the titles. For example, items keyed a, b and c in that order
		// give "a,b,c".
		for (KeyValue<String> item : getListData())
		{
			if (sb.length() > 0)
				sb.append(',');
			sb.append(item.getKey());
		}
		return sb.toString();
	}

	/**
	 * Takes the items named in the comma separated value, in its order; names of no item of the
	 * group are left out.
	 */
	public void setValue(String value)
	{
		List<KeyValue<String>> list = getListData();
		list.clear();
		// A null value leaves the list empty.
		if (value == null)
			return;
		for (String name : value.split(","))
		{
			// Names are matched after trimming, so "a, b" finds a and b.
			name = name.trim();
			for (KeyValue<String> item : mItems)
			{
				// A name repeated in the value is taken once. For example, "a,b,a" gives a then b.
				if (item.getKey().equals(name) && !list.contains(item))
				{
					list.add(item);
					break;
				}
			}
		}
	}

	public String getKey()
	{
		return mKey;
	}

	public android.view.View getView()
	{
		return this;
	}

	public ModificationProps getPriority()
	{
		return mProps;
	}
}
