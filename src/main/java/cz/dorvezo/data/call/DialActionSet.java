package cz.dorvezo.data.call;

import cz.dorvezo.softphone.SoftphoneApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The action of one gesture per account type: the key "" is used for every account type without an
 * entry of its own, "gsm" for GSM accounts.
 */
public class DialActionSet {
	/**
	 * Only the keys "" and "gsm" are filled by fromPreferences.
	 */
	private final Map<String, Action> mActions = new HashMap<String, Action>();

	public DialActionSet() {
	}

	public void put(String accountType, Action action) {
		mActions.put(accountType, action);
	}

	/**
	 * Returns Off when the set has no action for the type.
	 */
	public Action get(String accountType) {
		Action action = mActions.get(accountType);
		// A missing key gives Off, so the result is never null.
		return action == null ? Action.Off : action;
	}

	/**
	 * The action for an account of the given type, or the default ("") one when the type has no
	 * entry of its own.
	 */
	public Action dialActionForAccountType(String accountType) {
		// A null type, or a type without an entry, falls back to "". For example, "sip" gets the
		// "" action.
		if (accountType != null && mActions.containsKey(accountType))
			return get(accountType);
		return get("");
	}

	private static DialActionSet fromPreferences(String action, String gsmAction) {
		DialActionSet das = new DialActionSet();
		// Both keys are always put. An unset or unknown preference value becomes Off.
		das.put("", Action.fromString(action));
		das.put("gsm", Action.fromString(gsmAction));
		return das;
	}

	public static DialActionSet dialActionSetForSingleTap() {
		return fromPreferences(SoftphoneApplication.sAppContext.dialActionOnTap.get(),
				SoftphoneApplication.sAppContext.gsmDialActionOnTap.get());
	}

	public static DialActionSet dialActionSetForDoubleTap() {
		return fromPreferences(SoftphoneApplication.sAppContext.dialActionOnDoubleTap.get(),
				SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get());
	}

	public static DialActionSet dialActionSetForLongPress() {
		return fromPreferences(SoftphoneApplication.sAppContext.dialActionOnLongPress.get(),
				SoftphoneApplication.sAppContext.gsmDialActionOnLongPress.get());
	}

	/**
	 * True when double tap does nothing for any account type, so a tap need not wait for a second
	 * one.
	 */
	public static boolean doubleTapIsOff() {
		DialActionSet das = dialActionSetForDoubleTap();
		// Both entries are checked, because either account type could still use a double tap.
		return das.get("") == Action.Off && das.get("gsm") == Action.Off;
	}
}
