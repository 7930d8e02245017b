/*
 * Robolectric tests of the messaging screens: composing and sending, receiving replies, the
 * conversation list, unread counts, the tab badge, notifications, deletion, and contact
 * suggestions with the cursors they open. The test server holds one account with messaging
 * allowed, and every test calls start(), which provisions that account and waits until it is
 * registered. Incoming messages come from the engine's remote hooks. Results are read back from
 * views through texts, row and badge, and from the shadow notification manager through
 * notification and opens. Tabs are switched with showTab, which idles the main looper so the
 * returned activity is the one now shown.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.module.sms.ui.NewMessageActivity;
import cz.dorvezo.module.sms.ui.SMSListActivity;
import cz.dorvezo.softphone.ui.MainTabActivity;
import host.ContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestBase {

	/**
	 * Set by start(); they stay null in a test that has not called it.
	 */
	private MainTabActivity tabs;
	private String account;

	/**
	 * Runs before each test, so the account file is on the server when provisioning reads it;
	 * start() then waits for exactly one account to be loaded.
	 */
	@Before
	public void accountWithMessaging() throws Exception {
		write(new File(serverRoot, CLOUD_ID + "/accounts/" + USERNAME + ".xml"), "<account><title>Alice</title><username>"
				+ USERNAME + "</username><password>" + PASSWORD + "</password><host>127.0.0.1</host>"
				+ "<allowMessage>1</allowMessage></account>");
	}

	/**
	 * Waits for the account count to reach 1 before reading id 0, because provisioning finishes
	 * asynchronously. It then waits for Registered, since sending and receiving go through the
	 * registered account.
	 */
	private void start() throws Exception {
		tabs = provisionAndOpenTabs();
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		account = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(account) == RegistrationState.Registered);
	}

	/**
	 * Idles the main looper after switching, so the tab's activity is created and resumed before
	 * getCurrentActivity returns it.
	 */
	private Activity showTab(int index) {
		tabs.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		return tabs.getCurrentActivity();
	}

	/** The texts of the conversation's messages (date headers left out), oldest first. */
	private static String texts(ListMessageActivity conversation) {
		ListAdapter adapter = ((ListView) conversation.findViewById(R.id.list_message)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			MessageItem item = (MessageItem) adapter.getItem(i);
			// Items whose message id is 0 are skipped. Each kept text gets " (sent)" if its status
			// is Sent, then ';'. For example, a sent "A" followed by a received "B" reads "A
			// (sent);B;".
			if (item != null && item.getMessage().getId() != 0)
				sb.append(item.getMessage().getText()).append(item.getMessage().getStatus() == SMS.Status.Sent ? " (sent)" : "").append(';');
		}
		return sb.toString();
	}

	/**
	 * Builds the row view fresh from the adapter rather than from the ListView's laid-out
	 * children, so it works without a layout pass. A view that is not VISIBLE yields "", which is
	 * how the tests assert that a count is not shown.
	 */
	private static String row(SMSListActivity list, int position, int id) {
		View row = list.getListAdapter().getView(position, null, list.getListView());
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/**
	 * Returns the notification posted under the messaging id, or null if none is posted. The
	 * deletion test relies on that null.
	 */
	private static Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
	}

	/**
	 * Returns the intent held by the notification's content PendingIntent, as saved by
	 * Robolectric, so a test can check what a tap would open.
	 */
	private static Intent opens(Notification notification) {
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void newMessageIsSentAndAReplyArrivesInTheConversation() throws Exception {
		start();
		SMSListActivity list = (SMSListActivity) showTab(MainTabActivity.TAB_INDEX_SMS);
		shadowOf(list).clickMenuItem(0); // new message
		// The first menu item starts the compose screen; launch creates that activity from the
		// recorded intent.
		NewMessageActivity compose = launch(shadowOf(list).getNextStartedActivity());

		// an empty message is not sent
		((EditText) compose.findViewById(R.id.address_input)).setText("5551234");
		compose.findViewById(R.id.send_sms).performClick();
		assertEquals(compose.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
		// The toast appears and nothing is started, so the compose screen stays open.
		assertNull(shadowOf(compose).getNextStartedActivity());

		((EditText) compose.findViewById(R.id.sms_text_field)).setText("Hello");
		compose.findViewById(R.id.send_sms).performClick();
		assertTrue(compose.isFinishing());
		// Built with a controller rather than launch, so the test can later pause, stop and
		// destroy this conversation to have none open.
		ActivityController<ListMessageActivity> opened = Robolectric.buildActivity(ListMessageActivity.class,
				shadowOf(compose).getNextStartedActivity()).setup();
		ListMessageActivity conversation = opened.get();
		// Sending goes through the engine, so the list only shows the message as Sent after some
		// idling.
		idleUntil(() -> texts(conversation).equals("Hello (sent);"));
		assertEquals("To 5551234", ((TextView) conversation.findViewById(R.id.list_recipients_text)).getText().toString());

		// the other party answers while the conversation is open: shown there and read
		Instance.Remote.sendMessage(account, "5551234", "Hi Alice");
		idleUntil(() -> texts(conversation).equals("Hello (sent);Hi Alice;"));
		// With the conversation open, the incoming reply is marked read at once, so no unread
		// message remains.
		assertEquals(0, Instance.Messaging.getTotalUnreadCount());

		// back on the list (shown anew), the conversation with its last text
		showTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		// Leaving the tab and coming back refreshes the list, so the row shows the latest text and
		// no unread count.
		list = (SMSListActivity) showTab(MainTabActivity.TAB_INDEX_SMS);
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("5551234", row(list, 0, R.id.name));
		assertEquals("Hi Alice", row(list, 0, R.id.text));
		assertEquals("", row(list, 0, R.id.count));

		// with the conversation closed and the app on another tab, the next message is notified
		opened.pause().stop().destroy();
		showTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		Instance.Remote.sendMessage(account, "5551234", "Are you there?");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", badge());
		Notification notification = notification();
		assertEquals("5551234: Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(ListMessageActivity.class.getName(), opens(notification).getComponent().getClassName());
		// The tap opens that conversation; the recipient extra is compared in its exact form: the
		// number followed by '&'.
		assertEquals("5551234&", opens(notification).getStringExtra("recipient"));
	}

	@Test
	public void unreadMessagesAreCountedAndNotifiedByConversation() throws Exception {
		start();
		// The quick dial tab is shown, so both incoming messages stay unread.
		showTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		Instance.Remote.sendMessage(account, "5551234", "One");
		Instance.Remote.sendMessage(account, "5551234", "Two");
		shadowOf(Looper.getMainLooper()).idle();
		// several unread messages of one conversation: the inbox list, opening that conversation
		Notification notification = notification();
		// With two unread messages in one conversation, the text gives the count, and each message
		// is one inbox line.
		assertEquals("2 new messages", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		assertEquals("5551234&", opens(notification).getStringExtra("recipient"));

		// unread messages of several conversations: the inbox list, opening the messages tab
		Instance.Remote.sendMessage(account, "5559999", "Three");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3", badge());
		notification = notification();
		assertEquals(3, notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		// Once two conversations have unread messages, a tap on the notification opens the tabs
		// activity instead of a conversation.
		assertEquals(tabs.getClass().getName(), opens(notification).getComponent().getClassName());

		// the list: newest conversation first, each with its unread count
		SMSListActivity list = (SMSListActivity) showTab(MainTabActivity.TAB_INDEX_SMS);
		// The newer conversation is row 0 with one unread message; the older one is row 1 with its
		// last text and two unread.
		assertEquals("5559999", row(list, 0, R.id.name));
		assertEquals("1", row(list, 0, R.id.count));
		assertEquals("Two", row(list, 1, R.id.text));
		assertEquals("2", row(list, 1, R.id.count));

		// opening a conversation reads it: one unread message left
		list.getListView().performItemClick(null, 1, 1);
		launch(shadowOf(list).getNextStartedActivity());
		assertEquals("1", badge());
		assertEquals("1 new message", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// deleting the other conversation (context menu) leaves nothing unread
		ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		// A bare RoboMenuItem carries no menu info, so the override supplies the row-0 info that
		// onContextItemSelected reads. The item id passed is 5.
		list.onContextItemSelected(new RoboMenuItem(5) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		// Confirms the deletion in the dialog; idling then lets the list and the counts update.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getListAdapter().getCount());
		assertEquals("", badge());
		// No unread message is left, so the messaging notification is removed.
		assertNull(notification());
	}

	/**
	 * Reads the count view inside the messaging tab's indicator; an invisible badge reads as "".
	 */
	private String badge() {
		TextView count = (TextView) tabs.getTabView(MainTabActivity.TAB_INDEX_SMS).findViewById(R.id.count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** The device's contacts, keeping each cursor they hand out. */
	public static class KeptCursorsContacts extends ContactsProvider {
		static final List<Cursor> cursors = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
			cursors.add(cursor);
			return cursor;
		}
	}

	@Test
	@Config(qualifiers = "fr")
	public void frenchSuggestionsAndTheRecipientsNameCloseTheirQueries() throws Exception {
		// Registers this provider under the contacts authority, so the app's contact queries reach
		// it and their cursors are recorded.
		Robolectric.setupContentProvider(KeptCursorsContacts.class, ContactsContract.AUTHORITY);
		contact("Frank", "5554444");
		start();
		SMSListActivity list = (SMSListActivity) showTab(MainTabActivity.TAB_INDEX_SMS);
		shadowOf(list).clickMenuItem(0); // new message
		NewMessageActivity compose = launch(shadowOf(list).getNextStartedActivity());
		// Cleared after the compose screen opens, so only cursors from the suggestions and the
		// name lookup are checked.
		KeptCursorsContacts.cursors.clear();
		((EditText) compose.findViewById(R.id.address_input)).setText("Fr");
		ListView suggestions = (ListView) compose.findViewById(R.id.list_contacts);
		// Suggestions load asynchronously; "Fr" matches the one contact added.
		idleUntil(() -> suggestions.getAdapter().getCount() == 1);
		// Picking it looks up the recipient's name.
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		// Picking a suggestion clears the list, which is the point at which the name lookup has
		// run.
		idleUntil(() -> suggestions.getAdapter().getCount() == 0);
		// At least one query must have been recorded, so the loop below checks something.
		assertFalse(KeptCursorsContacts.cursors.isEmpty());
		for (Cursor cursor : KeptCursorsContacts.cursors)
			assertTrue(cursor == null || cursor.isClosed()); // a contact without a photo has none
	}

	@Test
	public void aContactPickedFromSuggestionsIsViewedFromTheList() throws Exception {
		contact("Dave", "5553333");
		contact("Frank", "5554444");
		start();
		SMSListActivity list = (SMSListActivity) showTab(MainTabActivity.TAB_INDEX_SMS);
		shadowOf(list).clickMenuItem(0); // new message
		NewMessageActivity compose = launch(shadowOf(list).getNextStartedActivity());

		// typing suggests the contact; picking it makes it the recipient and clears the suggestions
		((EditText) compose.findViewById(R.id.address_input)).setText("Fr");
		ListView suggestions = (ListView) compose.findViewById(R.id.list_contacts);
		idleUntil(() -> suggestions.getAdapter().getCount() == 1);
		// Picking the suggestion makes that contact the recipient; the suggestion list then
		// empties.
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		idleUntil(() -> suggestions.getAdapter().getCount() == 0);
		((EditText) compose.findViewById(R.id.sms_text_field)).setText("Hi Frank");
		compose.findViewById(R.id.send_sms).performClick();
		ListMessageActivity conversation = launch(shadowOf(compose).getNextStartedActivity());
		idleUntil(() -> texts(conversation).equals("Hi Frank (sent);"));
		// The header shows the contact's name rather than the number, since the recipient was
		// picked from contacts.
		assertEquals("To Frank", ((TextView) conversation.findViewById(R.id.list_recipients_text)).getText().toString());

		// the list's context menu: view the contact (its detail screen), call the number
		showTab(MainTabActivity.TAB_INDEX_QUICK_DIAL);
		// Switching away and back shows the list anew, with the new conversation in row 0.
		SMSListActivity shown = (SMSListActivity) showTab(MainTabActivity.TAB_INDEX_SMS);
		ListView rows = shown.getListView();
		rows.showContextMenuForChild(rows.getChildAt(0));
		// Robolectric shows a context menu as an AlertDialog whose list holds the menu items; item
		// 2 is checked by its title before it is clicked.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("View contact", menu.getListView().getAdapter().getItem(2).toString());
		shadowOf(menu.getListView()).performItemClick(2);
		Activity detail = launch(shadowOf(shown).getNextStartedActivity());
		assertEquals("Frank", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		rows.showContextMenuForChild(rows.getChildAt(0));
		// Item 1 of the same menu places a call to the conversation's number.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1); // call
		shadowOf(Looper.getMainLooper()).idle();
		Intent callScreen = shadowOf(shown).getNextStartedActivity();
		// The call screen's intent names the call by id; the engine's callee for that id is the
		// contact's number.
		assertEquals("5554444", Instance.Calls.getCallee(callScreen.getStringExtra("callId")).canonical());
	}
}
