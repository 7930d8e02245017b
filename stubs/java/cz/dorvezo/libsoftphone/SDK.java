// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone;

/**
 * Facts about the engine build.
 */
public final class SDK {

	private SDK() {}

	/** Whether this is a debug build of the engine (the app then runs its sanity checks). */
	public static boolean debug = false;

	public static final String version = "1.0-standin";
}
