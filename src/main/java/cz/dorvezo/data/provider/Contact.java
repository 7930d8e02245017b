package cz.dorvezo.data.provider;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import cz.dorvezo.gui.softphone.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides definitions of some terms used in Contact API.
 * 
 * @see ContactsContract
 * @see ContactsContract.Contacts
 * @see ContactsContract.Data
 */
public class Contact implements BaseColumns
{
	/** Field name for contact display name. */
	public final static String NAME = ContactsContract.Contacts.DISPLAY_NAME;

	/**
	 * Name of column which contains contact key which can be used to identify
	 * contact. It is the only column which should be used when retrieving
	 * global contact ID since {@link BaseColumns#_ID} is contact ID used within
	 * current contacts database which may change.
	 * 
	 * <p>
	 * This can be used to obtain complete contact URI by using method
	 * {@link #getLookupUri(ContentResolver, Uri)} see sample code:
	 * 
	 * <pre>
	 * Cursor cursor = getContentResolver().query(Data.CONTENT_URI, Lookup.PHONE_PROJECTION, Lookup.SELECTION,
	 * 		new String[] {NUMBER_DIGITS_ONLY}, null);
	 * moveToFirst();
	 * 
	 * String contactKey = cursor.getString(Lookup.KEY_COLUMN_INDEX);
	 * long contactId = cursor.getLong(Lookup.ID_COLUMN_INDEX);
	 * 
	 * Uri contactUri = getLookupUri(contactId, contactKey);
	 * // contactUri can be now used to open contact
	 * </pre>
	 * 
	 * You can obtain global contact ID from URI created by this method by
	 * calling this method:
	 * 
	 * <pre>
	 * long contactId = {@link ContentUris#parseId(Uri)};
	 * </pre>
	 */
	public static final String KEY = ContactsContract.Contacts.LOOKUP_KEY;

	/**
	 * Base content URI for Contact.
	 * 
	 * @see #getContactUri(Uri)
	 * @see #getLookupUri(ContentResolver, Uri)
	 * @see #getLookupUri(long, String)
	 */
	public static final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

	/**
	 * Content URI used for querying contacts using some filter (e.g. name). The
	 * filter string will be used to match the beginning of any word of the
	 * contact's name. Result is identical to using
	 * {@link ContactsContract.Contacts#CONTENT_FILTER_URI}.
	 */
	public static final Uri CONTENT_FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;

	/**
	 * Decodes the given photo stream into a bitmap and closes the stream.
	 * Returns null when the stream is null or closing it fails.
	 */
	protected Bitmap getPhoto(InputStream photoStream)
	{
		// A null stream, or an IOException while decoding or closing, gives null. When decoding
		// throws, the stream is left open.
		if (photoStream == null)
			return null;
		try
		{
			Bitmap bm = BitmapFactory.decodeStream(photoStream);
			photoStream.close();
			return bm;
		}
		catch (IOException e)
		{
			// ignore any error
			return null;
		}
	}

	/**
	 * Shared instance used to reach the non-static helper methods.
	 */
	public static final Contact Utils = new Contact();
	
	// -------------------------------------------------------------------------------------
	/**
	 * Provides definitions and utility methods for phone (aka data) records related to contacts.
	 */
	public static final class Phone implements BaseColumns
	{
		/**
		 * Base content URI for contact's phones.
		 * 
		 * @see ContactsContract.Data#CONTENT_URI
		 */
		public static final Uri CONTENT_URI = ContactsContract.Data.CONTENT_URI;

		public static final String PHONE_MIMETYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE; //"vnd.android.cursor.item/phone_v2";

		/** Field name for contact display name. */
		public final static String NAME = ContactsContract.Contacts.DISPLAY_NAME;

		/** Field name for telephone number. */
		public final static String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

		/** Field name for type. */
		public final static String TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
		
		/** Field name for custom (i.e. non-standard) type label. */
		public final static String LABEL = ContactsContract.CommonDataKinds.Phone.LABEL;

		/** Field name for contact ID. */
		public final static String CONTACT_ID = ContactsContract.Data.CONTACT_ID;

		/** Field name for contact key. See {@link #KEY}. */
		public final static String KEY = Contact.KEY;

		/** Field name for phone's ringtone. */
		public final static String RINGTONE = ContactsContract.CommonDataKinds.Phone.CUSTOM_RINGTONE;

		/** Field name for phone's super primary state. */
		public final static String PRIMARY = ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY;

		/** Listener for pick events. */
		public interface OnPickListener
		{
			/**
			 * Called when a phone item is picked.
			 * @param index position of the picked item
			 */
			void onPick(int index);
		}

		/**
		 * The number is matched against stored phone numbers with dashes and spaces removed, and
		 * against SIP addresses. The number is passed as an argument, not inserted into the SQL
		 * text.
		 */
		private static QueryData getQueryData(String number)
		{						
			// stored numbers are compared with dashes and spaces removed
			String selection = "replace(replace(" + NUMBER + ", '-',''), ' ', '')=? AND ("
					+ ContactsContract.Data.MIMETYPE + "='" + PHONE_MIMETYPE
					+ "'";
						
		    {
	            // also match SIP addresses
	            selection += " OR " + ContactsContract.Data.MIMETYPE + "='"
	                    + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'";
	        }
			
			// Closes the parenthesis opened around the MIME type alternatives, so the number test
			// applies to both of them.
			selection += ")";

			String[] args = new String[] { number };
		
			return new QueryData(CONTENT_URI, Lookup.PHONE_PROJECTION, selection, args, null);
		}

		private static final class QueryData
		{
			public QueryData(Uri uri, String[] projection, String selection,
					String[] arguments, String order)
			{
				this.uri = uri;
				this.projection = projection;
				this.selection = selection;
				this.arguments = arguments;
				this.order = order;
			}

			public Uri uri;
			public String[] projection;
			public String selection;
			public String[] arguments;
			public String order;
		}

		/**
		 * Commonly used queries for contact-related information.
		 */
		public static final class Lookup
		{
			// projections columns -------------------------------------------------
			/** Index of column containing contact ID in results of queries. */
			public final static int ID_COLUMN_INDEX = 0;

			/** Index of column containing contact key in results of queries. */
			public final static int KEY_COLUMN_INDEX = 1;

			/** Index of column containing contact name in results of queries. */
			public final static int NAME_COLUMN_INDEX = 2;

			/** Index of column containing contact phone type in results of queries. */
			public final static int TYPE_COLUMN_INDEX = 3;
			
			/** Index of column containing contact phone label in results of queries. */
			public final static int LABEL_COLUMN_INDEX = 4;

			/** Index of column containing contact phone number in results of queries. */
			public final static int NUMBER_COLUMN_INDEX = 5;

			/** Index of column containing contact ringtone in results of queries. */
			public final static int RINGTONE_COLUMN_INDEX = 6;

			// content URIs -------------------------------------------------
			/**
			 * Content URI for searching specified phone to retrieve corresponding contacts.
			 */
			protected static final Uri CONTENT_FILTER_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;

			// projections -------------------------------------------------
			/**
			 * Default projection of lookup queries. The columns retrieved are:
			 * 
			 * <pre>
			 * CONTACTS_ID     // the ID by which is the contact
			 * CONTACTS_KEY    // the contact key (can be used to obtain global ID)
			 * CONTACTS_NAME   // name of contact
			 * NUMBER_TYPE     // the type of phone number
			 * NUMBER_LABEL    // the custom label of phone number
			 * NUMBER          // the phone number
			 * NUMBER_RINGTONE // URI of contact ringtone, NULL otherwise
			 * </pre>
			 * 
			 * @see ContactsContract.PhoneLookup
			 */
			protected static final String[] LOOKUP_PROJECTION = { "_id", "lookup",
					"display_name", "type", "label", "number", "custom_ringtone" };

			/**
			 * Default projection of phone lookup queries. The columns retrieved are:
			 * 
			 * <pre>
			 * CONTACTS_ID     // the ID by which is the contact
			 * CONTACTS_KEY    // the contact key (can be used to obtain global ID)
			 * CONTACTS_NAME   // name of contact
			 * NUMBER_TYPE     // the type of phone number
			 * NUMBER_LABEL    // the custom label of phone number
			 * NUMBER          // the phone number
			 * NUMBER_RINGTONE // URI of contact ringtone, NULL otherwise
			 * </pre>
			 * 
			 * @see ContactsContract.Contacts
			 * @see ContactsContract.Data
			 */
			private static final String[] PHONE_PROJECTION = new String[] {
					CONTACT_ID, KEY, NAME, TYPE, LABEL, NUMBER, RINGTONE };

			// selection -------------------------------------------------

			/** Default selection clause for contact matching. */
			public static String SELECTION = CONTACT_ID + "=? AND ("
					+ ContactsContract.Data.MIMETYPE + "='" + PHONE_MIMETYPE
					+ "'";

			/**
			 * SELECTION leaves its parenthesis open, so it is only valid after this method adds
			 * the SIP alternative and closes it.
			 */
			public static String getSelection()
			{
				String selection = SELECTION;
			
				//SIP lookup
			    selection += " OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "'";		                
				selection += ")";
				
				return selection;
			}

			/**
			 * Performs synchronous query against default Phone content uri. The
			 * given number is compared with stored phone numbers (with dashes and
			 * spaces removed) and SIP addresses.
			 * <p>
			 * This call uses default phone projection {@link #PHONE_PROJECTION}.
			 * </p>
			 * @param resolver the resolver used to perform the query
			 * @param number   phone number or SIP address of contact.
			 */
			public static Cursor query(ContentResolver resolver, String number)
			{
				QueryData data = getQueryData(number);
				return resolver.query(data.uri, data.projection, data.selection, data.arguments, data.order);
			}

			/**
			 * Performs asynchronous query against default Phone content uri. The
			 * given number is compared with stored phone numbers (with dashes and
			 * spaces removed) and SIP addresses. Nothing is queried when native
			 * contacts are removed in settings.
			 * <p>
			 * This call uses default phone projection {@link #PHONE_PROJECTION}.
			 * </p>
			 * @param handler the handler used to perform the query
			 * @param token the unique identifier for handling return values
			 * @param cookie additional value passed to the handler (and ignored)
			 * @param number   phone number or SIP address of contact.
			 */
			public static void startQuery(AsyncQueryHandler handler, int token, Object cookie, String number)
			{
				QueryData data = getQueryData(number);
				// When native contacts are removed in settings, nothing is queried and the handler
				// never gets a callback.
				if(!cz.dorvezo.softphone.settings.Settings.removeNativeContacts)
					handler.startQuery(token, cookie, data.uri, data.projection, data.selection, data.arguments, data.order);
			}			
		}

		// -------------------------------------------------------------------------------------
		public static int getTypePrecedence(int type)
		{
			// A lower value means a higher precedence. For example TYPE_MOBILE gives 1, and an
			// unlisted type gives 8.
			for (int i = 0; i < TYPE_PRECEDENCE.length; i++)
			{
				if (type == TYPE_PRECEDENCE[i])
					return i;
			}
			// type has not been found so return the lowest precedence
			return TYPE_PRECEDENCE.length;
		}

		public static final int[] TYPE_PRECEDENCE = new int[] {
			ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
			ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
			ContactsContract.CommonDataKinds.Phone.TYPE_HOME,
			ContactsContract.CommonDataKinds.Phone.TYPE_WORK,
			ContactsContract.CommonDataKinds.Phone.TYPE_OTHER,
			ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME,
			ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK,
			ContactsContract.CommonDataKinds.Phone.TYPE_PAGER
		};

		// -------------------------------------------------------------------------------------
		/**
		 * If the cursor has exactly one row, handler.onPick is called directly.
		 * If it has more rows, a dialog asking for decision between the distinct
		 * phones is shown (or the only distinct phone is picked directly).
		 * <p>
		 * You should check for null result since no further actions are required.
		 * </p>
		 * 
		 * @param context  dialog context
		 * @param cursor   cursor with phone rows (must contain _id and number columns)
		 * @param handler  listener
		 * @return the newly shown dialog because we might want
		 * to disable the dialog when the parent activity is paused, or null.
		 */
		public static AlertDialog getDefault(final android.content.Context context,
				final Cursor cursor, final OnPickListener handler)
		{
			// Zero rows pick nothing and give null. With more rows, duplicate numbers are merged
			// before a dialog is shown.
			if (cursor.getCount() == 1)
			{
				// no dialog required, proceed with dial
				cursor.moveToFirst();
				handler.onPick(cursor.getPosition());
			}
			else
			if (cursor.getCount() > 1)
			{
				final int ID_COLUMN_INDEX = cursor.getColumnIndexOrThrow(_ID);
				final int NUMBER_COLUMN_INDEX = cursor.getColumnIndexOrThrow(NUMBER);

				/**
				 * Shows dialog asking which contact to call if current record has
				 * multiple phones.
				 */
				final class CallDialog extends AlertDialog.Builder
				implements android.content.DialogInterface.OnClickListener
				{
					private final CheckBox mMakeDefaultNumberView;

					private final ArrayAdapter<PhoneItem> mAdapter;

					final class PhoneItem
					{
						public long id;
						public String number;
						public int position;

						public PhoneItem(long id, String number, int position)
						{
							this.id = id;
							this.number = number;
							this.position = position;
						}

						@Override
						public String toString()
						{
							return number;
						}
					}

					/**
					 * Fills the adapter with distinct phone numbers from the cursor.
					 */
					public CallDialog()
					{
						super (context);

						LayoutInflater inflater = (LayoutInflater)(context
								.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
						mMakeDefaultNumberView = (CheckBox)inflater.inflate(
								R.layout.remember, null);
						mAdapter = new ArrayAdapter<PhoneItem>(context,
								android.R.layout.select_dialog_item);

						// The cursor must have at least one row here, which the count check above
						// guarantees.
						cursor.moveToFirst();

						for (;;)
						{
							long id = cursor.getLong(ID_COLUMN_INDEX);
							String number = cursor.getString(NUMBER_COLUMN_INDEX);
							boolean duplicate = false;
							for (int i = 0; i < mAdapter.getCount(); i++)
							{
								// The comparison uses PhoneNumberUtils, so differently formatted
								// forms of the same number count as duplicates and only the first
								// one is kept.
								if (PhoneNumberUtils.compare(number, mAdapter
										.getItem(i).number))
								{
									duplicate = true;
									break;
								}
							}
							if (!duplicate)
								mAdapter.add(new PhoneItem(id, number, cursor.getPosition()));
							if (!cursor.moveToNext())
								break;
						}

						setAdapter(mAdapter, this);
						setTitle(R.string.call_using);
						setView(mMakeDefaultNumberView);
					}

					@Override
					public AlertDialog show()
					{
						// When all rows collapse to one distinct number, it is picked without
						// showing anything.
						if (mAdapter.getCount() == 1)
						{
							// simply forward to onClick and return null as requested
							onClick(null, 0);
							return null;
						}
						return super.show();
					}

					@SuppressWarnings("synthetic-access")
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						PhoneItem phone = mAdapter.getItem(which);
						if (mMakeDefaultNumberView.isChecked())
						{
							// Mark the choice as the primary number
							Phone.makeDefault(context.getContentResolver(), phone.id);
						}

						// 'which' is an index into the de-duplicated adapter, so the picked
						// item's own cursor position is passed on.
						handler.onPick(phone.position);
					}
				}

				return new CallDialog().show();
			}

			return null;
		}

		/**
		 * Makes the given phone the "super primary" number for the entire
		 * aggregate
		 * 
		 * @param resolver
		 *            ContentResolver to perform the operation.
		 * @param phoneId
		 *            ContactsContract.Data ID of the phone to use.
		 */
		public static void makeDefault(ContentResolver resolver, long phoneId)
		{
			// Sets IS_SUPER_PRIMARY on the single data row with this ID.
			Uri contactUri = ContentUris.withAppendedId(Phone.CONTENT_URI,
					phoneId);
			ContentValues cvalues = new ContentValues(1);
			cvalues.put(PRIMARY, 1);
			resolver.update(contactUri, cvalues, null, null);
		}
	}
	// -------------------------------------------------------------------------------------
	// Convenience class for searching contacts.
	public static final class Search
	{
		public final static String ACTION_CREATE = "android.provider.Contacts.SEARCH_SUGGESTION_CREATE_CONTACT_CLICKED";

		public final static String ACTION_DIAL = "android.provider.Contacts.SEARCH_SUGGESTION_DIAL_NUMBER_CLICKED";

		public final static String ACTION_VIEW = "android.provider.Contacts.SEARCH_SUGGESTION_CLICKED";
	}
	// -------------------------------------------------------------------------------------
	public static final class Insert
	{
		public final static String ACTION = Intent.ACTION_INSERT;

		/**
		 * Either an existing Contact {@link Uri} or a string similar to:
		 * "(555) 555-1212".
		 * <p>
		 * <small>Input: {@link Intent#getData Intent.getData()} is URI of
		 * contact which will be updated, or the URI
		 * {@link ContactsContract.Contacts#CONTENT_URI} if a new contact should be inserted.</small>
		 * </p>
		 * @see Intent
		 */
		public final static String PHONE = ContactsContract.Intents.Insert.PHONE;
	}
	// -------------------------------------------------------------------------------------
	/**
	 * Queries phone numbers of the contact whose ID is given in args.
	 * 
	 * @param resolver the resolver used to perform the query
	 * @param args     selection arguments containing contact ID
	 * @return cursor with phone ID, number and super primary state
	 */
	public static Cursor queryContactByArguments(ContentResolver resolver, String[] args)
	{
		String[] projection = { _ID, Phone.NUMBER, Phone.PRIMARY };
		String selection = Phone.CONTACT_ID + "=?";
		String order = Phone.NUMBER + " ASC";
		return resolver.query(Phone.CONTENT_URI, projection, selection, args, order);
	}

	/**
	 * Returns photo of contact or null if contact has no photo or contact
	 * could not be found.
	 * 
	 * @param resolver the resolver used for obtaining contact photo
	 * @param contactUri	URI to contact 
	 * @return photo of contact
	 */
	public Bitmap getPhoto(android.content.ContentResolver resolver, Uri contactUri)
	{
		return getPhoto(ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri));
	}
	
	/**
	 * Returns proper label for the type phone. If the passed phone is of
	 * custom type the <code>label</code>
	 * is used as label. Otherwise resource for given type is returned.
	 * 
	 * @param context the context used for search resource
	 * @param type   phone type
	 * @param label  phone label for custom phones
	 * @return label evaluated from above rules
	 */
	public CharSequence getPhoneLabel(android.content.Context context, int type, CharSequence label)
	{
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);
	}

	/**
	 * Returns proper label for the type phone. Ignore custom labels.
	 * 
	 * @param context the context used for search resource
	 * @param type   phone type
	 * @return label evaluated from above rules
	 */
	public String getPhoneTypeLabel(android.content.Context context, int type)
	{
		final int labelRes = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type);
		return context.getResources().getString(labelRes);
	}

	/**
	 * Returns content URI of given contact. This URI can then be e.g. opened in
	 * contact manager.
	 * 
	 * @param lookupUri URI whose ID is used as contact ID
	 * @return URI to contact (can be used by e.g. contact manager to open the
	 *         contact)
	 * @see ContentUris#withAppendedId(Uri, long)
	 */
	public Uri getContactUri(Uri lookupUri)
	{
		return ContentUris.withAppendedId(CONTENT_URI, ContentUris.parseId(lookupUri));
	}

	/**
	 * Returns complete URL to contact.
	 * 
	 * @param contactId ID of contact
	 * @param contactKey  Key of contact
	 * @return complete URI to contact (can be used by e.g. contact manager to open the
	 *         contact)
	 */
	public Uri getLookupUri(long contactId, String contactKey)
	{
		return ContactsContract.Contacts.getLookupUri(contactId, contactKey);
	}

	/**
	 * Returns contact URI which uniquely identifies given contact.
	 * 
	 * @param contactUri URI which needs to be used when working with all details
	 *                   of contact (e.g. phones, emails, organizations...) using 
	 * 					 {@link ContentResolver}
	 * @return URI to contact (can be used by e.g. contact manager to open the
	 *         contact)
	 * @see ContactsContract.Contacts#getLookupUri(ContentResolver, Uri)
	 */
	public Uri getLookupUri(ContentResolver resolver, Uri contactUri)
	{
		return ContactsContract.Contacts.getLookupUri(resolver, contactUri);
	}

	/**
	 * Returns selection matching the first contact of each group of contacts
	 * sharing the first letter of the order key.
	 */
	public String getAddressBookIndexSelection(ContentResolver resolver)
	{
		// The SUBSTR on the order key groups contacts by first letter, and MIN(_id) keeps one
		// contact per letter for the index.
		return "_id IN (SELECT MIN(_id) FROM view_contacts_restricted GROUP BY SUBSTR("
				+ getOrderKey(resolver) + ", 1, 1))";
	}
	
	/**
	 * Get order key
	 */
	@SuppressLint("InlinedApi")
	public String getOrderKey(ContentResolver resolver)
	{
		// On API levels above 10, a system sort order of 2 selects the alternative sort key. If
		// the setting is missing, DISPLAY_NAME is used instead.
		if (Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
			try
			{
				int sortOrder = Settings.System.getInt(resolver,
						"android.contacts.SORT_ORDER");
				if (sortOrder == 2){
					return  ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;
				}
				return ContactsContract.Contacts.SORT_KEY_PRIMARY;
			}
			catch (Settings.SettingNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		
		return ContactsContract.Contacts.DISPLAY_NAME;
	}
}
