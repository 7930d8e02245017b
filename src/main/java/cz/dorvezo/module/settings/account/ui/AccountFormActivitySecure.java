package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.FormElement;

/**
 * The account's call security: SRTP keyed by SDES, and ZRTP. ZRTP is a paid add-on: its settings
 * can be changed only once it is bought. Turning SDES on for an account whose transport is not
 * TLS warns that the keys would travel unprotected.
 */
public class AccountFormActivitySecure extends AccountFormActivity {

	@Override
	protected boolean shouldBeElementEnabled(FormElement data) {
		String key = data.getKey();
		if (key != null && key.startsWith("zrtp")
				&& !Instance.Settings.isAddonEnabled(Instance.Settings.getAddonId(Addon.Zrtp))) {
			return false;
		}
		return super.shouldBeElementEnabled(data);
	}

	@Override
	protected void onCheckboxChanged(String viewTag, boolean isChecked, String value, ModificationProps props) {
		super.onCheckboxChanged(viewTag, isChecked, value, props);
		if (isChecked && viewTag.startsWith("sdes") && !"tls".equalsIgnoreCase(mAccountXml.getChildValue("transport"))) {
			removeDialog(DIALOG_SDES_TRANSPORT_WARNING);
			showDialog(DIALOG_SDES_TRANSPORT_WARNING);
		}
	}

	@Override
	public String getName() {
		return "Account security";
	}
}
