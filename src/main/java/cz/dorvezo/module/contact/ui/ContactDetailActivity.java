package cz.dorvezo.module.contact.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One device contact, given as the intent's data (a contact or lookup URI ending with the contact
 * id): its name, its photo or the theme's silhouette, and its numbers. Touching a number dials it;
 * its message button opens the conversation with it. The contact is read again on every resume,
 * so edits made meanwhile show.
 */
public class ContactDetailActivity extends BackToCallListActivity
{
	/**
	 * -1 marks "no contact". It stays when the data is missing or its last segment is not a
	 * number.
	 */
	protected long mContactId;
	protected Uri mContactUri;
	/** Read on the main thread; subclasses may read them from other threads. */
	protected volatile String mName;
	protected volatile List<String> mNumbers = Collections.emptyList();

	private ImageView mPhotoView;
	private TextView mNameView;
	private NumberAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Uri data = getIntent().getData();
		mContactId = -1;
		if (data != null)
		{
			try
			{
				// parseId also gives -1 for a URI that has no last segment, so that case ends at
				// the check below too.
				mContactId = ContentUris.parseId(data);
			}
			catch (NumberFormatException e)
			{
				// a URI without the contact id shows nothing
			}
		}
		if (mContactId < 0)
		{
			finish();
			return;
		}
		// Rebuilt from the id alone, so a lookup URI given as data becomes a plain contact URI.
		// The photo and the edit intent use this URI.
		mContactUri = ContentUris.withAppendedId(Contact.CONTENT_URI, mContactId);

		setContentView(R.layout.contact_detail);
		mPhotoView = (ImageView) findViewById(R.id.photo);
		mNameView = (TextView) findViewById(R.id.name);
		mNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);

		mAdapter = new NumberAdapter(this);
		setListAdapter(mAdapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		bindContact();
	}

	/**
	 * Reads the contact's name, photo and numbers; a contact that no longer exists closes the
	 * screen.
	 */
	private void bindContact()
	{
		ContentResolver resolver = getContentResolver();
		String[] idArgs = { String.valueOf(mContactId) };

		String name = null;
		boolean found = false;
		// The contact is selected by its _ID on the contacts table, so it matches whichever URI
		// form the intent had.
		Cursor cursor = resolver.query(Contact.CONTENT_URI, new String[] { Contacts.DISPLAY_NAME },
				Contacts._ID + "=?", idArgs, null); //$NON-NLS-1$
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				found = true;
				name = cursor.getString(0);
			}
			cursor.close();
		}
		// bindContact runs on every resume, so a contact deleted in the meantime (e.g. from the
		// editor) closes the screen here.
		if (!found)
		{
			finish();
			return;
		}

		// Each field is replaced whole and never changed in place, so a reader on another thread
		// always sees a complete value.
		mName = name;
		mNameView.setText(name);

		Bitmap photo = Contact.Utils.getPhoto(resolver, mContactUri);
		if (photo != null)
			mPhotoView.setImageBitmap(photo);
		else
			mPhotoView.setImageDrawable(ThemeManager.getSilhouettePhoto());

		List<String> numbers = new ArrayList<String>();
		// The adapter is not redrawn on clear() and on each add(). The single
		// notifyDataSetChanged() after the loop redraws it once.
		mAdapter.setNotifyOnChange(false);
		mAdapter.clear();
		cursor = resolver.query(Contact.Phone.CONTENT_URI,
				new String[] { Contact.Phone.NUMBER, Contact.Phone.TYPE, Contact.Phone.LABEL },
				Contact.Phone.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?", //$NON-NLS-1$
				new String[] { String.valueOf(mContactId), Contact.Phone.PHONE_MIMETYPE }, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String number = cursor.getString(0);
				// Rows without a number are skipped, so the adapter and mNumbers hold the same
				// numbers in the same order.
				if (number == null)
					continue;
				NumberItem item = new NumberItem();
				item.number = number;
				item.label = Contact.Utils.getPhoneLabel(this, cursor.getInt(1), cursor.getString(2));
				item.record = QuickdialCallEntry.createFromNumber(number);
				item.record.title = name;
				mAdapter.add(item);
				numbers.add(number);
			}
			cursor.close();
		}
		mAdapter.notifyDataSetChanged();
		// The list is filled locally and published only when complete, read-only. A reader on
		// another thread never sees it half built.
		mNumbers = Collections.unmodifiableList(numbers);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.contact_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_edit_contact)
		{
			try
			{
				// The system's contact editor handles the edit. Without one the user gets a toast
				// instead of a crash.
				startActivity(new Intent(Intent.ACTION_EDIT, mContactUri));
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(this, R.string.cannot_edit_native_contact, Toast.LENGTH_LONG).show();
			}
			// The item counts as handled even when no editor could be started.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getName()
	{
		return "ContactDetail"; //$NON-NLS-1$
	}

	/** One number of the contact. */
	static final class NumberItem
	{
		String number;
		CharSequence label;
		/** What touching the row dials and the message button writes to. */
		Call.History.Record record;
	}

	/**
	 * Rows of R.layout.contact_detail_item: label, number, a call icon, and a message button while
	 * messaging is enabled.
	 */
	static final class NumberAdapter extends ArrayAdapter<NumberItem>
	{
		private final LayoutInflater mInflater;

		NumberAdapter(Context context)
		{
			super(context, R.layout.contact_detail_item);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			if (view == null)
			{
				view = mInflater.inflate(R.layout.contact_detail_item, parent, false);
				// The text size is set only when the row is inflated; recycled rows keep it.
				TextUtil.applyTextSize(view, TextUtil.getSmallSize());
			}

			final NumberItem item = getItem(position);
			((TextView) view.findViewById(R.id.label)).setText(item.label);
			((TextView) view.findViewById(R.id.number)).setText(item.number);

			// A new listener on every bind, so a recycled row never dials the number it showed
			// before.
			view.setOnTouchListener(new DialOnTouchListener(getContext(), item.record));

			View message = view.findViewById(R.id.send_sms);
			// Checked on every bind, so a change to messaging shows as soon as the rows are bound
			// again.
			if (SMSUtil.isEnabled())
			{
				message.setVisibility(View.VISIBLE);
				// Created per bind for the same reason as the touch listener: the row must message
				// its current number.
				message.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						SMSUtil.startActivityForMessage(getContext(), item.record);
					}
				});
			}
			else message.setVisibility(View.GONE);

			return view;
		}
	}
}
