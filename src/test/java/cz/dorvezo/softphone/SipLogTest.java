/*
 * Tests the settings' SIP log (view, share, upload, clear), share with friends, and About.
 * openSipLogAfterACall provisions the app, waits for Alice's registration, and opens settings. It
 * then keys a dialer code after which logging must be on, takes and hangs up an incoming call from
 * 200, and opens the SIP log once that call's INVITE appears. Uploads go through upload(), which
 * types the comment into the send dialog and waits for the dialog that follows. nextStarted drains
 * the application's queue of started activities until one matches, and clickRow finds a row by its
 * exact title and climbs to a clickable ancestor. Settings.SIP_LOG_URL is static and is pointed at
 * the test server before any upload.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.module.settings.ui.AboutActivity;
import cz.dorvezo.module.settings.ui.ShareSaveSipLogActivity;
import cz.dorvezo.module.settings.ui.ShareWithFriendsFormActivity;
import cz.dorvezo.module.settings.ui.SipLogActivity;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SIP log (view, share, upload, clear), share with friends and About, from the settings. */
public class SipLogTest extends AppTestBase {

	@Test
	public void logWithTheCallIsUploadedWithTheComment() throws Exception {
		// The provider offers sending the log to the maker (the chooser's first entry).
		write(new File(serverRoot, CLOUD_ID + "/provisioning.xml"), "<provisioning><initialProvisioningUrl>/account</initialProvisioningUrl>"
				+ "<prefKeys><key name=\"showDorvezo\" default=\"1\"/></prefKeys></provisioning>");
		SipLogActivity log = openSipLogAfterACall();
		Settings.SIP_LOG_URL = server.sipLogUrl();

		// Shared as a file through the app's FileProvider; the chooser offers sending it to the maker.
		log.findViewById(R.id.sip_log_share).performClick();
		// Sharing starts a chooser. It wraps the send intent, whose stream is a content URI from
		// the app's FileProvider (package name plus ".files"), and its first initial intent is the
		// upload.
		Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".files", uri.getAuthority());
		Intent upload = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];

		// The server receives the comment on the first line, followed by the log with the call.
		assertPosted(upload(upload, "no audio"), R.string.post_log_success);
		String received = server.getSipLogs().get(0);
		assertTrue(received, received.startsWith("no audio\n"));
		assertTrue(received, received.contains("INVITE from 200"));
	}

	@Test
	public void uploadWithTheServerDownFailsAndClearEmptiesTheLog() throws Exception {
		SipLogActivity log = openSipLogAfterACall();
		Settings.SIP_LOG_URL = server.sipLogUrl();
		// With the server stopped, the upload intent is built directly with the send-log action
		// state and ends in the failure message.
		server.stop();
		Intent upload = new Intent(log, ShareSaveSipLogActivity.class).putExtra(SipLogActivity.ACTION_STATE, SipLogActivity.SEND_LOG_TO_DORVEZO);
		assertPosted(upload(upload, "again"), R.string.post_log_failed);

		log.findViewById(R.id.clear_sip_log).performClick();
		// Clearing is awaited until the log view's text is empty.
		idleUntil(() -> text(log, R.id.siplog).isEmpty());
	}

	@Test
	public void shareWithFriendsAndAbout() throws Exception {
		Activity settings = openSettings(provisionAndOpenTabs());
		clickRow(settings, "Share with friends");
		Activity share = launch(nextStarted(ShareWithFriendsFormActivity.class.getName()));
		clickRow(share, "Share by e-mail");
		Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail carries some non-empty text.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).length() > 0);
		// Facebook: no app id is set, so the code's own toast.
		clickRow(share, "Share on Facebook");
		assertEquals(share.getString(R.string.no_facebook_app_id), ShadowToast.getTextOfLatestToast());

		clickRow(settings, "About");
		Activity about = launch(nextStarted(AboutActivity.class.getName()));
		String version = String.format(about.getString(R.string.version), Settings.getAppVersionName(about));
		assertTrue(text(about, R.id.about_line2), text(about, R.id.about_line2).contains(version + ", build "));
		assertTrue(text(about, R.id.about_line3).startsWith("Android "));
	}

	/** Logging on (the dialer's code), a call in, the settings' SIP log showing its lines. */
	private SipLogActivity openSipLogAfterACall() throws Exception {
		MainTabActivity tabs = provisionAndOpenTabs();
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		String id = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(id) == RegistrationState.Registered);
		Activity settings = openSettings(tabs);
		// The dialer is taken from the local activity manager by its tab id.
		Activity dialer = tabs.getLocalActivityManager().getActivity(MainTabActivity.TAB_ID_DIALER);
		// Keys pressed on the dialer in this order, after which logging must be enabled.
		for (int button : new int[] { R.id.dial_button_asta, R.id.dial_button_hash, R.id.dial_button_5, R.id.dial_button_6,
				R.id.dial_button_4, R.id.dial_button_4, R.id.dial_button_4, R.id.dial_button_6, R.id.dial_button_4, R.id.dial_button_hash }) {
			dialer.findViewById(button).performClick();
		}
		assertTrue(Instance.Log.isEnabled());
		// callIn returns the call's id. Each looper pass lets the app handle the call and then the
		// hang-up, so the log holds the whole call.
		String call = Instance.Remote.callIn(id, "200");
		shadowOf(Looper.getMainLooper()).idle();
		Instance.Remote.hangUp(call);
		shadowOf(Looper.getMainLooper()).idle();

		clickRow(settings, "SIP log");
		SipLogActivity log = launch(nextStarted(SipLogActivity.class.getName()));
		// The log view fills asynchronously, so the test waits for the call's INVITE.
		idleUntil(() -> text(log, R.id.siplog).contains("INVITE from 200"));
		return log;
	}

	/** Sends the log through the send dialog with the comment; returns the dialog that follows. */
	private AlertDialog upload(Intent intent, String comment) throws Exception {
		launch(intent);
		// The latest alert dialog is the comment prompt, and its view is the EditText.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(comment);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for a different dialog that is not a ProgressDialog (itself an AlertDialog); that
		// is the result.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != ask && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertPosted(AlertDialog result, int message) {
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(result).getMessage().toString());
	}

	private static Activity openSettings(MainTabActivity tabs) throws Exception {
		tabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		Activity dialer = tabs.getLocalActivityManager().getActivity(MainTabActivity.TAB_ID_DIALER);
		// The menu item is fed straight to onOptionsItemSelected as a fake item.
		dialer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		return launch(nextStarted(SettingsFormActivity.class.getName()));
	}

	/** The next activity started with this class name or action (others started meanwhile are passed over). */
	static Intent nextStarted(String classOrAction) {
		Intent intent;
		// Intents that don't match are consumed. Matching is on the action or on the component's
		// class name; components may be null.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (classOrAction.equals(intent.getAction())
					|| intent.getComponent() != null && classOrAction.equals(intent.getComponent().getClassName()))
				return intent;
		}
		// Reached once the queue is empty.
		throw new AssertionError("not started: " + classOrAction);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks the form row titled so. */
	static void clickRow(Activity form, String title) {
		// Exact title match, unlike SettingsTest's prefix match. The loop then climbs parents
		// until one has a click listener.
		View row = find(form.getWindow().getDecorView(), title);
		assertNotNull("no row " + title, row);
		while (!row.hasOnClickListeners())
			row = (View) row.getParent();
		row.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String title) {
		// Depth-first, parent before children; returns the first TextView with this exact text, or
		// null.
		if (view instanceof TextView && title.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), title);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
