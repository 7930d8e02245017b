package cz.dorvezo.softphone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cloud.ProvisioningServer;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.theme.ui.ThemeRequestActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import host.ContactsProvider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, against the local provisioning server (stubs/robolectric/cloud),
 * which serves the cloud id "demo" with the account alice/secret.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final String CLOUD_ID = "demo";
	protected static final String USERNAME = "alice";
	protected static final String PASSWORD = "secret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected ProvisioningServer server;
	protected File serverRoot;

	@Before
	public void startServer() throws Exception {
		// Application statics outlive one test in Robolectric's sandbox: a new Application starts
		// the app anew, and registers its message listener anew.
		Field running = SoftphoneApplication.class.getDeclaredField("sRunning");
		running.setAccessible(true);
		// Otherwise the new Application would find the app marked as running.
		running.set(null, false);
		Field listeners = Softphone.class.getDeclaredField("sIncomingMessageListeners");
		listeners.setAccessible(true);
		((java.util.List<?>) listeners.get(null)).clear();
		// The device's contacts provider, empty as on a new device.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

		serverRoot = tmp.newFolder("cloud");
		File cloud = new File(serverRoot, CLOUD_ID);
		new File(cloud, "accounts").mkdirs();
		write(new File(cloud, "provisioning.xml"), "<provisioning>"
				+ "<initialProvisioningUrl>/account</initialProvisioningUrl>"
				+ "</provisioning>");
		write(new File(cloud, "accounts/" + USERNAME + ".xml"), "<account><title>Alice</title><username>" + USERNAME
				+ "</username><password>" + PASSWORD + "</password><host>127.0.0.1</host></account>");
		// The cloud's theme: the default theme's files, zipped.
		File theme = new File("assets/theme");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cloud, "theme.zip")))) {
			for (Path path : Files.walk(theme.toPath()).filter(Files::isRegularFile).toArray(Path[]::new)) {
				// Entry names are relative to assets/theme, so the theme's files sit at the zip's
				// root.
				zip.putNextEntry(new ZipEntry(theme.toPath().relativize(path).toString()));
				zip.write(Files.readAllBytes(path));
				zip.closeEntry();
			}
		}
		server = new ProvisioningServer(serverRoot).start(0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds (background tasks run meanwhile). */
	protected static void idleUntil(BooleanSupplier condition) {
		// Fails after 15 seconds. A condition that already holds returns at once, without idling.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				// Background threads post their results to the main looper. The pause gives them
				// time before the next idle.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The main tabs opened by provisionAndOpenTabs: pausing and stopping them is leaving the app with Home. */
	protected static ActivityController<? extends Activity> tabsController;

	/** Launches an activity as Android does: one that finishes in onCreate is not resumed. */
	protected static <T extends Activity> T launch(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		T activity = (T) launchController(intent).get();
		return activity;
	}

	protected static ActivityController<? extends Activity> launchController(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		// An activity that finished in onCreate is left created only, as Android does not start or
		// resume it.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		// Runs whatever the lifecycle calls posted before the activity is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The launcher's intent, from the manifest. */
	protected static Intent launcherIntent() {
		android.content.Context app = RuntimeEnvironment.getApplication();
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/** Starts the app with no provisioning: the launcher hands over to the first-start screen. */
	protected static ThemeRequestActivity openFirstStart() throws Exception {
		Activity launcher = launch(launcherIntent());
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("the launcher opens the first-start screen", next);
		return launch(next);
	}

	protected static void submit(ThemeRequestActivity activity, String cloudId, String username, String password) {
		// The first field takes "username@cloud id" (or the cloud id alone), the second the password.
		((EditText) activity.findViewById(R.id.username)).setText(username == null ? cloudId : username + "@" + cloudId);
		((EditText) activity.findViewById(R.id.password)).setText(password == null ? "" : password);
		activity.findViewById(R.id.submit).performClick();
	}

	/** First start through the server, then the main tabs that the first-start screen opens. */
	protected static MainTabActivity provisionAndOpenTabs() throws Exception {
		ThemeRequestActivity request = openFirstStart();
		submit(request, CLOUD_ID, USERNAME, PASSWORD);
		// The screen finishes only after the server round trip, so the looper runs with background
		// work until then.
		idleUntil(request::isFinishing);
		Intent tabs = shadowOf(request).getNextStartedActivity();
		assertNotNull(tabs);
		tabsController = launchController(tabs);
		MainTabActivity main = (MainTabActivity) tabsController.get();
		// The main tabs ask for the EULA until the user agrees.
		Intent eula = shadowOf((Activity) main).getNextStartedActivity();
		assertNotNull("the EULA is asked", eula);
		Activity eulaActivity = launch(eula);
		eulaActivity.findViewById(R.id.eula_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Adds a contact as an address book app does: a raw contact, its name and its number. */
	protected static void contact(String name, String number) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The new raw contact's id comes from the returned URI, and each data row links to it
		// through RAW_CONTACT_ID.
		long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		resolver.insert(Data.CONTENT_URI, values);
		// A null number adds a contact with a name only.
		if (number != null) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, raw);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, number);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
			resolver.insert(Data.CONTENT_URI, values);
		}
	}

	protected static View view(Activity activity, int id) {
		return activity.findViewById(id);
	}
}
