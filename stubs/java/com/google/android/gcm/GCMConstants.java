/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMConstants: the intent actions
 * and extras the push service and the app's receiver and intent service exchange.
 */
package com.google.android.gcm;

final class GCMConstants {
	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private GCMConstants() {
	}
}
