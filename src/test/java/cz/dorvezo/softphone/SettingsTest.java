/*
 * Robolectric tests that drive the settings screens end to end against the engine (Instance) and
 * the provisioning server from AppTestBase. They cover account form validation and saving,
 * ringtone and number rewriting, enable, disable and delete from the form's menu, codec priority
 * lists reordered by drag, forms built from plists with missing data, a preference kept across an
 * application restart, conditional rows, settings locked by add-ons, and external provisioning.
 * openSettings must run first in each test: it fills mTabs and mId, which openAccount and
 * account() rely on. The helpers walk the decor view tree to find rows and form fields, launch
 * child forms, and hand their results back to the parent.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import cloud.ProvisioningServer;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.settings.account.ui.AccountFormActivitySecure;
import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

	/**
	 * Set by openSettings; the dial in the first test uses it as the context.
	 */
	private MainTabActivity mTabs;
	/**
	 * Id of the first provisioned account (Alice), read by account().
	 */
	private String mId;

	@Test
	public void accountFormValidatesSavesAndManagesTheAccount() throws Exception {
		// Provisioning allows two accounts, so the form's menu offers enable/disable too.
		write(new File(serverRoot, CLOUD_ID + "/provisioning.xml"), "<provisioning><initialProvisioningUrl>/account"
				+ "</initialProvisioningUrl><prefKeys><key name=\"maxAccounts\" default=\"2\"/></prefKeys></provisioning>");
		Activity settings = openSettings();
		// openSettings has already waited for registration, so the row's title carries the
		// registered state.
		assertNotNull(row(settings, "Alice: " + settings.getString(R.string.registration_state_registered)));
		// The registration status notification is turned on in the preferences.
		Activity preferences = open(settings, "Preferences");
		((CheckBox) field(preferences, "notificationsEnabled")).performClick();
		// Leaving the preferences saves them; the notification then shows the account title and
		// state joined by " - ".
		preferences.onBackPressed();
		assertEquals("Alice - " + settings.getString(R.string.registration_state_registered), notification());
		Activity form = openAccount(settings);

		EditText username = (EditText) field(form, "username");
		// An empty username is rejected on back: a toast and a field error appear, the form stays
		// open, and the stored username is unchanged.
		username.setText("");
		form.onBackPressed();
		assertEquals(settings.getString(R.string.invalid_username), ShadowToast.getTextOfLatestToast());
		assertEquals(settings.getString(R.string.invalid_username), username.getError());
		assertFalse(form.isFinishing());
		assertEquals(USERNAME, account().getChildValue("username"));

		username.setText(USERNAME);
		((EditText) field(form, "password")).setText("newpass");
		// A ringtone the app registers, and a rule rewriting 00 to +.
		Activity ringtones = open(form, "Ringtone");
		// Spinner item 2 is expected to hold the handle of the engine's first registered ringtone,
		// as the next assertion checks.
		pick(field(ringtones, "ringingTone"), 2);
		String ringtone = ((FormElementGuiBase) field(ringtones, "ringingTone")).getValue();
		assertEquals(Instance.Ringtones.getHandle(0), ringtone);
		// The ringtone form's result must reach the account form, or its value would not be saved
		// with the account.
		back(form, ringtones);
		Activity rewriting = open(form, "Number rewriting");
		ListView rules = ((ListActivity) rewriting).getListView();
		// Makes the list create its item views so the add button inside it can be found.
		shadowOf(rules).populateItems();
		// Clicks the first Button found in the list, which opens the rule dialog.
		find(rules, Button.class).performClick();
		AlertDialog rule = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rule.findViewById(R.id.condition_prefix)).setText("00");
		((EditText) rule.findViewById(R.id.replace_with)).setText("+");
		rule.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the dialog's queued work so the new rule is in the list before the form is left.
		shadowOf(Looper.getMainLooper()).idle();
		back(form, rewriting);
		// With a valid username, back finishes the form, stores the password and ringtone, and
		// restarts registration: Registering right after, then Registered.
		form.onBackPressed();
		assertTrue(form.isFinishing());
		assertEquals("newpass", account().getChildValue("password"));
		assertEquals(ringtone, account().getChildValue("ringingTone"));
		assertEquals(RegistrationState.Registering, Instance.Registration.getRegistrationState(mId));
		idleUntil(() -> Instance.Registration.getRegistrationState(mId) == RegistrationState.Registered);

		// With the engine log on, the SIP traffic can be read. Dialing 00420123 must send INVITE
		// +420123, which shows the 00 to + rule was applied.
		Instance.Log.setEnabled(true);
		SoftphoneApplication.sInstance.dial(mTabs, QuickdialCallEntry.createFromNumber("00420123"), DialActionSet.dialActionSetForSingleTap());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Instance.Log.get(), Instance.Log.get().contains("INVITE +420123"));

		form = openAccount(settings);
		// Disabling takes the account's registration state to None, and once the looper runs the
		// notification shows the no-accounts text.
		assertTrue(shadowOf(form).clickMenuItem(R.id.menu_account_disable));
		assertTrue(form.isFinishing());
		assertEquals(RegistrationState.None, Instance.Registration.getRegistrationState(mId));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(settings.getString(R.string.no_accounts), notification());
		form = openAccount(settings);
		// Enabling re-registers the account; the notification text catches up asynchronously, so
		// it is waited on separately.
		assertTrue(shadowOf(form).clickMenuItem(R.id.menu_account_enable));
		idleUntil(() -> Instance.Registration.getRegistrationState(mId) == RegistrationState.Registered);
		idleUntil(() -> notification().endsWith(settings.getString(R.string.registration_state_registered)));
		form = openAccount(settings);
		// Delete asks for confirmation, and the account is gone only after the positive button and
		// a looper pass.
		assertTrue(shadowOf(form).clickMenuItem(R.id.menu_account_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(account());
		assertTrue(form.isFinishing());
	}

	@Test
	public void codecReorderIsKeptAndG729StaysLocked() throws Exception {
		Activity settings = openSettings();
		Activity form = openAccount(settings);
		Activity codecs = open(form, "Audio codecs");
		ViewGroup enabled = (ViewGroup) field(codecs, "codecOrder");
		ViewGroup disabled = (ViewGroup) field(codecs, "disabledCodecOrder");
		// Starting order of the enabled list, as the bundled form gives it.
		assertEquals("opus,g722,pcmu,pcma,gsm,ilbc", value(enabled));
		// Dragging row 2 (pcmu) onto the top of row 1 (g722) swaps them: opus,g722,pcmu,...
		// becomes opus,pcmu,g722,....
		drag(codecs, enabled.getChildAt(2), enabled.getChildAt(1));
		assertEquals("opus,pcmu,g722,pcma,gsm,ilbc", value(enabled));
		// G.729 is an add-on nobody bought: it does not go into the enabled list.
		drag(codecs, disabled.getChildAt(0), enabled.getChildAt(1));
		// g729 is still the only disabled entry.
		assertEquals("g729", value(disabled));
		back(form, codecs);
		form.onBackPressed();
		// The reordered list is saved with the account as a comma-separated value.
		assertEquals("opus,pcmu,g722,pcma,gsm,ilbc", account().getChildValue("codecOrder"));

		codecs = open(openAccount(settings), "Audio codecs");
		// Reopening the form reads the saved order back.
		assertEquals("opus,pcmu,g722,pcma,gsm,ilbc", value(field(codecs, "codecOrder")));
	}

	@Test
	public void priorityListWithoutItsDataIsLeftOutOrAloneStillReordersAndSpinnerTakesAnAdapter() throws Exception {
		Activity form = openAccount(openSettings());
		// A downloaded codecs form with no Params, then with no data for the list's group.
		File plists = new File(form.getDir(ThemeRequestActivity.DATA_DIR, Context.MODE_PRIVATE), "plists");
		plists.mkdirs();
		// A single priority list entry for codecOrder in group codecs; each variant below wraps it
		// differently.
		String list = "<key>PreferenceSpecifiers</key><array><dict><key>Type</key><string>PriorityListInfo</string>"
				+ "<key>Key</key><string>codecOrder</string><key>Group</key><string>codecs</string></dict></array>";
		write(new File(plists, "codecs.plist"), "<plist><dict>" + list + "</dict></plist>");
		// With no Params at all, the form has no codecOrder field.
		assertNull(field(open(form, "Audio codecs"), "codecOrder"));
		// Params present but with an empty PriorityListData: the field is still left out.
		write(new File(plists, "codecs.plist"), "<plist><dict><key>Params</key><dict><key>PriorityListData</key><dict>"
				+ "</dict></dict>" + list + "</dict></plist>");
		assertNull(field(open(form, "Audio codecs"), "codecOrder"));
		// A form with the enabled list alone: its rows still reorder.
		String asset = new String(Files.readAllBytes(new File("assets/plists/codecs.plist").toPath()), StandardCharsets.UTF_8);
		// (?s) lets .*? span lines, and the lazy match stops at the first </dict> after the
		// disabledCodecOrder key, so only that list's entry is removed.
		write(new File(plists, "codecs.plist"), asset.replaceAll("(?s)<dict>\\s*<key>Type</key>\\s*<string>PriorityListInfo</string>"
				+ "\\s*<key>Key</key>\\s*<string>disabledCodecOrder.*?</dict>", ""));
		Activity codecs = open(form, "Audio codecs");
		ViewGroup enabled = (ViewGroup) field(codecs, "codecOrder");
		// Only the disabled list is absent; the enabled list still swaps pcmu and g722 on drag.
		assertNull(field(codecs, "disabledCodecOrder"));
		drag(codecs, enabled.getChildAt(2), enabled.getChildAt(1));
		assertEquals("opus,pcmu,g722,pcma,gsm,ilbc", value(enabled));

		// A spinner made from a layout's attributes shows the first item of the adapter it is given.
		FormSpinner spinner = new FormSpinner(form, null);
		spinner.setAdapter(new ArrayAdapter<String>(form, android.R.layout.simple_list_item_1, new String[] { "One", "Two" }));
		assertEquals("One", spinner.getText().toString());
	}

	@Test
	public void keyTonesPreferenceSurvivesARestart() throws Exception {
		Activity settings = openSettings();
		Activity preferences = open(settings, "Preferences");
		CheckBox keyTones = (CheckBox) field(preferences, "keyTones");
		// The starting state is recorded so the test holds whatever the default is.
		boolean before = keyTones.isChecked();
		keyTones.performClick();
		preferences.onBackPressed();

		// A new Application starts the engine anew from what was kept.
		Field running = SoftphoneApplication.class.getDeclaredField("sRunning");
		// sRunning is private and static: reflection clears it (null target) so onCreate runs as
		// on a fresh start.
		running.setAccessible(true);
		running.set(null, false);
		RuntimeEnvironment.getApplication().onCreate();
		// The launcher intent brings the app up again, after which running() must report true.
		launch(launcherIntent());
		assertTrue(SoftphoneApplication.running());
		// The kept value is the flipped one.
		assertEquals(!before, SoftphoneApplication.sAppContext.keyTones.get());
		// A copy of the preferences form's own intent reopens it; its checkbox reads the kept
		// value.
		Intent reopen = new Intent(preferences.getIntent());
		assertEquals(!before, ((CheckBox) field(launch(reopen), "keyTones")).isChecked());
	}

	@Test
	public void formConditionsPushTestAndLockedSettings() throws Exception {
		Activity settings = openSettings();
		Activity form = openAccount(settings);
		// The push test row is shown only while incoming calls come by push.
		View pushRow = row(form, "Push test");
		// Incoming mode item 0 hides the row and item 1 shows it.
		assertEquals(View.GONE, pushRow.getVisibility());
		pick(field(form, "temp_incomingMode"), 1);
		assertEquals(View.VISIBLE, pushRow.getVisibility());
		Activity push = open(form, "Push test");
		// Clicks the first Button on the push test screen.
		find(push.getWindow().getDecorView(), Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No push service on this device: the engine answers that there is no push token.
		assertEquals(push.getString(R.string.push_test_failed, "NoPushToken"), ShadowToast.getTextOfLatestToast());
		pick(field(form, "temp_incomingMode"), 0);
		assertEquals(View.GONE, pushRow.getVisibility());

		// ZRTP is an add-on nobody bought: its switches cannot be changed, SDES's can.
		Activity security = open(form, "Security");
		// The Security row opens AccountFormActivitySecure.
		assertEquals(AccountFormActivitySecure.class, security.getClass());
		// ZRTP's switch is disabled, SDES's stays enabled.
		assertFalse(field(security, "zrtpIncoming").isEnabled());
		assertTrue(field(security, "sdesIncoming").isEnabled());
		back(form, security);

		// The enabled codecs keep their MinCount: emptied, the list is not saved.
		Activity codecs = open(form, "Audio codecs");
		ViewGroup enabled = (ViewGroup) field(codecs, "codecOrder");
		ViewGroup disabled = (ViewGroup) field(codecs, "disabledCodecOrder");
		// Each pass moves the current first enabled row onto the disabled list's first row. Child
		// 0 is read every time because the list shrinks.
		while (enabled.getChildCount() > 0)
			drag(codecs, enabled.getChildAt(0), disabled.getChildAt(0));
		codecs.onBackPressed();
		// The toast carries the minimum count, 1, and the form stays open.
		assertEquals(codecs.getString(R.string.keep_at_least_enabled, 1), ShadowToast.getTextOfLatestToast());
		assertFalse(codecs.isFinishing());
	}

	@Test
	public void externalProvisioningTakesTheServersAccountOrShowsItsRefusal() throws Exception {
		// The cloud's account is provisioned again from the server whenever it is saved.
		File accountFile = new File(serverRoot, CLOUD_ID + "/accounts/" + USERNAME + ".xml");
		// {username} and {password} are placeholders in the URL; &amp; is the XML escape for &
		// between query parameters.
		String extProv = "<extProvUrl>" + server.getUrl() + "/account?cloudId=" + CLOUD_ID
				+ "&amp;username={username}&amp;password={password}</extProvUrl>";
		write(accountFile, "<account><title>Alice</title><username>" + USERNAME + "</username><password>" + PASSWORD
				+ "</password><host>127.0.0.1</host>" + extProv + "</account>");
		Activity settings = openSettings();
		// The server's copy changes after the first provisioning, so the next save must fetch it
		// again.
		write(accountFile, "<account><title>Alice Cloud</title><username>" + USERNAME + "</username><password>" + PASSWORD
				+ "</password><host>127.0.0.1</host>" + extProv + "</account>");
		Activity form = openAccount(settings);
		// Saving waits on the server, so the test idles until the form finishes. The title then
		// comes from the server, and the count stays 1, so the account was replaced, not added.
		form.onBackPressed();
		idleUntil(form::isFinishing);
		assertEquals("Alice Cloud", account().getChildValue("title"));
		assertEquals(1, Instance.Registration.getAccountCount());

		form = openAccount(settings);
		((EditText) field(form, "password")).setText("wrong");
		form.onBackPressed();
		// The error dialog, not an earlier progress dialog.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals(ProvisioningServer.REFUSED_MESSAGE, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(form.isFinishing());
		assertEquals(PASSWORD, account().getChildValue("password"));
	}

	// ------------------------------------------------------------------------------------------

	/** First start, then settings from the dialer tab's menu. */
	private Activity openSettings() throws Exception {
		// Stores the tabs and Alice's id in the fields, waiting for the account and then its
		// registration.
		mTabs = provisionAndOpenTabs();
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		mId = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(mId) == RegistrationState.Registered);
		mTabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		Activity dialer = mTabs.getCurrentActivity();
		// Clicks the Settings item in the dialer's menu and launches the activity that click
		// started.
		assertTrue(shadowOf(dialer).clickMenuItem(R.id.menu_settings));
		return launch(shadowOf(dialer).getNextStartedActivity());
	}

	/** The account's row in settings opens its form (started by the application). */
	private Activity openAccount(Activity settings) throws Exception {
		row(settings, "Alice").performClick();
		// The form is started through the application, so the next started activity is read from
		// the application's shadow, not from settings.
		return launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The text of the registration status notification. */
	private static String notification() {
		android.app.NotificationManager manager = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Notification id 0 holds the registration status; the method returns null when nothing is
		// posted.
		android.app.Notification notification = shadowOf(manager).getNotification(0);
		return notification == null ? null : String.valueOf(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
	}

	private cz.dorvezo.ali.XML account() {
		return Instance.Registration.findAccount(mId);
	}

	/** Clicks the row with the title and launches what it starts. */
	private static Activity open(Activity parent, String title) throws Exception {
		row(parent, title).performClick();
		// The started activity is read from the parent's shadow.
		return launch(shadowOf(parent).getNextStartedActivity());
	}

	/** Leaves the child form (saving it) and hands its result to the parent. */
	private static void back(Activity parent, Activity child) {
		// The child must finish on back; a form that refuses, for example on invalid input, fails
		// the assertion.
		child.onBackPressed();
		assertTrue(child.isFinishing());
		Intent started;
		// Passes over intents started for result by other rows until one names the child's class.
		do {
			started = shadowOf(parent).getNextStartedActivityForResult().intent;
		} while (!started.getComponent().getClassName().equals(child.getClass().getName()));
		// Delivers the child's result code and data as if it had returned.
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The clickable row whose title starts with the text. */
	private static View row(Activity activity, String title) {
		// Prefix match on the title, so "Alice" also finds "Alice: Registered". The TextView's
		// grandparent must have a click listener, and that grandparent is what is returned.
		View row = find(activity.getWindow().getDecorView(), v -> v instanceof TextView
				&& ((TextView) v).getText().toString().startsWith(title)
				&& v.getParent().getParent() instanceof View && ((View) v.getParent().getParent()).hasOnClickListeners());
		assertNotNull(title, row);
		return (View) row.getParent().getParent();
	}

	private static View field(Activity activity, String key) {
		// Form element whose key matches; returns null when none exists, which tests assert for
		// missing fields.
		return find(activity.getWindow().getDecorView(), v -> v instanceof FormElementGuiBase && key.equals(((FormElementGuiBase) v).getKey()));
	}

	private static String value(View field) {
		return ((FormElementGuiBase) field).getValue();
	}

	private static View find(View v, Class<?> type) {
		return find(v, type::isInstance);
	}

	/**
	 * Depth-first, parent before children. Returns the first view that passes, the root included,
	 * or null.
	 */
	private static View find(View v, java.util.function.Predicate<View> test) {
		if (test.test(v))
			return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Chooses the item of a form spinner from its dialog. */
	private static void pick(View spinner, int position) {
		// Clicking a form spinner opens a dialog. Its first ListView gets the item click with the
		// position used as the id too.
		spinner.performClick();
		ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drags a priority list row by its handle onto the top of another row. */
	private static void drag(Activity activity, View row, View onto) {
		// The drag handle is the row's last child.
		View handle = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
		int[] from = new int[2];
		int[] to = new int[2];
		handle.getLocationInWindow(from);
		onto.getLocationInWindow(to);
		// Presses 2 px inside the handle, moves up 2 px, then moves to 1 px below the target's top
		// and releases there. With the handle at y=100 and the target at y=40: down at 102, move
		// to 98, move and up at 41.
		touch(activity, MotionEvent.ACTION_DOWN, from[0] + 2, from[1] + 2);
		touch(activity, MotionEvent.ACTION_MOVE, from[0] + 2, from[1] - 2);
		touch(activity, MotionEvent.ACTION_MOVE, from[0] + 2, to[1] + 1);
		touch(activity, MotionEvent.ACTION_UP, from[0] + 2, to[1] + 1);
	}

	private static void touch(Activity activity, int action, float x, float y) {
		// Down and event times of 0 and meta state 0. Each event goes to the decor view, followed
		// by a looper pass so the list reacts before the next event.
		activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
