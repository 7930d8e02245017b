/*
 * Tests two app paths that only arise with a second registered account. In the first, a voicemail
 * notification raised while the app is in the background is delivered back to the running tab
 * activity and opens the account choice dialog. In the second, the reset screen's confirmation
 * removes every account. Both tests provision and open the tabs first, then call
 * registeredWithBob, which adds the second account and waits until both accounts are registered.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.settings.ui.ResetActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Paths across the app that the feature tests leave out, each with a second account.
 */
public class SecondAccountTest extends AppTestBase {

	@Test
	public void voicemailNoticeOpensTheAccountChoiceInTheRunningTabs() throws Exception {
		MainTabActivity tabs = provisionAndOpenTabs();
		String alice = registeredWithBob();
		// Both preferences are set before the two lifecycle calls below move the app to the
		// background.
		SoftphoneApplication.sAppContext.maxAccounts.set(3);
		SoftphoneApplication.sAppContext.keepAwake.set("always");
		// The engine is told it resigned active and then entered the background, so the voicemail
		// below reaches a backgrounded app.
		Instance.System.applicationWillResignActive();
		Instance.System.applicationDidEnterBackground();
		Instance.Remote.setVoicemail(alice, 1, "*97");
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted asynchronously, so the looper is run until it exists.
		idleUntil(() -> shadowOf(manager).getNotification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID) != null);
		Notification notice = shadowOf(manager).getNotification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID);

		// The main tabs run single-task: Android hands the tapped notice's intent to them.
		assertNull(tabs.mAccountsSelectionDialog);
		// onNewIntent is protected on Activity, so the test calls it through reflection with the
		// intent saved inside the notification's PendingIntent.
		Method onNewIntent = Activity.class.getDeclaredMethod("onNewIntent", Intent.class);
		onNewIntent.setAccessible(true);
		onNewIntent.invoke(tabs, shadowOf(notice.contentIntent).getSavedIntent());
		assertNotNull(tabs.mAccountsSelectionDialog);
	}

	@Test
	public void resetDeletesEveryAccount() throws Exception {
		MainTabActivity tabs = provisionAndOpenTabs();
		registeredWithBob();
		launch(new Intent(tabs, ResetActivity.class));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's queued work so whatever the positive button started has finished
		// before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Zero means both Alice and Bob were removed, not just the first account.
		assertEquals(0, Instance.Registration.getAccountCount());
	}

	/** Alice registered, then a second account, Bob, registered too; gives Alice's id. */
	private static String registeredWithBob() {
		// Provisioning creates Alice as the only account, so index 0 is her id.
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		String alice = Instance.Registration.getAccountId(0);
		// saveAccount returns the new account's id, which the wait below needs.
		String bob = Instance.Registration.saveAccount(XML.parse("<account><title>Bob</title><username>bob</username>"
				+ "<host>127.0.0.1</host></account>"));
		idleUntil(() -> Instance.Registration.getRegistrationState(alice) == RegistrationState.Registered
				&& Instance.Registration.getRegistrationState(bob) == RegistrationState.Registered);
		return alice;
	}
}
