/*
 * Builds the dialog with AlertDialog.Builder, as either a checkable list with OK or a plain
 * tappable list, and gives both a Cancel button. show builds a fresh dialog on each call and keeps
 * it in mDialog for dismiss. The choice goes to the listener method that matches the mode.
 */
package cz.dorvezo.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of options, each shown by its toString(). In single choice a tap on an option
 * picks it and closes the dialog; in multi choice the options are checked and OK hands over the
 * checked ones in list order. Cancel picks nothing.
 */
public class OptionDialog<T> {

	/**
	 * Only the method for the dialog's mode is called, and Cancel calls neither.
	 */
	public interface OnOptionSelectedListener<T> {
		void onSingleOptionSelected(T option);

		void onMultiOptionSelected(List<T> options);
	}

	protected final Context mContext;
	protected final boolean mMultiChoice;
	protected final String mTitle;
	/**
	 * Row indexes of the dialog are used as indexes into this list, so the list must not change
	 * while the dialog is shown.
	 */
	protected final List<T> mOptions;
	protected final OnOptionSelectedListener<T> mListener;
	/**
	 * Null until show is first called.
	 */
	protected AlertDialog mDialog;

	public OptionDialog(Context context, boolean multiChoice, String title, List<T> options, OnOptionSelectedListener<T> listener) {
		mContext = context;
		mMultiChoice = multiChoice;
		mTitle = title;
		mOptions = options;
		mListener = listener;
	}

	/**
	 * String.valueOf gives "null" for a null option instead of throwing.
	 */
	protected CharSequence[] labels() {
		CharSequence[] labels = new CharSequence[mOptions.size()];
		for (int i = 0; i < labels.length; i++)
			labels[i] = String.valueOf(mOptions.get(i));
		return labels;
	}

	protected AlertDialog create() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(mTitle);

		if (mMultiChoice) {
			// Starts all unchecked and is made anew on each create, so checks do not carry over
			// between shows.
			final boolean[] checked = new boolean[mOptions.size()];
			builder.setMultiChoiceItems(labels(), checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					checked[which] = isChecked;
				}
			});
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Walks the flags in index order, so the options keep their list order. The
					// list is empty when nothing was checked.
					List<T> selected = new ArrayList<T>();
					for (int i = 0; i < checked.length; i++) {
						if (checked[i])
							selected.add(mOptions.get(i));
					}
					mListener.onMultiOptionSelected(selected);
				}
			});
		} else {
			builder.setItems(labels(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closes first, then reports the option at the tapped row.
					dialog.dismiss();
					mListener.onSingleOptionSelected(mOptions.get(which));
				}
			});
		}
		// With a null listener, Cancel only closes the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	public void show() {
		// Each call makes a new dialog, and an earlier one is no longer reachable from mDialog.
		mDialog = create();
		mDialog.show();
		TextUtil.updateTextSizeButton(mDialog);
	}

	public void dismiss() {
		// Does nothing before the first show.
		if (mDialog != null)
			mDialog.dismiss();
	}
}
