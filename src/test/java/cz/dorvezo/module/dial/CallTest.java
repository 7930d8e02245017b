/*
 * Drives call handling end to end through the real activities under Robolectric. Each test
 * provisions the app, waits for one registered account and switches to the dialer tab. It then
 * presses buttons, feeds events from the remote side through Instance.Remote, and checks what the
 * call screen, tabs, dialogs, notifications and call history show. The helpers share the tab
 * activity and the account id set by openDialer, so each test calls it first. Every press or
 * engine event is followed by running the main looper, so that posted work and engine callbacks
 * reach the views before assertions read them.
 */
package cz.dorvezo.module.dial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import cz.dorvezo.ali.XML;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.dial.ui.CallActivity;
import cz.dorvezo.module.dial.ui.DialogActivity;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.module.sms.ui.NewMessageActivity;
import cz.dorvezo.softphone.AppTestBase;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialer, the call screen and incoming calls, from the app's start: calls go through
 * SoftphoneApplication.dial and the engine stand-in, whose Remote side answers and calls in.
 */
public class CallTest extends AppTestBase {

	/**
	 * Set by openDialer. Used for the back-to-call bar, the history tab and the account picker;
	 * null until openDialer runs.
	 */
	private MainTabActivity mTabs;
	/**
	 * Id of the single provisioned account. Call intents must carry it as accountId, and incoming
	 * calls are addressed to it.
	 */
	private String mAccount;

	/**
	 * Provisions through the first start and the EULA, then waits until the engine has exactly one
	 * account and that account is registered, so dialing has an account to use. After switching
	 * tabs the looper is idled so the dialer tab's activity exists before it is fetched by its id.
	 */
	private DialerActivity openDialer() throws Exception {
		mTabs = provisionAndOpenTabs();
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		mAccount = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(mAccount) == RegistrationState.Registered);
		mTabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		idle();
		return (DialerActivity) mTabs.getLocalActivityManager().getActivity(MainTabActivity.TAB_ID_DIALER);
	}

	private static void idle() {
		// Runs the main looper's pending tasks; assertions on the UI right after an engine event
		// depend on this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a MotionEvent at 0,0 with equal down and event times, dispatches it, then idles so
	 * work the view posts runs before the next step.
	 */
	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0, 0, 0));
		idle();
	}

	/**
	 * Press then release, each dispatched and idled separately, for views driven by touch events
	 * instead of performClick.
	 */
	private static void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
	}

	/**
	 * The dialed number lives in a TextWithSwKeyboardLayout, read through its own getText.
	 */
	private static String dialText(Activity dialer) {
		return ((TextWithSwKeyboardLayout) dialer.findViewById(R.id.dial_text)).getText();
	}

	/** Types the number on the dialer's buttons and taps the call button. */
	private static void call(DialerActivity dialer, String number) {
		type(dialer, number);
		tap(dialer.findViewById(R.id.dial_button_call));
	}

	/**
	 * Maps each character to its button by c - '0'; for example, '7' gives index 7. Only the
	 * digits 0 to 9 work: any other character gives an index outside 0..9 and throws.
	 */
	private static void type(DialerActivity dialer, String number) {
		int[] ids = { R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_3, R.id.dial_button_4,
				R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7, R.id.dial_button_8, R.id.dial_button_9 };
		for (char c : number.toCharArray())
			dialer.findViewById(ids[c - '0']).performClick();
	}

	/**
	 * Lays the list out at 480 by 800, takes the row's view straight from its adapter, and joins
	 * the name and state texts, giving for example "123: Ringing".
	 */
	private static String stateShown(CallActivity call, int row) {
		ListView list = (ListView) call.findViewById(R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		View item = list.getAdapter().getView(row, null, list);
		return ((TextView) item.findViewById(R.id.call_item_name)).getText() + ": "
				+ ((TextView) item.findViewById(R.id.call_item_state)).getText();
	}

	/**
	 * Takes the next intent started from the activity; each call consumes one, and null means none
	 * is left.
	 */
	private static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * The same for intents started with the application context, which is how incoming call
	 * screens and the new message screen arrive here.
	 */
	private static Intent nextStartedByApp() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void outgoingCallFromTheDialerToHangUp() throws Exception {
		DialerActivity dialer = openDialer();
		// One digit by click and one delete by tap leave the field empty again, so the number
		// typed next is exactly 123.
		dialer.findViewById(R.id.dial_button_9).performClick();
		tap(dialer.findViewById(R.id.dial_button_delete));
		call(dialer, "123");
		// The dialer starts the call screen itself; its intent carries the callId and accountId
		// extras checked below.
		Intent intent = nextStarted(dialer);
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("the number is cleared on dialing", "", dialText(dialer));
		String id = intent.getStringExtra("callId");
		assertEquals(mAccount, intent.getStringExtra("accountId"));
		assertEquals("123", Instance.Calls.getCallee(id).canonical());

		CallActivity call = launch(intent);
		assertEquals("123: Ringing", stateShown(call, 0));
		assertEquals(View.VISIBLE, call.findViewById(R.id.hangup).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.hold).getVisibility());

		// The remote side answers; idling lets the state change reach the list before it is read
		// again.
		Instance.Remote.answer(id);
		idle();
		assertEquals("123: Connected", stateShown(call, 0));

		call.findViewById(R.id.mute).performClick();
		assertTrue(Instance.Audio.isMuted());
		call.findViewById(R.id.speaker).performClick();
		idle();
		assertEquals(AudioRoute.Speaker, Instance.Audio.getCallAudioRoute());
		assertTrue(((android.widget.ToggleButton) call.findViewById(R.id.speaker)).isChecked());
		// Hold toggles: the first click puts the call on local hold, the second resumes it.
		call.findViewById(R.id.hold).performClick();
		idle();
		assertTrue(Instance.Calls.getHoldStates(id).local);
		assertTrue(stateShown(call, 0).endsWith("On hold"));
		call.findViewById(R.id.hold).performClick();
		idle();
		assertFalse(Instance.Calls.getHoldStates(id).local);
		call.findViewById(R.id.keypad).performClick();
		View keypad = call.findViewById(R.id.workspace_keypad);
		assertEquals(View.VISIBLE, keypad.getVisibility());
		// The keypad's button is pressed with touch events, after which the remote side reports
		// the single tone "5" on this call.
		touch(keypad.findViewById(R.id.dial_button_5), MotionEvent.ACTION_DOWN);
		touch(keypad.findViewById(R.id.dial_button_5), MotionEvent.ACTION_UP);
		assertEquals("5", Instance.Remote.getReceivedDtmf(id));

		// The tabs' back-to-call bar returns to the call screen.
		View back = mTabs.findViewById(R.id.back_to_call);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals(CallActivity.class.getName(), nextStarted(mTabs).getComponent().getClassName());

		// Hanging up the only call finishes the call screen and hides the tabs' back-to-call bar.
		call.findViewById(R.id.hangup).performClick();
		idle();
		assertTrue("the call screen closes", call.isFinishing());
		assertEquals(View.GONE, back.getVisibility());

		mTabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_HISTORY);
		HistoryListActivity history = (HistoryListActivity) mTabs.getLocalActivityManager().getActivity(MainTabActivity.TAB_ID_HISTORY);
		// The history list is polled, up to the base timeout, until it shows exactly one record:
		// the answered outgoing call to 123.
		idleUntil(() -> history.getListAdapter().getCount() == 1);
		Call.History.Record record = (Call.History.Record) history.getListAdapter().getItem(0);
		assertEquals("123", record.callee.canonical());
		assertEquals(Call.History.Direction.Outgoing, record.direction);
		assertEquals(Call.History.Result.Answered, record.result);
	}

	@Test
	public void incomingCallsAndACellularCallDuringThem() throws Exception {
		DialerActivity dialer = openDialer();
		// Discards one intent the application already started, so the intent read after the call
		// comes in is the call screen's.
		nextStartedByApp();
		// callIn returns the new call's id, which the started call screen must carry as callId.
		String first = Instance.Remote.callIn(mAccount, "600");
		idle();
		Intent intent = nextStartedByApp();
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(first, intent.getStringExtra("callId"));
		CallActivity call = launch(intent);
		assertEquals("600: Incoming call", stateShown(call, 0));
		assertEquals(View.GONE, call.findViewById(R.id.hangup).getVisibility());
		call.findViewById(R.id.answer).performClick();
		idle();
		assertEquals(Call.State.Established, Instance.Calls.getCallState(first));

		// A second call is selected by itself and rejected; the first goes on.
		String second = Instance.Remote.callIn(mAccount, "700");
		idle();
		assertEquals(View.VISIBLE, call.findViewById(R.id.reject).getVisibility());
		call.findViewById(R.id.reject).performClick();
		idle();
		// A closed call no longer has a callee, and that is how its removal is detected.
		assertNull("the rejected call is closed", Instance.Calls.getCallee(second));
		assertEquals(Call.State.Established, Instance.Calls.getCallState(first));
		assertFalse(call.isFinishing());

		// A cellular call: with "hold" the SIP call is held and resumed afterwards, a SIP call
		// arriving meanwhile is rejected, and no SIP call can be placed.
		SoftphoneApplication.sAppContext.gsmCallInterruptionBehavior.set("hold");
		// The behaviour is set before the broadcast, so the off-hook state puts the SIP call on
		// local hold.
		gsmState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertTrue(Instance.Calls.getHoldStates(first).local);
		String third = Instance.Remote.callIn(mAccount, "800");
		idle();
		assertNull(Instance.Calls.getCallee(third));
		// Empties every intent the application has started so far, so the one read after dialing
		// is the concurrent-call notice.
		while (nextStartedByApp() != null)
			;
		// Dialing during the cellular call opens a DialogActivity with DIALOG_CONCURRENT_CALL
		// instead of a call screen.
		call(dialer, "1");
		Intent notice = nextStartedByApp();
		assertEquals(DialogActivity.DIALOG_CONCURRENT_CALL, notice.getIntExtra(DialogActivity.INTENT_EXTRA_DIALOG, 0));
		// Clears the dialer's field so the next number typed starts empty.
		dialer.clearPhoneNumberOnDial();
		// The idle state ends the cellular call, and the SIP call held above is resumed.
		gsmState(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse(Instance.Calls.getHoldStates(first).local);
		// With no behaviour set, the call is left alone.
		SoftphoneApplication.sAppContext.gsmCallInterruptionBehavior.set("nothing");
		gsmState(TelephonyManager.EXTRA_STATE_RINGING);
		assertFalse(Instance.Calls.getHoldStates(first).local);
		gsmState(TelephonyManager.EXTRA_STATE_IDLE);

		// Transfer: the tabs come forward and the number dialed there takes the call.
		call.findViewById(R.id.transfer).performClick();
		// Transfer starts the tab activity named by Settings rather than a new call screen.
		assertEquals(Settings.getMainTabActivity().getName(), nextStarted(call).getComponent().getClassName());
		// With a transfer pending, the dialed number goes to the transfer. No call screen starts,
		// the call screen finishes, and the first history record reads Accepted.
		call(dialer, "900");
		assertNull("no new call", nextStarted(dialer));
		assertTrue(call.isFinishing());
		assertEquals(Call.History.Result.Accepted, Call.History.getAllRecords()[0].result);
	}

	/**
	 * Sends the system's PHONE_STATE broadcast with the given EXTRA_STATE, as a cellular call
	 * does, then idles so the app's receiver runs.
	 */
	private static void gsmState(String state) {
		Intent intent = new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle();
	}

	/**
	 * Returns the item labels of the newest alert dialog and fails the test if that dialog is not
	 * showing.
	 */
	private static java.util.List<CharSequence> options() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return Arrays.asList(shadowOf(dialog).getItems());
	}

	/** The call screen opened by the dialer: its call is hung up and its account returned. */
	private static String callAccountHungUp(Activity dialer) {
		Intent intent = nextStarted(dialer);
		assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
		// Hangs up through the engine API, since the call screen is never launched here, so later
		// dialing starts with no active call.
		Instance.Calls.hangUp(intent.getStringExtra("callId"));
		idle();
		return intent.getStringExtra("accountId");
	}

	@Test
	public void dialActionsFallBackAndPickTheAccount() throws Exception {
		// Alice's account can also call through an access number and ask for a web callback.
		write(new java.io.File(serverRoot, CLOUD_ID + "/accounts/" + USERNAME + ".xml"), "<account><title>Alice</title><username>"
				+ USERNAME + "</username><password>" + PASSWORD + "</password><host>127.0.0.1</host>"
				+ "<callThroughNumber>800100</callThroughNumber><webCallbackUrl>" + server.getUrl()
				+ "/provisioning/" + CLOUD_ID + "</webCallbackUrl></account>");
		DialerActivity dialer = openDialer();
		// Discards an intent the dialer may have started already, before the steps below read
		// their own.
		nextStarted(dialer);

		// An empty number puts the last dialed number back instead of calling.
		SoftphoneApplication.sAppContext.lastDialedUri.set("42");
		tap(dialer.findViewById(R.id.dial_button_call));
		assertEquals("42", dialText(dialer));
		assertNull(nextStarted(dialer));
		dialer.clearPhoneNumberOnDial();

		// "Send a message" with messaging off falls back to the options; a call is one of them.
		SoftphoneApplication.sAppContext.showSmsTab.set("never");
		SoftphoneApplication.sAppContext.dialActionOnTap.set("text");
		call(dialer, "5");
		assertTrue(options().containsAll(Arrays.asList("Call", "Web callback", "Call through")));
		// Call is picked by its position among the dialog's items.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(options().indexOf("Call"));
		idle();
		// The plain call goes through the provisioned account.
		assertEquals(mAccount, callAccountHungUp(dialer));

		// With messaging on, "send a message" opens a new message to the number.
		SoftphoneApplication.sAppContext.showSmsTab.set("always");
		call(dialer, "55");
		assertEquals(NewMessageActivity.class.getName(), nextStartedByApp().getComponent().getClassName());
		dialer.clearPhoneNumberOnDial();

		// Call-through and web callback show their progress until the engine's result.
		SoftphoneApplication.sAppContext.dialActionOnTap.set("callThrough");
		call(dialer, "6");
		// Call-through dials the account's access number 800100 through the phone, not the typed
		// number.
		assertEquals("tel:800100", nextStartedByApp().getDataString());
		SoftphoneApplication.sAppContext.dialActionOnTap.set("webCallback");
		call(dialer, "7");
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Web callback", ((TextView) progress.findViewById(R.id.callthrough_dlg_title)).getText().toString());
		// The progress dialog closes by itself once the request to the account's webCallbackUrl
		// completes.
		idleUntil(() -> !progress.isShowing());
		// The service's error stays on the dialog.
		new java.io.File(serverRoot, CLOUD_ID + "/provisioning.xml").delete();
		call(dialer, "7");
		// With provisioning.xml deleted, the same URL answers 404, and the dialog's message shows
		// that status instead of closing.
		idleUntil(() -> "404 Not Found".equals(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.callthrough_dlg_message)).getText().toString()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Without network a call is not offered.
		SoftphoneApplication.sAppContext.dialActionOnTap.set("autoCall");
		Instance.Remote.setNetwork(Network.NoneAvailable);
		idle();
		call(dialer, "8");
		assertEquals(Arrays.asList("Call through"), options());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Instance.Remote.setNetwork(Network.WiFi);
		// Waits for re-registration after the network returns, so later calls have a registered
		// account again.
		idleUntil(() -> Instance.Registration.getRegistrationState(mAccount) == RegistrationState.Registered);
		dialer.clearPhoneNumberOnDial();

		// A rule of another account that overrides the dial-out account takes the call there,
		// silently or, when asked for, after the user's choice.
		String bob = Instance.Registration.saveAccount(XML.parse("<account><title>Bob</title><username>bob</username>"
				+ "<host>127.0.0.1</host><rewriting><rule><match>00</match><replace></replace>"
				+ "<overrideDialOutAccount>1</overrideDialOutAccount></rule></rewriting></account>"));
		idleUntil(() -> Instance.Registration.getRegistrationState(bob) == RegistrationState.Registered);
		// The rule matches the 00 prefix and replaces it with nothing, so 0042 is placed as 42
		// from the second account.
		call(dialer, "0042");
		assertEquals(bob, callAccountHungUp(dialer));
		// With confirmation on, a picker lists both accounts. The positive button confirms, and
		// the call is placed from the second account with the rewritten number 42.
		SoftphoneApplication.sAppContext.confirmRewriterOverride.set(true);
		call(dialer, "0042");
		assertEquals(Arrays.asList("Bob", "Alice"), options());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// peek reads the intent without consuming it, so callAccountHungUp can still take it.
		Intent intent = shadowOf(dialer).peekNextStartedActivity();
		assertEquals("42", Instance.Calls.getCallee(intent.getStringExtra("callId")).canonical());
		assertEquals(bob, callAccountHungUp(dialer));

		// A GSM account picked in the tabs' account picker (a click on the current tab; the
		// cloud variant allows one account, so only when more are allowed) calls through the phone.
		String gsm = Instance.Registration.saveAccount(XML.parse("<account type=\"gsm\"><title>Phone</title></account>"));
		idle();
		mTabs.getTabView(MainTabActivity.TAB_INDEX_DIALER).performClick();
		// With the default account limit, clicking the current tab opens no picker.
		assertNull(mTabs.mAccountsSelectionDialog);
		SoftphoneApplication.sAppContext.maxAccounts.set(3);
		mTabs.getTabView(MainTabActivity.TAB_INDEX_DIALER).performClick();
		ListView accounts = (ListView) mTabs.mAccountsSelectionDialog.findViewById(R.id.list_accounts);
		// Row 2 is the phone account, which becomes the default account.
		shadowOf(accounts).performItemClick(2);
		assertEquals(gsm, Instance.Registration.getDefaultAccount());
		// A focus change is delivered by hand so the dialer updates its buttons for the new
		// default account.
		dialer.onWindowFocusChanged(true);
		assertEquals(View.GONE, dialer.findViewById(R.id.dial_button_call).getVisibility());
		dialer.findViewById(R.id.dial_button_7).performClick();
		tap(dialer.findViewById(R.id.dial_button_gsm));
		Intent gsmCall = nextStartedByApp();
		// Cellular calls leave the app as an ACTION_CALL intent whose tel: URI holds the typed
		// digits.
		assertEquals(Intent.ACTION_CALL, gsmCall.getAction());
		assertEquals("tel:7", gsmCall.getDataString());
	}

	@Test
	public void callOutcomesAndRegistrationAsTheAppShowsThem() throws Exception {
		DialerActivity dialer = openDialer();
		nextStarted(dialer);
		TextView account = (TextView) dialer.findViewById(R.id.account);
		assertEquals("Alice - Registered", account.getText().toString());
		Instance.Remote.setNetwork(Network.NoneAvailable);
		idle();
		assertEquals("No network", account.getText().toString());
		assertEquals("nothing to call with", View.GONE, dialer.findViewById(R.id.dial_button_call).getVisibility());
		Instance.Remote.setNetwork(Network.WiFi);
		// Re-registration completes asynchronously, so the account text is polled until it ends
		// with Registered.
		idleUntil(() -> account.getText().toString().endsWith("Registered"));
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.dial_button_call).getVisibility());

		// A busy callee: the screen stays with the call until it is closed; a busy record.
		call(dialer, "300");
		Intent intent = nextStarted(dialer);
		CallActivity call = launch(intent);
		// The remote side answers busy. The screen keeps showing the call as Busy until hang-up,
		// then finishes, and the first history record is Busy.
		Instance.Remote.busy(intent.getStringExtra("callId"));
		idle();
		assertEquals("300: Busy", stateShown(call, 0));
		call.findViewById(R.id.hangup).performClick();
		idle();
		assertTrue(call.isFinishing());
		assertEquals(Call.History.Result.Busy, Call.History.getAllRecords()[0].result);

		// An incoming call the caller gives up: a missed call, notified, and the screen closes.
		nextStartedByApp();
		// The caller hangs up before the call screen exists. The screen launched afterwards from
		// that intent finishes during create, so launch does not resume it.
		Instance.Remote.hangUp(Instance.Remote.callIn(mAccount, "400"));
		idle();
		call = launch(nextStartedByApp());
		assertTrue(call.isFinishing());
		assertEquals(Call.History.Result.Missed, Call.History.getAllRecords()[0].result);
		android.app.NotificationManager notifications = SoftphoneApplication.sInstance.mNotificationManager;
		// The missed-call notification is looked up by the application's
		// MISSED_CALL_NOTIFICATION_ID.
		assertNotNull(shadowOf(notifications).getNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID));
	}

	@Test
	public void anInternationalNumberShowsItsCountryFlag() throws Exception {
		DialerActivity dialer = openDialer();
		// The globe setting turns on country detection. In 00420601, the 00 prefix is followed by
		// the country code 420, shown as CZE with a flag.
		SoftphoneApplication.sAppContext.globe.set(true);
		type(dialer, "00420601");
		assertEquals("CZE", ((TextView) dialer.findViewById(R.id.dial_country)).getText().toString());
		android.widget.ImageView flag = (android.widget.ImageView) dialer.findViewById(R.id.dial_flag);
		assertEquals(View.VISIBLE, flag.getVisibility());
		assertNotNull(flag.getDrawable());
		// Holding the country shows its name.
		touch(dialer.findViewById(R.id.dial_country_layout), MotionEvent.ACTION_DOWN);
		// Pressing the country opens a plain Dialog, not an AlertDialog, so ShadowDialog is used
		// to find it.
		android.app.Dialog country = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Czech Republic", ((TextView) country.findViewById(R.id.country_name)).getText().toString());
	}
}
