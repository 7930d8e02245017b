/*
 * Tests the quick dial tab in both of its views, buttons and list. The tests add entries through
 * the editor, including a camera photo that is then cropped, call an entry by tapping it, rename,
 * swap two entries by dragging, delete by dragging to the top, add from the dialer, delete in the
 * editor, and check that entries survive a relaunch. start() registers the account and shows the
 * tab. Helpers switch views through the options menu and dispatch real touch sequences through the
 * window. Each editor round trip hands the editor's result back to the requesting activity with
 * receiveResult, because the activities are built separately. quickDial must be reassigned
 * whenever the tab is shown anew or the tabs are relaunched.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

import cz.dorvezo.components.RoundedBitmapDrawable;
import cz.dorvezo.components.TextWithSwKeyboardLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.CropImageActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.module.quickdial.ui.QuickDialEditActivity;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuickDialTest extends AppTestBase {

	private MainTabActivity tabs;
	/**
	 * The quick dial tab's activity used by all helpers; it is set by start() and reassigned after
	 * the tabs change.
	 */
	private QuickDialActivity quickDial;

	private void start() throws Exception {
		tabs = provisionAndOpenTabs();
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		String account = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(account) == RegistrationState.Registered);
		// Waits for one account and its registration before showing the quick dial tab.
		quickDial = (QuickDialActivity) showTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
	}

	private Activity showTab(int index) {
		tabs.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getCurrentActivity();
	}

	/**
	 * Clicks the options menu item with this id and idles, so the view switch or mode change has
	 * taken effect before the next step.
	 */
	private void menu(int id) {
		shadowOf(quickDial).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A touch event at the point (screen coordinates), dispatched from the window as the device does. */
	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		tabs.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Returns the view's centre in screen coordinates. For example, a view at (0, 100) that is 80
	 * by 60 gives (40, 130).
	 */
	private static int[] middle(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new int[] { at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2 };
	}

	/** Presses the table cell long enough to lift it, then moves it to the point and lets go. */
	private void drag(View cell, int x, int y) throws Exception {
		// Starts from the cell's centre, then holds before any move so the hold counts as a lift.
		int[] from = middle(cell);
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		Thread.sleep(200); // the table lifts a cell held longer than 150 ms (wall clock)
		touch(MotionEvent.ACTION_MOVE, from[0], from[1]);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// Idling after the release runs what the drop posted, such as the swap or the delete
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Looks up a view by id inside the drag layer; the tests pass 0, 1 and 2, and name(0) reads
	 * the first button's label.
	 */
	private View cell(int id) {
		return quickDial.findViewById(R.id.quick_drag_layer).findViewById(id);
	}

	private String name(int id) {
		return ((TextView) cell(id).findViewById(R.id.name)).getText().toString();
	}

	/**
	 * Returns the list row at this child index of the list container.
	 */
	private ViewGroup row(int index) {
		return (ViewGroup) ((ViewGroup) quickDial.findViewById(R.id.quick_dial_listview)).getChildAt(index);
	}

	/** Opens the editor the activity started. */
	private static Intent editor(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(QuickDialEditActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Types into the editor, saves, and hands the result back to the activity that asked. */
	private static void save(Activity to, Intent request, QuickDialEditActivity editor, String name, String number) {
		((EditText) editor.findViewById(R.id.name_edit)).setText(name);
		((EditText) editor.findViewById(R.id.number_edit)).setText(number);
		// Saving finishes the editor; its result code and intent are then handed to the requesting
		// activity, and the idle lets the list refresh.
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		assertTrue(editor.isFinishing());
		shadowOf(to).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Adds an entry through the list's add row (edit mode). */
	private void add(String name, String number) throws Exception {
		// The add row exists only in the list's edit mode, so callers switch to the list and to
		// edit mode first.
		quickDial.findViewById(R.id.layout_add).performClick();
		Intent request = editor(quickDial);
		save(quickDial, request, launch(request), name, number);
	}

	@Test
	public void addTwoEntriesOneWithACroppedPhotoAndCallOne() throws Exception {
		start();
		// the buttons first; a long press let go in the gap before the third one opens nothing
		assertTrue(cell(0).isShown());
		int[] third = middle(cell(2));
		// One pixel left of the third cell's left edge. For example, a centre at x=200 with a
		// width of 100 gives 149.
		int gap = third[0] - cell(2).getWidth() / 2 - 1;
		touch(MotionEvent.ACTION_DOWN, gap, third[1]);
		// Holds longer than the long-press timeout; a release in the gap must still start nothing.
		Thread.sleep(ViewConfiguration.getLongPressTimeout() + 50);
		touch(MotionEvent.ACTION_UP, gap, third[1]);
		assertNull(shadowOf(quickDial).getNextStartedActivity());
		// the list, in edit mode, has the add row
		menu(R.string.list_view);
		menu(R.id.menu_edit);
		add("Bob", "5551234");
		quickDial.findViewById(R.id.layout_add).performClick();
		Intent request = editor(quickDial);
		// With one entry already stored, the new entry is given id 1.
		assertEquals(1, QuickDialItem.getFromIntent(request).getId());
		QuickDialEditActivity editor = launch(request);
		// take a photo, then crop it
		editor.findViewById(R.id.photo).performClick();
		// The first item of the photo dialog starts the camera, as the intent check below
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// Returns a 200 by 200 red bitmap in the "data" extra as the camera's result; the editor
		// then starts the crop screen.
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		Intent cropRequest = shadowOf(editor).getNextStartedActivity();
		CropImageActivity crop = launch(cropRequest);
		View image = crop.findViewById(R.id.crop_image_img);
		// Draws the crop view onto a canvas of its own size, so it renders the picture before the
		// crop is confirmed.
		image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
		crop.findViewById(R.id.crop_image_ok).performClick();
		// The crop result is handed back with no data intent, only the result code.
		shadowOf(editor).receiveResult(cropRequest, shadowOf(crop).getResultCode(), null);
		// a picture that is gone draws and crops nothing
		CropImageActivity gone = launch(new Intent(crop, CropImageActivity.class)
				.putExtra(CropImageActivity.INTENT_EXTRA_URI, Uri.fromFile(new File(tmp.getRoot(), "gone.jpg"))));
		View none = gone.findViewById(R.id.crop_image_img);
		none.draw(new Canvas(Bitmap.createBitmap(none.getWidth(), none.getHeight(), Bitmap.Config.ARGB_8888)));
		gone.findViewById(R.id.crop_image_ok).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(gone).getResultCode());
		// Saves under the request from the second add, so the entry goes into slot 1.
		save(quickDial, request, editor, "Carol", "5559876");
		assertEquals(2, ((ViewGroup) quickDial.findViewById(R.id.quick_dial_listview)).getChildCount());

		// the buttons show both, Carol with her photo
		menu(R.id.menu_cancel_edit);
		menu(R.string.buttons);
		assertEquals("Bob", name(0));
		assertEquals("Carol", name(1));
		// The second button shows its photo as a rounded drawable. The stored photo's centre pixel
		// is still red, so the crop kept the picture.
		assertTrue(cell(1).findViewById(R.id.photo).getBackground() instanceof RoundedBitmapDrawable);
		Bitmap photo = QuickDialUtil.loadPhoto(quickDial, 1);
		assertEquals(Color.RED, photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2));

		// a tap on an entry calls it
		int[] bob = middle(cell(0));
		touch(MotionEvent.ACTION_DOWN, bob[0], bob[1]);
		touch(MotionEvent.ACTION_UP, bob[0], bob[1]);
		// Idles one second of looper time so the posted click handling runs and starts the call
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent callScreen = shadowOf(quickDial).getNextStartedActivity();
		assertEquals("cz.dorvezo.module.dial.ui.CallActivity", callScreen.getComponent().getClassName());
		// The call screen names the call by id; the engine's callee for it is the first entry's
		// number.
		assertEquals("5551234", Instance.Calls.getCallee(callScreen.getStringExtra("callId")).canonical());
	}

	@Test
	public void renameReorderDeleteAndKeepAfterRestart() throws Exception {
		start();
		menu(R.string.list_view);
		menu(R.id.menu_edit);
		add("Bob", "5551234");
		add("Carol", "5559876");
		// without a number nothing is added
		add("Nobody", "");
		assertEquals(2, QuickDialUtil.load(quickDial).size());
		assertEquals(2, ((ViewGroup) quickDial.findViewById(R.id.quick_dial_listview)).getChildCount());

		// rename Carol through her row's edit button
		menu(R.id.menu_cancel_edit);
		// The last child of a list row is its edit button, which opens the editor outside edit
		// mode.
		View edit = row(1).getChildAt(row(1).getChildCount() - 1);
		edit.performClick();
		Intent request = editor(quickDial);
		save(quickDial, request, launch(request), "Caroline", "5559876");

		// in the buttons' edit mode, drag Caroline onto the first button: the two swap
		menu(R.string.buttons);
		menu(R.id.menu_edit);
		int[] first = middle(cell(0));
		// Dragging the second cell onto the first cell's centre swaps the two entries.
		drag(cell(1), first[0], first[1]);
		assertEquals("Caroline", name(0));
		assertEquals("Bob", name(1));

		// dropping Bob on the top of the screen asks to delete him
		View recycle = tabs.findViewById(R.id.layout_recycle);
		// A drop just below the notification bar lands in the recycle area. That area is hidden
		// again after the drop, and a confirmation dialog asks before deleting.
		drag(cell(1), 10, Util.getNotificationBarHeight(quickDial) + 10);
		assertEquals(View.GONE, recycle.getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, QuickDialUtil.load(quickDial).size());

		// adding from the dialer takes the first free slot
		Settings.removeNativeContacts = true;
		try {
			Activity dialer = showTab(MainTabActivity.TAB_INDEX_DIALER);
			((TextWithSwKeyboardLayout) dialer.findViewById(R.id.dial_text)).setText("5550000");
			dialer.findViewById(R.id.dial_button_add).performClick();
			request = editor(dialer);
			// Slot 0 holds the remaining entry, so the dialer's add takes slot 1, the first free
			// one.
			assertEquals(1, QuickDialItem.getFromIntent(request).getId());
			save(dialer, request, launch(request), "Dan", "5550000");
		} finally {
			Settings.removeNativeContacts = false;
		}

		// the editor deletes Dan
		quickDial = (QuickDialActivity) showTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		menu(R.id.menu_cancel_edit);
		menu(R.string.list_view);
		assertEquals(2, ((ViewGroup) quickDial.findViewById(R.id.quick_dial_listview)).getChildCount());
		// Row 1 is the entry added from the dialer; its edit button opens the editor on it.
		row(1).getChildAt(row(1).getChildCount() - 1).performClick();
		request = editor(quickDial);
		QuickDialEditActivity editor = launch(request);
		shadowOf(editor).clickMenuItem(R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		// The deletion result is handed back with no data intent, and the list drops to one row.
		shadowOf(quickDial).receiveResult(request, shadowOf(editor).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewGroup) quickDial.findViewById(R.id.quick_dial_listview)).getChildCount());

		// after a restart, Caroline is still there, first
		tabs = launch(launcherIntent());
		quickDial = (QuickDialActivity) showTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		menu(R.string.buttons);
		assertEquals("Caroline", name(0));
		// The empty second slot keeps its place as an invisible cell instead of being removed.
		assertEquals(View.INVISIBLE, cell(1).getVisibility());
		List<QuickDialItem> items = QuickDialUtil.load(quickDial);
		assertEquals(1, items.size());
		assertEquals("5559876", items.get(0).getCallee().canonical());
	}
}
