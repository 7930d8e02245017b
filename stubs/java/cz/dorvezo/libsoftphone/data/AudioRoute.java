// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * Where the call audio is played.
 */
public enum AudioRoute {
	Receiver,
	Speaker,
	Headset,
	Bluetooth
}
