// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * The kind of network the engine runs over.
 */
public enum Network {
	NoneAvailable,
	WiFi,
	ThreeG
}
