package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.scheme.ConversionUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.services.SoftphoneService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers the screens share: the accounts as the engine holds them, calls being transferred or
 * forwarded, dialogs, the app's exit, its language, screen sizes and a few file and text
 * helpers.
 */
public final class Util {

	private static final String TAG = "Util";

	/** SharedPreferences file and key of the language the user chose. */
	private static final String LANGUAGE_PREFERENCES = "language";
	private static final String LANGUAGE_KEY = "userLanguage";
	/** The language code that means "follow the system". */
	private static final String LANGUAGE_AUTO = "none";

	/**
	 * Set by terminate and cleared only by setAppExit(false); it stays true even after
	 * cancelTerminate.
	 */
	private static boolean sAppExit = false;
	/**
	 * The termination posted to the main thread and not run yet, otherwise null. It is kept so
	 * cancelTerminate removes exactly that runnable.
	 */
	private static Runnable sPendingTermination;

	private Util() {
	}

	// ================================================================ accounts

	/**
	 * The account as the account lists show it: its id ("id" attribute), its title ("title"
	 * child, null when it has none) and how it takes incoming calls. An account whose
	 * incoming-calls value is "auto" follows the app: push when the app's incomingCallsMode is
	 * "push", kept awake when keepAwake is "always", otherwise only in the foreground.
	 */
	public static ListData getData(XML account) {
		ListData data = new ListData();
		data.mId = account.getAttribute("id");
		data.mTitle = account.getChildValue("title");

		String mode = Instance.Registration.getIncomingCallsSingleValue(account, new ModificationProps());
		if ("auto".equals(mode)) {
			if ("push".equals(SoftphoneApplication.sAppContext.incomingCallsMode.get()))
				mode = "push";
			else if ("always".equals(SoftphoneApplication.sAppContext.keepAwake.get()))
				mode = "always";
			else
				mode = "fg";
		}
		// A value other than off, fg, always or push leaves mIncomingCallMode as ListData sets it.
		if ("off".equals(mode))
			data.mIncomingCallMode = ListData.IncomingCallMode.Off;
		else if ("fg".equals(mode))
			data.mIncomingCallMode = ListData.IncomingCallMode.Foreground;
		else if ("always".equals(mode))
			data.mIncomingCallMode = ListData.IncomingCallMode.Always;
		else if ("push".equals(mode))
			data.mIncomingCallMode = ListData.IncomingCallMode.Push;
		return data;
	}

	/**
	 * The accounts that are not disabled, in the engine's order.
	 */
	public static List<ListData> getEnabledAccounts() {
		List<ListData> result = new ArrayList<ListData>();
		// The engine gives indexes; an index whose account reads as null is skipped.
		for (int index : Instance.Registration.getEnabledAccounts()) {
			XML account = Instance.Registration.getAccount(index);
			if (account != null)
				result.add(getData(account));
		}
		return result;
	}

	/**
	 * The account's "type" attribute ("gsm", "gv", ...); "" for a plain SIP account, which has
	 * none.
	 */
	public static String getAccountType(XML account) {
		String type = account == null ? null : account.getAttribute("type");
		return type == null ? "" : type;
	}

	/**
	 * True when calls are forwarded: forwarding is on for the app, or the account has a
	 * forwarding number.
	 */
	public static boolean isForwardOn(XML account) {
		// The app-wide switch wins, so even a null account counts as forwarded then.
		if (SoftphoneApplication.sAppContext.forwardingEnabled.get())
			return true;
		if (account == null)
			return false;
		String number = account.getChildValue("forwardingNumber");
		return number != null && number.length() > 0;
	}

	/**
	 * True when the account takes no incoming calls (its incoming-calls value is "off").
	 */
	public static boolean incomingDisabledForAccount(XML account) {
		// Unlike getData this does not resolve "auto"; only an explicit "off" counts.
		return "off".equals(Instance.Registration.getIncomingCallsSingleValue(account, new ModificationProps()));
	}

	/**
	 * True when incoming calls reach the account through push messages.
	 */
	public static boolean pushNotificationsEnabledForAccount(XML account) {
		// Goes through getData, so an "auto" account counts when the app's incomingCallsMode is
		// "push".
		return getData(account).mIncomingCallMode == ListData.IncomingCallMode.Push;
	}

	/**
	 * How many calls may be in progress at once; 0 means no limit. The app sets none.
	 */
	public static int getMaxAllowedCalls() {
		return 0;
	}

	/**
	 * True when some enabled account can send messages now.
	 */
	public static boolean existsAgentWithMessagingCapability() {
		for (int index : Instance.Registration.getEnabledAccounts()) {
			String id = Instance.Registration.getAccountId(index);
			// Accounts without an id are skipped.
			if (id != null && Instance.Registration.accountReadyForMessaging(id))
				return true;
		}
		return false;
	}

	/**
	 * Stores the account in the engine, as a new account or over the account with its id, and
	 * returns its id (a new account gets one).
	 */
	public static String saveAccount(XML account) {
		return Instance.Registration.saveAccount(account);
	}

	/**
	 * Removes the account from the engine; a null id removes nothing.
	 */
	public static void deleteAccount(String id) {
		if (id == null)
			return;
		Instance.Registration.deleteAccount(id);
	}

	/**
	 * Opens the account form of a white-label app, which has one account: the form edits the
	 * first account that is not a GSM account, or creates one when there is none (or when
	 * forceNew is set).
	 */
	public static void startWhitelabelAccountDialog(Activity activity, boolean forceNew) {
		String id = null;
		if (!forceNew) {
			int count = Instance.Registration.getAccountCount();
			// Stops at the first match, in the engine's index order.
			for (int i = 0; i < count && id == null; i++) {
				XML account = Instance.Registration.getAccount(i);
				if (account != null && !account.hasAttributeWithValue("type", "gsm"))
					id = Instance.Registration.getAccountId(i);
			}
		}
		Intent intent = new Intent(activity, Settings.formActivity);
		// A null id is still put, so a new account's form receives no id.
		intent.putExtra("INTENT_EXTRA_PLIST_TAG", id == null ? "newaccount" : "editaccount");
		intent.putExtra("INTENT_EXTRA_ID", id);
		activity.startActivity(intent);
	}

	// ================================================================ calls

	/**
	 * The id of the first call waiting for the user to pick a transfer target, or null.
	 */
	public static String getFirstCallBeingTransferred() {
		for (String id : callIds()) {
			if (Instance.Calls.isTransferring(id))
				return id;
		}
		return null;
	}

	/**
	 * The id of the first incoming call waiting for the user to pick where to forward it, or
	 * null.
	 */
	public static String getFirstCallBeingForwarded() {
		for (String id : callIds()) {
			if (Instance.Calls.isForwarding(id))
				return id;
		}
		return null;
	}

	/**
	 * Stops waiting for a transfer or forward target on every call.
	 */
	public static void cancelAllTransfers() {
		for (String id : callIds()) {
			// Both are called on every call, whatever state it is in.
			Instance.Calls.cancelTransfer(id);
			Instance.Calls.cancelForward(id);
		}
	}

	/** The ids of every call, group by group. */
	public static List<String> callIds() {
		// A snapshot taken now; calls added later are not in it.
		List<String> ids = new ArrayList<String>();
		int groups = Instance.Calls.getGroupCount();
		for (int g = 0; g < groups; g++) {
			String group = Instance.Calls.getGroup(g);
			int size = Instance.Calls.getGroupSize(group);
			for (int i = 0; i < size; i++)
				ids.add(Instance.Calls.getCallFromGroup(group, i));
		}
		return ids;
	}

	// ================================================================ dialogs

	/**
	 * Builds an alert dialog. Title, message and button texts may each be a string resource id
	 * (Integer), a text, or null for none; the message may also be a View shown as the dialog's
	 * content. A button is added only when it has a text; a null listener just closes the dialog.
	 */
	public static AlertDialog createAlertDialog(Context context, Object title, Object message, Object negativeText,
			DialogInterface.OnClickListener negativeListener, Object positiveText, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		CharSequence titleText = text(context, title);
		if (titleText != null)
			builder.setTitle(titleText);
		// A View message takes the place of the text message; the two are never both set.
		if (message instanceof View) {
			builder.setView((View) message);
		} else {
			CharSequence messageText = text(context, message);
			if (messageText != null)
				builder.setMessage(messageText);
		}
		CharSequence negative = text(context, negativeText);
		if (negative != null)
			builder.setNegativeButton(negative, negativeListener);
		CharSequence positive = text(context, positiveText);
		if (positive != null)
			builder.setPositiveButton(positive, positiveListener);
		return builder.create();
	}

	private static CharSequence text(Context context, Object value) {
		if (value == null)
			return null;
		// Checked before toString, which would show a resource id as its number.
		if (value instanceof Integer)
			return context.getText((Integer) value);
		if (value instanceof CharSequence)
			return (CharSequence) value;
		// Any other object shows its toString.
		return value.toString();
	}

	/**
	 * The dialog for a failed call (the MainTabActivity.DIALOG_CALL_* ids: call failed, no
	 * network, no account, no Wi-Fi, too many calls); null for any other id, which the caller
	 * handles itself.
	 */
	public static AlertDialog createCallErrorDialog(int id, Context context) {
		int message;
		switch (id) {
		case MainTabActivity.DIALOG_CALL_FAILED: message = R.string.cannot_call; break;
		case MainTabActivity.DIALOG_CALL_FAILED_NETWORK: message = R.string.no_network_connection; break;
		case MainTabActivity.DIALOG_CALL_NO_ACCOUNT: message = R.string.no_active_account; break;
		case MainTabActivity.DIALOG_CALL_FAILED_WIFI: message = R.string.no_wifi_connection; break;
		case MainTabActivity.DIALOG_CALL_MAX_COUNT: message = R.string.cannot_create_more_calls; break;
		default: return null;
		}
		AlertDialog dialog = createAlertDialog(context, R.string.error, message, null, null, R.string.ok, null);
		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		return dialog;
	}

	/**
	 * Shows the call error dialog with the id (see createCallErrorDialog) when the context is an
	 * activity still on screen; otherwise there is nowhere to show it and nothing happens.
	 */
	public static void showDialogIfPossible(Context context, int id) {
		// A dialog needs an activity's window; with the application context show() fails with a
		// bad window token.
		if (!(context instanceof Activity) || ((Activity) context).isFinishing())
			return;
		AlertDialog dialog = createCallErrorDialog(id, context);
		if (dialog != null) {
			dialog.show();
			// After show, because the buttons exist only then.
			TextUtil.updateTextSizeButton(dialog);
		}
	}

	/**
	 * A title view for AlertDialog.Builder.setCustomTitle: the text, bold, in the app's medium
	 * size.
	 */
	public static TextView createDialogTitle(Context context, String title) {
		TextView view = new TextView(context);
		view.setText(title);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		view.setTypeface(Typeface.DEFAULT_BOLD);
		// 16 dp. E.g. density 2 gives 32 px at the sides and top and 16 px at the bottom.
		int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding / 2);
		return view;
	}

	// ================================================================ exit

	public static void terminate() {
		terminate(null);
	}

	/**
	 * Ends the app: marks it as exiting and then, on the main thread once the caller's work there
	 * is done (callers finish their activities right after this call), stops the softphone
	 * service, removes the status notification, runs onTerminated (may be null) and ends the
	 * process. A main screen that resumes before that cancels it (cancelTerminate).
	 */
	public static void terminate(final Runnable onTerminated) {
		// Set at once, so code that runs before the posted runnable already sees the app as
		// exiting.
		sAppExit = true;
		// Drops an earlier pending termination, so only the newest onTerminated runs.
		cancelTerminate();
		sPendingTermination = new Runnable() {
			@Override
			public void run() {
				// Cleared first, so a cancelTerminate from here on does nothing.
				sPendingTermination = null;
				AndroidUtil.log(TAG, "Terminating");
				Context context = AndroidUtil.getApplicationContext();
				context.stopService(new Intent(context, SoftphoneService.class));
				if (SoftphoneApplication.sInstance != null)
					SoftphoneApplication.sInstance.clearNotification(0);
				if (onTerminated != null)
					onTerminated.run();
				// Ends the process; nothing after this line runs, so every cleanup step must come
				// before it.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		// Runs after the current main-thread message, that is after the caller has finished its
		// activities.
		AndroidUtil.handler.post(sPendingTermination);
	}

	/**
	 * Cancels a termination that has not run yet.
	 */
	public static void cancelTerminate() {
		if (sPendingTermination != null) {
			AndroidUtil.handler.removeCallbacks(sPendingTermination);
			sPendingTermination = null;
		}
	}

	/**
	 * True from terminate until the main screen is created again (setAppExit(false)).
	 */
	public static boolean isAppExit() {
		return sAppExit;
	}

	public static void setAppExit(boolean exit) {
		sAppExit = exit;
	}

	// ================================================================ language

	/**
	 * The language code the user chose, e.g. "de"; "none" to follow the system.
	 */
	public static String getUserSpecificLanguage() {
		// "none" when the user never chose.
		return languagePreferences().getString(LANGUAGE_KEY, LANGUAGE_AUTO);
	}

	/**
	 * Stores the user's language and applies it to the app: "none" (or empty) follows the
	 * system's language again. Activities pick the language up when they are created or
	 * recreated.
	 */
	@SuppressWarnings("deprecation")
	public static void setLanguage(String code) {
		if (TextUtils.isEmpty(code))
			code = LANGUAGE_AUTO;
		// commit writes synchronously, so the choice is stored before the configuration changes.
		languagePreferences().edit().putString(LANGUAGE_KEY, code).commit();

		Locale locale;
		if (LANGUAGE_AUTO.equals(code)) {
			// The system's locale, since the app's own configuration may still hold the previous
			// choice.
			locale = Resources.getSystem().getConfiguration().locale;
			SoftphoneApplication.sInstance.mLocale = null;
		} else {
			// Takes a language only, such as "de"; a code with a country part is not split.
			locale = new Locale(code);
			SoftphoneApplication.sInstance.mLocale = locale;
		}
		// Changes the default for the whole process, e.g. for String.format without a locale.
		Locale.setDefault(locale);
		Resources resources = SoftphoneApplication.sInstance.getBaseContext().getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		// Updates the application's resources in place. Activities already created keep their
		// resources until they are recreated.
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	private static SharedPreferences languagePreferences() {
		return AndroidUtil.getApplicationContext().getSharedPreferences(LANGUAGE_PREFERENCES, Context.MODE_PRIVATE);
	}

	// ================================================================ screen

	private static DisplayMetrics metrics() {
		return AndroidUtil.getApplicationContext().getResources().getDisplayMetrics();
	}

	/**
	 * Height of a list row in pixels (64 dp, the platform's list item height).
	 */
	public static int getRowHeight() {
		// E.g. density 1.5 gives 96 px.
		return Math.round(64 * metrics().density);
	}

	/**
	 * Size of the picture in a list row in pixels (48 dp).
	 */
	public static int getRowImageSize() {
		return Math.round(48 * metrics().density);
	}

	/**
	 * Screen width in pixels in the current orientation.
	 */
	public static int getCurrentScreenWidth() {
		return metrics().widthPixels;
	}

	/**
	 * Screen height in pixels in the current orientation.
	 */
	public static int getCurrentScreenHeight() {
		return metrics().heightPixels;
	}

	/**
	 * The logical density (1 for 160 dpi, 2 for 320 dpi, ...).
	 */
	public static float getScreenDensity() {
		return metrics().density;
	}

	/**
	 * Height of the status bar above the activity's window, in pixels.
	 */
	public static int getNotificationBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// 0 when the window is not laid out yet or reaches under the status bar; then the system's
		// dimension is used.
		if (frame.top > 0)
			return frame.top;
		return systemStatusBarHeight();
	}

	/**
	 * Height in pixels left to the app in the current orientation: the screen without the status
	 * bar.
	 */
	public static int getApplicationHeight() {
		// Subtracts the status bar whether or not it is currently shown.
		return getCurrentScreenHeight() - systemStatusBarHeight();
	}

	private static int systemStatusBarHeight() {
		Resources system = Resources.getSystem();
		int id = system.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier gives 0 when the platform has no such dimension; the height is then 0.
		return id == 0 ? 0 : system.getDimensionPixelSize(id);
	}

	public static void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * Sets the key listener on the view and on every view below it, except the given view (and
	 * what is below it), which keeps its own key handling; except may be null.
	 */
	public static void setOnKeyListenerToAll(View view, View.OnKeyListener listener, View except) {
		// Compared by identity; with except null every view gets the listener.
		if (view == except)
			return;
		view.setOnKeyListener(listener);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				setOnKeyListenerToAll(group.getChildAt(i), listener, except);
		}
	}

	// ================================================================ sound

	/**
	 * True when the ringer is in normal mode, so notification sounds may play.
	 */
	public static boolean shouldPlaySound() {
		AudioManager audio = (AudioManager) AndroidUtil.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		return audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * True when the ringer is in vibrate mode, or in normal mode with the system's "vibrate when
	 * ringing" setting on.
	 */
	public static boolean shouldVibrate() {
		Context context = AndroidUtil.getApplicationContext();
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (audio == null)
			return false;
		// Silent mode and any other ringer mode give false.
		switch (audio.getRingerMode()) {
		case AudioManager.RINGER_MODE_VIBRATE:
			return true;
		case AudioManager.RINGER_MODE_NORMAL:
			// Read by name; a missing setting counts as 0, off.
			return android.provider.Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0) == 1;
		default:
			return false;
		}
	}

	// ================================================================ text and files

	/**
	 * The number as the address book writes it for the contact whose number matches the given
	 * one (the platform's phone number matching), or null when no contact has it.
	 */
	public static String getNumberABMatching(Context context, String number) {
		if (TextUtils.isEmpty(number))
			return null;
		// Encoded, so characters such as "#" or "/" stay part of the number instead of changing
		// the path.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.NUMBER }, null, null, null);
		// The query may give null, e.g. when no contacts provider answers.
		if (cursor == null)
			return null;
		try {
			// Only the first matching contact is used.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The values that are not in the comma-separated list, in the order of values and joined by
	 * commas; e.g. values {"rfc2833", "info", "audio"} and "info" give "rfc2833,audio".
	 */
	public static String getComplementValues(String[] values, String commaSeparated) {
		List<String> present = new ArrayList<String>();
		if (commaSeparated != null) {
			// Entries are trimmed, so "info, audio" matches too. The values themselves are
			// compared as they are, case included.
			for (String value : commaSeparated.split(","))
				present.add(value.trim());
		}
		StringBuilder result = new StringBuilder();
		for (String value : values) {
			if (present.contains(value))
				continue;
			if (result.length() > 0)
				result.append(',');
			result.append(value);
		}
		// "" when every value is present; a null list gives all values.
		return result.toString();
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from an hour up; e.g. 75000 gives "1:15".
	 */
	public static String getHumanReadableTime(long ms) {
		// E.g. 3725000 ms is 3725 s, which is 1 h, 2 min, 5 s: "1:02:05". Parts of a second are
		// dropped, so 999 gives "0:00".
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		long minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * Copies the file at source to destination, replacing it. Returns 0 on success, -1 when
	 * either file cannot be opened or the copy fails.
	 */
	public static int copy(String source, String destination) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			// An existing destination is truncated.
			out = new FileOutputStream(destination);
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1; )
				out.write(buffer, 0, read);
			out.flush();
			return 0;
		} catch (IOException e) {
			AndroidUtil.log(TAG, "Copying " + source + " to " + destination + " failed: " + e.getMessage());
			return -1;
		} finally {
			// Errors while closing are ignored.
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	/**
	 * Deletes the file, or the directory with everything in it.
	 */
	public static void deleteRecursive(File file) {
		// listFiles gives null for a plain file or an unreadable directory, which ends the
		// recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteRecursive(child);
		}
		// Children go first, because only an empty directory can be deleted.
		file.delete();
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it; null for a null stream or a read error.
	 */
	public static String convertStreamToString(InputStream stream) {
		return ConversionUtil.toString(stream);
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing more to do
		}
	}
}
