/*
 * Shows one call history record picked by a long id extra: direction, result, time and duration in
 * header views, with a list of action rows below. onCreate loads the record, builds the rows
 * (call, contact, and a recording row when recording is enabled and the record has one);
 * bindContact then fills the contact row and the call row's dial target, and bindRecord fills the
 * header and the call row's text. The options menu either removes the record, reported to the
 * caller as RESULT_REMOVED, or deletes its recording, each after a confirmation dialog built in
 * onCreateDialog.
 */
package cz.dorvezo.module.history.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.components.BackToCallListActivity;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.history.data.HistoryDetailItem;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class HistoryDetailActivity extends BackToCallListActivity implements SettingsObserver
{
	/**
	 * Record id extra; 0 or its absence closes the activity in onCreate.
	 */
	public static final String INTENT_EXTRA_ID = "id"; //$NON-NLS-1$
	/**
	 * Extra carried inside a row's intent; when it equals INTENT_EXTRA_TYPE_QD, onListItemClick
	 * starts that intent for a result keyed by the first free quick dial slot.
	 */
	public static final String INTENT_EXTRA_TYPE = "HistoryDetailActivity_intent_type"; //$NON-NLS-1$
	public static final String INTENT_EXTRA_TYPE_QD = "qd"; //$NON-NLS-1$
	
	/**
	 * This class only reports the removal with this code; the record itself is not deleted here.
	 */
	public static final int RESULT_REMOVED = 1;
	
	public static final int DIALOG_REMOVE_HISTORY = 6001;
	public static final int DIALOG_DELETE_RECORDING = 6002;
	
	/**
	 * Rows sit at fixed positions: 0 is the call row, 1 the contact row unless bindContact drops
	 * it, and the recording row, if present, is last.
	 */
	private ArrayAdapter<HistoryDetailItem> mAdapter;
	private ContentResolver mContentResolver;
	/**
	 * Loaded in onCreate and then replaced by a QuickdialCallEntry wrapping it; all later reads of
	 * attributes, callee and recording use the wrapped object.
	 */
	private Call.History.Record mRecord;
	protected ImageView mPhotoView;

	@Override protected Dialog onCreateDialog(int id)
	{
		// Call error dialog ids are tried first; only when Util returns null does the id reach the
		// switch below.
		Dialog dialog = Util.createCallErrorDialog(id, this);
		
		if (dialog != null)
		    return dialog;
		
		switch (id)
		{
		case DIALOG_REMOVE_HISTORY:
			return Util.createAlertDialog(this
				,	Integer.valueOf(R.string.remove)
				,	Integer.valueOf(R.string.remove_history)
				,	Integer.valueOf(R.string.cancel)
				,	null
				,	Integer.valueOf(R.string.ok)
				,	new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							setResult(RESULT_REMOVED);
							finish();
						}
					});
		
		case DIALOG_DELETE_RECORDING:
			return Util.createAlertDialog(this
				,	Integer.valueOf(R.string.delete)
				,	Integer.valueOf(R.string.delete_recording)
				,	Integer.valueOf(R.string.cancel)
				,	null
				,	Integer.valueOf(R.string.ok)
				,	new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The recording row is the last one (the contact row is gone when
							// native contacts are disabled); it exists only when a recording was
							// added in onCreate, and this dialog is reachable only while
							// mRecord.recording is non-empty.
							mAdapter.remove(mAdapter.getItem(mAdapter.getCount() - 1));
							Call.History.deleteRecord(mRecord.id, true);
							mRecord.recording = "";  //$NON-NLS-1$
						}
					});
		
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SoftphoneApplication.start(this);
		SoftphoneApplication.addSettingsObserver(this);

        // 0 is also the default for a missing extra, so both cases end in finish().
        long recordId = getIntent().getLongExtra(INTENT_EXTRA_ID, 0);
		
		if (recordId == 0)
    	{
			finish();
			return;
    	}

		mRecord = Call.History.getRecord(recordId);

		if (mRecord == null)
		{
			finish();
			return;
		}
		
        // The record is rewrapped as a QuickdialCallEntry built from its callee.
        mRecord = QuickdialCallEntry.createFromCallee(mRecord.callee, mRecord);

		setContentView(R.layout.history_detail);
		mPhotoView = (ImageView)findViewById(R.id.photo);
		setBackToCallButtonDrawable();
				
		mContentResolver = getContentResolver();

		// Change notification is held back while the rows are added and fired once after the
		// optional recording row.
		mAdapter = new HistoryDetailAdapter(this, R.layout.history_detail_item, R.id.action);
		mAdapter.setNotifyOnChange(false);
		// Row 0 is the call row; the empty second row becomes the contact row in bindContact.
		mAdapter.add(new HistoryDetailItem(android.R.drawable.sym_action_call));
		mAdapter.add(new HistoryDetailItem());

		/*
		 * Add to History list 3rd line view - Recording
		 */
		if (Settings.useRecord &&
			mRecord.recording != null && mRecord.recording.length() > 0)
		{
			// The recording is a .wav named after the record's recording value under the shared
			// recordings directory; RecordingActivity receives the full path.
			String filename = JNI.makeSharedRWPath("recordings/" + mRecord.recording + ".wav");
			
			HistoryDetailItem item = new HistoryDetailItem();
			item.icon = R.drawable.recording;
			item.action = this.getString(R.string.menu_play_recording);
			item.intent = new Intent(this, RecordingActivity.class)
				.putExtra(RecordingActivity.EXTRA_WAV_FILE, filename);

			mAdapter.add(item);
		}
		/* end of Recording line inclusion */
		
		mAdapter.notifyDataSetChanged();
		setListAdapter(mAdapter);

		// Both binders need the rows added above: bindContact reads and may remove row 1 and sets
		// row 0's dial record, bindRecord sets row 0's text and callee.
		bindContact();
		bindRecord();
	}

	@Override protected void onDestroy()
	{
		super.onDestroy();
		// Pairs with addSettingsObserver in onCreate, which runs before any early finish, so the
		// observer is removed on every path.
		SoftphoneApplication.removeSettingsObserver(this);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.history_detail, menu);

		return super.onCreateOptionsMenu(menu);
	}

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shown only while the record has a recording; the delete dialog sets recording to empty,
        // which hides the item the next time the menu is prepared.
        menu.findItem(R.id.menu_delete_recording).setVisible(!TextUtils.isEmpty(mRecord.recording));

        return super.onPrepareOptionsMenu(menu);
    }

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
	    int res = item.getItemId();

		if (res == R.id.menu_remove_history)
		{
			showDialog(DIALOG_REMOVE_HISTORY);
		}
		else if (res == R.id.menu_delete_recording)
		{
			showDialog(DIALOG_DELETE_RECORDING);			
		}
		else
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override protected void onListItemClick(ListView l, View v, int position, long id)
	{
		HistoryDetailItem item = mAdapter.getItem(position);
		// Row 0 is skipped here; dialing from it goes through the touch listener
		// HistoryDetailAdapter sets from the row's record.
		if (position != 0 && item.intent != null)
		{
			String type = null;
			if (item.intent.getExtras() != null)
			{
				type = (String) item.intent.getExtras().get(INTENT_EXTRA_TYPE);
			}
			
			if (type != null && type.equals(INTENT_EXTRA_TYPE_QD))
			{
				try
				{
					// The request code is the index of the first free quick dial slot;
					// onActivityResult hands the result to QuickDialUtil.
					int freeSlot = QuickDialUtil.getFirstFreeSlot(QuickDialUtil.load(this));
					startActivityForResult(item.intent, freeSlot);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this, R.string.cannot_add_native_contact, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				try
				{
					startActivity(item.intent);
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this, R.string.start_activity_error, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		QuickDialUtil.saveInOnActivityResult(resultCode, data);
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean r = true;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Consumes the key-down and starts tracking so the press can be handled on key-up or
			// as a long press.
			event.startTracking();
			break;
		case KeyEvent.KEYCODE_CALL:
            // Dials the callee that bindRecord stored on row 0, wrapped in a fresh
            // QuickdialCallEntry, with the single-tap action set.
            SoftphoneApplication.sInstance.dial(this, QuickdialCallEntry.createFromCallee(mAdapter.getItem(0).callee), DialActionSet.dialActionSetForSingleTap());
			break;
		default:
			r = super.onKeyDown(keyCode, event);
			break;
		}

		return r;
	}
	
	protected void setPhoto(Bitmap photo)
	{
		if (photo != null)
        {
			mPhotoView.setImageBitmap(photo);
        }
        else
        {
        	// A null photo falls back to the theme's silhouette image.
        	mPhotoView.setImageDrawable(ThemeManager.getSilhouettePhoto());
        }
	}
	
	private void bindContact()
	{
		HistoryDetailItem call = mAdapter.getItem(0);
		// null when the list holds only the call row.
		HistoryDetailItem contact = mAdapter.getCount() > 1 ? mAdapter.getItem(1) : null;
		
		if (Settings.removeNativeContacts)
		{
			mAdapter.remove(contact);
		}

		Bitmap photo = null;
		long contactId = -1;

        // A quick dial id attribute, when present, takes priority over the native contact lookup
        // below.
        String quickDialId = mRecord.attributes.get(QuickdialCallEntry.KEY_QUICKDIAL_ID);

        QuickDialItem quickDial = quickDialId != null ? QuickDialUtil.queryById(Integer.valueOf(quickDialId)) : null;

		if (quickDial != null)
		{
			// contact is quickdial
			photo = QuickDialUtil.loadPhoto(this, quickDial.getId());
			call.record = QuickdialCallEntry.createFromQuickDialItem(quickDial);
		}
		else if (!Settings.removeNativeContacts && mRecord.id > 0)
		{
			// contact is native

			String[] projection = { "contact_id" };
			// Maps the record's raw contact id to its aggregate contact id through RawContacts;
			// contactId stays -1 when no row matches.
			String selection = "_id = ?";
			String[] selectionArgs = { String.valueOf(mRecord.contactId) };

			Cursor c = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI, projection, selection, selectionArgs, null);
			
			if (c != null)
			{
				if (c.moveToFirst()) contactId = c.getLong(0);
				c.close();
			}
			
			if (contactId >= 0)
			{
				photo = Contact.Utils.getPhoto(mContentResolver, ContentUris.withAppendedId(Contact.CONTENT_URI, contactId));
			}
			
			call.record = Call.History.Record.createFromAddressBook(mRecord.contactId);
		}
		
		// Whatever route was taken, an entry with no usable canonical callee is replaced by one
		// built from the record's own number.
		if (call.record == null || call.record.callee == null || call.record.callee.canonical() == null)
		{
			// unknown contact
			call.record = QuickdialCallEntry.createFromNumber(mRecord.callee.canonical());
		}

		if (contactId < 0)
		{
			// Without a contact id yet, the number itself is looked up and the first column of the
			// first match is taken as contactId; a hit turns the contact row into View contact
			// instead of Create contact.
			Cursor c = Contact.Phone.Lookup.query(mContentResolver, mRecord.callee.canonical());

			if (c != null)
			{
				if (c.moveToFirst()) contactId = c.getLong(0);
				c.close();
			}
		}

		setPhoto(photo);

		if (contact != null)
		{
			if (contactId < 0)
			{
				// unknown contact
				contact.icon = R.drawable.sym_action_add;
				contact.action = getString(R.string.menu_create_contact);
				// Pre-fills the new contact's phone field with the canonical number.
				contact.intent = new Intent(Intent.ACTION_INSERT, Contact.CONTENT_URI)
					.putExtra("phone", mRecord.callee.canonical());
			}
			else
			{
				// native contact
				contact.icon = R.drawable.sym_action_view_contact;
				contact.action = getString(R.string.menu_view_contact);
				contact.intent = new Intent(this, Settings.contactDetailActivity)
					.setData(ContentUris.withAppendedId(Contact.CONTENT_URI, contactId));
			}
		}

		// Runs on every path, so the dial target carries the history record's callee whichever
		// entry was built above.
		call.record.callee = mRecord.callee;
		mAdapter.notifyDataSetChanged();
	}
	
	private void bindRecord()
	{
		TextView type = (TextView)findViewById(R.id.type);
		TextView time = (TextView)findViewById(R.id.time);
		TextView duration = (TextView)findViewById(R.id.duration);

		type.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		time.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
		duration.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());

		int icon = 0;
		
		// Completed calls show their duration, rejected, missed and failed ones show the result
		// label; Error counts as missed for incoming calls and failed otherwise, and any unlisted
		// value leaves icon at 0, which sets no drawable.
		switch (mRecord.result)
		{
		case Accepted:
			icon = R.drawable.ic_call_incoming;
			duration.setText(mRecord.getDurationLabel());
			break;
		case Initiated:
		case Answered:
			icon = R.drawable.ic_call_outgoing;
			duration.setText(mRecord.getDurationLabel());
			break;
		case Rejected:
		case Missed:
			icon = R.drawable.ic_call_missed;
			duration.setText(mRecord.getResultLabel());
			break;
		case Forwarded:
			icon = R.drawable.ic_call_forward;
			duration.setText(mRecord.getDurationLabel());
			break;
		case Unanswered:
		case Busy:
		case Canceled:
			icon = R.drawable.ic_call_failed;
			duration.setText(mRecord.getResultLabel());
			break;
		case Error:
			if (mRecord.direction == Call.History.Direction.Incoming)
			{
				icon = R.drawable.ic_call_missed;
			}
			else icon = R.drawable.ic_call_failed;
			duration.setText(mRecord.getResultLabel());
			break;
		}
		
		type.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		type.setText(mRecord.direction == Call.History.Direction.Incoming ? R.string.incoming_call : R.string.outgoing_call);
		time.setText(mRecord.getTimeLabel(this));

		HistoryDetailItem call = mAdapter.getItem(0);
		// call_number is a format string filled with the record title.
		call.action = String.format(getString(R.string.call_number), mRecord.title);
		call.label = mRecord.label;
		call.callee = mRecord.callee;
	}

	public void onSettingsChanged()
	{
		// Redraws the visible rows when settings change.
		getListView().invalidateViews();
	}

	private void setBackToCallButtonDrawable()
	{
		Button backToCallButton = (Button) findViewById(R.id.back_to_call);
		Util.setBackgroundDrawable(backToCallButton, Assets.Images.themeBackToCall.asDrawable());
	}

	@Override public String getName()
	{
		return "HistoryDetail"; //$NON-NLS-1$
	}
}
