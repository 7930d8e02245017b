// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls. It keeps real state (accounts, registration, calls,
// history, messages, drafts, voicemail counts, the log, ringtones, settings) and reports to the
// Observer on the main thread, as the engine does. There is no SIP and no audio: the remote side
// (the other party, the servers, the network) acts only through Instance.Remote.
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.libsoftphone.data.Voicemail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine. Its parts are the nested classes; all is static, as there is one engine.
 */
public final class Instance {

	private Instance() {}

	/** Name of the loaded engine library; null until loadLibrary. */
	public static String library;

	/** The preferences object (the app's AppContext); set when it is made. */
	public static Preferences preferences;

	/**
	 * Loads the engine. (The stand-in has no native part, so this never fails.)
	 */
	public static void loadLibrary(Context context) {
		Engine.setContext(context);
		library = "libsoftphone (stand-in)";
	}

	/**
	 * Starts the engine: reads its lasting state from the app's "data" dir and takes the
	 * provisioning (preference defaults from "prefKeys", number rewriting rules from "rewriting");
	 * provisioning may be null.
	 */
	public static void init(Context context, XML provisioning) {
		Engine.init(context, provisioning);
		Calls.reset();
		Audio.reset();
		System.sState = System.BACKGROUND;
	}

	public static void setObserver(Observer observer) {
		Engine.sObserver = observer;
	}

	/** Wall-clock time, for dates. */
	private static long now() {
		return java.lang.System.currentTimeMillis();
	}

	/** Monotonic time, for durations. */
	private static long elapsed() {
		return SystemClock.elapsedRealtime();
	}

	private static boolean isOn(String value) {
		return "1".equals(value) || "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
	}

	// =========================================================================================

	/**
	 * Accounts (XML trees with an "id" attribute) and their registration.
	 */
	public static final class Registration {

		private Registration() {}

		public static int getAccountCount() {
			return Engine.sAccounts.size();
		}

		/**
		 * The account at the index, or null.
		 */
		public static XML getAccount(int index) {
			return index >= 0 && index < Engine.sAccounts.size() ? Engine.sAccounts.get(index) : null;
		}

		public static String getAccountId(int index) {
			XML account = getAccount(index);
			return account == null ? null : account.getAttribute("id");
		}

		/**
		 * The account with the id (the engine's own tree), or null.
		 */
		public static XML findAccount(String id) {
			if (id == null)
				return null;
			for (XML account : Engine.sAccounts) {
				if (id.equals(account.getAttribute("id")))
					return account;
			}
			return null;
		}

		private static int indexOf(String id) {
			for (int i = 0; i < Engine.sAccounts.size(); i++) {
				if (id != null && id.equals(Engine.sAccounts.get(i).getAttribute("id")))
					return i;
			}
			return -1;
		}

		private static boolean isEnabled(XML account) {
			return account != null && !"1".equals(account.getAttribute("disabled"));
		}

		/**
		 * Indices of the accounts that are not disabled.
		 */
		public static int[] getEnabledAccounts() {
			List<Integer> enabled = new ArrayList<Integer>();
			for (int i = 0; i < Engine.sAccounts.size(); i++) {
				if (isEnabled(Engine.sAccounts.get(i)))
					enabled.add(i);
			}
			int[] result = new int[enabled.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = enabled.get(i);
			return result;
		}

		/**
		 * The default account's id, or null when there is none.
		 */
		public static String getDefaultAccount() {
			return Engine.sDefaultAccount;
		}

		public static void setDefaultAccount(String id) {
			Engine.sDefaultAccount = id;
			Engine.save();
		}

		/**
		 * Adds the account, or replaces the account with the same id, and registers it again. An
		 * account without a known id gets a new one (set on the given tree too). The first account
		 * saved while there is no default becomes the default. Returns the id.
		 */
		public static String saveAccount(XML account) {
			String id = account.getAttribute("id");
			int index = indexOf(id);
			if (index < 0) {
				id = String.valueOf(Engine.sNextAccountId++);
				account.setAttribute("id", id);
			}
			XML stored = account.clone();
			if (index < 0)
				Engine.sAccounts.add(stored);
			else
				Engine.sAccounts.set(index, stored);
			if (Engine.sDefaultAccount == null && isEnabled(stored))
				Engine.sDefaultAccount = id;
			Engine.save();
			Engine.log("Account " + id + " saved");
			register(id);
			return id;
		}

		/**
		 * Removes the account; when it was the default, there is no default afterwards.
		 */
		public static void deleteAccount(String id) {
			int index = indexOf(id);
			if (index < 0)
				return;
			Engine.sAccounts.remove(index);
			Engine.sRegistration.remove(id);
			Engine.sVoicemail.remove(id);
			Engine.sBalance.remove(id);
			if (id.equals(Engine.sDefaultAccount))
				Engine.sDefaultAccount = null;
			Engine.save();
			Engine.log("Account " + id + " deleted");
			Engine.post(o -> o.onRegistrationStateChanged(id));
		}

		/**
		 * Registers every account again.
		 */
		public static void updateAll() {
			for (XML account : new ArrayList<XML>(Engine.sAccounts))
				register(account.getAttribute("id"));
		}

		/**
		 * A disabled account is not registered (None); a GSM account has nothing to register
		 * (NotRegistered); without network nothing registers (NotRegistered); an account without
		 * username or host fails (Error); any other goes Registering, then Registered.
		 */
		static void register(final String id) {
			XML account = findAccount(id);
			if (account == null)
				return;
			if (!isEnabled(account)) {
				setState(id, RegistrationState.None);
			} else if ("gsm".equals(account.getAttribute("type"))) {
				setState(id, RegistrationState.NotRegistered);
			} else if (Engine.sNetwork == Network.NoneAvailable) {
				Engine.log("Account " + id + ": no network, not registering");
				setState(id, RegistrationState.NotRegistered);
			} else {
				final String username = account.getChildValue("username");
				final String host = account.getChildValue("host");
				if (TextUtils.isEmpty(username) || TextUtils.isEmpty(host)) {
					Engine.log("Account " + id + ": cannot register without username and host");
					setState(id, RegistrationState.Error);
					Engine.post(o -> o.onRegistrationErrorMessage(id, "The account has no username or domain"));
				} else {
					Engine.log("Account " + id + ": REGISTER sip:" + username + "@" + host);
					setState(id, RegistrationState.Registering);
					Engine.later(() -> {
						if (getRegistrationState(id) == RegistrationState.Registering
								&& Engine.sNetwork != Network.NoneAvailable) {
							Engine.log("Account " + id + ": 200 OK, registered as sip:" + username + "@" + host);
							setState(id, RegistrationState.Registered);
						}
					});
				}
			}
		}

		static void setState(final String id, RegistrationState state) {
			Engine.sRegistration.put(id, state);
			Engine.post(o -> o.onRegistrationStateChanged(id));
		}

		/**
		 * None for an unknown or never registered account.
		 */
		public static RegistrationState getRegistrationState(String id) {
			RegistrationState state = id == null ? null : Engine.sRegistration.get(id);
			return state == null ? RegistrationState.None : state;
		}

		/**
		 * The voicemail state the server last reported (no messages until it reports); null for
		 * an unknown account.
		 */
		public static Voicemail.Record getVoicemail(String id) {
			if (findAccount(id) == null)
				return null;
			Voicemail.Record record = Engine.sVoicemail.get(id);
			return record == null ? new Voicemail.Record(0, null) : record;
		}

		/**
		 * The balance the provider last reported, or null.
		 */
		public static Balance.Record getBalance(String id) {
			return id == null ? null : Engine.sBalance.get(id);
		}

		private static boolean ready(String id) {
			return isEnabled(findAccount(id));
		}

		/** An enabled account with a "callThroughNumber". */
		public static boolean accountReadyForCallThrough(String id) {
			return ready(id) && !TextUtils.isEmpty(findAccount(id).getChildValue("callThroughNumber"));
		}

		/** An account with a "webCallbackUrl". */
		public static boolean isWebCallbackPossible(XML account) {
			return account != null && !TextUtils.isEmpty(account.getChildValue("webCallbackUrl"));
		}

		public static boolean accountReadyForWebCallback(String id) {
			return ready(id) && isWebCallbackPossible(findAccount(id));
		}

		/** A registered account with "video" on. */
		public static boolean accountReadyForVideo(String id) {
			return ready(id) && getRegistrationState(id) == RegistrationState.Registered
					&& isOn(findAccount(id).getChildValue("video"));
		}

		/** A registered account with "allowMessage" on. */
		public static boolean accountReadyForMessaging(String id) {
			return ready(id) && getRegistrationState(id) == RegistrationState.Registered
					&& isOn(findAccount(id).getChildValue("allowMessage"));
		}

		/**
		 * The priority the account's value for the key was written with (its child's "priority"
		 * attribute; 0 when none).
		 */
		public static ModificationProps priorityForKey(XML account, String key) {
			XML child = account.getChild(key);
			String priority = child == null ? null : child.getAttribute("priority");
			try {
				return new ModificationProps(priority == null ? 0 : Integer.parseInt(priority));
			} catch (NumberFormatException e) {
				return new ModificationProps();
			}
		}

		/**
		 * Writes the value unless the account's value was written with a higher priority; the
		 * child then remembers the writer's priority.
		 */
		public static void updateAccountWithPriority(XML account, String key, String value, ModificationProps props) {
			if (!props.ge(priorityForKey(account, key)))
				return;
			account.addOrReplaceChild(key, value == null ? "" : value);
			if (props.priority != 0)
				account.getChild(key).setAttribute("priority", String.valueOf(props.priority));
		}

		/**
		 * How the account takes incoming calls, as one value: "off" when incoming calls are
		 * disabled ("incomingDisabled"), else the mode kept in "icm" ("auto" when none: follow the
		 * app's incomingCallsMode; or "push", "fg", "always"). props receives the priority the
		 * value was written with.
		 */
		public static String getIncomingCallsSingleValue(XML account, ModificationProps props) {
			ModificationProps disabled = priorityForKey(account, "incomingDisabled");
			ModificationProps mode = priorityForKey(account, "icm");
			props.priority = Math.max(disabled.priority, mode.priority);
			if (isOn(account.getChildValue("incomingDisabled")))
				return "off";
			String value = account.getChildValue("icm");
			return TextUtils.isEmpty(value) ? "auto" : value;
		}

		public static void setupIncomingCallsFromSingleValue(String value, XML account, ModificationProps props) {
			boolean off = "off".equals(value);
			updateAccountWithPriority(account, "incomingDisabled", off ? "1" : "0", props);
			if (!off)
				updateAccountWithPriority(account, "icm", value, props);
		}
	}

	// =========================================================================================

	/**
	 * Calls, in groups (a group of more than one call is a conference). A call is reached by its
	 * id from the moment it starts until it is closed; a finished call becomes a history record.
	 */
	public static final class Calls {

		private Calls() {}

		private static final class CallEntry {
			final String id;
			final String account;
			final boolean incoming;
			final Call.History.Record target;
			final long start = now();
			final StringBuilder dtmf = new StringBuilder();
			Call.State state;
			String group;
			long established = -1;
			boolean localHold;
			boolean remoteHold;
			boolean transferring;
			boolean forwarding;
			long recordingSince = -1;
			long recordedMs;
			String offeredTransfer;
			Call.History.Record record;

			CallEntry(String id, String account, boolean incoming, Call.History.Record target) {
				this.id = id;
				this.account = account;
				this.incoming = incoming;
				this.target = target;
			}
		}

		private static final Map<String, CallEntry> sCalls = new LinkedHashMap<String, CallEntry>();
		private static final Map<String, List<String>> sGroups = new LinkedHashMap<String, List<String>>();
		private static int sNextCall = 1;
		private static int sNextGroup = 1;

		static void reset() {
			sCalls.clear();
			sGroups.clear();
		}

		private static CallEntry get(String id) {
			return id == null ? null : sCalls.get(id);
		}

		private static CallEntry add(String account, boolean incoming, Call.History.Record target, Call.State state) {
			CallEntry c = new CallEntry(String.valueOf(sNextCall++), account, incoming, target);
			c.state = state;
			c.group = "g" + sNextGroup++;
			List<String> group = new ArrayList<String>();
			group.add(c.id);
			sGroups.put(c.group, group);
			sCalls.put(c.id, c);
			return c;
		}

		/** Delivers a call's event only while the call is still there. */
		private static void post(final String id, final Engine.Event event) {
			Engine.later(() -> {
				if (sCalls.containsKey(id))
					Engine.deliver(event);
			});
		}

		private static void stateChanged(String id) {
			post(id, o -> o.onCallStateChanged(id));
		}

		private static void repositoryChanged() {
			Engine.post(o -> o.onCallRepositoryChanged());
		}

		/**
		 * Places a call from the account to the target's callee (as the global, then the account's
		 * number rewriting rules rewrite it); the target's title, label, contact and attributes go
		 * into the call's history record. The call starts Trying, then rings, and is answered (or
		 * not) by the remote party (Instance.Remote). Without network, or from an unknown, disabled
		 * or refused account, it ends with an error. Returns the id.
		 */
		public static String dial(String account, Call.History.Record target, Call.DesiredMedia media) {
			Call.History.Record record = new Call.History.Record(target);
			record.id = 0;
			record.direction = Call.History.Direction.Outgoing;
			if (record.title == null && record.callee != null)
				record.title = record.callee.humanReadable();
			final CallEntry c = add(account, false, record, Call.State.Trying);
			final String id = c.id;
			String number = target.callee == null ? null
					: NumberRewriting.rewrite(account, NumberRewriting.rewrite(null, target.callee.canonical()).number).number;
			Engine.log("Call " + id + ": INVITE " + number + " from account " + account
					+ (media.outgoingVideo ? ", with video" : ", audio only"));
			repositoryChanged();
			stateChanged(id);
			Engine.later(() -> {
				if (c.state != Call.State.Trying)
					return;
				RegistrationState registration = Registration.getRegistrationState(c.account);
				if (Engine.sNetwork == Network.NoneAvailable || !Registration.ready(c.account)
						|| target.callee == null || target.callee.isEmpty()
						|| registration == RegistrationState.Unauthorized || registration == RegistrationState.Error) {
					Engine.log("Call " + id + ": failed");
					finish(c, Call.State.Terminated, Call.History.Result.Error);
				} else {
					Engine.log("Call " + id + ": 180 Ringing");
					c.state = Call.State.Ringing;
					stateChanged(id);
				}
			});
			return id;
		}

		/**
		 * Answers an incoming call.
		 */
		public static void answerIncomingCall(String id) {
			CallEntry c = get(id);
			if (c == null || c.state != Call.State.Incoming)
				return;
			Engine.log("Call " + id + ": answered");
			establish(c);
		}

		static void establish(CallEntry c) {
			c.state = Call.State.Established;
			c.established = elapsed();
			final String id = c.id;
			stateChanged(id);
			post(id, o -> o.onMediaStatusChanged(id));
			repositoryChanged();
		}

		public static void rejectIncomingCall(String id) {
			CallEntry c = get(id);
			if (c == null || c.state != Call.State.Incoming)
				return;
			Engine.log("Call " + id + ": rejected");
			finish(c, Call.State.IncomingRejected, Call.History.Result.Rejected);
		}

		/**
		 * Ends the call from this side: an outgoing call not yet answered is canceled, an incoming
		 * call not yet answered is rejected.
		 */
		public static void hangUp(String id) {
			CallEntry c = get(id);
			if (c == null || c.state.isTerminal())
				return;
			Engine.log("Call " + id + ": BYE");
			switch (c.state) {
				case Trying:
				case Ringing:
					finish(c, Call.State.Terminated, Call.History.Result.Canceled);
					break;
				case Incoming:
					finish(c, Call.State.IncomingRejected, Call.History.Result.Rejected);
					break;
				default:
					finish(c, Call.State.Terminated, c.incoming ? Call.History.Result.Accepted : Call.History.Result.Answered);
					break;
			}
		}

		/**
		 * Ends the call in the given state: its history record is made (and kept) and the
		 * recording, if any, written.
		 */
		static void finish(CallEntry c, Call.State state, Call.History.Result result) {
			c.state = state;
			c.transferring = false;
			c.forwarding = false;
			long end = elapsed();
			Call.History.Record record = new Call.History.Record(c.target);
			record.id = Engine.sNextRecordId++;
			record.date = c.start;
			record.duration = c.established < 0 ? 0 : (int) ((end - c.established) / 1000);
			record.direction = c.incoming ? Call.History.Direction.Incoming : Call.History.Direction.Outgoing;
			record.result = result;
			record.attributes.put("accountId", c.account == null ? "" : c.account);
			record.recording = writeRecording(c, record.id, end);
			c.record = record;
			Engine.history().add(new Call.History.Record(record));
			Engine.changedHistory().add(record.id);
			Engine.save();
			stateChanged(c.id);
			repositoryChanged();
		}

		/**
		 * Removes the call (hanging it up first if it is not over).
		 */
		public static void close(String id) {
			CallEntry c = get(id);
			if (c == null)
				return;
			if (!c.state.isTerminal())
				hangUp(id);
			sCalls.remove(id);
			List<String> group = sGroups.get(c.group);
			if (group != null) {
				group.remove(id);
				if (group.isEmpty())
					sGroups.remove(c.group);
			}
			repositoryChanged();
		}

		/**
		 * The call's state; Terminated for a call that is not there (any more).
		 */
		public static Call.State getCallState(String id) {
			CallEntry c = get(id);
			return c == null ? Call.State.Terminated : c.state;
		}

		public static String getAccount(String id) {
			CallEntry c = get(id);
			return c == null ? null : c.account;
		}

		/** The remote party. */
		public static Callee getCallee(String id) {
			CallEntry c = get(id);
			return c == null ? null : c.target.callee;
		}

		/** Seconds since the call was answered; 0 before. */
		public static int getDuration(String id) {
			CallEntry c = get(id);
			return c == null || c.established < 0 ? 0 : (int) ((elapsed() - c.established) / 1000);
		}

		/**
		 * The history record of a finished call (a copy), or null while the call goes on.
		 */
		public static Call.History.Record getHistoryRecord(String id) {
			CallEntry c = get(id);
			return c == null || c.record == null ? null : new Call.History.Record(c.record);
		}

		public static int getNonTerminalCallCount() {
			int count = 0;
			for (CallEntry c : sCalls.values()) {
				if (!c.state.isTerminal())
					count++;
			}
			return count;
		}

		public static int getGroupCount() {
			return sGroups.size();
		}

		public static String getGroup(int index) {
			return new ArrayList<String>(sGroups.keySet()).get(index);
		}

		public static int getGroupSize(String group) {
			List<String> calls = sGroups.get(group);
			return calls == null ? 0 : calls.size();
		}

		public static String getCallFromGroup(String group, int index) {
			return sGroups.get(group).get(index);
		}

		/**
		 * Holds (or resumes) an established call on this side.
		 */
		public static void setHold(String id, boolean hold) {
			CallEntry c = get(id);
			if (c == null || c.state != Call.State.Established || c.localHold == hold)
				return;
			c.localHold = hold;
			Engine.log("Call " + id + (hold ? ": hold" : ": resume"));
			post(id, o -> o.onCallHoldStateChanged(id));
		}

		public static Call.HoldStates getHoldStates(String id) {
			CallEntry c = get(id);
			return c == null ? new Call.HoldStates(false, false) : new Call.HoldStates(c.localHold, c.remoteHold);
		}

		/**
		 * Starts or stops recording an established call. When the call ends, what was recorded is
		 * written as a WAV file and named in the history record (the stand-in has no audio, so the
		 * file holds silence of the recorded length).
		 */
		public static void setRecording(String id, boolean recording) {
			CallEntry c = get(id);
			if (c == null || c.state != Call.State.Established || isRecording(id) == recording)
				return;
			if (recording) {
				c.recordingSince = elapsed();
			} else {
				c.recordedMs += elapsed() - c.recordingSince;
				c.recordingSince = -1;
			}
		}

		public static boolean isRecording(String id) {
			CallEntry c = get(id);
			return c != null && c.recordingSince >= 0;
		}

		private static String writeRecording(CallEntry c, long recordId, long end) {
			if (c.recordingSince >= 0) {
				c.recordedMs += end - c.recordingSince;
				c.recordingSince = -1;
			}
			if (c.recordedMs == 0)
				return "";
			String name = "call" + recordId;
			File file = Engine.recordingFile(name);
			if (file == null)
				return "";
			file.getParentFile().mkdirs();
			int rate = 8000;
			int dataSize = (int) (c.recordedMs * rate / 1000) * 2;
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] header = new byte[44];
					put(header, 0, "RIFF");
					putInt(header, 4, 36 + dataSize);
					put(header, 8, "WAVEfmt ");
					putInt(header, 16, 16);
					putShort(header, 20, 1);           // PCM
					putShort(header, 22, 1);           // mono
					putInt(header, 24, rate);
					putInt(header, 28, rate * 2);      // bytes per second
					putShort(header, 32, 2);           // block align
					putShort(header, 34, 16);          // bits per sample
					put(header, 36, "data");
					putInt(header, 40, dataSize);
					out.write(header);
					byte[] silence = new byte[4096];
					for (int left = dataSize; left > 0; left -= silence.length)
						out.write(silence, 0, Math.min(left, silence.length));
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Engine.log("Call " + c.id + ": recording failed: " + e);
				return "";
			}
			return name;
		}

		private static void put(byte[] b, int off, String s) {
			for (int i = 0; i < s.length(); i++)
				b[off + i] = (byte) s.charAt(i);
		}

		private static void putInt(byte[] b, int off, int v) {
			b[off] = (byte) v;
			b[off + 1] = (byte) (v >> 8);
			b[off + 2] = (byte) (v >> 16);
			b[off + 3] = (byte) (v >> 24);
		}

		private static void putShort(byte[] b, int off, int v) {
			b[off] = (byte) v;
			b[off + 1] = (byte) (v >> 8);
		}

		/**
		 * Marks the call as waiting for the user to pick whom to transfer it to (finishTransfer).
		 */
		public static void startTransfer(String id) {
			CallEntry c = get(id);
			if (c != null && !c.state.isTerminal())
				c.transferring = true;
		}

		public static void cancelTransfer(String id) {
			CallEntry c = get(id);
			if (c != null)
				c.transferring = false;
		}

		public static boolean isTransferring(String id) {
			CallEntry c = get(id);
			return c != null && c.transferring;
		}

		/**
		 * Transfers an established call to the target (blind transfer): the call ends here and
		 * onTransferResult reports the outcome.
		 */
		public static void finishTransfer(final String id, Callee target) {
			CallEntry c = get(id);
			if (c == null)
				return;
			c.transferring = false;
			final boolean ok = c.state == Call.State.Established && target != null && !target.isEmpty();
			if (ok) {
				Engine.log("Call " + id + ": REFER to " + target.canonical());
				finish(c, Call.State.Terminated, c.incoming ? Call.History.Result.Accepted : Call.History.Result.Answered);
			}
			post(id, o -> o.onTransferResult(id, ok));
		}

		/**
		 * Connects the parties of two established calls to each other (attended transfer); both
		 * calls end here.
		 */
		public static void attendedTransfer(final String id, String otherId) {
			CallEntry c = get(id);
			CallEntry other = get(otherId);
			if (c == null)
				return;
			c.transferring = false;
			final boolean ok = other != null && c.state == Call.State.Established && other.state == Call.State.Established;
			if (ok) {
				Engine.log("Call " + id + ": REFER with replaces to call " + otherId);
				finish(c, Call.State.Terminated, c.incoming ? Call.History.Result.Accepted : Call.History.Result.Answered);
				finish(other, Call.State.Terminated, other.incoming ? Call.History.Result.Accepted : Call.History.Result.Answered);
			}
			post(id, o -> o.onTransferResult(id, ok));
		}

		/**
		 * Marks an incoming call as waiting for the user to pick where to forward it
		 * (finishForward).
		 */
		public static void startForward(String id) {
			CallEntry c = get(id);
			if (c != null && c.state == Call.State.Incoming)
				c.forwarding = true;
		}

		public static void cancelForward(String id) {
			CallEntry c = get(id);
			if (c != null)
				c.forwarding = false;
		}

		public static boolean isForwarding(String id) {
			CallEntry c = get(id);
			return c != null && c.forwarding;
		}

		/**
		 * Forwards an incoming call not yet answered to the target.
		 */
		public static void finishForward(String id, Callee target) {
			CallEntry c = get(id);
			if (c == null)
				return;
			c.forwarding = false;
			if (c.state != Call.State.Incoming || target == null || target.isEmpty())
				return;
			Engine.log("Call " + id + ": 302 Moved to " + target.canonical());
			finish(c, Call.State.IncomingForwarded, Call.History.Result.Forwarded);
		}

		/**
		 * Accepts the transfer the remote party offered (onTransferOffered): a new call goes to the
		 * offered target and this call ends. Returns the new call's id, or null without an offer.
		 */
		public static String acceptOfferedTransfer(final String id) {
			CallEntry c = get(id);
			if (c == null || c.offeredTransfer == null)
				return null;
			Call.History.Record target = new Call.History.Record();
			target.callee = new Callee(c.offeredTransfer);
			c.offeredTransfer = null;
			String newId = dial(c.account, target, Call.DesiredMedia.voiceOnly());
			if (!c.state.isTerminal())
				finish(c, Call.State.Terminated, c.incoming ? Call.History.Result.Accepted : Call.History.Result.Answered);
			post(id, o -> o.onTransferResult(id, true));
			return newId;
		}

		public static void rejectOfferedTransfer(String id) {
			CallEntry c = get(id);
			if (c == null || c.offeredTransfer == null)
				return;
			Engine.log("Call " + id + ": transfer to " + c.offeredTransfer + " declined");
			c.offeredTransfer = null;
		}

		/**
		 * Asks the provider for a call-through: on success onCallThroughResult names the number to
		 * call over the cellular network (the account's "callThroughNumber"). False when the
		 * account cannot do call-through.
		 */
		public static boolean callThrough(final String account, Callee callee) {
			if (!Registration.accountReadyForCallThrough(account))
				return false;
			final Callee accessNumber = new Callee(Registration.findAccount(account).getChildValue("callThroughNumber"));
			Engine.log("Call-through to " + (callee == null ? null : callee.canonical()) + " via " + accessNumber);
			Engine.post(o -> o.onCallThroughResult(account, accessNumber, null));
			return true;
		}

		/**
		 * Asks the provider's web callback service to connect this phone with the callee: a GET of
		 * the account's "webCallbackUrl" with the callee's number and the account's username, on a
		 * background thread; the outcome comes through onWebCallbackComplete (the request's error,
		 * or null on success). False when the account cannot do it.
		 */
		public static boolean webCallback(final String account, Callee callee) {
			if (!Registration.accountReadyForWebCallback(account))
				return false;
			final String number = callee == null ? "" : callee.canonical();
			final XML xml = Registration.findAccount(account);
			final boolean noNetwork = Engine.sNetwork == Network.NoneAvailable;
			Engine.log("Web callback to " + number);
			new Thread(() -> {
				final String error = noNetwork ? "No network" : webCallbackError(xml.getChildValue("webCallbackUrl"), number, xml.getChildValue("username"));
				Engine.post(o -> o.onWebCallbackComplete(account, error));
			}).start();
			return true;
		}

		/** The web callback request's error; null when the service answers with success. */
		private static String webCallbackError(String url, String number, String username) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?") + "number="
						+ URLEncoder.encode(number, "UTF-8") + "&username=" + URLEncoder.encode(username == null ? "" : username, "UTF-8")).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				try {
					int status = connection.getResponseCode();
					return status >= 200 && status < 300 ? null : status + " " + connection.getResponseMessage();
				} finally {
					connection.disconnect();
				}
			} catch (IOException e) {
				return e.getMessage() == null ? "" : e.getMessage();
			}
		}

		/**
		 * Whether the number is an engine code the engine acted on instead of dialing it. The
		 * stand-in knows no such codes.
		 */
		public static boolean handleSpecialNumber(String number) {
			return false;
		}
	}

	// =========================================================================================

	/**
	 * Call audio. (The stand-in plays nothing; it keeps the state.)
	 */
	public static final class Audio {

		private Audio() {}

		private static boolean sMuted;
		private static AudioRoute sRoute = AudioRoute.Receiver;

		static void reset() {
			sMuted = false;
			sRoute = AudioRoute.Receiver;
		}

		/**
		 * Starts the tone of a key ('0'-'9', '*', '#'); with sendToCalls the digit is also sent to
		 * every established call not on hold.
		 */
		public static void dtmfOn(byte key, boolean sendToCalls) {
			if (!sendToCalls)
				return;
			for (Calls.CallEntry c : Calls.sCalls.values()) {
				if (c.state == Call.State.Established && !c.localHold) {
					c.dtmf.append((char) key);
					Engine.log("Call " + c.id + ": DTMF " + (char) key);
				}
			}
		}

		/**
		 * Stops the key tone. (No tone sounds in the stand-in.)
		 */
		public static void dtmfOff() {
		}

		public static void setMute(boolean mute) {
			sMuted = mute;
		}

		public static boolean isMuted() {
			return sMuted;
		}

		public static AudioRoute getCallAudioRoute() {
			return sRoute;
		}

		public static void setCallAudioRoute(final AudioRoute route) {
			if (route == sRoute)
				return;
			sRoute = route;
			Engine.post(o -> o.onAudioRouteChanged(route));
		}
	}

	// =========================================================================================

	/**
	 * Text messages. Messages with the same recipients (SMS.Message.getRecipients) form a
	 * conversation. Incoming messages are unread until their conversation is marked read.
	 */
	public static final class Messaging {

		private Messaging() {}

		private static SMS.Message copy(SMS.Message m) {
			return m.copy(Engine.sUnread.contains(m.getId()) ? 1 : 0);
		}

		/**
		 * A copy of the message with the id, or null.
		 */
		public static SMS.Message fetchMessage(long id) {
			for (SMS.Message m : Engine.sMessages) {
				if (m.getId() == id)
					return copy(m);
			}
			return null;
		}

		/**
		 * The messages the constraint asks for, newest first.
		 */
		public static SMS.FetchResult fetchMessages(SMS.FetchConstraint constraint) {
			List<SMS.Message> result = new ArrayList<SMS.Message>();
			for (int i = Engine.sMessages.size() - 1; i >= 0; i--) {
				SMS.Message m = Engine.sMessages.get(i);
				if (constraint.recipients != null && !constraint.recipients.equals(m.getRecipients()))
					continue;
				result.add(copy(m));
				if (constraint.limit > 0 && result.size() >= constraint.limit)
					break;
			}
			return new SMS.FetchResult(result);
		}

		/** Newest message of each conversation, newest conversation first. */
		private static List<SMS.Message> tops() {
			Map<String, SMS.Message> tops = new LinkedHashMap<String, SMS.Message>();
			Map<String, Integer> unread = new LinkedHashMap<String, Integer>();
			for (int i = Engine.sMessages.size() - 1; i >= 0; i--) {
				SMS.Message m = Engine.sMessages.get(i);
				String key = m.getRecipients();
				if (!tops.containsKey(key)) {
					tops.put(key, m);
					unread.put(key, 0);
				}
				if (Engine.sUnread.contains(m.getId()))
					unread.put(key, unread.get(key) + 1);
			}
			List<SMS.Message> result = new ArrayList<SMS.Message>();
			for (Map.Entry<String, SMS.Message> e : tops.entrySet())
				result.add(e.getValue().copy(unread.get(e.getKey())));
			return result;
		}

		/**
		 * The newest message of each conversation, newest conversation first, from the start-th
		 * conversation, at most count of them; each carries its conversation's unread count.
		 */
		public static SMS.FetchResult fetchTopConversations(int start, int count) {
			List<SMS.Message> tops = tops();
			int from = Math.min(Math.max(start, 0), tops.size());
			int to = Math.min(from + Math.max(count, 0), tops.size());
			return new SMS.FetchResult(new ArrayList<SMS.Message>(tops.subList(from, to)));
		}

		public static int getConversationCount() {
			return tops().size();
		}

		public static int getTotalCount() {
			return Engine.sMessages.size();
		}

		public static int getTotalUnreadCount() {
			return Engine.sUnread.size();
		}

		public static void markConversationRead(String recipients) {
			for (SMS.Message m : Engine.sMessages) {
				if (m.getRecipients().equals(recipients))
					Engine.sUnread.remove(m.getId());
			}
			Engine.save();
		}

		public static void deleteConversation(String recipients) {
			for (Iterator<SMS.Message> it = Engine.sMessages.iterator(); it.hasNext(); ) {
				SMS.Message m = it.next();
				if (m.getRecipients().equals(recipients)) {
					Engine.sUnread.remove(m.getId());
					it.remove();
				}
			}
			Engine.save();
		}

		public static void deleteAll() {
			Engine.sMessages.clear();
			Engine.sUnread.clear();
			Engine.save();
		}

		/**
		 * Sends the message (text and recipients) through the account. It is kept as Sending and
		 * then becomes Sent, or SendFailed when the account is not ready for messaging;
		 * onMessageStateChanged follows. Returns the message id.
		 */
		public static long sendMessage(String account, SMS.Message message) {
			SMS.Message m = message.copy(0);
			m.setId(Engine.sNextMessageId++);
			m.setAccount(account);
			m.setDirection(SMS.Direction.Outgoing);
			m.setTime(now());
			Engine.sMessages.add(m);
			send(m);
			return m.getId();
		}

		/**
		 * Sends a message that failed once more.
		 */
		public static void resendMessage(long id) {
			for (SMS.Message m : Engine.sMessages) {
				if (m.getId() == id && m.getStatus() == SMS.Status.SendFailed) {
					send(m);
					return;
				}
			}
		}

		private static void send(final SMS.Message m) {
			m.setStatus(SMS.Status.Sending);
			Engine.save();
			Engine.log("Message " + m.getId() + ": MESSAGE to " + m.getRecipients() + " from account " + m.getAccount());
			Engine.later(() -> {
				if (!Engine.sMessages.contains(m) || m.getStatus() != SMS.Status.Sending)
					return;
				boolean ok = Engine.sNetwork != Network.NoneAvailable && Registration.accountReadyForMessaging(m.getAccount());
				m.setStatus(ok ? SMS.Status.Sent : SMS.Status.SendFailed);
				Engine.log("Message " + m.getId() + (ok ? ": 200 OK" : ": failed"));
				Engine.save();
				final long id = m.getId();
				Engine.post(o -> o.onMessageStateChanged(id));
			});
		}

		public static void saveDraftMessage(String key, SMS.Message message) {
			Engine.sDrafts.put(key, message.copy(0));
			Engine.save();
		}

		/**
		 * The draft saved under the key, or null.
		 */
		public static SMS.Message loadDraftMessage(String key) {
			SMS.Message draft = Engine.sDrafts.get(key);
			return draft == null ? null : draft.copy(0);
		}

		public static void clearDraftMessage(String key) {
			if (Engine.sDrafts.remove(key) != null)
				Engine.save();
		}
	}

	// =========================================================================================

	/**
	 * The SIP log: the engine's lines and the app's, kept while logging is enabled.
	 */
	public static final class Log {

		private Log() {}

		public static void log(String line) {
			Engine.log(line);
		}

		public static String get() {
			synchronized (Engine.sLog) {
				return Engine.sLog.toString();
			}
		}

		public static void clear() {
			synchronized (Engine.sLog) {
				Engine.sLog.setLength(0);
			}
		}

		public static boolean isEnabled() {
			return Engine.sLogEnabled;
		}

		public static void setEnabled(boolean enabled) {
			Engine.sLogEnabled = enabled;
			Engine.save();
		}
	}

	// =========================================================================================

	/**
	 * Push notifications.
	 */
	public static final class Push {

		private Push() {}

		public static void setRegistrationId(String id) {
			Engine.sPushToken = id;
			Engine.log("Push token " + id);
		}

		/**
		 * Takes a push message (a "pushMessage" tree of the push's extras). A push test ("type"
		 * pushTest, "account") is reported through onPushTestArrived; any other push wakes the
		 * engine, which registers its accounts again to receive what the push announced.
		 */
		public static void handleIncomingMessage(XML message) {
			Engine.log("Push received: " + message);
			if ("pushTest".equals(message.getChildValue("type"))) {
				final String account = message.getChildValue("account");
				Engine.post(o -> o.onPushTestArrived(account));
			} else {
				Registration.updateAll();
			}
		}

		/**
		 * Asks the push server to send a test push to the account; onPushTestScheduled tells the
		 * outcome.
		 */
		public static void schedulePushTest(final String account) {
			final PushTestScheduleResult result;
			if (Registration.findAccount(account) == null)
				result = PushTestScheduleResult.UnknownAccount;
			else if (Engine.sNetwork == Network.NoneAvailable)
				result = PushTestScheduleResult.NoNetwork;
			else if (TextUtils.isEmpty(Engine.sPushToken))
				result = PushTestScheduleResult.NoPushToken;
			else
				result = PushTestScheduleResult.Success;
			Engine.log("Push test for account " + account + ": " + result);
			Engine.post(o -> o.onPushTestScheduled(account, result));
		}
	}

	// =========================================================================================

	/**
	 * The device and the app's life cycle as the engine sees them.
	 */
	public static final class System {

		private System() {}

		static final int BACKGROUND = 0;
		static final int INACTIVE = 1;
		static final int ACTIVE = 2;
		static int sState = BACKGROUND;

		public static Network getCurrentNetworkType() {
			return Engine.sNetwork;
		}

		/** An id of this installation, kept across restarts. */
		public static String getUniqueId() {
			return Engine.sUniqueId;
		}

		public static String getCpuVersion() {
			return java.lang.System.getProperty("os.arch");
		}

		public static boolean isApplicationInBackground() {
			return sState == BACKGROUND;
		}

		public static boolean isApplicationActive() {
			return sState == ACTIVE;
		}

		public static void applicationWillEnterForeground() {
			if (sState == BACKGROUND)
				sState = INACTIVE;
		}

		public static void applicationDidBecomeActive() {
			sState = ACTIVE;
		}

		public static void applicationWillResignActive() {
			if (sState == ACTIVE)
				sState = INACTIVE;
		}

		public static void applicationDidEnterBackground() {
			sState = BACKGROUND;
		}
	}

	// =========================================================================================

	/**
	 * Engine settings: add-ons (bought extensions). No add-on is bought here: each answers
	 * disabled unless setAddonEnabled turns it on.
	 */
	public static final class Settings {

		private Settings() {}

		public static String getAddonId(Addon addon) {
			return addon.name().toLowerCase(java.util.Locale.US);
		}

		public static boolean isAddonEnabled(String id) {
			return Engine.sEnabledAddons.contains(id);
		}

		public static void setAddonEnabled(String id, boolean enabled) {
			if (enabled)
				Engine.sEnabledAddons.add(id);
			else
				Engine.sEnabledAddons.remove(id);
			Engine.save();
		}

		/**
		 * Writes the engine's lasting state.
		 */
		public static void flushChanges() {
			Engine.save();
		}
	}

	// =========================================================================================

	/**
	 * Number rewriting. Rules are a "rewriting" tree of "rule" children, each with "match" (a
	 * prefix; empty matches every number), "replace" (what replaces the prefix) and
	 * "overrideDialOutAccount" ("1": dial out through the rule's account). The global rules come
	 * from provisioning, an account's from its "rewriting" child. The first matching rule applies;
	 * with none the number stays as it is.
	 */
	public static final class NumberRewriting {

		private NumberRewriting() {}

		public static final class Result {
			public final String number;
			public final boolean overrideDialOutAccount;

			public Result(String number, boolean overrideDialOutAccount) {
				this.number = number;
				this.overrideDialOutAccount = overrideDialOutAccount;
			}
		}

		/**
		 * The account's rules, or the global rules for a null account; null when there are none.
		 */
		public static XML getRewriterRules(String account) {
			if (account == null)
				return Engine.sGlobalRewriting;
			XML xml = Registration.findAccount(account);
			return xml == null ? null : xml.getChild("rewriting");
		}

		public static Result rewrite(String account, String number) {
			XML rules = getRewriterRules(account);
			if (rules != null && number != null) {
				for (XML rule : rules.getChildren()) {
					if (!"rule".equals(rule.getName()))
						continue;
					String match = rule.getChildValue("match");
					if (match == null)
						match = "";
					if (!number.startsWith(match))
						continue;
					String replace = rule.getChildValue("replace");
					String rewritten = (replace == null ? "" : replace) + number.substring(match.length());
					return new Result(rewritten, isOn(rule.getChildValue("overrideDialOutAccount")));
				}
			}
			return new Result(number, false);
		}
	}

	// =========================================================================================

	/**
	 * Ringtones the engine can play, each known by a handle (its resource id as text).
	 */
	public static final class Ringtones {

		private Ringtones() {}

		public enum Format {
			CoreAudio,
			WaveformAudio
		}

		private static final class Ringtone {
			final String handle;
			final String name;

			Ringtone(String handle, String name) {
				this.handle = handle;
				this.name = name;
			}
		}

		private static final List<Ringtone> sRingtones = new ArrayList<Ringtone>();

		/**
		 * Makes a raw resource available as a ringtone; offset and length select part of its
		 * data (0, 0: all). Registering a resource again replaces it. (The stand-in plays no
		 * sound, so it keeps only the handle and the name.)
		 */
		public static void registerRingtone(int resource, Format format, String name, int offset, int length) {
			String handle = String.valueOf(resource);
			for (Iterator<Ringtone> it = sRingtones.iterator(); it.hasNext(); ) {
				if (it.next().handle.equals(handle))
					it.remove();
			}
			sRingtones.add(new Ringtone(handle, name));
		}

		public static int getCount() {
			return sRingtones.size();
		}

		public static String getHandle(int index) {
			return sRingtones.get(index).handle;
		}

		public static String getName(int index) {
			return sRingtones.get(index).name;
		}

		/**
		 * The handle of the default ringtone for calls; "default" while none is set.
		 */
		public static String getDefaultCallHandle() {
			return Engine.sDefaultRingtone == null ? "default" : Engine.sDefaultRingtone;
		}

		public static void setDefaultCallHandle(int resource) {
			Engine.sDefaultRingtone = String.valueOf(resource);
		}

		/**
		 * Keeps the ringtone settings across restarts.
		 */
		public static void save() {
			Engine.save();
		}
	}

	// =========================================================================================

	/**
	 * TLS certificates the user chose to trust although they failed verification.
	 */
	public static final class Certificates {

		private Certificates() {}

		public static void addException(String endpoint, String chainHash) {
			Engine.sCertificateExceptions.put(endpoint, chainHash);
		}

		public static void saveExceptions() {
			Engine.save();
		}
	}

	// =========================================================================================

	/**
	 * FOR TESTS AND TRIES ONLY, not part of the engine's API: the world outside the phone -- the
	 * remote parties, the provider's servers and the network -- acting on the engine. The app never
	 * calls these.
	 */
	public static final class Remote {

		private Remote() {}

		/**
		 * A call from the number to the account arrives. Returns its id, or null when the account
		 * is not registered (the call cannot reach it).
		 */
		public static String callIn(final String account, String from) {
			if (Engine.sNetwork == Network.NoneAvailable
					|| Registration.getRegistrationState(account) != RegistrationState.Registered)
				return null;
			Call.History.Record target = new Call.History.Record();
			final Callee callee = new Callee(from);
			target.callee = callee;
			target.title = callee.humanReadable();
			target.direction = Call.History.Direction.Incoming;
			Calls.CallEntry c = Calls.add(account, true, target, Call.State.Incoming);
			final String id = c.id;
			Engine.log("Call " + id + ": INVITE from " + callee.canonical() + " to account " + account);
			Calls.repositoryChanged();
			Calls.post(id, o -> o.ringtoneForCall(account, callee));
			Calls.post(id, o -> o.onIncomingCall(account, id));
			Calls.stateChanged(id);
			return id;
		}

		/**
		 * The called party answers an outgoing call.
		 */
		public static void answer(String id) {
			Calls.CallEntry c = Calls.get(id);
			if (c == null || c.incoming || (c.state != Call.State.Trying && c.state != Call.State.Ringing))
				return;
			Engine.log("Call " + id + ": 200 OK");
			Calls.establish(c);
		}

		/**
		 * The other party hangs up: an established call ends, an outgoing call not yet answered is
		 * declined, and an incoming call not yet answered is missed.
		 */
		public static void hangUp(String id) {
			Calls.CallEntry c = Calls.get(id);
			if (c == null || c.state.isTerminal())
				return;
			Engine.log("Call " + id + ": BYE from the other party");
			if (c.state == Call.State.Incoming)
				Calls.finish(c, Call.State.IncomingMissed, Call.History.Result.Missed);
			else if (c.state == Call.State.Established)
				Calls.finish(c, Call.State.Terminated, c.incoming ? Call.History.Result.Accepted : Call.History.Result.Answered);
			else
				Calls.finish(c, Call.State.Terminated, Call.History.Result.Unanswered);
		}

		/**
		 * The called party is busy.
		 */
		public static void busy(String id) {
			Calls.CallEntry c = Calls.get(id);
			if (c == null || c.incoming || (c.state != Call.State.Trying && c.state != Call.State.Ringing))
				return;
			Engine.log("Call " + id + ": 486 Busy Here");
			Calls.finish(c, Call.State.Busy, Call.History.Result.Busy);
		}

		/**
		 * The other party holds (or resumes) an established call.
		 */
		public static void hold(final String id, boolean hold) {
			Calls.CallEntry c = Calls.get(id);
			if (c == null || c.state != Call.State.Established || c.remoteHold == hold)
				return;
			c.remoteHold = hold;
			Calls.post(id, o -> o.onCallHoldStateChanged(id));
		}

		/**
		 * The other party asks this side to call the target instead (onTransferOffered).
		 */
		public static void offerTransfer(final String id, String target) {
			Calls.CallEntry c = Calls.get(id);
			if (c == null || c.state != Call.State.Established)
				return;
			c.offeredTransfer = target;
			Calls.post(id, o -> o.onTransferOffered(id));
		}

		/**
		 * The DTMF digits the other party of the call received.
		 */
		public static String getReceivedDtmf(String id) {
			Calls.CallEntry c = Calls.get(id);
			return c == null ? null : c.dtmf.toString();
		}

		/**
		 * A message from the number to the account arrives. Returns its id, or 0 when the account
		 * is not registered.
		 */
		public static long sendMessage(final String account, String from, String text) {
			if (Engine.sNetwork == Network.NoneAvailable
					|| Registration.getRegistrationState(account) != RegistrationState.Registered)
				return 0;
			SMS.Message m = SMS.Message.create();
			m.setId(Engine.sNextMessageId++);
			m.setAccount(account);
			m.setText(text);
			m.setDirection(SMS.Direction.Incoming);
			m.setStatus(SMS.Status.Received);
			m.setTime(now());
			m.addRecipient(new SMS.Recipient(from));
			Engine.sMessages.add(m);
			Engine.sUnread.add(m.getId());
			Engine.save();
			Engine.log("Message " + m.getId() + ": MESSAGE from " + from + " to account " + account);
			final long id = m.getId();
			final Callee callee = new Callee(from);
			Engine.post(o -> o.ringtoneForMessage(account, callee));
			Engine.post(o -> o.onIncomingMessage(account, id));
			return id;
		}

		/**
		 * The voicemail server reports the account's new messages and the voicemail box to call.
		 */
		public static void setVoicemail(final String account, int newMessages, String voicemailAccount) {
			if (Registration.findAccount(account) == null)
				return;
			Engine.sVoicemail.put(account, new Voicemail.Record(newMessages, voicemailAccount));
			Engine.post(o -> o.onVoicemail(account));
		}

		/**
		 * The provider reports the account's balance.
		 */
		public static void setBalance(final String account, String balance) {
			if (Registration.findAccount(account) == null)
				return;
			Engine.sBalance.put(account, new Balance.Record(balance));
			Engine.post(o -> o.onBalance(account));
		}

		/**
		 * The device's network changes (also what the app's NetworkManager reports). Losing the
		 * network drops the registrations; getting it back registers again.
		 */
		public static void setNetwork(final Network network) {
			if (network == Engine.sNetwork)
				return;
			Engine.sNetwork = network;
			Engine.log("Network changed to " + network);
			Engine.post(o -> o.onNetworkChangeDetected(network));
			if (network == Network.NoneAvailable) {
				for (XML account : new ArrayList<XML>(Engine.sAccounts)) {
					String id = account.getAttribute("id");
					RegistrationState state = Registration.getRegistrationState(id);
					if (state != RegistrationState.None && state != RegistrationState.NotRegistered)
						Registration.setState(id, RegistrationState.NotRegistered);
				}
			} else {
				Registration.updateAll();
			}
		}
	}
}
