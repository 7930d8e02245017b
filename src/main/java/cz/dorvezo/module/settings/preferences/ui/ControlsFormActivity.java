/*
 * Handles checkbox changes on the controls preferences form: every change is saved, and toggling
 * the show-contacts-without-number setting also flags the contact list to be refreshed.
 */
package cz.dorvezo.module.settings.preferences.ui;

import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

public class ControlsFormActivity extends PreferencesFormActivity {
	@Override
	protected void onCheckboxChanged(String viewTag, boolean isChecked, String value, ModificationProps props) {
		if (viewTag.equals(SoftphoneApplication.sAppContext.showContactsWithoutNumber.name)) {
			ContactListActivity.sRefreshNeeded = true;
		}
		saveFormValue(viewTag, value, props);
	}

}
