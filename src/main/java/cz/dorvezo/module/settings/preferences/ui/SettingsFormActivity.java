package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

/**
 * The settings root (plists/settings.plist): the accounts with their registration state, each
 * opening the account form (Settings.formActivity), and the rows opening the preferences forms.
 * Started with "CreateProvidersActivity" it opens the form for a new account at once, or, with
 * "ForceEditFirst" naming an account, the form of that account.
 */
public class SettingsFormActivity extends PreferencesFormActivity {
	/** Key of the PSCustomSpecifier element listing the accounts. */
	private static final String ACCOUNTS = "accounts";

	private static int sCreatedCount = 0;

	private LinearLayout mAccountsView;

	/**
	 * Whether the settings are open (their root is created and not destroyed).
	 */
	public static boolean isCreated() {
		return sCreatedCount > 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sCreatedCount++;

		if (savedInstanceState == null && getIntent().getBooleanExtra("CreateProvidersActivity", false)) {
			String accountId = getIntent().getStringExtra("ForceEditFirst");
			if (accountId != null)
				SoftphoneApplication.sAppContext.editAccount(accountId);
			else
				openNewAccount();
		}
	}

	@Override
	protected void onDestroy() {
		sCreatedCount--;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillAccounts();
	}

	@Override
	protected ElementRecord createPSCustomSpecifierElement(FormElement data) {
		if (ACCOUNTS.equals(data.getKey())) {
			mAccountsView = new LinearLayout(this);
			mAccountsView.setOrientation(LinearLayout.VERTICAL);
			fillAccounts();
			return new ElementRecord(null, mAccountsView);
		}
		return super.createPSCustomSpecifierElement(data);
	}

	/**
	 * One row per account (its title and registration state) opening its form, and a row for a
	 * new account while more accounts are allowed.
	 */
	private void fillAccounts() {
		if (mAccountsView == null)
			return;
		mAccountsView.removeAllViews();
		int count = Instance.Registration.getAccountCount();
		for (int i = 0; i < count; i++) {
			XML account = Instance.Registration.getAccount(i);
			final String id = Instance.Registration.getAccountId(i);
			String title = account.getChildValue("title");
			if (title == null || title.length() == 0)
				title = account.getChildValue("username");
			CharSequence state = Softphone.getRegistrationStateLabel(account, Softphone.getRegistrationState(id));

			LinearLayout row = createChildRow(title + ": " + state, true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SoftphoneApplication.sAppContext.editAccount(id);
				}
			});
			mAccountsView.addView(row);
		}
		if (count == 0 || SoftphoneApplication.sAppContext.maxAccounts.get() != 1) {
			LinearLayout row = createChildRow(getString(R.string.new_sip_account), true);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openNewAccount();
				}
			});
			mAccountsView.addView(row);
		}
	}

	private void openNewAccount() {
		Intent intent = new Intent(this, Settings.formActivity);
		intent.putExtra("INTENT_EXTRA_PLIST_TAG", AccountFormActivity.NEWACCOUNT);
		startActivity(intent);
	}
}
