package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.components.EulaWebActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * Shows the agreement found at the eulaUrl preference until the user agrees to it.
 */
public class DefaultEulaManagement implements EulaManagement {

	@Override
	public boolean showEula() {
		// eulaAgreed is read on every call, so the screen stops showing as soon as the agreement
		// screen sets it.
		return !SoftphoneApplication.sAppContext.eulaAgreed.get();
	}

	@Override
	public Intent getEulaActivityIntent(Context context) {
		return new Intent(context, EulaWebActivity.class);
	}
}
