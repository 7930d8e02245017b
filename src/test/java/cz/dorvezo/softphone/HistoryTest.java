/*
 * Exercises the call history of the provisioned app under Robolectric. Calls are placed through
 * the app's own dial path or rung in from the remote side, and then the history list, its detail
 * screen, the recording player and the list query task are checked. start must run first in every
 * test, since it fills the tabs and account fields that call, missedCall and openHistory read.
 * Waits go through idleUntil or looper idles because call states, history rows and playback
 * positions change on later main-looper turns.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Set;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.module.history.data.HistoryListQueryTask;
import cz.dorvezo.module.history.ui.HistoryDetailActivity;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.module.history.ui.RecordingActivity;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestBase {

	/**
	 * Set by start; null until it runs.
	 */
	private MainTabActivity tabs;
	private String account;

	private void start() throws Exception {
		tabs = provisionAndOpenTabs();
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		account = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(account) == RegistrationState.Registered);
	}

	/** Dials the number as the app does; the remote party answers, talks 2 s and hangs up. */
	private String call(String number, boolean record) {
		// Dialing from the tabs records a started call-screen intent, whose callId extra
		// identifies the new call.
		SoftphoneApplication.sInstance.dial(tabs, QuickdialCallEntry.createFromNumber(number), DialActionSet.dialActionSetForSingleTap());
		Intent callScreen = shadowOf((Activity) tabs).getNextStartedActivity();
		String id = callScreen.getStringExtra("callId");
		// The remote side answers only once the call rings, so the wait comes first; recording is
		// switched on after the answer.
		idleUntil(() -> Instance.Calls.getCallState(id) == Call.State.Ringing);
		Instance.Remote.answer(id);
		if (record)
			Instance.Calls.setRecording(id, true);
		// Two seconds of simulated talk give each call a 0:02 duration, which the player test
		// below reads back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Instance.Remote.hangUp(id);
		// Idling after the hang-up lets the history record be written before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	private void missedCall(String number) {
		// The remote side rings in for one second and hangs up unanswered, which leaves a missed
		// call in the history.
		String id = Instance.Remote.callIn(account, number);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Instance.Remote.hangUp(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private HistoryListActivity openHistory(int rows) {
		tabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_HISTORY);
		HistoryListActivity history = (HistoryListActivity) tabs.getCurrentActivity();
		// The list loads asynchronously, so the caller passes the expected row count and the wait
		// ends only when the adapter has that many rows.
		idleUntil(() -> history.mAdapter.getCount() == rows);
		return history;
	}

	private static View row(HistoryListActivity history, int position) {
		// Builds a fresh row view from the adapter instead of reading a visible child, so rows can
		// be read without a layout pass.
		return history.mAdapter.getView(position, null, history.mListView);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	private static int nameColor(View row) {
		return ((TextView) row.findViewById(R.id.name)).getCurrentTextColor();
	}

	/** A tap as the finger gives it; a single tap waits out the double-tap timeout. */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void historyListsCallsNewestFirstWithTheMissedOneMarked() throws Exception {
		start();
		call("1001", false);
		call("1002", false);
		missedCall("1003");
		TextView badge = (TextView) tabs.getTabView(MainTabActivity.TAB_INDEX_HISTORY).findViewById(R.id.count);
		// Only the missed call counts toward the badge: two placed calls plus one missed call give
		// 1.
		assertEquals("1", badge.getText().toString());

		HistoryListActivity history = openHistory(3);
		assertEquals("1003", name(row(history, 0)));
		assertEquals("1002", name(row(history, 1)));
		assertEquals("1001", name(row(history, 2)));
		// The newest row is the missed 1003, drawn in the missed-name color; the answered 1002 is
		// not.
		int missed = history.getResources().getColor(R.color.history_list_name_missed);
		assertEquals(missed, nameColor(row(history, 0)));
		assertNotEquals(missed, nameColor(row(history, 1)));
		// Showing the history clears the missed-calls badge.
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// The row's delete button asks, then removes the record.
		row(history, 1).findViewById(R.id.delete).performClick();
		// After confirming, row 1 (1002) is gone, leaving 1003 and 1001, and the stored history
		// also holds two records.
		confirm();
		idleUntil(() -> history.mAdapter.getCount() == 2);
		assertEquals("1001", name(row(history, 1)));
		assertEquals(2, Call.History.getAllRecords().length);
	}

	@Test
	public void detailCallsBackPlaysTheRecordingAndRemovesTheRecord() throws Exception {
		start();
		call("1001", true);
		call("1002", false);
		HistoryListActivity history = openHistory(2);

		// Row 1 is the older call, 1001, the recorded one; its id is kept to check the removal
		// later.
		long removed = history.mAdapter.getItemId(1);
		history.mListView.performItemClick(row(history, 1), 1, removed);
		Intent open = shadowOf(history).getNextStartedActivity();
		HistoryDetailActivity detail = launch(open);
		ListView rows = detail.getListView();
		assertEquals("call, contact and recording rows", 3, rows.getAdapter().getCount());

		// Touching the call row calls the number back: the call screen opens with it.
		tap(rows.getAdapter().getView(0, null, rows));
		Intent callScreen = shadowOf(detail).getNextStartedActivity();
		assertNotNull("the call screen opens", callScreen);
		String callId = callScreen.getStringExtra("callId");
		// The call back dials the record's number, so the new call's callee is 1001.
		assertEquals("1001", Instance.Calls.getCallee(callId).canonical());
		Activity call = launch(callScreen);
		assertEquals("1001", ((TextView) call.findViewById(R.id.call_item_name)).getText().toString());
		// Hanging up the call back adds a third record, which the reloaded list shows on top.
		Instance.Remote.hangUp(callId);
		shadowOf(Looper.getMainLooper()).idle();

		// The recording row opens the player: play, the position moves, stop.
		rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
		Activity player = launch(shadowOf(detail).getNextStartedActivity());
		TextView position = (TextView) player.findViewById(R.id.recording_position);
		TextView play = (TextView) player.findViewById(R.id.recording_play);
		// The two seconds of talk from call show as 0:02.
		assertEquals("0:02", ((TextView) player.findViewById(R.id.recording_duration)).getText().toString());
		play.performClick();
		assertTrue(JNI.isPlaybackFile());
		// After 1.1 s of playing, the position label reaches 0:01. The second click stops
		// playback, and the label returns to Play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		idleUntil(() -> "0:01".equals(position.getText().toString()));
		play.performClick();
		assertFalse(JNI.isPlaybackFile());
		assertEquals(player.getString(R.string.play), play.getText().toString());

		// The detail's menu removes the record; the list drops it.
		shadowOf(detail).clickMenuItem(R.id.menu_remove_history);
		confirm();
		assertTrue(detail.isFinishing());
		// The test hands the finished detail's result code to the list through receiveResult, as a
		// return to the list would.
		shadowOf(history).receiveResult(open, shadowOf(detail).getResultCode(), null);
		// The list is loaded anew: the call back is on top, the removed record gone.
		idleUntil(() -> history.mAdapter.getCount() == 2 && history.mAdapter.getItemId(1) != removed);
		assertNull(Call.History.getRecord(removed));
		assertEquals("1001", name(row(history, 0)));
		assertEquals("1002", name(row(history, 1)));
	}

	private static Call.History.Record dated(long date) {
		// A record with only its date set, for the comparator checks.
		Call.History.Record record = new Call.History.Record();
		record.date = date;
		return record;
	}

	@Test
	public void queryTaskSortsNewestFirstAndMergesChangesOnReturn() throws Exception {
		start();
		call("1001", false);
		HistoryListActivity history = openHistory(1);

		// Newest first, also where the dates differ by more than an int holds.
		HistoryListQueryTask task = new HistoryListQueryTask(history);
		assertTrue(task.compare(dated(200), dated(100)) < 0);
		// 1L << 40 ms lies beyond the int range, and the older date 0 must still sort after it.
		assertTrue(task.compare(dated(0), dated(1L << 40)) > 0);
		assertEquals(0, task.compare(dated(100), dated(100)));

		// Back on the tab after more calls, the changed records are merged in (no full reload).
		tabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		call("1002", true);
		call("1003", false);
		// The title is changed only in the adapter's copy. A full reload would show the number
		// again, so a row still reading kept shows that changes were merged in.
		history.mAdapter.getItem(0).title = "kept";
		openHistory(3);
		assertEquals("1003", name(row(history, 0)));
		assertEquals("1002", name(row(history, 1)));
		// Row 2 is the 1001 call, pushed down by the two newer calls yet still showing kept.
		assertEquals("kept", name(row(history, 2)));

		// A record that changed replaces its row rather than adding one.
		tabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_DIALER);
		long id = history.mAdapter.getItemId(1);
		// After deleteRecord with true, the test expects the row to stay and only its recording
		// field to become empty.
		Call.History.deleteRecord(id, true);
		openHistory(3);
		idleUntil(() -> "".equals(history.mAdapter.getItem(1).recording));
		assertEquals(3, history.mAdapter.getCount());
		assertEquals("kept", name(row(history, 2)));
	}

	@Test
	public void detailWithoutNativeContactsDeletesTheRecording() throws Exception {
		start();
		call("1001", true);
		long id = Call.History.getAllRecords()[0].id;
		// The static setting reaches every later screen, so the finally block sets it back for the
		// other tests.
		Settings.removeNativeContacts = true;
		try {
			HistoryDetailActivity detail = launch(new Intent(tabs, HistoryDetailActivity.class)
					.putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, id));
			// Without native contacts the contact row is left out, leaving only the call and
			// recording rows.
			assertEquals("call and recording rows", 2, detail.getListAdapter().getCount());
			shadowOf(detail).clickMenuItem(R.id.menu_delete_recording);
			confirm();
			assertEquals(1, detail.getListAdapter().getCount());
			// Deleting the recording removes its row and empties the record's recording path.
			assertEquals("", Call.History.getRecord(id).recording);
		} finally {
			Settings.removeNativeContacts = false;
		}
	}

	@Test
	public void playerSeeksInALargeRecordingAndStopsItsTimerWhenClosed() throws Exception {
		// 30 MB of mono sound data at 16000 bytes a second (a sparse file)
		File wav = tmp.newFile("large.wav");
		// The 44-byte header follows the standard WAV layout. The RIFF size of 30000036 is the
		// file length minus 8. Next comes a 16-byte PCM fmt chunk: 1 channel, 8000 samples a
		// second, 16000 bytes a second, 2-byte blocks and 16 bits. Last is a data chunk of
		// 30000000 bytes.
		ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		head.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(30000036).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
				.putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(30000000);
		try (RandomAccessFile file = new RandomAccessFile(wav, "rw")) {
			file.write(head.array());
			// setLength extends the file to 30000044 bytes without writing the sound bytes.
			file.setLength(30000044);
		}
		// Records the threads alive before the player opens, so any Timer thread it starts can be
		// told apart afterwards.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<? extends Activity> controller = launchController(new Intent(RuntimeEnvironment.getApplication(),
				RecordingActivity.class).putExtra(RecordingActivity.EXTRA_WAV_FILE, wav.getPath()));
		Activity player = controller.get();
		SeekBar seek = (SeekBar) player.findViewById(R.id.recording_seeker);
		seek.setProgress(90);
		player.findViewById(R.id.recording_play).performClick();
		// 27000000 is 90 hundredths of the 30000000 data bytes, the position set on the seek bar
		// before play.
		assertEquals(27000000, JNI.getCurrentPlaybackPosition());
		// a drag while playing moves the playback
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 95, true);
		// 95 hundredths of 30000000 gives 28500000.
		assertEquals(28500000, JNI.getCurrentPlaybackPosition());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// The player's periodic update writes the playback position back into the bar, which stays
		// at 95.
		idleUntil(() -> seek.getProgress() == 95);

		// closed, the player leaves no timer thread behind
		controller.pause().stop().destroy();
		JNI.stopPlayback();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer threads are named Timer-n by default. Each new one gets up to 2 s to
			// end and must then be dead.
			if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}
	}
}
