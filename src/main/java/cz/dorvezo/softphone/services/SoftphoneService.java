package cz.dorvezo.softphone.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * The SDK service. SoftphoneApplication.start starts it so the process keeps running (and the SIP
 * engine with it) while no activity is shown; MainTabActivity stops it when the user exits. When
 * the system restarts the service in a new process, the application is started from here, as for
 * a push (no starting activity).
 */
public class SoftphoneService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start request, not only the first.
		SoftphoneApplication.start(null);
		// After killing the process, the system restarts the service with a null intent. The
		// intent is never read here.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
}
