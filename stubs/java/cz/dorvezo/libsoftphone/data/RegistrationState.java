// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

import android.content.Context;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Engine;

/**
 * Registration state of one account. None means the account takes no part in registration (no
 * such account, or disabled).
 */
public enum RegistrationState {
	None,
	Discovering,
	Registering,
	Registered,
	NotRegistered,
	Unregistering,
	Unauthorized,
	Error,
	PushHandshake,
	Forwarding;

	/**
	 * The text shown for a state; empty for None.
	 */
	public static CharSequence getLabel(RegistrationState state) {
		int res;
		switch (state) {
			case Discovering: res = R.string.registration_state_discovering; break;
			case Registering: res = R.string.registration_state_registering; break;
			case Registered: res = R.string.registration_state_registered; break;
			case NotRegistered: res = R.string.registration_state_not_registered; break;
			case Unregistering: res = R.string.registration_state_unregistering; break;
			case Unauthorized: res = R.string.registration_state_unauthorized; break;
			case Error: res = R.string.registration_state_error; break;
			case PushHandshake: res = R.string.registration_state_push_handshake; break;
			case Forwarding: res = R.string.registration_state_forwarding; break;
			default: return "";
		}
		Context context = Engine.context();
		return context == null ? state.name() : context.getText(res);
	}
}
