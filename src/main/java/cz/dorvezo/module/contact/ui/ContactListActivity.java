package cz.dorvezo.module.contact.ui;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.PinnedHeaderListView;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneListActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The contacts tab: the device's contacts in alphabetical sections with a pinned section header
 * and a fast-scroll index; only contacts with a number unless showContactsWithoutNumber is on.
 * Touching a contact's photo dials it; clicking the row opens Settings.contactDetailActivity, or,
 * when the list was opened to pick a contact (ACTION_PICK), returns the contact. Searching (the
 * search key or the menu) filters the list by name.
 */
public class ContactListActivity extends SoftphoneListActivity
{
	public static final int MODE_DEFAULT = 0;
	/** The list was opened to pick a contact. */
	public static final int MODE_PICK = 4;

	/** Key of the mode in the search's application data. */
	private static final String EXTRA_MODE = "ContactListActivity_mode"; //$NON-NLS-1$

	private static final int QUERY_TOKEN = 1;

	/** The contacts view of the contacts provider, which the Japanese query filters by number. */
	private static final String CONTACTS_VIEW = "view_contacts"; //$NON-NLS-1$

	/**
	 * Set when the list must be searched again on its next resume (e.g. the number filter setting
	 * changed).
	 */
	public static boolean sRefreshNeeded = false;

	/**
	 * Contact chosen through a search started by a picking list; that list returns it when it
	 * resumes.
	 */
	public static Uri sLastSearchResult = null;

	public int mMode = MODE_DEFAULT;
	public ContentResolver mContentResolver;

	private ContactListAdapter mAdapter;
	private QueryHandler mQueryHandler;
	private boolean mJapanese;
	/** Search text, null when the whole list is shown. */
	private String mFilter;
	/** The list was started by a search. */
	private boolean mFromSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContentResolver = getContentResolver();
		// Only the language is compared, so every Japanese locale, whatever its country, uses the
		// raw-contacts query.
		mJapanese = Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());

		// A chosen search suggestion starts a list only to act on it.
		if (handleSearchSuggestion(getIntent()))
		{
			finish();
			return;
		}
		// mMode and mFilter must be set before updateEmptyText() and startSearch() read them.
		readIntent(getIntent());

		setContentView(R.layout.contact_list);

		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
		updateEmptyText();

		PinnedHeaderListView listView = (PinnedHeaderListView) getListView();
		View pinnedHeader = getLayoutInflater().inflate(R.layout.list_section, listView, false);
		// The adapter fades the pinned header's background; its own copy keeps the section
		// headers of the rows opaque.
		pinnedHeader.findViewById(R.id.header).getBackground().mutate();
		listView.setPinnedHeaderView(pinnedHeader);

		mAdapter = new ContactListAdapter(this, R.layout.contact_item, mJapanese);
		setListAdapter(mAdapter);

		mQueryHandler = new QueryHandler(this);
		// Runs last because it needs both mAdapter and mQueryHandler.
		startSearch();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so that later getIntent() calls see this intent rather than the first one.
		setIntent(intent);
		// A suggestion chosen while the list is open is acted on. The list then keeps its current
		// filter and mode.
		if (!handleSearchSuggestion(intent))
		{
			readIntent(intent);
			updateEmptyText();
			startSearch();
		}
	}

	/**
	 * Takes the mode and the search text from the intent.
	 */
	private void readIntent(Intent intent)
	{
		String action = intent.getAction();
		Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);

		// onSearchRequested() always adds this bundle, so its presence means the list came from a
		// search started here.
		mFromSearch = appData != null;
		// ACTION_PICK takes precedence over a mode carried in the search data.
		if (Intent.ACTION_PICK.equals(action))
			mMode = MODE_PICK;
		else if (appData != null)
			mMode = appData.getInt(EXTRA_MODE, MODE_DEFAULT);
		else
			mMode = MODE_DEFAULT;

		mFilter = Intent.ACTION_SEARCH.equals(action) ? intent.getStringExtra(SearchManager.QUERY) : null;
		// An empty query shows the whole list, the same as no query.
		if (TextUtils.isEmpty(mFilter))
			mFilter = null;
	}

	private void updateEmptyText()
	{
		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setText(mFilter == null ? R.string.no_contacts : R.string.no_matching_contacts);
	}

	/**
	 * Acts on a search suggestion the user chose: view (or, for a picking list, pick) the contact,
	 * dial the number, or create a contact with it. Returns false for any other intent.
	 */
	private boolean handleSearchSuggestion(Intent intent)
	{
		String action = intent.getAction();
		Uri data = intent.getData();

		if (Contact.Search.ACTION_VIEW.equals(action))
		{
			Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
			if (appData != null && appData.getInt(EXTRA_MODE, MODE_DEFAULT) == MODE_PICK)
				sLastSearchResult = data;
			else
				startActivity(new Intent(this, Settings.contactDetailActivity).setData(data));
			return true;
		}
		if (Contact.Search.ACTION_DIAL.equals(action))
		{
			// For "tel:123" the scheme-specific part is "123".
			if (data != null)
				SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromNumber(data.getSchemeSpecificPart()), DialActionSet.dialActionSetForSingleTap());
			return true;
		}
		if (Contact.Search.ACTION_CREATE.equals(action))
		{
			Intent insert = new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI);
			// Without data the editor opens empty.
			if (data != null)
				insert.putExtra(Contact.Insert.PHONE, data.getSchemeSpecificPart());
			try
			{
				startActivity(insert);
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mAdapter.onResume();
	}

	@Override
	protected void onPause()
	{
		mAdapter.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Nothing was set up when the list only acted on a search suggestion.
		if (mAdapter != null)
		{
			// The pending query is cancelled so no result is delivered after destroy. QueryHandler
			// also drops results for a finishing activity.
			mQueryHandler.cancelOperation(QUERY_TOKEN);
			mAdapter.setLoading(null, false);
			mAdapter.changeCursor(null);
		}
		super.onDestroy();
	}

	/**
	 * Dialogs of a tab go to the tab host's window.
	 */
	private Context getDialogContext()
	{
		// Inside a tab host the tab's own window cannot show dialogs, so the parent is used.
		return getParent() != null ? getParent() : this;
	}

	public boolean isJapaneseQuery()
	{
		return mJapanese;
	}

	/**
	 * The Japanese query lists raw contacts; this gives the contact a raw contact belongs to (0
	 * when there is none). With the other query the id already is a contact id and is returned as
	 * it is.
	 */
	public long japaneseRawId2Id(long rawId)
	{
		if (!mJapanese)
			return rawId;

		// Stays 0 when the raw contact is no longer in the provider.
		long id = 0;
		Cursor cursor = mContentResolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
				RawContacts._ID + "=?", new String[] { String.valueOf(rawId) }, null); //$NON-NLS-1$
		if (cursor != null)
		{
			if (cursor.moveToFirst())
				id = cursor.getLong(0);
			cursor.close();
		}
		return id;
	}

	/**
	 * Queries the contacts again in the background; the adapter gets the new cursor when the query
	 * completes.
	 */
	public void startSearch()
	{
		// The loading state is shown before the old query is cancelled, so it stays up until
		// onQueryComplete clears it.
		mAdapter.setLoading(getDialogContext(), true);
		// Only the latest query may deliver a cursor. An older, slower one must not replace newer
		// results.
		mQueryHandler.cancelOperation(QUERY_TOKEN);

		// An unset preference (null) counts as false, so only contacts with a number are listed.
		boolean withoutNumber = Boolean.TRUE.equals(SoftphoneApplication.sAppContext.showContactsWithoutNumber.get());

		// ContactListAdapter sorts and indexes column 6 of the contacts query, and columns 7
		// (then 8) of the Japanese one.
		if (mJapanese)
		{
			// DISPLAY_NAME_PRIMARY is listed twice, at index 2 and index 8. Index 8 is the
			// indexer's fallback when the phonetic name is empty. Do not reorder these columns.
			String[] projection = {
					RawContacts._ID,
					RawContacts.CONTACT_ID,
					RawContacts.DISPLAY_NAME_PRIMARY,
					RawContacts.ACCOUNT_TYPE,
					RawContacts.ACCOUNT_NAME,
					RawContacts.STARRED,
					RawContacts.SORT_KEY_PRIMARY,
					RawContacts.PHONETIC_NAME,
					RawContacts.DISPLAY_NAME_PRIMARY };
			// Raw contacts flagged as deleted but not yet removed by sync are left out.
			StringBuilder selection = new StringBuilder(RawContacts.DELETED + "=0"); //$NON-NLS-1$
			List<String> args = new ArrayList<String>();
			if (!withoutNumber)
			{
				// The raw-contacts table carries no phone-number flag, so it is taken from the
				// aggregated contact in the contacts view.
				selection.append(" AND " + RawContacts.CONTACT_ID + " IN (SELECT " + Contacts._ID //$NON-NLS-1$ //$NON-NLS-2$
						+ " FROM " + CONTACTS_VIEW + " WHERE " + Contacts.HAS_PHONE_NUMBER + "=1)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (mFilter != null)
			{
				selection.append(" AND (" + RawContacts.DISPLAY_NAME_PRIMARY + " LIKE ? OR " //$NON-NLS-1$ //$NON-NLS-2$
						+ RawContacts.PHONETIC_NAME + " LIKE ?)"); //$NON-NLS-1$
				// The text may occur anywhere in the name: "an" matches both "Jana" and "Anna".
				// The same argument fills both placeholders.
				args.add("%" + mFilter + "%"); //$NON-NLS-1$ //$NON-NLS-2$
				args.add("%" + mFilter + "%"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			mQueryHandler.startQuery(QUERY_TOKEN, null, RawContacts.CONTENT_URI, projection, selection.toString(),
					args.toArray(new String[args.size()]), RawContacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC"); //$NON-NLS-1$
		}
		else
		{
			// The order key is the last projection column (index 6), the one the adapter sorts and
			// indexes.
			String orderKey = Contact.Utils.getOrderKey(mContentResolver);
			String[] projection = {
					Contacts._ID,
					Contacts.LOOKUP_KEY,
					Contacts.DISPLAY_NAME,
					Contacts.HAS_PHONE_NUMBER,
					Contacts.PHOTO_ID,
					Contacts.STARRED,
					orderKey };
			// Encoded so the filter stays one path segment: "a/b" becomes "a%2Fb".
			Uri uri = mFilter == null ? Contact.CONTENT_URI : Uri.withAppendedPath(Contact.CONTENT_FILTER_URI, Uri.encode(mFilter));
			String selection = withoutNumber ? null : Contacts.HAS_PHONE_NUMBER + "=1"; //$NON-NLS-1$
			// COLLATE LOCALIZED orders by the device locale, which the alphabetical sections
			// follow.
			mQueryHandler.startQuery(QUERY_TOKEN, null, uri, projection, selection, null, orderKey + " COLLATE LOCALIZED ASC"); //$NON-NLS-1$
		}
	}

	private void onQueryComplete(Cursor cursor)
	{
		mAdapter.setLoading(null, false);
		mAdapter.changeCursor(cursor);
		// The fast scroller asks the adapter for its sections, which exist from the first cursor
		// on.
		getListView().setFastScrollEnabled(true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Uri contactUri = ContentUris.withAppendedId(Contact.CONTENT_URI, mAdapter.getId(position));

		if (mMode == MODE_PICK)
		{
			// A list started by a search hands the contact to the picking list it was started
			// from, which returns it when it resumes.
			if (mFromSearch)
				sLastSearchResult = contactUri;
			else
				setResult(RESULT_OK, new Intent().setData(contactUri));
			finish();
		}
		else
		{
			startActivity(new Intent(this, Settings.contactDetailActivity).setData(contactUri));
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		// The mode travels with the search, so a search from a picking list picks too.
		Bundle appData = new Bundle();
		appData.putInt(EXTRA_MODE, mMode);
		// The search box opens prefilled with the current filter, not selected, and searching this
		// application only.
		startSearch(mFilter, false, appData, false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.contact_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.search)
		{
			onSearchRequested();
		}
		else if (id == R.id.menu_new_contact)
		{
			try
			{
				startActivity(new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI));
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
			}
		}
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Inside the main tab host, back switches to the home tab rather than leaving the
		// activity.
		if (getParent() instanceof MainTabActivity)
			((MainTabActivity) getParent()).setTabHome();
		else
			super.onBackPressed();
	}

	@Override
	public String getName()
	{
		return "ContactList"; //$NON-NLS-1$
	}

	/**
	 * Runs the contact queries off the UI thread; holds the activity weakly so a pending query
	 * does not keep it alive.
	 */
	private static final class QueryHandler extends AsyncQueryHandler
	{
		private final WeakReference<ContactListActivity> mActivity;

		QueryHandler(ContactListActivity activity)
		{
			super(activity.getContentResolver());
			mActivity = new WeakReference<ContactListActivity>(activity);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor)
		{
			ContactListActivity activity = mActivity.get();
			// A result that arrives after the activity is gone, or while it finishes, is closed
			// here. Otherwise the cursor would leak.
			if (activity == null || activity.isFinishing())
			{
				if (cursor != null)
					cursor.close();
				return;
			}
			activity.onQueryComplete(cursor);
		}
	}
}
