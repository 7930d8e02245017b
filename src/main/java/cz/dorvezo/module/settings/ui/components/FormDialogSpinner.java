/*
 * Shows an adapter's chosen item as button text and lets the user pick another from a dialog.
 * setAdapter and setSelection both store their value and then redraw the text from the adapter and
 * mSelection together, so they can be called in either order. A click builds a single-choice
 * dialog from the adapter's items as they are at that moment. Picking a row takes effect at once,
 * before OK or Cancel. Each observer call is skipped while no observer is set.
 */
package cz.dorvezo.module.settings.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.TextUtil;

/**
 * Button showing the selected item of an adapter; a click opens a dialog listing the items with
 * OK and Cancel. The observer hears each picked item, the OK button and a cancel.
 */
public class FormDialogSpinner<T> extends Button implements View.OnClickListener
{
	public interface Observer
	{
		void onDialogSpinnerItemClicked(FormDialogSpinner<?> dialogSpinner, int position);

		void onDialogSpinnerDismissed(FormDialogSpinner<?> dialogSpinner);

		void onDialogOkButtonPressed();
	}

	private ArrayAdapter<T> mAdapter;
	/**
	 * Index into the adapter; it starts at 0 and is not checked against the adapter's size when
	 * set.
	 */
	private int mSelection = 0;
	private Observer mObserver;

	public FormDialogSpinner(Context context)
	{
		super(context);
		setBackgroundResource(android.R.drawable.btn_dropdown);
		setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		setTextColor(Color.BLACK);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		setSingleLine();
		setOnClickListener(this);
	}

	public void setAdapter(ArrayAdapter<T> adapter)
	{
		mAdapter = adapter;
		updateText();
	}

	public void setSelection(int position)
	{
		mSelection = position;
		updateText();
	}

	public void setObserver(Observer observer)
	{
		mObserver = observer;
	}

	private void updateText()
	{
		// Shows empty text while no adapter is set or the selection is past the end, e.g.
		// selection 3 with a 3-item adapter.
		setText(mAdapter != null && mSelection < mAdapter.getCount() ? String.valueOf(mAdapter.getItem(mSelection)) : "");
	}

	@Override
	public void onClick(View v)
	{
		// An adapter must be set before the first click, because its count sizes the array; each
		// item is shown through String.valueOf.
		CharSequence[] items = new CharSequence[mAdapter.getCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = String.valueOf(mAdapter.getItem(i));

		new AlertDialog.Builder(getContext())
			.setSingleChoiceItems(items, mSelection, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The new selection is kept even if the dialog is then cancelled; Cancel does
					// not restore the earlier item.
					setSelection(which);
					if (mObserver != null)
						mObserver.onDialogSpinnerItemClicked(FormDialogSpinner.this, which);
				}
			})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (mObserver != null)
						mObserver.onDialogOkButtonPressed();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// cancel() rather than dismiss() so the cancel listener below runs, the same
					// path as the back key or a touch outside the dialog.
					dialog.cancel();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (mObserver != null)
						mObserver.onDialogSpinnerDismissed(FormDialogSpinner.this);
				}
			})
			.show();
	}
}
