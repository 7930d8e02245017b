/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMBroadcastReceiver (named in the
 * manifest): hands each intent from the push service (registration answers, messages) to the
 * app's GCMBaseIntentService, the one service of the package that extends it.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The library forwards to the class named package + ".GCMIntentService"; this stub
		// searches for any subclass instead.
		String service = getIntentServiceClassName(context);
		if (service == null) {
			return;
		}
		Intent forward = new Intent(intent);
		forward.setClassName(context, service);
		context.startService(forward);
		setResult(android.app.Activity.RESULT_OK, null, null);
	}

	static String getIntentServiceClassName(Context context) {
		try {
			ServiceInfo[] services = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			if (services != null) {
				for (ServiceInfo service : services) {
					try {
						if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
							return service.name;
						}
					} catch (ClassNotFoundException e) {
						// not one of ours
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// own package is always there
		}
		return null;
	}
}
