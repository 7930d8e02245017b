// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * Account balance as the provider reports it (Instance.Registration.getBalance).
 */
public final class Balance {

	private Balance() {}

	public static final class Record {
		/** The balance as the provider words it, e.g. "$4.20". */
		public final String balanceString;

		public Record(String balanceString) {
			this.balanceString = balanceString;
		}
	}
}
