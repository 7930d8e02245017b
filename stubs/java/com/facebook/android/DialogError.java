/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.DialogError: a sign-in or dialog
 * that could not be shown or completed.
 */
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
