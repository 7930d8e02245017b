/*
 * Runs the first-start flow and the main tabs of the app under Robolectric, against the local
 * provisioning server held by the base class. Provisioning is tested on the happy path and through
 * each error dialog, ending with a QR code fed to the scanner as a synthetic camera frame. Later
 * tests check tab captions, badges, the status notification's icon, the options menu and the reset
 * back to the first-start screen. The helpers poll through idleUntil because registration,
 * downloads and notifications complete on later main-looper turns.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cloud.ProvisioningServer;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.qrcode.QRCodePreview;
import cz.dorvezo.softphone.settings.ui.ResetActivity;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FirstStartTest extends AppTestBase {

	@Test
	public void provisioningOpensTheTabsWithTheAccountRegisteredAndARestartGoesStraightThere() throws Exception {
		MainTabActivity tabs = provisionAndOpenTabs();
		// The provisioned account must register before its settings are read; username is the
		// child value set by provisioning.
		String id = registeredAccount();
		assertEquals(USERNAME, Instance.Registration.findAccount(id).getChildValue("username"));
		// A successful first start leaves the downloaded provisioning file in the app's private
		// data directory.
		assertTrue(new File(dataDir(), ThemeRequestActivity.PROVISIONING_XML).exists());
		// Five tabs: quick dial, history, dialer, contacts and SMS, in the order the caption test
		// below checks them.
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertFalse(tabs.isFinishing());

		// A restart: the launcher shows the tabs, with neither the first-start screen nor the EULA.
		ActivityController<? extends Activity> controller = launchController(launcherIntent().putExtra("SMS", true));
		Activity again = controller.get();
		assertTrue(again instanceof MainTabActivity);
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
		// Asked for the messages, the tabs open them once, not again when the user comes back.
		TabHost host = ((MainTabActivity) again).getTabHost();
		assertEquals(MainTabActivity.TAB_INDEX_SMS, host.getCurrentTab());
		host.setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		// Pause and resume run the lifecycle again with the same intent; staying on the dialer
		// shows that the extra is acted on only once.
		controller.pause().resume();
		assertEquals(MainTabActivity.TAB_INDEX_DIALER, host.getCurrentTab());
	}

	@Test
	public void firstStartErrorsAndTheQrCode() throws Exception {
		// The broken server path serves a provisioning document cut off before its closing tags,
		// so downloading it must end in the XML error.
		new File(serverRoot, "broken").mkdirs();
		write(new File(serverRoot, "broken/provisioning.xml"), "<provisioning><initialProvisioningUrl>/account");
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// A back camera lets the first-start screen offer the QR control; the camera is removed
		// and added again further down.
		ShadowCamera.addCameraInfo(0, back);
		// Every media source gets an empty MediaInfo, so the shadow MediaPlayer accepts whatever
		// the app plays instead of failing on an unknown source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ThemeRequestActivity request = openFirstStart();
		Context app = RuntimeEnvironment.getApplication();

		// With empty fields the submit button is disabled. Each submit below then hits one
		// failure, in this order: blank fields, a refused password, an unknown cloud id, the
		// truncated document, and no network.
		assertFalse("nothing to submit yet", view(request, R.id.submit).isEnabled());
		submit(request, " ", null, null);
		expectDialog(request, app.getString(R.string.please_fill_all));
		submit(request, CLOUD_ID, USERNAME, "wrong");
		expectDialog(request, ProvisioningServer.REFUSED_MESSAGE);
		submit(request, "nosuch", USERNAME, PASSWORD);
		expectDialog(request, app.getString(R.string.download_not_found));
		submit(request, "broken", USERNAME, PASSWORD);
		expectDialog(request, app.getString(R.string.download_xml_error));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the connectivity check fail. The saved NetworkInfo is put
		// back afterwards so the QR submission can download.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		submit(request, CLOUD_ID, USERNAME, PASSWORD);
		expectDialog(request, app.getString(R.string.no_network_connection));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		assertFalse(request.isFinishing());
		// None of the failures finished the screen or wrote the provisioning file.
		assertFalse(new File(dataDir(), ThemeRequestActivity.PROVISIONING_XML).exists());

		// The camera went away since the screen showed the QR control: the scanner just closes.
		ShadowCamera.clearCameraInfo();
		// The scanner is launched from the recorded intent and finishes right away, because no
		// camera is listed.
		view(request, R.id.scan_qr_code).performClick();
		assertTrue(launch(shadowOf(request).getNextStartedActivity()).isFinishing());
		ShadowCamera.addCameraInfo(0, back);

		// The QR code fills the same fields and submits them.
		view(request, R.id.scan_qr_code).performClick();
		QRCodeActivity scanner = launch(shadowOf(request).getNextStartedActivity());
		QRCodePreview preview = (QRCodePreview) ((ViewGroup) view(scanner, R.id.cameraPreview)).getChildAt(0);
		// A 640×480 surface change lets the scanner open the camera and start its preview. The
		// test then reaches the camera through the private mCamera field to learn the preview size
		// the frame must match.
		shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		Field field = QRCodeActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(scanner);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The scanned text carries the username, password and cloud id; the first-start screen
		// shows username@cloudid in its username field.
		String code = "csc:" + USERNAME + ":" + PASSWORD + "@" + CLOUD_ID;
		byte[] frame = qrFrame(code, size.width, size.height);
		// Delivering one frame decodes the code and hands it to the first-start screen.
		shadowOf(camera).invokePreviewCallback(frame);
		assertEquals(USERNAME + "@" + CLOUD_ID, ((EditText) view(request, R.id.username)).getText().toString());
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (IllegalStateException e) {
			// Robolectric finishes the receiver's broadcast twice when the receiver (QrReceiver)
			// also takes the result of the broadcast it sends; the app's part has run.
			assertEquals("Broadcast already finished", e.getMessage());
		}
		// Provisioning then runs with the scanned values and, once done, finishes the first-start
		// screen and leaves the provisioning file behind.
		idleUntil(request::isFinishing);
		assertTrue(new File(dataDir(), ThemeRequestActivity.PROVISIONING_XML).exists());
		// The code taken, the next frame closes the scanner with the code as its result.
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(scanner.isFinishing());
		assertEquals(code, shadowOf(scanner).getResultIntent().getStringExtra(QRCodeActivity.QRCODE_RESULT));
	}

	@Test
	public void mainTabsCaptionsBadgesBackToCallNotificationAndMenu() throws Exception {
		// A new process shows the test-build notice once.
		Field shown = MainTabActivity.class.getDeclaredField("testBuildShown");
		shown.setAccessible(true);
		// Setting the static flag to false makes the test-build toast appear for this test, even
		// if an earlier test in the same JVM already showed it.
		shown.set(null, false);
		// The user's saved preferences: status notifications on, exit confirmed.
		SoftphoneApplication.sAppContext.notificationsEnabled.set(true);
		// Both settings are set before the tabs open: notifications enable the status notification
		// whose icon is polled below, and confirmExit makes the exit item ask first.
		SoftphoneApplication.sAppContext.confirmExit.set(true);
		MainTabActivity tabs = provisionAndOpenTabs();
		String id = registeredAccount();
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(ShadowToast.showedToast(app.getString(R.string.test_build)));

		// The captions are checked in tab index order, from 0 to 4.
		int[] captions = { R.string.quick_dial, R.string.history, R.string.dialer, R.string.contacts, R.string.sms };
		for (int i = 0; i < captions.length; i++) {
			assertEquals(app.getString(captions[i]), ((TextView) tabs.getTabView(i).findViewById(R.id.text)).getText().toString());
		}

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// icon returns 0 while no notification with id 0 exists, so the wait lasts until the
		// registered-state icon is posted.
		idleUntil(() -> icon(notifications) == R.drawable.ico_inout);

		// A call that rings out unanswered: the back-to-call bar meanwhile, then a missed call.
		View backToCall = view(tabs, R.id.back_to_call);
		assertEquals(View.GONE, backToCall.getVisibility());
		// callIn rings the account from 1234. Hanging up before any answer leaves a missed call,
		// so the history badge shows 1.
		String call = Instance.Remote.callIn(id, "1234");
		idleUntil(() -> backToCall.getVisibility() == View.VISIBLE);
		Instance.Remote.hangUp(call);
		idleUntil(() -> backToCall.getVisibility() == View.GONE);
		assertBadge(tabs, MainTabActivity.TAB_INDEX_HISTORY, "1");
		// An incoming message raises the SMS tab's badge to 1.
		Instance.Remote.sendMessage(id, "5678", "Hello");
		assertBadge(tabs, MainTabActivity.TAB_INDEX_SMS, "1");

		// The notification's icon follows the registration state: without network, the error icon.
		Instance.Remote.setNetwork(Network.NoneAvailable);
		// Dropping the network switches the icon to the error drawable; WiFi brings back the
		// in-out icon.
		idleUntil(() -> icon(notifications) == R.drawable.ico_err);
		Instance.Remote.setNetwork(Network.WiFi);
		idleUntil(() -> icon(notifications) == R.drawable.ico_inout);

		// The options menu: settings opens; exit asks first.
		Activity dialer = tabs.getLocalActivityManager().getActivity(MainTabActivity.TAB_ID_DIALER);
		shadowOf(dialer).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf((Activity) tabs).getNextStartedActivity();
		assertEquals(SettingsFormActivity.class.getName(), settings.getComponent().getClassName());
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_exit);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.really_exit), shadowOf(confirm).getTitle().toString());
		assertFalse(tabs.isFinishing());
		// The positive button confirms the exit. After the looper runs the posted work, the tabs
		// finish and the app-exit flag is set.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tabs.isFinishing());
		assertTrue(Util.isAppExit());
	}

	@Test
	public void resetWipesProvisioningAndAccountsAndReturnsToTheFirstStart() throws Exception {
		MainTabActivity tabs = provisionAndOpenTabs();
		registeredAccount();
		Activity dialer = tabs.getLocalActivityManager().getActivity(MainTabActivity.TAB_ID_DIALER);
		shadowOf(dialer).clickMenuItem(R.id.menu_settings);
		// Settings is launched from the intent recorded by the menu click; its Reset entry is then
		// clicked by its visible text.
		Activity settings = launch(shadowOf((Activity) tabs).getNextStartedActivity());
		clickText(settings.getWindow().getDecorView(), "Reset");
		Intent reset = shadowOf(settings).getNextStartedActivity();
		assertEquals(ResetActivity.class.getName(), reset.getComponent().getClassName());
		launch(reset);
		// Confirming the reset dialog and idling lets the wipe finish before the checks run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, Instance.Registration.getAccountCount());
		assertFalse(new File(dataDir(), ThemeRequestActivity.PROVISIONING_XML).exists());
		assertTrue(tabs.isFinishing());
		// The first-start screen can be opened again after the wipe.
		assertNotNull(openFirstStart());
	}

	private static String registeredAccount() {
		// Waits for exactly one account, then for that account's Registered state, and returns its
		// id; provisioning must have run first.
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		String id = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(id) == RegistrationState.Registered);
		return id;
	}

	private static File dataDir() {
		// getDir uses the same directory name the first-start screen uses, so this points at where
		// the provisioning file is written.
		return RuntimeEnvironment.getApplication().getDir(ThemeRequestActivity.DATA_DIR, Context.MODE_PRIVATE);
	}

	/** Waits for the error dialog with the text, then closes it as the user does. */
	private static void expectDialog(Activity request, String message) {
		// Polls until the newest dialog is showing with the expected message; String.valueOf turns
		// a null message into a string rather than throwing.
		idleUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Robolectric prepares a managed dialog only when it creates it (Android on each show):
		// dropping the error dialog (ThemeRequestActivity.DIALOG_ERROR_PROVISIONING) shows the next
		// error's text.
		request.removeDialog(1007);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int icon(NotificationManager manager) {
		// Id 0 is the notification whose icon the tests follow. A missing notification yields 0,
		// which the waits treat as not yet matching.
		Notification notification = shadowOf(manager).getNotification(0);
		return notification == null ? 0 : notification.icon;
	}

	private static void assertBadge(MainTabActivity tabs, int tab, String count) {
		TextView badge = (TextView) tabs.getTabView(tab).findViewById(R.id.count);
		// Badges update on later looper turns, so this waits until the badge is visible and shows
		// the expected count.
		idleUntil(() -> badge.getVisibility() == View.VISIBLE && count.equals(badge.getText().toString()));
	}

	private static void clickText(View view, String text) {
		// A TextView whose text equals the target is a hit; contentEquals compares any
		// CharSequence, spanned or not.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			View row = view;
			// Walks up to the nearest ancestor with a click listener, stopping at the window's
			// root, whose parent is not a View, and clicks that view.
			while (!row.hasOnClickListeners() && row.getParent() instanceof View) {
				row = (View) row.getParent();
			}
			row.performClick();
			return;
		}
		// Otherwise the search continues depth-first through every child.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clickText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** A camera frame (greyscale, Y800) showing the QR code of the text. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// The writer scales the code to fill the whole frame.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		// The buffer is sized as a YUV 4:2:0 frame: width*height luma bytes plus half as many
		// again. For example, 640×480 gives 307200 luma bytes and 460800 in all. Only the luma
		// part is filled; the rest stays 0.
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Row-major luma: the byte for pixel (x, y) sits at y*width + x. Dark modules
				// become 0 and light ones 255.
				frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}
}
