/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMBaseIntentService: the intent
 * service that receives the push service's intents (forwarded by GCMBroadcastReceiver) and
 * dispatches them to onRegistered, onUnregistered, onMessage and the error callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		// The sender ids are dropped; the library keeps them for retried registrations.
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Called for an error that a later retry may get past; the answer says whether to retry. No
	 * retry is scheduled here: without a push service it would fail the same way.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(GCMConstants.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMConstants.EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(GCMConstants.EXTRA_ERROR);
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (GCMConstants.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				onRecoverableError(context, error);
			} else if (error != null) {
				onError(context, error);
			}
		} else if (GCMConstants.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
