// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

/**
 * The answer to Instance.Push.schedulePushTest, delivered through Observer.onPushTestScheduled.
 */
public enum PushTestScheduleResult {
	Success,
	UnknownAccount,
	NoPushToken,
	NoNetwork
}
