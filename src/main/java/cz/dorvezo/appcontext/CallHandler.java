package cz.dorvezo.appcontext;

import android.content.Context;

import cz.dorvezo.data.call.Action;
import cz.dorvezo.libsoftphone.data.Call;

/**
 * Places the calls the app dials. AppContext.callHandler() gives the one in use; a variant may put
 * its own in place through AppContext.createCallHandler.
 */
public interface CallHandler {

	/**
	 * Performs one dial action for the target on the account.
	 */
	void dial(Context context, Call.History.Record target, Action action, String accountId);

	/**
	 * Starts a SIP call to the target's callee on the account, with the media wanted, and shows the
	 * call screen.
	 */
	void sipCallWithMedia(Context context, Call.History.Record target, String accountId, Call.DesiredMedia media);

	/**
	 * Calls the target's callee through a Google Voice account.
	 */
	void gvCall(Call.History.Record target, String accountId);
}
