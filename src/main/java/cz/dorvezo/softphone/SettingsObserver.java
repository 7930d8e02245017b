package cz.dorvezo.softphone;

/**
 * Told when the app's settings have changed, through SoftphoneApplication.flushChanges, so it can
 * refresh what it shows. Registered with SoftphoneApplication.addSettingsObserver.
 */
public interface SettingsObserver {
	/**
	 * Called without saying what changed, so an observer refreshes everything it shows.
	 */
	void onSettingsChanged();
}
