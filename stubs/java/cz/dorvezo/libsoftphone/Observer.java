// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;

import java.security.cert.X509Certificate;

/**
 * Receives the engine's events (Instance.setObserver). Every method is called on the main thread,
 * after the engine call that caused it has returned. An exception thrown by a method is handed to
 * handleThrowable.
 */
public interface Observer {
	void onNetworkChangeDetected(Network network);

	void onRegistrationStateChanged(String account);

	void onRegistrationErrorMessage(String account, String message);

	void onBalance(String account);

	void onVoicemail(String account);

	void onIncomingCall(String account, String id);

	void onCallStateChanged(String id);

	void onCallHoldStateChanged(String id);

	void onCallRepositoryChanged();

	void onCallRate(String account);

	void onMediaStatusChanged(String id);

	void onAudioRouteChanged(AudioRoute route);

	void onTransferOffered(String id);

	void onTransferResult(String id, boolean successful);

	/** The ringtone (handle) to play for an incoming call; null leaves the choice to the engine. */
	String ringtoneForCall(String account, Callee callee);

	/** The ringtone (handle) to play for an incoming message; null leaves the choice to the engine. */
	String ringtoneForMessage(String account, Callee callee);

	/** Asks the app to place a cellular call; false when it could not. */
	boolean onGsmDirectDial(String account, String number);

	/**
	 * The result of Instance.Calls.callThrough: result is null on success (callee is then the
	 * number to call over the cellular network) or the error text.
	 */
	boolean onCallThroughResult(String account, Callee callee, String result);

	/** The result of Instance.Calls.webCallback: error is null on success. */
	void onWebCallbackComplete(String account, String error);

	void onPushTestScheduled(String accountId, PushTestScheduleResult result);

	void onPushTestArrived(String accountId);

	void onIncomingMessage(String account, long message);

	void onMessageStateChanged(long message);

	void onDnsSrvQueryDone(long query, DnsSrvRecord[] result);

	void onSecurityStatusChanged(String id);

	void onCertificateVerificationFailed(String endpoint, X509Certificate[] chain, String chainHash);

	void handleThrowable(Throwable t);
}
