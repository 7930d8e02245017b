package cz.dorvezo.module.settings.account.data;

/**
 * One account as the lists of accounts show it: its id, its title and how it takes incoming
 * calls. Util.getData fills it from an account's XML.
 */
public class ListData {

	/**
	 * How an account takes incoming calls, from the account's single incoming-calls value: "off"
	 * (outgoing only), "fg" (only while the app is in the foreground), "always" (kept awake in the
	 * background) and "push" (woken by push messages); "auto" follows the app's own
	 * incomingCallsMode.
	 */
	public enum IncomingCallMode {
		Off,
		Foreground,
		Always,
		Push
	}

	/** Account id as the engine knows it. */
	public String mId;

	/** The account's title; null when it has none. */
	public String mTitle;

	public IncomingCallMode mIncomingCallMode;

}
