/*
 * Builds the dialog's view, fills the list, then shows the dialog. fillEnabledAccounts keeps two
 * lists with the same order: the row labels the adapter shows and mAccountIds, so a clicked
 * position maps straight to its account id.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.Softphone;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the enabled accounts with their registration state, the default one checked; picking one
 * makes it the default account. The dialog shows as soon as it is made.
 */
public class AccountsSelectionDialog extends Dialog {

	private final ListView mList;
	/**
	 * Account ids by list position. An account skipped in fillEnabledAccounts is in neither this
	 * list nor the rows.
	 */
	private final List<String> mAccountIds = new ArrayList<String>();

	public AccountsSelectionDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_accounts);

		mList = (ListView) findViewById(R.id.list_accounts);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mAccountIds because each row and its id are added together.
				Instance.Registration.setDefaultAccount(mAccountIds.get(position));
				dismiss();
			}
		});

		fillEnabledAccounts(activity);
		show();
	}

	/**
	 * Refills the list from the engine's enabled accounts.
	 */
	public void fillEnabledAccounts(Activity activity) {
		// Cleared so a refill does not append after old ids and put them out of step with the new
		// rows.
		mAccountIds.clear();
		List<String> rows = new ArrayList<String>();
		String defaultAccount = Instance.Registration.getDefaultAccount();
		int checked = -1;

		int[] enabled = Instance.Registration.getEnabledAccounts();
		for (int i = 0; i < enabled.length; i++) {
			String accountId = Instance.Registration.getAccountId(enabled[i]);
			XML account = Instance.Registration.getAccount(enabled[i]);
			if (accountId == null || account == null)
				continue;

			String title = account.getChildValue("title");
			CharSequence state = Softphone.getRegistrationStateLabel(account, Softphone.getRegistrationState(accountId));
			// For example, title "Home" gives "Home - " followed by the state; a missing or empty
			// title gives the state alone.
			rows.add((title == null || title.length() == 0 ? "" : title + " - ") + state);

			// The size before the add is the index this id is about to get.
			if (accountId.equals(defaultAccount))
				checked = mAccountIds.size();
			mAccountIds.add(accountId);
		}

		mList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, rows));
		// Stays -1 when the default account is not among the listed ones, so no row is checked.
		if (checked >= 0)
			mList.setItemChecked(checked, true);
	}
}
