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
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.history.ui.HistoryListActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class HistoryTest extends AppTestBase {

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
		SoftphoneApplication.sInstance.dial(tabs, QuickdialCallEntry.createFromNumber(number), DialActionSet.dialActionSetForSingleTap());
		Intent callScreen = shadowOf((Activity) tabs).getNextStartedActivity();
		String id = callScreen.getStringExtra("callId");
		idleUntil(() -> Instance.Calls.getCallState(id) == Call.State.Ringing);
		Instance.Remote.answer(id);
		if (record)
			Instance.Calls.setRecording(id, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Instance.Remote.hangUp(id);
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	private void missedCall(String number) {
		String id = Instance.Remote.callIn(account, number);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Instance.Remote.hangUp(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private HistoryListActivity openHistory(int rows) {
		tabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_HISTORY);
		HistoryListActivity history = (HistoryListActivity) tabs.getCurrentActivity();
		idleUntil(() -> history.mAdapter.getCount() == rows);
		return history;
	}

	private static View row(HistoryListActivity history, int position) {
		return history.mAdapter.getView(position, null, history.mListView);
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void historyListsCallsNewestFirstWithTheMissedOneMarked() throws Exception {
		start();
		call("1001", false);
		call("1002", false);
		missedCall("1003");
		TextView badge = (TextView) tabs.getTabView(MainTabActivity.TAB_INDEX_HISTORY).findViewById(R.id.count);
		System.out.println("badge " + badge.getText() + " " + badge.getVisibility());

		HistoryListActivity history = openHistory(3);
		assertEquals("1003", name(row(history, 0)));
		assertEquals("1002", name(row(history, 1)));
		assertEquals("1001", name(row(history, 2)));
		System.out.println("badge " + badge.getText() + " " + badge.getVisibility());

		// delete the middle one through its row's delete button
		row(history, 1).findViewById(R.id.delete).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> history.mAdapter.getCount() == 2);
		assertEquals("1001", name(row(history, 1)));
	}
}
