package cz.dorvezo.util;

/**
 * What the app's activity bases (SoftphoneActivity, SoftphoneListActivity) provide.
 */
public interface SoftphoneActivityInterface {
	/**
	 * The screen's name, as tracking reports it.
	 */
	String getName();

	/**
	 * True from creation until destruction.
	 */
	boolean isAlive();

	/**
	 * True while the activity is resumed.
	 */
	boolean isActive();
}
