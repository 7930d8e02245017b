/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (Google Cloud
 * Messaging registration). There is no push service here: a device without the Google Services
 * Framework fails checkDevice, which the app already handles by turning push off; a registration
 * that is still asked for is answered with the service's "not available" error.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class GCMRegistrar {

	/** The package of the Google Services Framework that delivers pushes on a device. */
	private static final String GSF_PACKAGE = "com.google.android.gsf";

	private GCMRegistrar() {
	}

	/**
	 * @throws UnsupportedOperationException when the device has no push service
	 */
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	/**
	 * @throws IllegalStateException when the manifest lacks the app's C2D_MESSAGE permission
	 */
	public static void checkManifest(Context context) {
		// The library also checks the manifest's receivers for the SEND permission and actions;
		// this stub checks only this permission.
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
	}

	/**
	 * Asks the push service for a registration id; its answer reaches the app's
	 * GCMBaseIntentService. With no push service here, the answer is the SERVICE_NOT_AVAILABLE
	 * error.
	 */
	public static void register(Context context, String... senderIds) {
		String service = GCMBroadcastReceiver.getIntentServiceClassName(context);
		if (service == null) {
			return;
		}
		Intent intent = new Intent(GCMConstants.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setClassName(context, service);
		intent.putExtra(GCMConstants.EXTRA_ERROR, GCMConstants.ERROR_SERVICE_NOT_AVAILABLE);
		context.startService(intent);
	}
}
