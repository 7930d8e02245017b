/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.FacebookError: an error answer
 * from the Facebook service (never given here, since there is none).
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
}
