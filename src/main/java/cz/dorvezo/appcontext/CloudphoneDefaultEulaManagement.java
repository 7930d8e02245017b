package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

import cz.dorvezo.components.EulaPushActivity;

/**
 * The cloud variant asks on its first start how incoming calls reach the phone (push or a running
 * app); either answer records the agreement, so the question is asked until it is answered.
 */
public class CloudphoneDefaultEulaManagement extends DefaultEulaManagement {

	@Override
	public Intent getEulaActivityIntent(Context context) {
		// Only the screen differs. Whether it is shown still follows eulaAgreed through showEula.
		return new Intent(context, EulaPushActivity.class);
	}
}
