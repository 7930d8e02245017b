package cz.dorvezo.appcontext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.dial.ui.DialogActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

/**
 * Dials through SoftphoneApplication.dial and places SIP calls in the engine, then opens the call
 * screen (Settings.callActivity) for the new call.
 */
public class DefaultCallHandler implements CallHandler {

	@Override
	public void dial(Context context, Call.History.Record target, Action action, String accountId) {
		SoftphoneApplication.sInstance.dial(context, target, action, accountId);
	}

	@Override
	public void sipCallWithMedia(Context context, Call.History.Record target, String accountId, Call.DesiredMedia media) {
		placeCall(context, target, accountId, media);
	}

	/**
	 * A Google Voice account calls as a voice call; the user is told that the call is being
	 * started.
	 */
	@Override
	public void gvCall(Call.History.Record target, String accountId) {
		// No activity is given, so the application is used. placeCall therefore adds NEW_TASK when
		// it starts the call screen.
		Context context = SoftphoneApplication.sInstance;
		if (placeCall(context, target, accountId, Call.DesiredMedia.voiceOnly())) {
			Intent intent = new Intent(context, DialogActivity.class);
			intent.putExtra(DialogActivity.INTENT_EXTRA_DIALOG, DialogActivity.DIALOG_GOOGLEVOICE_CALL);
			// Starting an activity from the application context requires NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * No SIP call starts while a cellular call goes on (the concurrent call notice) or while the
	 * allowed number of calls is in progress. Otherwise the engine places the call, the dialer's
	 * number is cleared and the call screen opens with the call's account and id. Returns whether
	 * the call was placed.
	 */
	private boolean placeCall(Context context, Call.History.Record target, String accountId, Call.DesiredMedia media) {
		// Checked before the call limit, so during a cellular call the concurrent-call notice is
		// what the user sees.
		if (IncomingGsmCallReceiver.isGsmCall()) {
			Intent intent = new Intent(context, DialogActivity.class);
			intent.putExtra(DialogActivity.INTENT_EXTRA_DIALOG, DialogActivity.DIALOG_CONCURRENT_CALL);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return false;
		}

		int maxAllowed = Util.getMaxAllowedCalls();
		// A limit of 0 means no limit.
		if (maxAllowed != 0 && Instance.Calls.getNonTerminalCallCount() >= maxAllowed) {
			Util.showDialogIfPossible(context, MainTabActivity.DIALOG_CALL_MAX_COUNT);
			return false;
		}

		String callId = Instance.Calls.dial(accountId, target, media);
		AndroidUtil.log("Call", "Calling " + target.callee.canonical() + " from account " + accountId);

		if (DialerActivity.sInstance != null)
			DialerActivity.sInstance.clearPhoneNumberOnDial();

		Intent intent = new Intent(context, Settings.callActivity);
		intent.putExtra("accountId", accountId);
		intent.putExtra("callId", callId);
		// REORDER_TO_FRONT brings a running call screen forward instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Only a non-activity context needs NEW_TASK. From an activity the call screen joins the
		// current task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return true;
	}
}
