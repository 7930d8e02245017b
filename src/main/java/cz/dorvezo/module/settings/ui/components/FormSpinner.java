/*
 * A Button that acts as a dropdown: a click shows a title-less dialog listing translated titles,
 * and picking a row sets mSelection, updates the button text, forwards the choice to any
 * item-selected listener and closes the dialog. Values run parallel to titles: getValue maps the
 * selected index into mValues, and setValue searches mValues for a match. Adapter rows draw their
 * radio check from the enclosing spinner's mSelection.
 */
package cz.dorvezo.module.settings.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.util.Translator;

import java.util.ArrayList;

public class FormSpinner extends Button implements FormElementGuiBase, View.OnClickListener, AdapterView.OnItemClickListener
{

	private class FormSpinnerDialog extends Dialog{
		
		public FormSpinnerDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		/**
		 * Assumes the dialog window is centred on screen. With a screen 1080 px wide and a dialog
		 * 800 px wide, x is 140, so a touch at rawX below 140 or above 940 dismisses it. Every
		 * touch is consumed.
		 */
		public boolean onTouchEvent(MotionEvent event){
			final View view = getWindow().getDecorView();
			int w = view.getWidth();
			int h = view.getHeight();
			DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
			int x = (metrics.widthPixels - w) >> 1;
			int y = (metrics.heightPixels - h) >> 1;
			float evX = event.getRawX();
			float evY = event.getRawY();
			if(evX < x || evX > x + w || evY < y || evY > y + h){
				dismiss();
			}
			return true;
		}
	}
	
	/**
	 * An inner class, so getView can read the enclosing spinner's mSelection for the radio check.
	 */
	public class FormSpinnerArrayAdapter extends cz.dorvezo.module.settings.ui.components.FormSpinnerArrayAdapter
	{
		public FormSpinnerArrayAdapter(Context context, String[] titles)
		{
			super(context, titles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Grabbing the View
			View v = convertView;
			// Reuses the recycled row view when one is given and inflates the row layout only
			// otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.form_spinner_item, null);
			}

			// Filling data
			TextView text = (TextView) v.findViewById(R.id.spinner_text);
			text.setText(getItem(position));
			// Items disabled through setSelection(position, enable) show disabled text.
			text.setEnabled(isEnabled(position));
			RadioButton check = (RadioButton) v.findViewById(R.id.spinner_check);
			check.setChecked(mSelection == position);
			return v;
		}

	}

	// Sections
	private FormSpinnerDialog mDialog;
	private ListView mListView;
	private FormSpinnerArrayAdapter mAdapter;
	private ModificationProps mProps;

	private String mKey;

	private String[] mTitles;
	private String[] mValues;
	private int mSelection = 0;

	public FormSpinner(Context context, String key, String[] titles, String[] values, FormElement data)
	{
		super(context);
		mProps = PlistSettingsActivity.getFormPriority(data);
		mKey = key;
		initView(context);
		initData(titles, values);
	}

	/**
	 * Leaves the key, titles, values and adapter unset, so setAdapter must be called before
	 * anything that reaches notifyDataSetChanged.
	 */
	public FormSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context)
	{
		setBackgroundResource(android.R.drawable.btn_dropdown);
		setOnClickListener(this);
		setGravity(Gravity.LEFT);
		setTextColor(Color.BLACK);
		setSingleLine();

		mListView = new ListView(context);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);

		// The dialog is created once; notifyDataSetChanged puts the list view into it.
		mDialog = new FormSpinnerDialog(context);
	}

	private void initData(String[] titles, String[] values)
	{
		// Filling adapters
		mTitles = titles;
		mValues = values;
		
		// If both arrays are null, both become empty. If only titles are missing, the values are
		// shown as titles and a warning is logged.
		if(mTitles == null){
			if(mValues == null){
				mValues = new String[0];
				mTitles = new String[0];
			}
			else{
				JNI.log2("Warning, FormSpinner '" + mKey + "' without titles");
				mTitles = mValues;
			}
			
		}

		refreshAdapter();
	}

	private void refreshAdapter()
	{
		// We have to translate titles
		String[] arrayTitles = new String[mTitles.length];
		for(int i = 0; i < mTitles.length; i++)
		{
			arrayTitles[i] = Translator.translate(PlistSettingsActivity.getTranslatedString(mTitles[i]));
		}

		mAdapter = new FormSpinnerArrayAdapter(getContext(), arrayTitles);
		setAdapter(mAdapter);
	}

	/**
	 * The new text goes through the same translation, and a new adapter replaces the old one;
	 * mSelection is kept.
	 */
	public void renameTitle(int i, String text)
	{
		mTitles[i] = text;
		refreshAdapter();
	}

	public FormSpinnerArrayAdapter getFormAdapter()
	{
		return mAdapter;
	}

	public void validatorError() throws FormValidatorException {}

	public String getValue()
	{
		String ret = "";
		try
		{
			// A selection outside mValues, for example when there are more titles than values,
			// gives "".
			ret = mValues[getSelectedItemPosition()];
		} catch(IndexOutOfBoundsException e) {
			ret = "";
		}
		return ret;
	}

	public void setValue(String value)
	{
		// Only the first matching value is selected; with no match the current selection stays.
		int count = 0;
		for(String v : mValues)
		{
			if(value.equals(v))
			{
				setSelection(count);
				break;
			}
			count++;
		}
	}

	public String getKey()
	{
		return mKey;
	}

	public View getView()
	{
		return this;
	}
	
	@Override
	public ModificationProps getPriority()
	{
		return mProps;
	}

	public void notifyDataSetChanged()
	{
		// The text is empty when the selection is past the end, e.g. mSelection 3 with three
		// items.
		setText(mAdapter.getCount() > mSelection ? mAdapter.getItem(mSelection) : "");
		mDialog.setContentView(mListView);
	}

	public int getSelectedItemPosition()
	{
		return mSelection;
	}

	public void setSelection(int position)
	{
		mSelection = position;
		notifyDataSetChanged();
	}
	
	public void setSelection(int position, boolean enable)
	{
		mSelection = position;
		// Changes the enabled state of that one row in addition to selecting it.
		mAdapter.setEnabled(position, enable);
		notifyDataSetChanged();
	}

	/**
	 * The listener is kept on the list view; onItemClick reads it back and calls it directly, so a
	 * click reports through it.
	 */
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener)
	{
		mListView.setOnItemSelectedListener(listener);
	}

	public void setAdapter(ArrayAdapter<String> adapter)
	{
		// Any other adapter is copied title by title into a FormSpinnerArrayAdapter, so rows get
		// the radio layout.
		if(adapter instanceof FormSpinnerArrayAdapter)
		{
			mAdapter = (FormSpinnerArrayAdapter) adapter;
		}
		else
		{
			// We extract titles
			ArrayList<String> liste = new ArrayList<String>();
			if(adapter.getCount() > 0)
			{
				for(int i = 0; i < adapter.getCount(); i++)
				{
					liste.add(adapter.getItem(i));
				}
			}

			mAdapter = new FormSpinnerArrayAdapter(getContext(), liste.toArray(new String[0]));
		}
		mListView.setAdapter(mAdapter);
		notifyDataSetChanged();
	}

	public void onClick(View v)
	{
		mDialog.show();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The selection is updated before the listener runs, so getValue inside the listener
		// already returns the new value.
		setSelection(position);
		if(mListView.getOnItemSelectedListener() != null)
			mListView.getOnItemSelectedListener().onItemSelected(parent, view, position, id);
		mDialog.dismiss();
	}
}
