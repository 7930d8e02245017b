package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the phone's cellular call state (android.intent.action.PHONE_STATE; the application
 * registers it). While a cellular call rings or goes on, isGsmCall() is true, and the SIP calls in
 * progress are treated as the gsmCallInterruptionBehavior preference says:
 * "nothing" (or no value) leaves them alone; "hold", "music" and "message" put every established
 * SIP call on hold (the engine plays its hold audio to the other party) and resume those calls
 * when the cellular call is over.
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver {

	private static final String BEHAVIOR_HOLD = "hold";
	private static final String BEHAVIOR_MUSIC = "music";
	private static final String BEHAVIOR_MESSAGE = "message";

	/**
	 * Static so the state carries over from one broadcast to the next, whichever receiver object
	 * handles it. Starting at idle makes the first non-idle state count as the start of a cellular
	 * call.
	 */
	private static String sState = TelephonyManager.EXTRA_STATE_IDLE;

	/** The SIP calls this receiver put on hold, to be resumed after the cellular call. */
	private static final List<String> sHeldCalls = new ArrayList<String>();

	public static boolean isGsmCall() {
		return !TelephonyManager.EXTRA_STATE_IDLE.equals(sState);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// A repeated state, such as a second ringing broadcast, or a broadcast without a state
		// changes nothing.
		if (state == null || state.equals(sState))
			return;

		boolean wasGsmCall = isGsmCall();
		sState = state;
		AndroidUtil.log("Call", "Cellular call state " + state);

		// Only a change to or from idle matters. Ringing followed by off-hook is still the same
		// cellular call, so neither handler runs.
		if (!wasGsmCall && isGsmCall())
			onGsmCallStarted();
		else if (wasGsmCall && !isGsmCall())
			onGsmCallEnded();
	}

	private static void onGsmCallStarted() {
		String behavior = SoftphoneApplication.sAppContext.gsmCallInterruptionBehavior.get();
		if (!BEHAVIOR_HOLD.equals(behavior) && !BEHAVIOR_MUSIC.equals(behavior) && !BEHAVIOR_MESSAGE.equals(behavior))
			return;

		for (String id : Util.callIds()) {
			// A call the user already held is not recorded, so it stays on hold after the cellular
			// call.
			if (Instance.Calls.getCallState(id) == Call.State.Established && !Instance.Calls.getHoldStates(id).local) {
				Instance.Calls.setHold(id, true);
				sHeldCalls.add(id);
			}
		}
	}

	private static void onGsmCallEnded() {
		for (String id : sHeldCalls) {
			// A held call that ended or changed state in the meantime is skipped. The list is
			// cleared in either case.
			if (Instance.Calls.getCallState(id) == Call.State.Established)
				Instance.Calls.setHold(id, false);
		}
		sHeldCalls.clear();
	}
}
