// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.libsoftphone.data.Voicemail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The stand-in engine's own state: what the native engine keeps inside. Not part of the SDK's
 * API: the app goes through Instance, tests and tries through Instance.Remote. The lasting part
 * (accounts, history, messages, drafts, settings) is kept in the app's "data" dir
 * ("libsoftphone/state.json"), which a reset wipes, and read again by Instance.init.
 */
public final class Engine {

	private Engine() {}

	/** Events are delivered to the observer in posting order. */
	interface Event {
		void deliver(Observer observer);
	}

	private static Context sContext;
	private static Handler sHandler;
	static Observer sObserver;

	// Provisioning
	private static final Map<String, String> sProvisionedDefaults = new HashMap<String, String>();
	static XML sGlobalRewriting;

	// Accounts (lasting) and what the servers told about them (not lasting)
	static final List<XML> sAccounts = new ArrayList<XML>();
	static String sDefaultAccount;
	static int sNextAccountId = 1;
	static final Map<String, RegistrationState> sRegistration = new HashMap<String, RegistrationState>();
	static final Map<String, Voicemail.Record> sVoicemail = new HashMap<String, Voicemail.Record>();
	static final Map<String, Balance.Record> sBalance = new HashMap<String, Balance.Record>();

	// Device
	static Network sNetwork = Network.NoneAvailable;
	static String sPushToken;
	private static Context sNetworkManagerContext;

	// History (lasting)
	private static final List<Call.History.Record> sHistory = new ArrayList<Call.History.Record>();
	private static final Set<Long> sChangedHistory = new HashSet<Long>();
	static long sNextRecordId = 1;

	// Messages and drafts (lasting)
	static final List<SMS.Message> sMessages = new ArrayList<SMS.Message>();
	static final Set<Long> sUnread = new HashSet<Long>();
	static final Map<String, SMS.Message> sDrafts = new HashMap<String, SMS.Message>();
	static long sNextMessageId = 1;

	// Settings (lasting)
	static boolean sLogEnabled;
	static final StringBuilder sLog = new StringBuilder();
	static final Set<String> sEnabledAddons = new HashSet<String>();
	static final Map<String, String> sCertificateExceptions = new LinkedHashMap<String, String>();
	static String sUniqueId;
	static String sDefaultRingtone;

	/**
	 * The context the engine was loaded with; null before Instance.loadLibrary/init.
	 */
	public static Context context() {
		return sContext;
	}

	static void setContext(Context context) {
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The history records, oldest first (the live list).
	 */
	public static List<Call.History.Record> history() {
		return sHistory;
	}

	/**
	 * Ids of the records added or changed since the app last asked (the live set).
	 */
	public static Set<Long> changedHistory() {
		return sChangedHistory;
	}

	/**
	 * The file of a call recording, or null before the engine is loaded.
	 */
	public static File recordingFile(String name) {
		return sContext == null ? null : new File(new File(sContext.getFilesDir(), "recordings"), name + ".wav");
	}

	static String provisionedDefault(String name) {
		return sProvisionedDefaults.get(name);
	}

	// ---------------------------------------------------------------------------------------
	// Main thread

	private static Handler handler() {
		if (sHandler == null)
			sHandler = new Handler(Looper.getMainLooper());
		return sHandler;
	}

	/**
	 * Runs an engine step later on the main thread.
	 */
	static void later(Runnable step) {
		handler().post(step);
	}

	/**
	 * Delivers an event to the observer later on the main thread; what the observer throws goes
	 * to its handleThrowable.
	 */
	static void post(final Event event) {
		handler().post(() -> deliver(event));
	}

	static void deliver(Event event) {
		Observer observer = sObserver;
		if (observer == null)
			return;
		try {
			event.deliver(observer);
		} catch (Throwable t) {
			observer.handleThrowable(t);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Log

	static void log(String line) {
		if (!sLogEnabled)
			return;
		String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(java.lang.System.currentTimeMillis()));
		synchronized (sLog) {
			sLog.append(time).append(' ').append(line);
			if (!line.endsWith("\n"))
				sLog.append('\n');
		}
	}

	// ---------------------------------------------------------------------------------------
	// Start

	static void init(Context context, XML provisioning) {
		setContext(context);
		sHandler = null;
		synchronized (sLog) {
			sLog.setLength(0);
		}
		sPushToken = null;
		load();
		sProvisionedDefaults.clear();
		sGlobalRewriting = null;
		if (provisioning != null) {
			XML prefKeys = provisioning.getChild("prefKeys");
			if (prefKeys != null) {
				for (XML key : prefKeys.getChildren()) {
					String name = key.getAttribute("name");
					String value = key.getAttribute("default");
					if (name != null && value != null)
						sProvisionedDefaults.put(name, value);
				}
			}
			XML rewriting = provisioning.getChild("rewriting");
			sGlobalRewriting = rewriting == null ? null : rewriting.clone();
		}
		sRegistration.clear();
		sVoicemail.clear();
		sBalance.clear();
		sNetwork = detectNetwork();
		startNetworkManager();
		if (sUniqueId == null) {
			sUniqueId = UUID.randomUUID().toString();
			save();
		}
		log("Engine " + SDK.version + " started, network " + sNetwork);
	}

	/**
	 * The engine follows later connectivity changes through the app's NetworkManager, which its
	 * native part creates at start whatever the constructor's access, and which reports back
	 * through its native update (served for tests by natives.ShadowNetworkManager).
	 */
	private static void startNetworkManager() {
		// One per process (the application context), however often the engine is started.
		if (sNetworkManagerContext == sContext.getApplicationContext())
			return;
		sNetworkManagerContext = sContext.getApplicationContext();
		try {
			Constructor<?> constructor = Class.forName("cz.dorvezo.internal.NetworkManager").getDeclaredConstructor();
			constructor.setAccessible(true);
			constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static Network detectNetwork() {
		ConnectivityManager manager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
		if (active == null || !active.isConnected())
			return Network.NoneAvailable;
		return active.getType() == ConnectivityManager.TYPE_WIFI ? Network.WiFi : Network.ThreeG;
	}

	// ---------------------------------------------------------------------------------------
	// Lasting state

	private static File stateFile() {
		return new File(new File(sContext.getDir("data", Context.MODE_PRIVATE), "libsoftphone"), "state.json");
	}

	private static void clearLasting() {
		sAccounts.clear();
		sDefaultAccount = null;
		sNextAccountId = 1;
		sHistory.clear();
		sChangedHistory.clear();
		sNextRecordId = 1;
		sMessages.clear();
		sUnread.clear();
		sDrafts.clear();
		sNextMessageId = 1;
		sLogEnabled = false;
		sEnabledAddons.clear();
		sCertificateExceptions.clear();
		sUniqueId = null;
		sDefaultRingtone = null;
	}

	private static void load() {
		clearLasting();
		File file = stateFile();
		if (!file.exists())
			return;
		try {
			JSONObject state = new JSONObject(read(file));
			sNextAccountId = state.optInt("nextAccountId", 1);
			sDefaultAccount = state.has("defaultAccount") ? state.getString("defaultAccount") : null;
			JSONArray accounts = state.optJSONArray("accounts");
			for (int i = 0; accounts != null && i < accounts.length(); i++) {
				XML account = XML.parse(accounts.getString(i));
				if (account != null)
					sAccounts.add(account);
			}
			sNextRecordId = state.optLong("nextRecordId", 1);
			JSONArray history = state.optJSONArray("history");
			for (int i = 0; history != null && i < history.length(); i++)
				sHistory.add(recordFromJson(history.getJSONObject(i)));
			sNextMessageId = state.optLong("nextMessageId", 1);
			JSONArray messages = state.optJSONArray("messages");
			for (int i = 0; messages != null && i < messages.length(); i++) {
				JSONObject m = messages.getJSONObject(i);
				SMS.Message message = messageFromJson(m);
				sMessages.add(message);
				if (m.optBoolean("unread"))
					sUnread.add(message.getId());
			}
			JSONObject drafts = state.optJSONObject("drafts");
			if (drafts != null) {
				for (Iterator<String> it = drafts.keys(); it.hasNext(); ) {
					String key = it.next();
					sDrafts.put(key, messageFromJson(drafts.getJSONObject(key)));
				}
			}
			sLogEnabled = state.optBoolean("logEnabled");
			JSONArray addons = state.optJSONArray("addons");
			for (int i = 0; addons != null && i < addons.length(); i++)
				sEnabledAddons.add(addons.getString(i));
			JSONObject exceptions = state.optJSONObject("certificateExceptions");
			if (exceptions != null) {
				for (Iterator<String> it = exceptions.keys(); it.hasNext(); ) {
					String endpoint = it.next();
					sCertificateExceptions.put(endpoint, exceptions.getString(endpoint));
				}
			}
			sUniqueId = state.has("uniqueId") ? state.getString("uniqueId") : null;
			sDefaultRingtone = state.has("defaultRingtone") ? state.getString("defaultRingtone") : null;
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Unreadable engine state " + file, e);
		}
	}

	/**
	 * Writes the lasting state; does nothing before the engine is loaded.
	 */
	public static void save() {
		if (sContext == null)
			return;
		try {
			JSONObject state = new JSONObject();
			state.put("nextAccountId", sNextAccountId);
			if (sDefaultAccount != null)
				state.put("defaultAccount", sDefaultAccount);
			JSONArray accounts = new JSONArray();
			for (XML account : sAccounts)
				accounts.put(account.toString());
			state.put("accounts", accounts);
			state.put("nextRecordId", sNextRecordId);
			JSONArray history = new JSONArray();
			for (Call.History.Record r : sHistory)
				history.put(recordToJson(r));
			state.put("history", history);
			state.put("nextMessageId", sNextMessageId);
			JSONArray messages = new JSONArray();
			for (SMS.Message m : sMessages)
				messages.put(messageToJson(m).put("unread", sUnread.contains(m.getId())));
			state.put("messages", messages);
			JSONObject drafts = new JSONObject();
			for (Map.Entry<String, SMS.Message> e : sDrafts.entrySet())
				drafts.put(e.getKey(), messageToJson(e.getValue()));
			state.put("drafts", drafts);
			state.put("logEnabled", sLogEnabled);
			state.put("addons", new JSONArray(sEnabledAddons));
			state.put("certificateExceptions", new JSONObject(sCertificateExceptions));
			if (sUniqueId != null)
				state.put("uniqueId", sUniqueId);
			if (sDefaultRingtone != null)
				state.put("defaultRingtone", sDefaultRingtone);

			File file = stateFile();
			file.getParentFile().mkdirs();
			File temp = new File(file.getParentFile(), file.getName() + ".tmp");
			OutputStream out = new FileOutputStream(temp);
			try {
				out.write(state.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (!temp.renameTo(file))
				throw new IOException("Cannot replace " + file);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Cannot save engine state", e);
		}
	}

	private static String read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] data = new byte[(int) file.length()];
			int off = 0;
			for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0; )
				off += n;
			return new String(data, 0, off, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static JSONObject recordToJson(Call.History.Record r) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", r.id);
		o.put("date", r.date);
		o.put("duration", r.duration);
		o.putOpt("title", r.title);
		o.putOpt("label", r.label);
		o.putOpt("callee", r.callee == null ? null : r.callee.canonical());
		o.put("direction", r.direction.name());
		o.put("result", r.result.name());
		o.putOpt("recording", r.recording);
		o.put("contactId", r.contactId);
		o.put("attributes", new JSONObject(r.attributes));
		return o;
	}

	private static Call.History.Record recordFromJson(JSONObject o) throws JSONException {
		Call.History.Record r = new Call.History.Record();
		r.id = o.getLong("id");
		r.date = o.getLong("date");
		r.duration = o.getInt("duration");
		r.title = o.has("title") ? o.getString("title") : null;
		r.label = o.has("label") ? o.getString("label") : null;
		r.callee = o.has("callee") ? new Callee(o.getString("callee")) : null;
		r.direction = Call.History.Direction.valueOf(o.getString("direction"));
		r.result = Call.History.Result.valueOf(o.getString("result"));
		r.recording = o.optString("recording", "");
		r.contactId = o.optLong("contactId");
		JSONObject attributes = o.optJSONObject("attributes");
		if (attributes != null) {
			for (Iterator<String> it = attributes.keys(); it.hasNext(); ) {
				String key = it.next();
				r.attributes.put(key, attributes.getString(key));
			}
		}
		return r;
	}

	private static JSONObject messageToJson(SMS.Message m) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", m.getId());
		o.putOpt("account", m.getAccount());
		o.putOpt("text", m.getText());
		o.put("direction", m.getDirection().name());
		o.put("status", m.getStatus().name());
		o.put("time", m.getTime());
		JSONArray recipients = new JSONArray();
		for (int i = 0; i < m.getRecipientCount(); i++)
			recipients.put(m.getRecipient(i).address);
		o.put("recipients", recipients);
		return o;
	}

	private static SMS.Message messageFromJson(JSONObject o) throws JSONException {
		SMS.Message m = SMS.Message.create();
		m.setId(o.getLong("id"));
		m.setAccount(o.has("account") ? o.getString("account") : null);
		m.setText(o.has("text") ? o.getString("text") : null);
		m.setDirection(SMS.Direction.valueOf(o.getString("direction")));
		m.setStatus(SMS.Status.valueOf(o.getString("status")));
		m.setTime(o.getLong("time"));
		JSONArray recipients = o.getJSONArray("recipients");
		for (int i = 0; i < recipients.length(); i++)
			m.addRecipient(new SMS.Recipient(recipients.getString(i)));
		return m;
	}
}
