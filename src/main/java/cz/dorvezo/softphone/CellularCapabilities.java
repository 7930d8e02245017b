package cz.dorvezo.softphone;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * What the device's cellular side can do, as the telephony service reports it.
 */
public final class CellularCapabilities {

	private CellularCapabilities() {
	}

	/**
	 * True when the device has a voice radio and a ready SIM card, so a GSM call can be placed
	 * now.
	 */
	public static boolean canPlaceCalls(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service no call can be placed.
		if (telephony == null)
			return false;
		// Any radio type counts, not only GSM. A missing, locked or not yet loaded SIM fails the
		// check.
		return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
				&& telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
