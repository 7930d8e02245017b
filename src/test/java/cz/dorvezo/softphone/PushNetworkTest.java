/*
 * Tests push delivery, network loss and return, interception of the system's outgoing calls, and
 * the update, voicemail and missed-call notifications, each against a provisioned and registered
 * account. A push is simulated by broadcasting the push intent to the app, then creating and
 * starting GCMIntentService by hand from the service intent the receiver started. A network change
 * is simulated by setting the shadow connectivity manager's active network and broadcasting
 * CONNECTIVITY_ACTION. Native dialling is an ordered NEW_OUTGOING_CALL broadcast whose final
 * result data says whether the call goes on. The update-check settings are static, so they are
 * reset after every test.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import cz.dorvezo.content.receiver.ui.NewOutgoingCallDialog;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.softphone.pushnotification.GCMIntentService;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static cz.dorvezo.softphone.SipLogTest.nextStarted;
import static cz.dorvezo.softphone.SipLogTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages, network changes, outgoing GSM call interception, notifications. */
public class PushNetworkTest extends AppTestBase {

	/**
	 * The Robolectric application used to send broadcasts, to read started activities and
	 * services, and to reach system services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The update check fields are static and outlive a test. The voicemail test sets them, so they
	 * are put back here.
	 */
	@After
	public void resetSettings() {
		Settings.isCheckUpdate = false;
		Settings.checkUpdateUrl = "";
	}

	@Test
	public void pushReachesTheEngineWhetherTheAppRunsOrNot() throws Exception {
		String id = registered(provisionAndOpenTabs());
		// No push service on this device: registerGCM's own error path turns push off.
		assertTrue(ShadowToast.showedToast("Failed to obtain Google Cloud token"));
		assertNull(Settings.GCM_SENDER_ID);
		// Turns the engine log on, so the later checks can find the push entries in its text.
		Instance.Log.setEnabled(true);

		// A registration id from the push service reaches the preferences and the engine.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
		// The token reaches the preference asynchronously, after the intent service has handled
		// the registration intent.
		idleUntil(() -> "token-1".equals(SoftphoneApplication.sAppContext.pushToken.get()));
		assertTrue(Instance.Log.get().contains("Push token token-1"));

		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("callId", "running"));
		idleUntil(() -> Instance.Log.get().contains("Push received") && Instance.Log.get().contains("running"));

		// The app stopped: the push starts it and the engine gets it (with the kept token).
		Field running = SoftphoneApplication.class.getDeclaredField("sRunning");
		running.setAccessible(true);
		running.set(null, false);
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("callId", "stopped"));
		idleUntil(() -> SoftphoneApplication.running() && Instance.Log.get().contains("stopped"));
		// After the restart the engine is given the stored token again, and the account is still
		// registered.
		assertTrue(Instance.Log.get().contains("Push token token-1"));
		assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState(id));
	}

	@Test
	public void networkOffAndOnShowsNoNetThenRegistersAgain() throws Exception {
		MainTabActivity tabs = provisionAndOpenTabs();
		String id = registered(tabs);
		tabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		// The dialer activity is fetched by its tab id from the local activity manager that hosts
		// the tab activities.
		Activity dialer = tabs.getLocalActivityManager().getActivity(MainTabActivity.TAB_ID_DIALER);
		String noNet = app.getString(R.string.no_net);

		setNetwork(false);
		// The text is passed as the assertion message, so a failure shows what the account line
		// actually said.
		assertTrue(text(dialer, R.id.account), text(dialer, R.id.account).contains(noNet));
		assertFalse(Softphone.hasAnyNetwork());
		// With no active network the account drops to NotRegistered at once, without idling.
		assertEquals(RegistrationState.NotRegistered, Instance.Registration.getRegistrationState(id));

		setNetwork(true);
		// Registration after the network returns is asynchronous, so the test waits for it.
		idleUntil(() -> Instance.Registration.getRegistrationState(id) == RegistrationState.Registered);
		assertTrue(Softphone.hasNetworkForCalls());
		assertFalse(text(dialer, R.id.account).contains(noNet));
	}

	@Test
	public void nativeCallIsOfferedThroughTheAppOrLetThrough() throws Exception {
		registered(provisionAndOpenTabs());
		// The broadcast is held back, and the offer dialog is started instead.
		dialNatively("+420123");
		Intent offer = nextStarted(NewOutgoingCallDialog.class.getName());
		Activity dialog = launch(offer);
		dialog.findViewById(R.id.sip_layout).performClick();
		// Choosing SIP starts ACTION_CALL aimed at the main tab activity, with the number in the
		// data URI.
		Intent sip = nextStarted(Intent.ACTION_CALL);
		assertEquals(Settings.getMainTabActivity().getName(), sip.getComponent().getClassName());
		assertEquals("+420123", sip.getData().getSchemeSpecificPart());

		// GSM: the app places the native call, which is then let through once.
		dialog = launch(offer);
		dialog.findViewById(R.id.native_call_layout).performClick();
		Intent gsm = nextStarted(Intent.ACTION_CALL);
		// Choosing GSM starts an implicit ACTION_CALL with no component, for the system to handle.
		assertNull(gsm.getComponent());
		assertEquals("+420123", gsm.getData().getSchemeSpecificPart());
		// Dialling that number again is let through: its result data is the number and no activity
		// starts. A different number is held back (null) and offered again.
		assertEquals("+420123", dialNatively("+420123"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(dialNatively("+420555"));
		nextStarted(NewOutgoingCallDialog.class.getName());
	}

	@Test
	public void voicemailMissedCallAndUpdateNotifications() throws Exception {
		// The update check reads this file from the test server at checkUpdateUrl; the
		// notification's text is the description.
		write(new File(serverRoot, CLOUD_ID + "/update.xml"),
				"<update><ver>99.0</ver><url>http://127.0.0.1/app.apk</url><description>New version</description></update>");
		Settings.isCheckUpdate = true;
		Settings.checkUpdateUrl = server.getUrl() + "/update/" + CLOUD_ID;
		String id = registered(provisionAndOpenTabs());
		idleUntil(() -> notification(SoftphoneApplication.NOTIFICATION_NEW_UPDATE_ID) != null);
		assertEquals("New version", shadowOf(notification(SoftphoneApplication.NOTIFICATION_NEW_UPDATE_ID)).getContentText());

		// Voicemail: not in the foreground; in the background only when the account pushes
		// voicemail or keeps awake.
		SoftphoneApplication.sAppContext.keepAwake.set("always");
		Instance.Remote.setVoicemail(id, 1, "*97");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID));
		// Home: the tabs pause and stop, and the app goes to the background.
		tabsController.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Keep-awake is now cleared in the background, so no voicemail notification is posted.
		SoftphoneApplication.sAppContext.keepAwake.set("");
		Instance.Remote.setVoicemail(id, 2, "*97");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID));
		// Back to the tabs, then Home again.
		tabsController.restart().resume().pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// The app is in the background with keep-awake set again, so a voicemail count of 3 is
		// notified; a count of 0 then removes the notification.
		SoftphoneApplication.sAppContext.keepAwake.set("always");
		Instance.Remote.setVoicemail(id, 3, "*97");
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(notification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID));
		Instance.Remote.setVoicemail(id, 0, "*97");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID));

		// A call in that the other party gives up: the missed call notice.
		String call = Instance.Remote.callIn(id, "300");
		shadowOf(Looper.getMainLooper()).idle();
		Instance.Remote.hangUp(call);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("300", shadowOf(notification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID)).getContentTitle());
		assertEquals(1, SoftphoneApplication.sAppContext.missedCount.get().intValue());
	}

	/**
	 * Waits for the one account to load and then to register, and returns its id.
	 */
	private static String registered(MainTabActivity tabs) {
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		String id = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(id) == RegistrationState.Registered);
		return id;
	}

	/** The push service hands the intent to the app's receiver, which runs the intent service. */
	private void push(Intent intent) {
		// Only the push service holds the permission the receiver asks of its senders.
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// setPackage limits the broadcast to this app's receivers.
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// Skips any other started services until GCMIntentService's intent is found; the assertion
		// fails if the queue runs out first.
		Intent service;
		do {
			service = shadowOf(app).getNextStartedService();
			assertNotNull(service);
		} while (!GCMIntentService.class.getName().equals(service.getComponent().getClassName()));
		// Robolectric does not run a started service by itself, so the service is built with the
		// recorded intent and started here with flags 0 and start id 1.
		Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
	}

	/**
	 * Connected and disconnected are both reported as Wi-Fi. The broadcast and the idle let the
	 * app's connectivity receiver react before the caller checks.
	 */
	private void setNetwork(boolean on) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(on
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The system's new outgoing call; returns the number the call goes on with (null: held back). */
	private String dialNatively(String number) {
		// A one-element array, so the anonymous final receiver can hand the result out.
		String[] result = new String[1];
		// The ordered broadcast starts with the number as result data, and the app's receivers may
		// change it. The final receiver runs last and reads what is left: the number means the
		// call goes on, null means it was held back.
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
				new android.content.BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						result[0] = getResultData();
					}
				}, null, Activity.RESULT_OK, number, null);
		// The ordered broadcast is only delivered while the main looper idles, so the result is
		// read after this.
		shadowOf(Looper.getMainLooper()).idle();
		return result[0];
	}

	/**
	 * Returns the notification posted under the given id, or null if there is none.
	 */
	private android.app.Notification notification(int id) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}
}
