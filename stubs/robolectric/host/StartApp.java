/*
 * The host's part of a start: stands in for an Android device launching the app. Robolectric creates
 * the Application named by the manifest, then the launcher activity, and follows the activities it
 * starts; the program prints the texts on the screen and writes a screenshot to target/screen.png.
 * The device's contacts provider (ContactsProvider) is there, empty as on a new device, and so is
 * its back camera.
 * Not a test. Run it with: mvn -q test-compile exec:java
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.FileOutputStream;

public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Device.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Device {

		@Test
		public void start() throws Exception {
			android.content.Context app = RuntimeEnvironment.getApplication();
			Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
			ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
			Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Activity activity = null;
			// Follow the activities the app starts, as the system would, until it settles.
			for (int i = 0; intent != null && i < 10; i++) {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				// The previous activity stays resumed here; a device would pause and stop it.
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
				// As Android does, an activity that finishes in onCreate is not started or resumed.
				if (!controller.get().isFinishing()) {
					controller.start().postCreate(null).resume().visible();
				}
				activity = controller.get();
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				intent = Shadows.shadowOf(activity).getNextStartedActivity();
				// An intent without a component is dropped; a device would resolve it to an
				// activity.
				if (intent != null && intent.getComponent() == null) {
					intent = null;
				}
			}
			View root = activity.getWindow().getDecorView();
			System.out.println("Screen: " + activity.getClass().getName());
			printTexts(root);
			int w = root.getWidth() > 0 ? root.getWidth() : 480;
			int h = root.getHeight() > 0 ? root.getHeight() : 800;
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/screen.png");
		}

		private static void printTexts(View view) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof TextView) {
				TextView text = (TextView) view;
				CharSequence value = text.getText().length() > 0 ? text.getText() : text.getHint();
				if (value != null && value.length() > 0) {
					System.out.println("  " + value);
				}
			}
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					printTexts(group.getChildAt(i));
				}
			}
		}
	}
}
