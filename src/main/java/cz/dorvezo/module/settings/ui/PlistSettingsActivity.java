package cz.dorvezo.module.settings.ui;

import static cz.dorvezo.module.settings.ui.PlistConstants.ACTIVITY;
import static cz.dorvezo.module.settings.ui.PlistConstants.AND;
import static cz.dorvezo.module.settings.ui.PlistConstants.CLASS;
import static cz.dorvezo.module.settings.ui.PlistConstants.CONDITION;
import static cz.dorvezo.module.settings.ui.PlistConstants.DELETEACCOUNT;
import static cz.dorvezo.module.settings.ui.PlistConstants.ENABLED;
import static cz.dorvezo.module.settings.ui.PlistConstants.FILE;
import static cz.dorvezo.module.settings.ui.PlistConstants.NEGATE;
import static cz.dorvezo.module.settings.ui.PlistConstants.NODE;
import static cz.dorvezo.module.settings.ui.PlistConstants.OFFVALUE;
import static cz.dorvezo.module.settings.ui.PlistConstants.ONVALUE;
import static cz.dorvezo.module.settings.ui.PlistConstants.OPENINEMBEDEDBROWSER;
import static cz.dorvezo.module.settings.ui.PlistConstants.OR;
import static cz.dorvezo.module.settings.ui.PlistConstants.PARAMS;
import static cz.dorvezo.module.settings.ui.PlistConstants.PREFERENCESPECIFIERS;
import static cz.dorvezo.module.settings.ui.PlistConstants.PRIORITY;
import static cz.dorvezo.module.settings.ui.PlistConstants.SUBTYPE;
import static cz.dorvezo.module.settings.ui.PlistConstants.TITLES;
import static cz.dorvezo.module.settings.ui.PlistConstants.URL;
import static cz.dorvezo.module.settings.ui.PlistConstants.VALUE;
import static cz.dorvezo.module.settings.ui.PlistConstants.VALUES;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.libsoftphone2.AccountTemplate;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.module.settings.ui.components.FormCheckBox;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings form read from a plist (keys in PlistConstants, parsed by Tree2FormElement). The
 * form's PreferenceSpecifiers become rows, each element by its Type:
 * <ul>
 * <li>PSGroupSpecifier: a group title.</li>
 * <li>PSTextFieldSpecifier: a titled text field for the value of Key (Secure, KeyboardType and
 * Placeholder as FormEditText reads them).</li>
 * <li>PSTextTitleSpecifier: a title with the value of Key, read only; PSTextSpecifier: a text.</li>
 * <li>PSToggleSwitchSpecifier: a check box for Key, storing "1"/"0" or its onValue/offValue.</li>
 * <li>PSMultiValueSpecifier: a choice among Titles storing the matching Values.</li>
 * <li>PSChildPaneSpecifier: a row opening the form in File, in the activity named by Class.</li>
 * <li>PSCustomChildPaneSpecifier: a row that runs the action named by Subtype.</li>
 * <li>PSAndroidActivityPaneSpecifier: a row starting the activity named by Class.</li>
 * <li>PSCustomSpecifier: a row the subclass makes (createPSCustomSpecifierElement).</li>
 * <li>PSButtonSpecifier: a button opening URL (openInEmbeddedBrowser) or deleting the account
 * (deleteAccount).</li>
 * <li>PriorityListInfo: an ordered list (PriorityListFormActivity).</li>
 * <li>PSOKCancel: the form gets OK and Cancel buttons at its end.</li>
 * </ul>
 * An element with Enabled false cannot be changed. An element with a Condition is shown only
 * while the condition holds; a condition is a dictionary of one of:
 * <ul>
 * <li>Node: the name of a value (a key of this form) and Value, or Values, that it must equal;
 * without them the value must not be empty.</li>
 * <li>Activity: the simple class name of the activity showing the form.</li>
 * <li>File: the plist file the form was loaded from.</li>
 * <li>And / Or: an array of conditions that must all hold / one of which must hold.</li>
 * </ul>
 * plus Negate to invert it. Conditions are evaluated again whenever a value changes.
 */
public abstract class PlistSettingsActivity extends SettingsBaseActivity
{
	/** Intent extra naming the plist file in the assets' plists folder. */
	public static final String INTENT_EXTRA_PLIST_ASSETS = "INTENT_EXTRA_PLIST_ASSETS";

	/**
	 * One row of the form: its view, the control holding its value (null for rows without a
	 * value) and the plist element it was made from.
	 */
	public static class ElementRecord
	{
		public FormElementGuiBase mValueElement;
		public View mView;
		public FormElement mData;

		public ElementRecord(FormElementGuiBase valueElement, View view)
		{
			mValueElement = valueElement;
			mView = view;
		}
	}

	/** The loaded plist form. */
	protected FormElement mFormRoot;

	/** The rows of the form in their order. */
	protected List<ElementRecord> mElements = new ArrayList<ElementRecord>();

	/** Whether the form ends with OK and Cancel buttons (set by a PSOKCancel element). */
	protected boolean mOkCancel = false;

	/** The account template an account form is made from. */
	protected AccountTemplate mAccountTemplate;

	/** Shown while the form waits for something (setProgressVisibility). */
	protected ProgressBar mProgressBar;

	/** Set while values are put into the controls, so that no change is reported then. */
	private boolean mLoadingValues = false;

	/**
	 * Loads the form; by default the plist named by INTENT_EXTRA_PLIST_ASSETS, from the app's data
	 * folder if a downloaded one is there, otherwise from the assets. Null when there is none.
	 */
	protected FormElement loadForm()
	{
		String file = getIntent().getStringExtra(INTENT_EXTRA_PLIST_ASSETS);
		if (file == null)
			return null;
		XML plist = new URL("find-first:file.data:asset?plists/" + file).asXML();
		return plist == null ? null : Tree2FormElement.convertPlist(plist);
	}

	/**
	 * Reads the stored value for key; null when there is none.
	 */
	protected abstract String loadFormValue(String key);

	/**
	 * Stores value under key, with the priority of the control it comes from.
	 */
	protected abstract void saveFormValue(String key, String value, ModificationProps props);

	@Override
	protected View createMainView()
	{
		mFormRoot = loadForm();
		View mainView = null;
		if (mFormRoot != null)
		{
			clearAllElements();
			TableLayout formLayout = new TableLayout(this);
			FormElement[] elementArray = (FormElement[]) mFormRoot.get(PREFERENCESPECIFIERS);
			if (elementArray != null)
			{
				FormElement params = (FormElement) mFormRoot.get(PARAMS);
				loadPreferenceSpecifiers(formLayout, elementArray, params);
				reevaluateConditions();
			}
			ElementRecord okCancelButtonsRecord = createOkCancelButtonElement();
			if (okCancelButtonsRecord != null)
				appendToForm(okCancelButtonsRecord, formLayout);

			mProgressBar = new ProgressBar(this);
			mProgressBar.setVisibility(View.INVISIBLE);
			LinearLayout linearLayoutProgressBar = new LinearLayout(this);
			linearLayoutProgressBar.setGravity(Gravity.CENTER);
			linearLayoutProgressBar.addView(mProgressBar);

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.addView(formLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.addView(linearLayoutProgressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mainView = layout;
		}
		return mainView;
	}

	protected void clearAllElements()
	{
		mElements.clear();
	}

	/**
	 * Adds the row to the form and to the list of rows.
	 */
	protected void appendToForm(ElementRecord record, ViewGroup formLayout)
	{
		mElements.add(record);
		formLayout.addView(record.mView);
	}

	/**
	 * Makes the rows of the elements, in order, and fills them with the stored values.
	 */
	protected void loadPreferenceSpecifiers(ViewGroup formLayout, FormElement[] elementArray, FormElement params)
	{
		for (FormElement data : elementArray)
		{
			if (data == null)
				continue;
			ElementRecord record = createElement(data, params);
			if (record == null)
				continue;
			record.mData = data;
			if (!shouldBeElementEnabled(data))
				setViewEnabled(record.mView, false);
			appendToForm(record, formLayout);
		}
	}

	private ElementRecord createElement(FormElement data, FormElement params)
	{
		String type = data.getType();
		if (type == null)
			return null;
		if (type.equals(PlistConstants.PSGROUPSPECIFIER))
			return new ElementRecord(null, mControlFactory.createGroupTitleView(getTitle(data)));
		if (type.equals(PlistConstants.PSTEXTFIELDSPECIFIER))
			return createPSTextFieldSpecifierElement(data);
		if (type.equals(PlistConstants.PSTEXTTITLESPECIFIER))
			return createPSTextTitleSpecifierElement(data);
		if (type.equals(PlistConstants.PSTEXTSPECIFIER))
			return new ElementRecord(null, mControlFactory.createRowTitleView(getTitle(data)));
		if (type.equals(PlistConstants.PSTOGGLESWITCHSPECIFIER))
			return createPSToggleSwitchSpecifierElement(data);
		if (type.equals(PlistConstants.PSMULTIVALUESPECIFIER))
			return createPSMultiValueSpecifierElement(data);
		if (type.equals(PlistConstants.PSCHILDPANESPECIFIER))
		{
			String title = getTitle(data);
			LinearLayout row = createChildRow(title, true);
			addPSChildPaneSpecifierOnClickListener(row, data.getString(CLASS), data.getString(FILE), title);
			return new ElementRecord(null, row);
		}
		if (type.equals(PlistConstants.PSCUSTOMCHILDPANESPECIFIER))
		{
			LinearLayout row = createChildRow(getTitle(data), true);
			addPSCustomChildPaneSpecifierOnClickListener(row, data.getString(SUBTYPE));
			return new ElementRecord(null, row);
		}
		if (type.equals(PlistConstants.PSANDROIDACTIVITYPANESPECIFIER))
			return createPSAndroidActivityPaneSpecifierElement(data);
		if (type.equals(PlistConstants.PSCUSTOMSPECIFIER))
			return createPSCustomSpecifierElement(data);
		if (type.equals(PlistConstants.PSBUTTONSPECIFIER))
			return createPSButtonSpecifierElement(data);
		if (type.equals(PlistConstants.PRIORITYLISTINFO))
		{
			PriorityListFormView list = createPriorityListInfo(data, params);
			return list == null ? null : new ElementRecord(list, list);
		}
		if (type.equals(PlistConstants.PSOKCANCEL))
		{
			mOkCancel = true;
			return null;
		}
		AndroidUtil.log("PlistSettings", "Unknown form element type " + type);
		return null;
	}

	private static String getTitle(FormElement data)
	{
		String title = data.getTitle();
		return title == null ? "" : getTranslatedString(title);
	}

	/**
	 * Puts the stored value into the control; a missing value leaves the control as it is.
	 */
	private void loadValue(FormElementGuiBase element)
	{
		String value = loadFormValue(element.getKey());
		if (value != null)
		{
			mLoadingValues = true;
			element.setValue(value);
			mLoadingValues = false;
		}
	}

	/**
	 * A row with the title on the left and the control on the right, half of the width each.
	 */
	private LinearLayout createTitledRow(String title, View control)
	{
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView titleView = mControlFactory.createRowTitleView(title);
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
		titleLayoutParams.rightMargin = 10;
		row.addView(titleView, titleLayoutParams);
		row.addView(control, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return row;
	}

	protected ElementRecord createPSTextFieldSpecifierElement(FormElement data)
	{
		FormEditText edit = new FormEditText(this, data.getKey(), data);
		loadValue(edit);
		return new ElementRecord(edit, createTitledRow(getTitle(data), edit));
	}

	protected ElementRecord createPSTextTitleSpecifierElement(FormElement data)
	{
		FormTextView text = new FormTextView(this, data.getKey());
		loadValue(text);
		return new ElementRecord(text, createTitledRow(getTitle(data), text));
	}

	protected ElementRecord createPSToggleSwitchSpecifierElement(FormElement data)
	{
		final String key = data.getKey();
		String onValue = data.getString(ONVALUE);
		String offValue = data.getString(OFFVALUE);
		final FormCheckBox checkBox = onValue != null && offValue != null
				? new FormCheckBox(this, key, data, onValue, offValue)
				: new FormCheckBox(this, key, data);
		loadValue(checkBox);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (mLoadingValues)
					return;
				onCheckboxChanged(key, isChecked, checkBox.getValue(), checkBox.getPriority());
				reevaluateConditions();
			}
		});
		return new ElementRecord(checkBox, createToggleSwitchRow(getTitle(data), checkBox));
	}

	protected ElementRecord createPSMultiValueSpecifierElement(FormElement data)
	{
		List<String[]> valuesAndTitles = getPSMultiValueFieldSpecifierElementValuesAndTitles(data);
		FormSpinner spinner = new FormSpinner(this, data.getKey(), valuesAndTitles.get(1), valuesAndTitles.get(0), data);
		loadValue(spinner);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				reevaluateConditions();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		return new ElementRecord(spinner, createTitledRow(getTitle(data), spinner));
	}

	protected ElementRecord createPSAndroidActivityPaneSpecifierElement(FormElement data)
	{
		final String title = getTitle(data);
		final String clazz = data.getString(CLASS);
		LinearLayout row = createChildRow(title, true);
		row.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					Intent intent = new Intent(PlistSettingsActivity.this, Class.forName(clazz));
					intent.putExtra(INTENT_EXTRA_TITLE, title);
					startActivity(intent);
				}
				catch (ClassNotFoundException e)
				{
					AndroidUtil.log("PlistSettings", "No activity " + clazz);
				}
			}
		});
		return new ElementRecord(null, row);
	}

	protected ElementRecord createPSButtonSpecifierElement(final FormElement data)
	{
		FormButton button = new FormButton(this, data);
		button.setText(getTitle(data));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (data.getBoolean(DELETEACCOUNT, false))
				{
					removeDialog(DIALOG_DELETE);
					showDialog(DIALOG_DELETE);
				}
				else if (data.getString(URL) != null)
				{
					openWebPage(data.getString(URL), data.getBoolean(OPENINEMBEDEDBROWSER, false));
				}
			}
		});
		return new ElementRecord(null, button);
	}

	/**
	 * Makes the row of a PSCustomSpecifier element; null (no row) unless a subclass knows it.
	 */
	protected ElementRecord createPSCustomSpecifierElement(FormElement data)
	{
		return null;
	}

	/**
	 * Makes the list of a PriorityListInfo element; only priority list forms have them.
	 */
	protected PriorityListFormView createPriorityListInfo(FormElement formElement, FormElement params)
	{
		return null;
	}

	/**
	 * Element 0 holds the values to store, element 1 the titles shown for them.
	 */
	protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement data)
	{
		List<String[]> list = new ArrayList<String[]>();
		list.add(data.getStringArray(VALUES));
		list.add(data.getStringArray(TITLES));
		return list;
	}

	/**
	 * Opens the form in file: in the activity class named by clazz (a full class name), or in
	 * this form's own class when there is none.
	 */
	protected void addPSChildPaneSpecifierOnClickListener(View v, final String clazz, final String file, final String title)
	{
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Class<?> activityClass = PlistSettingsActivity.this.getClass();
				if (clazz != null)
				{
					try
					{
						activityClass = Class.forName(clazz);
					}
					catch (ClassNotFoundException e)
					{
						AndroidUtil.log("PlistSettings", "No activity " + clazz);
					}
				}
				Intent intent = new Intent(PlistSettingsActivity.this, activityClass);
				intent.putExtra(INTENT_EXTRA_PLIST_ASSETS, file);
				intent.putExtra(INTENT_EXTRA_TITLE, title);
				startActivity(intent);
			}
		});
	}

	/**
	 * Runs the action named by subtype (handleExtraSubtypes) when the row is clicked.
	 */
	protected void addPSCustomChildPaneSpecifierOnClickListener(View v, final String subtype)
	{
		if (!TextUtils.isEmpty(subtype))
		{
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleExtraSubtypes(subtype);
				}
			});
		}
	}

	/**
	 * Runs the action named by field; returns true when the field is not one this form knows.
	 */
	protected boolean handleExtraSubtypes(String field)
	{
		return true;
	}

	/**
	 * A toggle switch changed: its value is saved at once.
	 */
	protected void onCheckboxChanged(String viewTag, boolean isChecked, String value, ModificationProps props)
	{
		saveFormValue(viewTag, value, props);
	}

	/**
	 * Whether the element may be changed: unless its Enabled is false.
	 */
	protected boolean shouldBeElementEnabled(FormElement data)
	{
		return data.getBoolean(ENABLED, true);
	}

	private static void setViewEnabled(View view, boolean enabled)
	{
		view.setEnabled(enabled);
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setViewEnabled(group.getChildAt(i), enabled);
		}
	}

	/**
	 * The priority the form writes the element's value with: its Priority, else 0 (the user's).
	 */
	public static ModificationProps getFormPriority(FormElement data)
	{
		int priority = 0;
		Object value = data == null ? null : data.get(PRIORITY);
		if (value instanceof Integer)
			priority = (Integer) value;
		else if (value instanceof String)
			priority = Integer.parseInt(((String) value).trim());
		return new ModificationProps(priority);
	}

	/**
	 * Shows or hides every row that has a Condition by what it says now.
	 */
	protected void reevaluateConditions()
	{
		for (ElementRecord record : mElements)
		{
			if (record.mData == null)
				continue;
			FormElement condition = record.mData.getElement(CONDITION);
			if (condition != null)
				record.mView.setVisibility(evaluateCondition(condition) ? View.VISIBLE : View.GONE);
		}
	}

	private boolean evaluateCondition(FormElement condition)
	{
		boolean result;
		FormElement[] and = condition.getElementArray(AND);
		FormElement[] or = condition.getElementArray(OR);
		if (and != null)
		{
			result = true;
			for (FormElement c : and)
				result = result && evaluateCondition(c);
		}
		else if (or != null)
		{
			result = false;
			for (FormElement c : or)
				result = result || evaluateCondition(c);
		}
		else if (condition.getString(NODE) != null)
		{
			String value = getCurrentValue(condition.getString(NODE));
			String[] expected = condition.getStringArray(VALUES);
			if (expected == null && condition.getString(VALUE) != null)
				expected = new String[] { condition.getString(VALUE) };
			if (expected == null)
			{
				result = !TextUtils.isEmpty(value);
			}
			else
			{
				result = false;
				for (String e : expected)
					result = result || e.equals(value);
			}
		}
		else if (condition.getString(ACTIVITY) != null)
		{
			result = condition.getString(ACTIVITY).equals(getClass().getSimpleName());
		}
		else if (condition.getString(FILE) != null)
		{
			result = condition.getString(FILE).equals(getIntent().getStringExtra(INTENT_EXTRA_PLIST_ASSETS));
		}
		else
		{
			result = true;
		}
		return condition.getBoolean(NEGATE, false) ? !result : result;
	}

	/**
	 * The value a control of this form holds now for key, else the stored one.
	 */
	private String getCurrentValue(String key)
	{
		for (ElementRecord record : mElements)
		{
			if (record.mValueElement != null && key.equals(record.mValueElement.getKey()))
				return record.mValueElement.getValue();
		}
		return loadFormValue(key);
	}

	/**
	 * Puts the stored values into the controls again and re-evaluates the conditions.
	 */
	protected void reloadValues()
	{
		for (ElementRecord record : mElements)
		{
			if (record.mValueElement != null && !(record.mValueElement instanceof PriorityListFormView))
				loadValue(record.mValueElement);
		}
		reevaluateConditions();
	}

	/**
	 * Saves the value of every control with its priority.
	 */
	protected void saveFormValues()
	{
		for (ElementRecord record : mElements)
		{
			FormElementGuiBase element = record.mValueElement;
			if (element != null && element.getKey() != null)
				saveFormValue(element.getKey(), element.getValue(), element.getPriority());
		}
	}

	/**
	 * Whether every control holds a value it can save; the first one that cannot says why in a
	 * toast.
	 */
	protected boolean validateFormValues()
	{
		for (ElementRecord record : mElements)
		{
			if (record.mValueElement == null)
				continue;
			try
			{
				record.mValueElement.validatorError();
			}
			catch (FormValidatorException e)
			{
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	@Override
	protected void saveAndClose()
	{
		if (!validateFormValues())
			return;
		saveFormValues();
		finish();
	}

	@Override
	protected void closeWithoutSaving()
	{
		finish();
	}

	/**
	 * The OK and Cancel buttons when the form asks for them (PSOKCancel), else null.
	 */
	protected ElementRecord createOkCancelButtonElement()
	{
		if (!mOkCancel)
			return null;
		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				saveAndClose();
			}
		});
		Button cancel = new Button(this);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				closeWithoutSaving();
			}
		});
		buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		return new ElementRecord(null, buttons);
	}

	/**
	 * Shows or hides the progress bar of the form.
	 */
	protected void setProgressVisibility(boolean visible)
	{
		if (mProgressBar != null)
			mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public String getName()
	{
		return getClass().getSimpleName();
	}
}
