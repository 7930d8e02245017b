package cz.dorvezo.module.settings.account.ui;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.softphone.settings.Settings;

/**
 * The account's audio codecs: the enabled ones in their order of preference and the disabled
 * ones, reordered and moved by dragging. G.729 is a paid add-on: until it is bought it stays
 * among the disabled codecs.
 */
public class AudioCodecPriorityListFormActivity extends AccountFormActivity {
	/** The title of the G.729 codec in the codec lists. */
	private static final String G729 = "G.729";

	@Override
	public boolean isItemLocked(String data) {
		return G729.equals(data) && Settings.Addons.G729.addon
				&& !Instance.Settings.isAddonEnabled(Instance.Settings.getAddonId(Addon.G729));
	}

	/**
	 * Saves only when the lists are valid (the enabled list keeps its MinCount).
	 */
	@Override
	protected void saveAndClose() {
		if (validateFormValues()) {
			super.saveAndClose();
		}
	}

	@Override
	public String getName() {
		return "Audio codecs";
	}
}
