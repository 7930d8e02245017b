package cz.dorvezo.content;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Records which screens the user sees. The app context makes one (AppContext.tracking) and the
 * activities report each screen's appearance and disappearance by its name.
 */
public class Tracking {

	private static final String TAG = "Tracking";

	/**
	 * This only writes to the log. A null screen is logged as "null".
	 */
	public void trackScreenAppear(String screen) {
		AndroidUtil.log(TAG, "Screen appeared: " + screen);
	}

	public void trackScreenDisappear(String screen) {
		AndroidUtil.log(TAG, "Screen disappeared: " + screen);
	}
}
