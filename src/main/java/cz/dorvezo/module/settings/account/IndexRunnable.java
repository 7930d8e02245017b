package cz.dorvezo.module.settings.account;

import android.content.Intent;

/**
 * Listener for the results of activities started from a SoftphoneActivity
 * (SoftphoneActivity.addOnResultListener). Every listener receives every result.
 */
public interface IndexRunnable {
	/**
	 * @param resultCode the result code the started activity set
	 * @param intent the data it returned, possibly null
	 */
	void run(int resultCode, Intent intent);
}
