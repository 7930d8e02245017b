/*
 * Drives the contacts tab of the provisioned app under Robolectric: contacts added through the
 * base class's contact helper are listed by name under letter sections, searched, opened and
 * called. The call-number dialog and the section indexer are also checked on hand-built cursors.
 * openContacts is the shared entry point, and it waits for the list's asynchronous cursor before
 * any test reads rows. The call test also waits for the single account to register before dialing.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.module.contact.ui.ContactDetailActivity;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.contact.ui.SafeAlphabetIndexer;
import cz.dorvezo.softphone.ui.MainTabActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTestBase {

	/**
	 * Provisions the app, switches the tab host to the contacts tab and returns the child activity
	 * hosted there. The wait ends only once the adapter holds a cursor, because the rows arrive
	 * after the tab opens and an earlier getCount would find no cursor.
	 */
	private static ContactListActivity openContacts() throws Exception {
		MainTabActivity tabs = provisionAndOpenTabs();
		tabs.getTabHost().setCurrentTab(MainTabActivity.TAB_INDEX_CONTACTS);
		ContactListActivity list = (ContactListActivity) tabs.getCurrentActivity();
		idleUntil(() -> ((CursorAdapter) list.getListAdapter()).getCursor() != null);
		return list;
	}

	/**
	 * Reads a row's child text by view id; the id must name a TextView in the row layout, or the
	 * cast fails.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsContactsWithNumbersInSections() throws Exception {
		contact("Bob", "1001");
		contact("Alice", "1002");
		// Carol has no number, so she is left out: the list count below is 2, not 3. The rows come
		// back sorted by name, Alice before Bob.
		contact("Carol", null);
		ContactListActivity list = openContacts();
		ListView view = list.getListView();
		assertEquals(2, view.getAdapter().getCount());
		View first = view.getAdapter().getView(0, null, view);
		View second = view.getAdapter().getView(1, null, view);
		assertEquals("Alice", text(first, R.id.name));
		assertEquals("1002", text(first, R.id.number));
		assertEquals("A", text(first, R.id.header));
		assertEquals("Bob", text(second, R.id.name));
		assertEquals("B", text(second, R.id.header));
		// Each listed row starts with its own letter, so the adapter exposes exactly the sections
		// A and B.
		assertArrayEquals(new Object[] { "A", "B" }, ((SectionIndexer) view.getAdapter()).getSections());
	}

	@Test
	public void searchListsTheContactsWhoseNameHasTheText() throws Exception {
		contact("Bob", "1001");
		contact("Alice", "1002");
		// The query AL matches names case-insensitively anywhere in the name: Alice at the start
		// and Malcolm in the middle, but not Bob.
		contact("Malcolm", "1003");
		ContactListActivity list = openContacts();
		shadowOf(list).clickMenuItem(R.id.search);
		// The device's search dialog hands the typed text to the list as a search.
		ContactListActivity found = launch(new Intent(Intent.ACTION_SEARCH, null, list, ContactListActivity.class)
				.putExtra(SearchManager.QUERY, "AL"));
		// The search result is a new list activity, so it too waits for its own cursor.
		idleUntil(() -> ((CursorAdapter) found.getListAdapter()).getCursor() != null);
		ListView view = found.getListView();
		assertEquals(2, view.getAdapter().getCount());
		assertEquals("Alice", text(view.getAdapter().getView(0, null, view), R.id.name));
		assertEquals("Malcolm", text(view.getAdapter().getView(1, null, view), R.id.name));
	}

	/** A tap as the finger gives it; a single tap waits out the double-tap timeout. */
	private static void tap(View view) {
		// Down and up land at (1, 1) 50 ms apart, a short press inside the view; the idle then
		// runs the delayed single-tap callback.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	@Test
	public void detailCallsTheContactsNumber() throws Exception {
		contact("Bob", "1001");
		contact("Alice", "1002");
		ContactListActivity list = openContacts();
		// Before dialing, the test waits for the one provisioned account and then for its
		// Registered state.
		idleUntil(() -> Instance.Registration.getAccountCount() == 1);
		String account = Instance.Registration.getAccountId(0);
		idleUntil(() -> Instance.Registration.getRegistrationState(account) == RegistrationState.Registered);
		ListView view = list.getListView();
		// Row 1 is Bob, since Alice sorts first. The click records a started detail intent, which
		// is then launched.
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, view.getAdapter().getItemId(1));
		ContactDetailActivity detail = launch(shadowOf(list).getNextStartedActivity());
		assertEquals("Bob", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		ListView numbers = detail.getListView();
		// Bob has the single number 1001, so the detail lists one number row.
		assertEquals(1, numbers.getAdapter().getCount());

		tap(numbers.getAdapter().getView(0, null, numbers));
		Intent callScreen = shadowOf(detail).getNextStartedActivity();
		assertNotNull("the call screen opens", callScreen);
		// The call screen receives only a call id; the callee looked up by that id must be the
		// tapped number.
		assertEquals("1001", Instance.Calls.getCallee(callScreen.getStringExtra("callId")).canonical());
		Activity call = launch(callScreen);
		assertTrue(((TextView) call.findViewById(R.id.call_item_name)).getText().toString().contains("1001"));
	}

	@Test
	public void callDialogPicksTheRowOfTheChosenNumber() throws Exception {
		// the second row repeats the first number, so the dialog lists 1001 and 1002
		MatrixCursor phones = new MatrixCursor(new String[] { "_id", "data1" });
		// Rows 1 and 2 share 1001. Choosing dialog item 1 (1002) must yield cursor position 2, the
		// row that holds it, not the dialog index 1.
		phones.addRow(new Object[] { 1, "1001" });
		phones.addRow(new Object[] { 2, "1001" });
		phones.addRow(new Object[] { 3, "1002" });
		int[] picked = { -1 };
		// The callback stores the chosen cursor position in a one-element array, because a lambda
		// can only capture effectively final locals.
		Contact.Phone.getDefault(Robolectric.setupActivity(Activity.class), phones, index -> picked[0] = index);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		phones.moveToPosition(picked[0]);
		// Moving to the reported position and reading data1 confirms the trace: picked[0] is 2,
		// and the row there holds 1002.
		assertEquals("1002", phones.getString(1));
	}

	private static SafeAlphabetIndexer index(String... names) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "name" });
		for (int i = 0; i < names.length; i++)
			cursor.addRow(new Object[] { i, names[i] });
		// Column 1 carries the names, one row per argument, with _id equal to the argument's
		// position.
		return new SafeAlphabetIndexer(cursor, 1, -1);
	}

	@Test
	public void emptyListShowsTheEmptyStateAndTheIndexCopesWithDigitsAccentsAndNoRows() throws Exception {
		// No contacts were added, so the list opens empty.
		ContactListActivity list = openContacts();
		assertEquals(0, list.getListAdapter().getCount());
		TextView empty = (TextView) list.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(list.getString(R.string.no_contacts), empty.getText().toString());
		assertEquals(0, ((SectionIndexer) list.getListAdapter()).getSections().length);

		// Digits and other signs go under "#", accented letters under their base letter.
		SafeAlphabetIndexer indexer = index("112", "+420", "\u00c1da", "Adam", "\u00e9lise", "Eva", "");
		// Positions 0 to 6 hold 112, +420, Áda, Adam, élise, Eva and the empty name. Section 1 (A)
		// starts at position 2 and section 2 (E) at 4. Adam at 3 falls in A, Eva at 5 falls in E,
		// and the empty name at 6 lands in section 0, #.
		assertArrayEquals(new Object[] { "#", "A", "E" }, indexer.getSections());
		assertEquals(2, indexer.getPositionForSection(1));
		assertEquals(4, indexer.getPositionForSection(2));
		assertEquals(1, indexer.getSectionForPosition(3));
		assertEquals(2, indexer.getSectionForPosition(5));
		assertEquals(0, indexer.getSectionForPosition(6));
		// No rows: no sections, and no lookup throws.
		SafeAlphabetIndexer none = index();
		// An empty cursor gives an empty section array, and the out-of-range lookups (section 3,
		// position -1) return 0 instead of throwing.
		assertEquals(0, none.getSections().length);
		assertEquals(0, none.getPositionForSection(3));
		assertEquals(0, none.getSectionForPosition(-1));
	}
}
