// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * Voicemail state of an account (Instance.Registration.getVoicemail).
 */
public final class Voicemail {

	private Voicemail() {}

	public static final class Record {
		/** Number of messages not yet listened to. */
		public final int newMessages;
		/** The voicemail box to call, as the server announced it; null when unknown. */
		public final String account;

		public Record(int newMessages, String account) {
			this.newMessages = newMessages;
			this.account = account;
		}
	}
}
