/*
 * Holds the name of the application's C2D_MESSAGE permission as a constant.
 */
package com.ellavan.softphone.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="com.ellavan.softphone.android.permission.C2D_MESSAGE";
	}
}
