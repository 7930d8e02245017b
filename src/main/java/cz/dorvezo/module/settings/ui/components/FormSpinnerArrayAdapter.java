package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.widget.ArrayAdapter;

import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The titles a FormSpinner offers, one row of R.layout.form_spinner_item each; single rows can
 * be disabled.
 */
public class FormSpinnerArrayAdapter extends ArrayAdapter<String>
{
	private final boolean[] mEnabled;

	public FormSpinnerArrayAdapter(Context context, String[] titles)
	{
		// The titles are copied into an ArrayList because a list from Arrays.asList cannot grow or
		// shrink, and ArrayAdapter's add and remove would then fail.
		super(context, R.layout.form_spinner_item, R.id.spinner_text, new ArrayList<String>(Arrays.asList(titles)));
		// One flag per title given here, all enabled at first, indexed by row position.
		mEnabled = new boolean[titles.length];
		Arrays.fill(mEnabled, true);
	}

	/**
	 * Enables or disables the row at position; a disabled row cannot be picked.
	 */
	public void setEnabled(int position, boolean enable)
	{
		mEnabled[position] = enable;
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		for (boolean enabled : mEnabled)
		{
			if (!enabled)
				return false;
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return mEnabled[position];
	}
}
