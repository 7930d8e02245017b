/*
 * Adds a language row to the preferences form when an element's key matches the language key.
 * Building the row scans the platform's available locales and keeps one entry per language that
 * the app translates. It puts an automatic entry that follows the system locale first and
 * preselects the stored choice. The spinner's observer records clicks and restores the stored
 * choice on dismiss. On OK it saves the chosen code, then either recreates the activity or, on
 * older platforms, asks before restarting the app at the main tab.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.preferences.data.LanguageItem;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.components.FormDialogSpinner;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainPreferencesFormActivity extends PreferencesFormActivity {
	private static final String LANGUAGE = "languages";

	/**
	 * Index into mLanguageItems; 0 is the automatic entry, which is also kept when no stored code
	 * matches.
	 */
	private int mCurrentLanguageIndex = 0;
	private List<LanguageItem> mLanguageItems = new ArrayList<LanguageItem>();
	private FormDialogSpinner<LanguageItem> mLanguageDialog;
	/**
	 * These three values are combined into temporary Resources objects so that strings can be
	 * looked up for any chosen locale.
	 */
	private Configuration mConfiguration;
	private AssetManager mAssets;
	private DisplayMetrics mMetrics;

	@Override
	protected PlistSettingsActivity.ElementRecord createPSCustomSpecifierElement(FormElement data) {
		String type = data.getKey();
		if (type != null && type.equals(LANGUAGE)) {
			return createLanguages();
		} else {
			return super.createPSCustomSpecifierElement(data);
		}
	}

	private void setLanguageIndex() {
		String selectedLocale = Util.getUserSpecificLanguage();
		for (int i = 0; i < mLanguageItems.size(); i++) {
			if (mLanguageItems.get(i).getCode().equals(selectedLocale)) {
				mCurrentLanguageIndex = i;
				break;
			}
		}
	}

	private PlistSettingsActivity.ElementRecord createLanguages() {
		mConfiguration = getResources().getConfiguration();
		mAssets = getAssets();
		mMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		loadApplicationLanguages();
		setLanguageIndex();

		// The language scan leaves the last scanned locale in the shared configuration, so it is
		// reset to the default before the title is read.
		mConfiguration.locale = Locale.getDefault();

		TextView titleView = mControlFactory.createRowTitleView(new Resources(mAssets, mMetrics, mConfiguration).getString(R.string.language));
		// Zero width with weight 1 gives the title and the spinner equal halves of the row.
		LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1f);
		titleLayoutParams.rightMargin = 10;

		mLanguageDialog = new FormDialogSpinner<LanguageItem>(this);
		ArrayAdapter<LanguageItem> adapter = new ArrayAdapter<LanguageItem>(this, R.layout.spinner, mLanguageItems);

		mLanguageDialog.setAdapter(adapter);
		mLanguageDialog.setSelection(mCurrentLanguageIndex);
		mLanguageDialog.setObserver(languageObserver);

		LinearLayout langLayout = new LinearLayout(this);
		langLayout.addView(titleView, titleLayoutParams);
		langLayout.addView(mLanguageDialog, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		return new PlistSettingsActivity.ElementRecord(null, langLayout);
	}

	private void loadApplicationLanguages() {
		// The automatic entry is labelled with the system locale's name written in that locale's
		// own language.
		mConfiguration.locale = Resources.getSystem().getConfiguration().locale;
		String defaultLanguage = mConfiguration.locale.getDisplayName(mConfiguration.locale);
		String addedLocales = "";

		Locale[] allLocales = Locale.getAvailableLocales();

		mConfiguration.locale = Locale.ENGLISH;
		// The English text of the language label is the reference: a locale that yields the same
		// text is taken to have no translation of its own.
		String compareString = new Resources(mAssets, mMetrics, mConfiguration).getString(R.string.language);

		mLanguageItems.add(new LanguageItem(getResources().getString(R.string.auto) + " (" + defaultLanguage + ")", "none", true));

		// A locale is offered only if the app has its own translation for it (or it is English)
		for (int i = 0; i < allLocales.length; i++) {
			String currentLocale = allLocales[i].getLanguage();
			// Deduplicates by language code with a substring test. For example, after cs and en
			// are added the string is "cs,en,", so a later en_US is skipped.
			if (!addedLocales.contains(currentLocale)) {
				mConfiguration.locale = allLocales[i];
				if (allLocales[i].equals(Locale.ENGLISH) || !(new Resources(mAssets, mMetrics, mConfiguration).getString(R.string.language)).equals(compareString)) {
					// The label is the display name of the first locale met for this language, in
					// that locale, so it may include a region.
					mLanguageItems.add(new LanguageItem(allLocales[i].getDisplayName(mConfiguration.locale), currentLocale));
					addedLocales += currentLocale + ",";
				}
			}
		}
	}

	private FormDialogSpinner.Observer languageObserver = new FormDialogSpinner.Observer() {

		@Override
		public void onDialogSpinnerItemClicked(FormDialogSpinner<?> dialogSpinner, int position) {
			mCurrentLanguageIndex = position;
		}

		@Override
		public void onDialogSpinnerDismissed(FormDialogSpinner<?> dialogSpinner) {
			setLanguageIndex();
			mLanguageDialog.setSelection(mCurrentLanguageIndex);
		}

		@Override
		public void onDialogOkButtonPressed() {
			// Activity.recreate needs API 11, so newer platforms apply the change in place, and
			// older ones restart every running activity after the user confirms.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				changeLanguage();
				SoftphoneApplication.sInstance.mRunningActivities.notifyLanguageChanged();
				MainPreferencesFormActivity.this.recreate();
				return;
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(MainPreferencesFormActivity.this);

			alert.setTitle(R.string.languages);
			alert.setMessage(R.string.language_changing_alert);

			alert.setNegativeButton(R.string.no, null);
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeLanguage();
					finish();
					if (SoftphoneApplication.sInstance != null) {
						SoftphoneApplication.sInstance.mRunningActivities.finishAll();
					}
					startActivity(new Intent(getBaseContext(), MainTabActivity.class));
				}
			});
			alert.show();
		}

	};

	/**
	 * Saves the code of the current item; for the automatic entry this code is "none".
	 */
	private void changeLanguage() {
		mLanguageDialog.setSelection(mCurrentLanguageIndex);
		Util.setLanguage(mLanguageItems.get(mCurrentLanguageIndex).getCode());
	}
}
