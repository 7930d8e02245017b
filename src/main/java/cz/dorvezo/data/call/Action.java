package cz.dorvezo.data.call;

/**
 * What dialing a number does. The dial action preferences (dialActionOnTap and the others) hold
 * one of these names.
 */
public enum Action {
	Off,
	AutoCall,
	VoiceCall,
	VideoCall,
	GsmCall,
	CallThrough,
	WebCallback,
	Text,
	ShowOptions,
	ShowGsmOptions,
	QuickDialEdit,
	/**
	 * The names are stored in preferences, so renaming a constant changes which stored values
	 * match it.
	 */
	QuickdialDelete;

	/**
	 * Reads an action from its name, ignoring case ("autoCall" gives AutoCall). A null, empty or
	 * unknown name gives Off.
	 */
	public static Action fromString(String value) {
		if (value != null) {
			for (Action action : values()) {
				// The value is trimmed first: " voicecall " gives VoiceCall.
				if (action.name().equalsIgnoreCase(value.trim()))
					return action;
			}
		}
		return Off;
	}
}
