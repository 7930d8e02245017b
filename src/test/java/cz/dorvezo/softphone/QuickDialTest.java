package cz.dorvezo.softphone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.quickdial.ui.CropImageActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialEditActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuickDialTest extends AppTestBase {

	private MainTabActivity tabs;

	private QuickDialActivity start() throws Exception {
		tabs = provisionAndOpenTabs();
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		String account = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(account) == RegistrationState.Registered);
		tabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		shadowOf(Looper.getMainLooper()).idle();
		return (QuickDialActivity) tabs.getCurrentActivity();
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}

	private static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static View cell(QuickDialActivity quickDial, int id) {
		return quickDial.findViewById(R.id.quick_drag_layer).findViewById(id);
	}

	private static String name(View cell) {
		return ((TextView) cell.findViewById(R.id.name)).getText().toString();
	}

	/** Opens the editor the tap started; returns the intent that started it. */
	private static Intent edit(QuickDialActivity quickDial, View view) {
		tap(view);
		Intent intent = shadowOf((Activity) quickDial).getNextStartedActivity();
		assertEquals(QuickDialEditActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Types into the editor, saves, and hands the result back to the quick dial tab. */
	private static void save(QuickDialActivity quickDial, Intent request, QuickDialEditActivity editor, String name, String number) {
		((EditText) editor.findViewById(R.id.name_edit)).setText(name);
		((EditText) editor.findViewById(R.id.number_edit)).setText(number);
		shadowOf((Activity) editor).clickMenuItem(R.id.menu_save);
		assertTrue(editor.isFinishing());
		shadowOf((Activity) quickDial).receiveResult(request, shadowOf((Activity) editor).getResultCode(),
				shadowOf((Activity) editor).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addTwoEntriesOneWithACroppedPhotoAndCallOne() throws Exception {
		QuickDialActivity quickDial = start();

		// an empty cell opens the editor for its slot
		Intent request = edit(quickDial, cell(quickDial, 0));
		save(quickDial, request, launch(request), "Bob", "5551234");
		assertEquals("Bob", name(cell(quickDial, 0)));

		request = edit(quickDial, cell(quickDial, 1));
		QuickDialEditActivity editor = launch(request);
		// take a photo, then crop it
		editor.findViewById(R.id.photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf((Activity) editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		shadowOf((Activity) editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		Intent cropRequest = shadowOf((Activity) editor).getNextStartedActivity();
		CropImageActivity crop = launch(cropRequest);
		View image = crop.findViewById(R.id.crop_image_img);
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		crop.findViewById(R.id.crop_image_ok).performClick();
		shadowOf((Activity) editor).receiveResult(cropRequest, shadowOf((Activity) crop).getResultCode(), null);
		save(quickDial, request, editor, "Carol", "5559876");

		View carol = cell(quickDial, 1);
		assertEquals("Carol", name(carol));
		assertTrue(carol.findViewById(R.id.photo).getBackground() instanceof RoundedBitmapDrawable);
		Bitmap photo = QuickDialUtil.loadPhoto(quickDial, 1);
		assertNotNull(photo);
		assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));

		// a tap on an entry calls it
		tap(cell(quickDial, 0));
		Intent callScreen = shadowOf((Activity) quickDial).getNextStartedActivity();
		assertNotNull(callScreen);
		System.out.println("CALL " + callScreen + " " + callScreen.getExtras());
	}
}
