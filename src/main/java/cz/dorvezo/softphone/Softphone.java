/*
 * Receives the softphone library's Observer callbacks and passes each one on to a listener held in
 * a static slot, or to a list in the case of incoming messages; UI code fills these through the
 * static setters. Several handlers also apply rules of their own. Incoming calls can be rejected
 * before any listener sees them, transfer offers are refused when no listener is set, and ended
 * calls produce a missed-call notification, an optional entry in the Android call log and a close
 * of the call. The static helpers work out whether the network can carry calls, and the
 * registration state and label derive from that result. Listener slots are static and shared by
 * every instance, while the certificate dialog guard belongs to each instance.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.receiver.IncomingGsmCallReceiver;
import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.DnsSrvRecord;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.NotificationBuilder;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class Softphone implements Observer {

	/**
	 * Each slot holds at most one listener, and calling its setter again replaces the previous
	 * one. When a slot is null, most events for it are dropped, but incoming calls and transfer
	 * offers are rejected instead.
	 */
	private static RegistrationListener   sNotificationListener  = null;
	private static RegistrationListener   sRegistrationListener  = null;
	private static BalanceListener        sBalanceListener       = null;
	private static IncomingCallListener   sIncomingCallListener  = null;
	private static AudioRouteListener     sAudioRouteListener    = null;
	private static CallRepositoryListener sCallRepositoryListener = null;
	private static CallStateListener      sCallStateListener         = null;
	private static CallTransferListener   sCallTransferListener      = null;
	private static CallHoldListener       sCallHoldListener      = null;
	private static CallRateListener       sCallRateListener      = null;
	private static MessageStateListener   sMessageStateListener      = null;
	private static MediaStatusListener    sMediaStatusListener   = null;

	/**
	 * Incoming messages go to a list rather than a single slot; setIncomingMessageListener keeps
	 * at most one entry per listener class.
	 */
	private static List<IncomingMessageListener> sIncomingMessageListeners = new ArrayList<>();

	/**
	 * Tag handed to NotificationBuilder for the push-test notification shown in onPushTestArrived.
	 */
	private static final String PUSH_TEST = "PushTest";

	/**
	 * Set when a certificate dialog opens and cleared by that dialog's OK, Trust or cancel
	 * callbacks.
	 */
	private boolean alertShown = false;

	/**
	 * True for any network type the system reports other than NoneAvailable, so mobile data counts
	 * here.
	 */
	public static boolean hasAnyNetwork() {
		return Instance.System.getCurrentNetworkType() != Network.NoneAvailable;
	}

	/**
	 * The networkUse preference set to "on" limits calls to WiFi. With "on" and mobile data the
	 * result is false, with any other value and mobile data it is true, and with no network it is
	 * always false.
	 */
	public static boolean hasNetworkForCalls() {
		Boolean useWifiPreference = Instance.preferences.networkUse.get().equals("on");
		Network currentNetwork = Instance.System.getCurrentNetworkType();
		return currentNetwork != Network.NoneAvailable
				&& (currentNetwork == Network.WiFi || !useWifiPreference);
	}

	/**
	 * Delegates to the application object, which picks the label; getDefaultRegistrationStateLabel
	 * below is the default version.
	 */
	public static CharSequence getRegistrationStateLabel(XML account, RegistrationState type) {
		return SoftphoneApplication.sAppContext.getRegistrationStateLabel(account, type);
	}

	/**
	 * The network check comes first, so without a usable network the label is no_wifi (a network
	 * exists but calls need WiFi) or no_net, whatever the registration type is.
	 */
	public static CharSequence getDefaultRegistrationStateLabel(XML account, RegistrationState type) {
		CharSequence registrationStateLabel;
		if (!hasNetworkForCalls()) {
			registrationStateLabel = hasAnyNetwork() ? AndroidUtil.getContext().getText(R.string.no_wifi) : AndroidUtil.getContext().getText(R.string.no_net);
		} else if (type == RegistrationState.None) {
			registrationStateLabel = AndroidUtil.getContext().getText(R.string.no_accounts);
		} else if (type == RegistrationState.NotRegistered) {
			// For NotRegistered, an account with push enabled takes the push label before the
			// incoming-disabled check gives idle; both return at once, and only otherwise does the
			// generic label apply.
			if (Util.pushNotificationsEnabledForAccount(account))
				return AndroidUtil.getContext().getText(R.string.registration_state_not_registered_push);
			if (Util.incomingDisabledForAccount(account))
				return AndroidUtil.getContext().getText(R.string.idle);
			registrationStateLabel = RegistrationState.getLabel(type);
		} else {
			registrationStateLabel = RegistrationState.getLabel(type);
		}
		return registrationStateLabel;
	}

	/**
	 * Without a network usable for calls this reports None instead of asking the library, so
	 * listeners see None as soon as calls become impossible.
	 */
	public static RegistrationState getRegistrationState(String account) {
		return !hasNetworkForCalls() ? RegistrationState.None : Instance.Registration.getRegistrationState(account);
	}

	@Override
	public void onNetworkChangeDetected(Network network) {
		if (!SoftphoneApplication.sAppContext.mGcmSuccessfullyRegistered)
		{
			SoftphoneApplication.registerGCM();
		}

		String account = Instance.Registration.getDefaultAccount();

		// With no default account, neither registration listener hears about the network change.
		if (account != null) {
			XML xml = Instance.Registration.findAccount(account);
			RegistrationState registrationState = getRegistrationState(account);
			if (sNotificationListener != null)
				sNotificationListener.onRegistrationStateChanged(account, xml, registrationState);
			if (sRegistrationListener != null)
				sRegistrationListener.onRegistrationStateChanged(account, xml, registrationState);
		}
	}

	@Override
	public void onRegistrationStateChanged(String account) {
		// Accounts the library cannot find are ignored, and only the default account's changes
		// reach the two listeners.
		XML xml = Instance.Registration.findAccount(account);
		if (xml == null)
			return;
		RegistrationState accountState = getRegistrationState(account);

		if (account.equals(Instance.Registration.getDefaultAccount())) {
			if (sNotificationListener != null)
				sNotificationListener.onRegistrationStateChanged(account, xml, accountState);
			if (sRegistrationListener != null)
				sRegistrationListener.onRegistrationStateChanged(account, xml, accountState);
		}
	}

	@Override
	public void onBalance(String account) {
		// Balance events for accounts other than the default one are dropped.
		if (sBalanceListener != null
				&& account.equals(Instance.Registration.getDefaultAccount()))
			sBalanceListener.onBalance(account);
	}

	@Override
	public void onIncomingCall(String account, String id) {
		// Checks run in a fixed order: an active GSM call, incoming calls disabled for the
		// account, a missing listener, then the call limit. Each failed check rejects the call by
		// id and stops.
		if (IncomingGsmCallReceiver.isGsmCall()) {
			AndroidUtil.log("Call", "GSM call in progress, rejecting incoming call");
			Instance.Calls.rejectIncomingCall(id);
			return;
		}
		XML xml = Instance.Registration.findAccount(account);
		// When the account cannot be found, the incoming-disabled check is skipped and the call
		// goes on to the remaining checks.
		if (xml != null) {
			boolean incomingDisabled = Util.incomingDisabledForAccount(xml);
			if (incomingDisabled) {
				AndroidUtil.log("Call", "Incoming calls are disabled, rejecting incoming call");
				Instance.Calls.rejectIncomingCall(id);
				return;
			}
		}
		// A maxAllowed of 0 means no limit. Otherwise the call is rejected only when the count is
		// strictly above the limit: with a limit of 2, a count of 2 passes and a count of 3 is
		// rejected.
		int maxAllowed = Util.getMaxAllowedCalls();
		int current = Instance.Calls.getNonTerminalCallCount();
		if (sIncomingCallListener == null) {
			AndroidUtil.log("Call", "WARNING: No incoming call listener, rejecting incoming call");
			Instance.Calls.rejectIncomingCall(id);
		} else if (maxAllowed != 0 && maxAllowed < current) {
			AndroidUtil.log("Call", String.format("Too many (%d/%d) calls, rejecting incoming call", current, maxAllowed));
			Instance.Calls.rejectIncomingCall(id);
		} else {
			sIncomingCallListener.onIncomingCall(account, id);
		}
	}

	@Override
	public void onAudioRouteChanged(AudioRoute route) {
		if (sAudioRouteListener != null)
			sAudioRouteListener.onAudioRouteChanged(route);
	}

	/**
	 * Walks every call of every group and returns on the first Established one; with no groups or
	 * calls the result is false.
	 */
	public static boolean existEstablishedCall() {
		int groupCount = Instance.Calls.getGroupCount();
		for (int g = 0; g < groupCount; ++g) {
			String group = Instance.Calls.getGroup(g);
			int groupSize = Instance.Calls.getGroupSize(group);
			for (int i = 0; i < groupSize; ++i) {
				String id = Instance.Calls.getCallFromGroup(group, i);
				Call.State state = Instance.Calls.getCallState(id);
				if (state == Call.State.Established) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onCallStateChanged(String id) {
		// The application object learns of the new state before the state listener, and the
		// end-of-call handling below runs only after both.
		Call.State state = Instance.Calls.getCallState(id);
		SoftphoneApplication.sInstance.onCallStateChanged(state);
		if (sCallStateListener != null)
			sCallStateListener.onCallStateChanged(id, state);
		switch (state) {
			// These four states share history handling, but afterwards only the non-Busy ones are
			// closed, so a Busy call stays in the repository.
			case Busy:
			case Terminated:
			case IncomingRejected:
			case IncomingMissed:
				Call.History.Record record = Instance.Calls.getHistoryRecord(id);
				// Without a history record, both the notification and the call-log entry are
				// skipped, but the call is still closed below.
				if (record != null) {
					if (state == Call.State.IncomingMissed) {
						Context context = SoftphoneApplication.sInstance;
						Notification notification = new Notification();
						// Auto-cancel removes the notification once it is tapped; its timestamp is
						// the time from the history record.
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						notification.icon = R.drawable.ic_call_missed_notification;
						notification.when = record.date;
						// Tapping opens the main tab activity with the record id as the "id"
						// extra; CLEAR_TOP brings an existing instance to the front instead of
						// stacking a new one.
						Intent intent = new Intent(context, Settings.getMainTabActivity());
						intent.putExtra("id", record.id);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						// FLAG_ONE_SHOT allows this pending intent to be sent only once.
						PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
						String account = Instance.Calls.getAccount(id);
						XML xml = Instance.Registration.findAccount(account);
						// If the account is missing or has no title child, the exception is
						// swallowed and the prefix stays empty. A title of "Work" gives text like
						// "Work - " followed by the result label.
						String prefix = "";
						try {
							prefix = xml.getChild("title").getValue() + " - ";
						} catch (Exception e) {
							// do nothing
						}
						notification.setLatestEventInfo(context, record.title, prefix + record.getResultLabel(), pendingIntent);
						// A fixed notification id means each new missed call replaces the previous
						// notification rather than adding another.
						SoftphoneApplication.sInstance.mNotificationManager.notify(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID, notification);
						// Counted on the history tab until the history is viewed.
						cz.dorvezo.module.history.ui.HistoryListActivity.addMissedCall();
					}
					// Copies the record into the Android call log only when that setting is on.
					// NEW set to 0 marks the entry as already seen. Incoming calls become MISSED
					// or INCOMING according to the result, outgoing calls become OUTGOING, and any
					// other direction is inserted with no TYPE.
					if (SoftphoneApplication.sAppContext.writeToNativeHistory.get()) {
						ContentValues values = new ContentValues();
						values.put(CallLog.Calls.CACHED_NAME,        record.title);
						values.put(CallLog.Calls.DATE,               record.date);
						values.put(CallLog.Calls.DURATION,           record.duration);
						values.put(CallLog.Calls.NEW,                0);
						values.put(CallLog.Calls.NUMBER,             record.callee.canonical());
						switch (record.direction) {
							case Incoming:
								if (record.result == Call.History.Result.Missed) {
									values.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
								} else {
									values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
								}
								break;
							case Outgoing:
								values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
								break;
							default: break;
						}
						SoftphoneApplication.sInstance.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
					}
				}
				if (state != Call.State.Busy)
					Instance.Calls.close(id);
				break;
			// Calls forwarded or answered elsewhere are closed without a history entry,
			// notification or call-log row.
			case IncomingForwarded:
			case IncomingAnsweredElsewhere:
				Instance.Calls.close(id);
				break;
		}
	}

	@Override
	public void onCallHoldStateChanged(String id) {
		// Hold states are read from the library only when a listener is present to receive them.
		if (sCallHoldListener != null) {
			Call.HoldStates state = Instance.Calls.getHoldStates(id);
			sCallHoldListener.onCallHoldChanged(id, state);
		}
	}

	@Override
	public void onCallRate(String account) {
		if (sCallRateListener != null)
			sCallRateListener.onCallRate(account);
	}

	@Override
	public void handleThrowable(Throwable t) {
		t.printStackTrace();
	}

	@Override
	public void onVoicemail(String account) {
		SoftphoneApplication.sInstance.onVoicemail(account);
	}

	@Override
	public void onTransferOffered(String id) {
		if (sCallTransferListener != null)
			sCallTransferListener.onCallTransferChanged(id);
		else
			Instance.Calls.rejectOfferedTransfer(id);
	}

	@Override
	public void onTransferResult(String id, boolean successful) {
	}

	/**
	 * Interface definition for a listener to call repository events.
	 * Use {@link #setCallRepositoryListener(CallRepositoryListener)} to listen to call repository events.
	 */
	public interface CallRepositoryListener {
		/**
		 * Called when the call repository changes.
		 * @param count number of non-terminated calls
		 */
		void onCallRepositoryChanged(int count);
	}

	@Override
	public void onCallRepositoryChanged() {
		// When no non-terminal calls remain, mute is cleared so the next call does not start
		// muted; the listener then receives the count, which can be 0.
		int count = Instance.Calls.getNonTerminalCallCount();

		if (count == 0) {
			Instance.Audio.setMute(false);
		}

		if (sCallRepositoryListener != null)
			sCallRepositoryListener.onCallRepositoryChanged(count);
	}

	/**
	 * Interface definition for a listener to registration events.
	 * Use {@link #setNotificationListener(RegistrationListener)} to listen to registration changes.
	 */
	public interface RegistrationListener {
		/**
		 * Called when the default account registration state changes.
		 * @param id account identifier
		 * @param account SIP account information
		 * @param state new registration state
		 */
		void onRegistrationStateChanged(String id, XML account, RegistrationState state);
	}

	/**
	 * Set the listener for registration events.
	 */
	public static void setNotificationListener(RegistrationListener listener) {
		sNotificationListener = listener;
	}

	/**
	 * Set the listener for registration events.
	 * @see #setNotificationListener(RegistrationListener)
	 */
	public static void setRegistrationListener(RegistrationListener listener) {
		sRegistrationListener = listener;
	}

	/**
	 * Interface definition for a listener to balance events.
	 * Use {@link #setBalanceListener(BalanceListener)} to process balance events.
	 */
	public interface BalanceListener {
		/**
		 * Called when the default account balance changes.
		 * @param id account identifier
		 */
		void onBalance(String id);
	}

	/**
	 * Set the listener for the balance events.
	 */
	public static void setBalanceListener(BalanceListener listener) {
		sBalanceListener = listener;
	}

	/**
	 * Interface definition for a listener to voicemail events.
	 */
	public interface VoicemailListener {
		/**
		 * Called when a voicemail arrives.
		 * @param id account identifier
		 */
		void onVoicemail(String id);
	}

	public interface GsmStateListener {
		void gsmAvailable(boolean available);
	}

	/**
	 * Interface definition for a listener to incoming call events.
	 * Use {@link #setIncomingCallListener(IncomingCallListener)} to process incoming call events.
	 */
	public interface IncomingCallListener {
		/**
		 * Called when some call requests to be started.
		 * @param account account identifier
		 * @param call call identifier
		 * @see Call
		 */
		void onIncomingCall(String account, String call);
	}

	/**
	 * Set the listener for incoming call events.
	 * If no listener is registered, incoming calls are rejected.
	 */
	public static void setIncomingCallListener(IncomingCallListener listener) {
		// Setting null here makes onIncomingCall reject every incoming call.
		sIncomingCallListener = listener;
	}

	/**
	 * Interface definition for a listener to audio route events.
	 * Use {@link #setAudioRouteListener(AudioRouteListener)} to process audio route events.
	 */
	public interface AudioRouteListener {
		/**
		 * Called when the audio route changes.
		 * @param route new route
		 */
		void onAudioRouteChanged(AudioRoute route);
	}

	/**
	 * Set the listener for audio routing changes.
	 */
	public static void setAudioRouteListener(AudioRouteListener listener) {
		sAudioRouteListener = listener;
	}

	/**
	 * Set the listener for call repository changes.
	 */
	public static void setCallRepositoryListener(CallRepositoryListener listener) {
		sCallRepositoryListener = listener;
	}

	/**
	 * Interface definition for a listener of call state events.
	 * Use {@link #setCallStateListener(CallStateListener)} to listen to call state changes.
	 */
	public interface CallStateListener {
		/**
		 * Called when somthing in call changes.
		 * @param call modified call
		 * @param state new call state
		 * @see cz.dorvezo.libsoftphone.data.Call.State
		 */
		void onCallStateChanged(String call, Call.State state);
	}

	/**
	 * Set the listener for call stage changes.
	 * @param listener listener
	 */
	public static void setCallStateListener(CallStateListener listener) {
		sCallStateListener = listener;
	}

	/**
	 * Interface definition for a listener of call transfer events.
	 * Use {@link #setCallTransferListener(CallTransferListener)} to process call transfer events.
	 */
	public interface CallTransferListener {
		/**
		 * Called when somebody offers a call transfer.
		 * @param call call identifier
		 * @see #setCallTransferListener(CallTransferListener)
		 */
		void onCallTransferChanged(String call);
	}

	/**
	 * Set the listener for call transfers offers.
	 * Without a listener, offers are rejected.
	 */
	public static void setCallTransferListener(CallTransferListener listener) {
		sCallTransferListener = listener;
	}

	/**
	 * Interface definition for listeners of call hold changes.
	 */
	public interface CallHoldListener {
		/**
		 * Called when the hold states change.
		 * @param id call identifier
		 * @param states new states
		 * @see cz.dorvezo.libsoftphone.data.Call.HoldStates
		 */
		void onCallHoldChanged(String id, Call.HoldStates states);
	}

	/**
	 * Set the listener for call hold stage changes.
	 */
	public static void setCallHoldListener(CallHoldListener listener) {
		sCallHoldListener = listener;
	}

	public interface CallRateListener {
		void onCallRate(String call);
	}

	public static void setCallRateListener(CallRateListener listener) {
		sCallRateListener = listener;
	}

	public interface IncomingMessageListener {
		void onIncomingMessage(String account, long message);
	}

	public static void setIncomingMessageListener(IncomingMessageListener listener) {
		// Duplicates are found by comparing class names, not instances, so a second listener of an
		// already registered class is ignored and the first one stays.
		Boolean addListener = true;

		for (IncomingMessageListener incomingMessageListener : sIncomingMessageListeners) {
			if (incomingMessageListener.getClass().toString().equals(listener.getClass().toString())) {
				addListener = false;
			}
		}

		if (addListener) {
			sIncomingMessageListeners.add(listener);
		}
	}

	public static void removeIncomingMessageListener(IncomingMessageListener listener) {
		// Removes the first entry whose class matches the argument's class, even if it is a
		// different instance, and stops there; since adding keeps one entry per class, at most one
		// can match.
		for (int i = 0; i < sIncomingMessageListeners.size(); i++) {
			if (sIncomingMessageListeners.get(i).getClass().toString().equals(listener.getClass().toString())) {
				sIncomingMessageListeners.remove(i);
				break;
			}
		}
	}
	public interface MessageStateListener {
		void onMessageStateChanged(long message);
	}

	public static void setMessageStateListener(MessageStateListener listener) {
		sMessageStateListener = listener;
	}

	public interface MediaStatusListener {
		void onMediaStatusChanged(String call);
	}

	public static void setMediaStatusListener(MediaStatusListener listener) {
		sMediaStatusListener = listener;
	}

	/**
	 * True exactly when hasNetworkForCalls is false, for example on mobile data while calls are
	 * limited to WiFi.
	 */
	public static boolean callsDisabled() {
		return !hasNetworkForCalls();
	}

	@Override
	public String ringtoneForCall(String account, Callee callee) {
		return null;
	}

	@Override
	public String ringtoneForMessage(String account, Callee callee) {
		return null;
	}

	@Override
	public void onRegistrationErrorMessage(String account, String message) {
		AndroidUtil.toast(message, true);
	}

	public static void gsmDirectCall(String number) {
		AndroidUtil.log("gsmDirectDial - dialing", number);
		// Uri.encode escapes characters that would break the tel: URI; "*100#" becomes
		// "tel:*100%23", because # is encoded and * is not.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", Uri.encode(number))));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// This is called before the dial activity starts, so its effect is already in place when
		// the call is placed.
		NewOutgoingCallReceiver.doNotCatchNextTime();
		SoftphoneApplication.sInstance.startActivity(intent);
	}

	@Override
	public boolean onGsmDirectDial(String account, String number) {
		// Returning false tells the library the direct GSM dial was not made because the device
		// cannot place cellular calls.
		if (!CellularCapabilities.canPlaceCalls(AndroidUtil.getContext())) {
			return false;
		}
		gsmDirectCall(number);
		return true;
	}

	@Override
	public boolean onCallThroughResult(String account, Callee callee, String result) {
		// The application receives the call-through result first in every case; a GSM dial to the
		// callee's canonical number follows only when a callee exists and the device can place
		// cellular calls.
		SoftphoneApplication.sInstance.onCallThroughResult(result);

		if (callee == null
				|| !CellularCapabilities.canPlaceCalls(AndroidUtil.getContext())) {
			return false;
		}
		gsmDirectCall(callee.canonical());
		return true;
	}

	@Override
	public void onWebCallbackComplete(String account, String error) {
		SoftphoneApplication.sInstance.onWebCallbackComplete(error);
	}

	@Override
	public void onMediaStatusChanged(String id) {
		if (sMediaStatusListener != null) {
			sMediaStatusListener.onMediaStatusChanged(id);
		}
	}

	@Override
	public void onPushTestScheduled(String accountId, PushTestScheduleResult result) {
		// On failure the toast includes the name of the result value, so the user sees which
		// scheduling result occurred.
		if (result == PushTestScheduleResult.Success) {
			AndroidUtil.toast(R.string.push_test_scheduled, true);
		} else {
			AndroidUtil.toast(AndroidUtil.formatResourceString(R.string.push_test_failed, result.toString()), true);
		}
	}

	@Override
	public void onPushTestArrived(String accountId) {
		// -1: low notification priority
		new NotificationBuilder(PUSH_TEST).setPriority(Notification.PRIORITY_LOW).setText(R.string.push_test_arrived).show();
		// The notification and the toast both appear, with the notification posted first.
		AndroidUtil.toast(AndroidUtil.formatResourceString(R.string.push_test_working), true);
	}

	@Override
	public void onIncomingMessage(String account, long message) {
		// While SMS is disabled, incoming messages reach no listener; when enabled, every
		// registered listener gets each message in the order they were added.
		if (SMSUtil.isEnabled()) {
			for (IncomingMessageListener listener : sIncomingMessageListeners) {
				listener.onIncomingMessage(account, message);
			}
		}
	}

	@Override
	public void onMessageStateChanged(long message) {
		// Gated on SMS like incoming messages; the application object is told before the optional
		// state listener.
		if (SMSUtil.isEnabled()) {
			SoftphoneApplication.sInstance.onMessageStateChanged(message);

			if (sMessageStateListener != null) {
				sMessageStateListener.onMessageStateChanged(message);
			}
		}
	}

	@Override
	public void onDnsSrvQueryDone(long query, DnsSrvRecord[] result) {
	}

	@Override
	public void onSecurityStatusChanged(String id) {
	}

	@Override
	public void onCertificateVerificationFailed(final String endpoint, final X509Certificate[] chain, final String chainHash) {
		// The alertShown flag keeps several verification failures from stacking dialogs, so only
		// one dialog is open at a time. Pressing OK or Trust, or cancelling the dialog, clears the
		// flag again.
		if(!alertShown) {
			alertShown = true;

			// A failure that arrives while a dialog is open is dropped, not queued, so a failure
			// for a second endpoint during that time is never shown.
			AlertDialog.Builder builder = new AlertDialog.Builder(AndroidUtil.getContext());
			builder.setTitle("Certificate Expired");
			builder.setMessage("The certificate for domain " + endpoint + " is not valid or has expired.");
			builder.setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							alertShown = false;
						}
					}
			);
			builder.setNeutralButton(
					R.string.trust, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							 // Trust records an exception for this endpoint and chain hash, then
							 // saves the exception set, before the flag is cleared.
							 Instance.Certificates.addException(endpoint, chainHash);
							 Instance.Certificates.saveExceptions();

							alertShown = false;
						}
					}
			);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					alertShown = false;
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

}
