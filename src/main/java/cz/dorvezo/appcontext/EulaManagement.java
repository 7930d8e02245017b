package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

/**
 * Decides whether the user still has to accept the licence agreement and which screen asks for
 * it. MainTabActivity starts that screen for a result on its first start.
 */
public interface EulaManagement {

	/**
	 * True while the user has not agreed yet.
	 */
	boolean showEula();

	/**
	 * The screen that shows the agreement; it sets eulaAgreed when the user agrees.
	 */
	Intent getEulaActivityIntent(Context context);
}
