package cz.dorvezo.module.settings.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

/**
 * Reads and writes one setting by its key: a value of the account's tree when an account is
 * given, else a preference of the app. Opened by the dialer's service codes.
 */
public class PrefKeyDialog extends Dialog {

	private final String mAccountId;
	private final EditText mKey;
	private final EditText mValue;

	public PrefKeyDialog(Context context, String accountId) {
		super(context);
		mAccountId = accountId;

		setTitle(accountId == null ? R.string.prefkey : R.string.prefkey_account);
		setContentView(R.layout.prefkey_dialog);

		mKey = (EditText) findViewById(R.id.key);
		mValue = (EditText) findViewById(R.id.value);

		findViewById(R.id.get).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key is trimmed. An empty key, a missing account or a key with no value
				// leaves the field empty rather than showing "null".
				String value = getValue(mKey.getText().toString().trim());
				mValue.setText(value == null ? "" : value);
			}
		});

		findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the key is trimmed: the value is stored exactly as typed, leading and
				// trailing spaces included.
				setValue(mKey.getText().toString().trim(), mValue.getText().toString());
			}
		});
	}

	/**
	 * Null for an empty key, for an account no longer found, or for a key that holds no value.
	 */
	private String getValue(String key) {
		if (key.length() == 0)
			return null;
		if (mAccountId != null) {
			XML account = Instance.Registration.findAccount(mAccountId);
			// The account is looked up anew on each read, so a change made elsewhere since the
			// dialog opened is seen.
			return account == null ? null : account.getChildValue(key);
		}
		return SoftphoneApplication.sAppContext.new Key<String>(key).get();
	}

	/**
	 * An account's value is saved with the account, which registers it again; a preference is
	 * stored and the settings observers are told.
	 */
	private void setValue(String key, String value) {
		if (key.length() == 0)
			return;
		if (mAccountId != null) {
			XML account = Instance.Registration.findAccount(mAccountId);
			// An account removed while the dialog was open is left alone and nothing is written.
			if (account == null)
				return;
			account.setChildValue(key, value);
			Util.saveAccount(account);
		} else {
			SoftphoneApplication.sAppContext.new Key<String>(key).set(value);
			SoftphoneApplication.flushChanges();
		}
	}
}
