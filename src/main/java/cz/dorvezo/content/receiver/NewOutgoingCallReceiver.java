package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.receiver.ui.NewOutgoingCallDialog;

/**
 * Catches the system's new outgoing (native) call: the call is held back and NewOutgoingCallDialog
 * asks whether to place it through this app or natively. A call the app places natively itself
 * (Softphone.gsmDirectCall, after doNotCatchNextTime) is let through once.
 */
public class NewOutgoingCallReceiver extends BroadcastReceiver {
	private static final String TAG = "NewOutgoingCall";

	/**
	 * Static so the flag set before a native call is seen by the receiver that handles that call's
	 * broadcast.
	 */
	private static boolean sDoNotCatchNextTime = false;

	/**
	 * The next outgoing native call goes through without being caught.
	 */
	public static void doNotCatchNextTime() {
		sDoNotCatchNextTime = true;
	}

	/**
	 * Places the number through the app: the main tab activity opens on the dialer with the
	 * number, as for any call handed to the app.
	 */
	public static void sipCall(Context context, String number, Class<?> mainTabActivity) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		intent.setClass(context, mainTabActivity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The flag is cleared here, so only one native call goes through uncaught.
		if (sDoNotCatchNextTime) {
			sDoNotCatchNextTime = false;
			AndroidUtil.log(TAG, "Native call let through");
			return;
		}
		// Another receiver may already have changed or cancelled the number.
		String number = getResultData();
		// Null means a receiver before this one cancelled the call, so there is nothing to ask
		// about.
		if (number == null) {
			return;
		}
		AndroidUtil.log(TAG, "Native call to " + number + " held back");
		// A null result cancels the native call. The dialog places the call again, in whichever
		// way the user picks.
		setResultData(null);

		Intent dialog = new Intent(context, NewOutgoingCallDialog.class);
		dialog.setData(Uri.fromParts("tel", number, null));
		// A receiver's context is not an activity, so the dialog needs a task of its own.
		dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(dialog);
	}
}
