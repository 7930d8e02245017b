package cz.dorvezo.module.settings.preferences.ui;

import android.database.Cursor;
import android.media.RingtoneManager;

import cz.dorvezo.account.Account;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;
import cz.dorvezo.softphone.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The account's ringtone ("ringingTone"), opened from the account form: the default ringtone
 * (empty value), silence, the app's ringtones (those registered with the engine, by handle) and
 * the device's ringtones (by URI), as Settings.useSilentRingtones, useApplicationRingtones and
 * useDeviceRingtones allow.
 */
public class RingtonesActivity extends AccountFormActivity {
	/** The value of the silent choice. */
	private static final String SILENT = "silent";

	@Override
	protected List<String[]> getPSMultiValueFieldSpecifierElementValuesAndTitles(FormElement data) {
		if (!Account.RINGINGTONE.equals(data.getKey())) {
			return super.getPSMultiValueFieldSpecifierElementValuesAndTitles(data);
		}
		List<String> values = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		values.add("");
		titles.add(getString(R.string.ringtone_default));
		if (Settings.useSilentRingtones) {
			values.add(SILENT);
			titles.add(getString(R.string.silent));
		}
		if (Settings.useApplicationRingtones) {
			for (int i = 0; i < Instance.Ringtones.getCount(); i++) {
				values.add(Instance.Ringtones.getHandle(i));
				titles.add(Instance.Ringtones.getName(i));
			}
		}
		if (Settings.useDeviceRingtones) {
			RingtoneManager manager = new RingtoneManager(this);
			manager.setType(RingtoneManager.TYPE_RINGTONE);
			Cursor cursor = manager.getCursor();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					values.add(manager.getRingtoneUri(cursor.getPosition()).toString());
					titles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
				}
			}
		}
		List<String[]> list = new ArrayList<String[]>();
		list.add(values.toArray(new String[values.size()]));
		list.add(titles.toArray(new String[titles.size()]));
		return list;
	}

	@Override
	public String getName() {
		return "Ringtones";
	}
}
