package cz.dorvezo.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cz.dorvezo.gui.softphone.R;

import java.util.List;

/**
 * Asks which account dials out when a rewriting rule names another account than the default one.
 * The options are account titles, the rule's account first; it comes checked, and OK dials with the
 * checked one.
 */
public class SelectAccountOverrideDialog<T> extends OptionDialog<T> {

	public SelectAccountOverrideDialog(Context context, boolean multiChoice, String title, List<T> options, OnOptionSelectedListener<T> listener) {
		super(context, multiChoice, title, options, listener);
	}

	@Override
	protected AlertDialog create() {
		// Multi choice keeps the parent's dialog unchanged.
		if (mMultiChoice)
			return super.create();

		// A one-element array lets the click listener change the index. It starts at 0, so the
		// rule's account is checked and OK works without any tap.
		final int[] checked = new int[] { 0 };
		return new AlertDialog.Builder(mContext)
				.setTitle(mTitle)
				.setSingleChoiceItems(labels(), checked[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checked[0] = which;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onSingleOptionSelected(mOptions.get(checked[0]));
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
