/*
 * Part of the host (the device that Robolectric stands in for): the device's contacts provider
 * (authority com.android.contacts), which Robolectric does not have. The start and the tests
 * register it with Robolectric.setupContentProvider. It keeps raw contacts, each in a contact of its
 * own, and their data rows in SQLite, and serves the tables the app reads (contacts, raw_contacts,
 * data, data/phones) with the column names of ContactsContract, and the filter paths: contacts whose
 * name contains the text (contacts/filter) and phones whose number matches (phone_lookup). A name
 * data row names its raw contact and contact, as the platform's provider does; contacts have no
 * photos.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.List;

public class ContactsProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// The rows live in memory and go with the provider, unlike the platform's contacts, which
		// are kept on disk.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts_t (_id INTEGER PRIMARY KEY, display_name TEXT)");
		db.execSQL("CREATE TABLE raw_contacts_t (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT,"
				+ " account_type TEXT, account_name TEXT, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data_t (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 TEXT, data3 TEXT, is_super_primary INTEGER DEFAULT 0)");
		// Here starred is always 0 and photo_id null; the platform's contacts take these from
		// their raw contacts.
		db.execSQL("CREATE VIEW contacts AS SELECT _id, 'lookup' || _id AS lookup, display_name,"
				+ " display_name AS sort_key, display_name AS sort_key_alt, NULL AS photo_id, 0 AS starred,"
				+ " EXISTS (SELECT 1 FROM data_t d JOIN raw_contacts_t r ON d.raw_contact_id = r._id"
				+ " WHERE r.contact_id = contacts_t._id AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
				+ " FROM contacts_t");
		db.execSQL("CREATE VIEW raw_contacts AS SELECT *, display_name AS sort_key, NULL AS phonetic_name FROM raw_contacts_t");
		db.execSQL("CREATE VIEW data AS SELECT d.*, r.contact_id AS contact_id, 'lookup' || r.contact_id AS lookup,"
				+ " r.display_name AS display_name, NULL AS custom_ringtone"
				+ " FROM data_t d JOIN raw_contacts_t r ON d.raw_contact_id = r._id");
		db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, lookup, display_name, data1 AS number,"
				+ " data2 AS type, data3 AS label, custom_ringtone FROM phones");
		return true;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		String first = path.isEmpty() ? "" : path.get(0);
		if (first.equals("data") && path.size() > 1 && path.get(1).equals("phones"))
			return "phones";
		if (first.equals("contacts") || first.equals("raw_contacts") || first.equals("data") || first.equals("phone_lookup"))
			return first;
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri);
		List<String> path = uri.getPathSegments();
		// A name matches when it holds the text anywhere; the platform matches the starts of name
		// words.
		String filter = path.size() == 3 && path.get(1).equals("filter") ? "instr(lower(display_name), lower(?)) > 0"
				: path.size() == 2 && path.get(0).equals("phone_lookup") ? "PHONE_NUMBERS_EQUAL(number, ?)" : null;
		// Other paths (a contact's photo) have no rows here.
		if (table == null || (table.equals("contacts") && path.size() > 2 && filter == null))
			return null;
		if (filter != null) {
			selection = DatabaseUtils.concatenateWhere(selection, filter);
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { path.get(path.size() - 1) });
		}
		if (table.equals("contacts") && path.size() == 2) {
			selection = "_id=" + Long.parseLong(path.get(1)) + (selection == null ? "" : " AND (" + selection + ")");
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if ("raw_contacts".equals(table)) {
			// Each raw contact gets a contact of its own; the platform may join raw contacts into
			// one contact.
			long contact = db.insert("contacts_t", "display_name", new ContentValues());
			ContentValues raw = new ContentValues(values);
			raw.put("contact_id", contact);
			return ContentUris.withAppendedId(uri, db.insert("raw_contacts_t", null, raw));
		}
		if ("data".equals(table)) {
			long id = db.insert("data_t", null, values);
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
				String rawContactId = values.getAsString("raw_contact_id");
				db.execSQL("UPDATE raw_contacts_t SET display_name = ? WHERE _id = ?", new Object[] { values.getAsString("data1"), rawContactId });
				db.execSQL("UPDATE contacts_t SET display_name = ? WHERE _id = (SELECT contact_id FROM raw_contacts_t WHERE _id = ?)",
						new Object[] { values.getAsString("data1"), rawContactId });
			}
			return ContentUris.withAppendedId(uri, id);
		}
		throw new IllegalArgumentException("Cannot insert into " + uri);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates throw here; the platform's provider applies them.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes throw here; the platform's provider removes rows or marks them deleted.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI; the platform gives each table's MIME type.
		return null;
	}
}
