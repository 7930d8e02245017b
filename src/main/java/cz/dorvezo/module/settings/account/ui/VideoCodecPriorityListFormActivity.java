package cz.dorvezo.module.settings.account.ui;

/**
 * The account's video codecs: the enabled ones in their order of preference and the disabled
 * ones, reordered and moved by dragging.
 */
public class VideoCodecPriorityListFormActivity extends AccountFormActivity {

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
		return "Video codecs";
	}
}
