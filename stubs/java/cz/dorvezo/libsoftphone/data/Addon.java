// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * Paid extensions of the engine. Each has a desktop id (Instance.Settings.getAddonId).
 */
public enum Addon {
	G729,
	Zrtp
}
