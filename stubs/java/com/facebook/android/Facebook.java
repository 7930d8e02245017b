/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.Facebook (sign-in and Graph API
 * requests). There is no Facebook service here: sign-in never succeeds (the listener gets an
 * error), and a request without a signed-in session fails.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

public class Facebook {

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		if (appId == null) {
			throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
		}
		mAppId = appId;
	}

	/**
	 * Starts signing in; with no Facebook service to sign in with, the listener is told the
	 * sign-in dialog failed.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not available for app " + mAppId));
	}

	/**
	 * Ends a sign-in that went through an activity; none is ever started here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Sends a Graph API request; it needs a signed-in session and the Facebook service.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		// The SDK sends the request without a token when not signed in; this stub refuses it.
		if (!isSessionValid()) {
			throw new IOException("Not signed in to Facebook");
		}
		throw new IOException("Facebook service is not available for " + httpMethod + " " + graphPath);
	}

	/**
	 * A session is valid with a token that has not expired (an expiry of 0 never expires).
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	/**
	 * Receives the end of a sign-in or dialog.
	 */
	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
