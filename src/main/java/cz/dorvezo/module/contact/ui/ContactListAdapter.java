/*
 * Fills contact list rows from a cursor whose column 0 holds an id that the activity maps to a
 * contact id, and drives a pinned section header over the list. bindView looks up each row's name
 * and first phone number through createFromAddressBook, then chooses an icon with getContactIcon
 * and a photo or silhouette. Pause and resume state is shared with onContentChanged: changes that
 * arrive while paused are only flagged and are replayed on the next onResume. While the loading
 * dialog from setLoading is showing, content changes start no new search.
 */
package cz.dorvezo.module.contact.ui;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.PinnedHeaderListView;
import cz.dorvezo.components.SectionCursorAdapter;
import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactListAdapter extends SectionCursorAdapter implements PinnedHeaderListView.PinnedHeaderAdapter
{

	/**
	 * Set when content changes arrive while paused. onResume reads it to refresh once, and both
	 * onResume and onPause clear it.
	 */
	private boolean mChanged;
	private boolean mPaused;
	/**
	 * Non-null exactly while the progress dialog is showing. onContentChanged checks it to hold
	 * back a new search.
	 */
	private ProgressDialog mLoading;
	private ContactListActivity mActivity;
	/**
	 * Fallback header text, used when the section lookup in configurePinnedHeader throws.
	 */
	private String mLastUsedSection = null;
	/**
	 * Account-type icons cached through weak references, so a collected drawable just triggers a
	 * reload from the account's package.
	 */
	private HashMap<String, WeakReference<Drawable>> mIcons = new HashMap<String, WeakReference<Drawable>>();

	public ContactListAdapter(ContactListActivity activity, int itemLayout, boolean japanese) {
		super(activity, itemLayout, japanese ? 7 : 6, japanese ? 8 : -1);
		mActivity = activity;
	}

	@Override
	protected ContactViewHolder getViewHolder(View view) {
		// Views are recycled, so the holder sits in the view's tag, and lookup and sizing run only
		// on a view's first bind.
		ContactViewHolder holder = (ContactViewHolder) view.getTag();
		if (holder == null) {
			holder = (ContactViewHolder) super.getViewHolder(view, new ContactViewHolder());
			holder.type = (ImageView) view.findViewById(R.id.type);
			holder.title = (TextView) view.findViewById(R.id.name);
			holder.number = (TextView) view.findViewById(R.id.number);
			holder.call = (ImageView) view.findViewById(R.id.call);
      TextUtil.applyTextSize(view, TextUtil.getSmallSize());
			// The call/photo image is made a square of the row image size, and its parent row gets
			// the fixed row height.
			ViewGroup.LayoutParams callLP = holder.call.getLayoutParams();
			int photoSize = Util.getRowImageSize();
			callLP.width = photoSize;
			callLP.height = photoSize;
			ViewGroup.LayoutParams itemLP = ((View)holder.call.getParent()).getLayoutParams();
      itemLP.height = SoftphoneActivity.ROW_HEIGHT;
			view.setTag(holder);
		}
		return holder;
	}

	/**
	 * Shows at most one cancelable dialog at a time. A request to show with a null context does
	 * nothing, and a request to hide with no dialog showing is ignored.
	 */
	public void setLoading(Context context, boolean loading) {
		if (loading) {
			if (context != null && mLoading == null)
				mLoading = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
		} else {
			if (mLoading != null) {
				mLoading.dismiss();
				mLoading = null;
			}
		}
	}

	public void onResume() {
		// mode 4: the activity was opened to pick a contact
		if (ContactListActivity.sLastSearchResult != null && mActivity.mMode == ContactListActivity.MODE_PICK) {
			// Hands the stored search result back to the caller, then clears the static so a later
			// resume cannot deliver it again.
			mActivity.setResult(Activity.RESULT_OK, new Intent().setData(ContactListActivity.sLastSearchResult));
			ContactListActivity.sLastSearchResult = null;
			mActivity.finish();
		} else {
			mPaused = false;
			// Refreshes if a change came in while paused or if the activity asked for a refresh
			// through its static flag. Both flags are cleared so the refresh runs once.
			if (mChanged || ContactListActivity.sRefreshNeeded) {
				onContentChanged();
				mChanged = false;
				ContactListActivity.sRefreshNeeded = false;
			}
		}
	}
	
	/**
	 * Returns 0 when there is no cursor or the position is out of range. Otherwise the column 0
	 * value is converted by the activity.
	 */
	public long getId(int position)
	{
		long id = 0;
		Cursor cursor = getCursor();
		if (cursor!=null && cursor.moveToPosition(position))
		{
			long rawId = cursor.getLong(0);
			id = mActivity.japaneseRawId2Id(rawId);
		}
		return id;
	}

	/**
	 * Returns "" when there is no cursor, the position is out of range, or no record exists for
	 * the contact.
	 */
	public String getNumber(int position)
	{
		String number = "";
		Cursor cursor = getCursor();
		if (cursor!=null && cursor.moveToPosition(position))
		{
			long rawId = cursor.getLong(0);
			Call.History.Record rec = Call.History.Record.createFromAddressBook(mActivity.japaneseRawId2Id(rawId));
			number = rec == null? "" : rec.callee.canonical();
		}
		return number;
	}
	
	public void onPause() {
		mPaused = true;
		// Dropping the flag here means only changes that arrive during the pause lead to a refresh
		// on resume.
		mChanged = false;
	}

	@Override
	protected void onContentChanged() {
		// While paused the change is only recorded. While the loading dialog is up, no search is
		// started.
		if (mPaused)
			mChanged = true;
		else if (mLoading == null)
			mActivity.startSearch();
	}

	@Override
	public boolean isEmpty() {
		// With no cursor loaded yet the list is not reported empty.
		return getCursor() != null && super.isEmpty();
	}

  @Override
  public void bindView(View view, Context context, Cursor cursor)
  {
    ContactViewHolder holder = getViewHolder(view);
    long rawId = cursor.getLong(0);
    long id = mActivity.japaneseRawId2Id(rawId);

    // If no record is found, the recycled row keeps whatever it showed before.
    Call.History.Record rec = createFromAddressBook(id);
    if (rec!=null)
    {
      // In pick mode, touching the image does nothing. Otherwise it dials the record.
      if (mActivity.mMode == ContactListActivity.MODE_PICK) {
        holder.call.setOnTouchListener(new EmptyOnTouchListener());
      } else if (cursor != null) {
        holder.call.setOnTouchListener(new DialOnTouchListener(context, rec));
      }
      if (rec.title == null) {
        holder.title.setText("");
      } else {
        holder.title.setText(rec.title);
      }
      String label = null;
      if (rec.callee != null) {
        label = rec.callee.humanReadable();
      }
      // label stays null when the contact has no phone number, leaving the number text empty.
      holder.number.setText(label);
      holder.type.setImageDrawable(getContactIcon(id, rawId, label));

      // The photo is looked up by the mapped contact id. When there is none, the theme silhouette
      // is used.
      Bitmap photo = Contact.Utils.getPhoto(mActivity.mContentResolver, 
          ContentUris.withAppendedId(Contact.CONTENT_URI, id));
      if (photo != null) {
        holder.call.setImageBitmap(photo);
      } else {
        holder.call.setImageDrawable(ThemeManager.getSilhouettePhoto());
      }
    }
  }
	
	/**
	 * Runs two queries. The first takes the first raw contact of the contact, storing that raw _ID
	 * in record.contactId along with the display name. The second reads that raw contact's first
	 * phone row into callee and a localized type label. Returns null when there is no raw contact,
	 * and a record without callee when there is no phone. For example, contact 42 with raw rows
	 * 101 and 102 uses only whichever row comes first, since no sort order is given.
	 */
	public Call.History.Record createFromAddressBook(long contactId)
    {
        final String[] CONTACT_PROJECTION = new String[]{RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY};
        String[] args = new String[]{Long.valueOf(contactId).toString()};
		Call.History.Record record = null;
		Context cx = AndroidUtil.getApplicationContext();
		Cursor cursor = cx.getContentResolver().query(RawContacts.CONTENT_URI, CONTACT_PROJECTION, RawContacts.CONTACT_ID + "=?", args, null);
		if (cursor==null)
			return record;
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return record;
		}
		record = new Call.History.Record();
        record.contactId = cursor.getLong(0);
        record.title = cursor.getString(1);
        cursor.close();

        final String[] PHONE_PROJECTION = {Phone.NUMBER, Phone.TYPE};
        args = new String[]{Long.valueOf(record.contactId).toString()};
        cursor = cx.getContentResolver().query(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.RAW_CONTACT_ID + "=?", args, null);
        if (cursor==null)
			return record;
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return record;
		}
        record.callee = new Callee(cursor.getString(0));
        record.label = cx.getResources().getString(Phone.getTypeLabelResource(cursor.getInt(1)));
    	cursor.close();
		return record;
    }

	/**
	 * Appends every phone-number data row of one raw contact, keeping duplicates and the order of
	 * the query.
	 */
	private void addAllPhoneNumbers(long rawContactId, List<String> numbers) {
		Cursor cData = mActivity.mContentResolver.query(
            		Data.CONTENT_URI,
                    new String[]{Phone.NUMBER},
                    Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{String.valueOf(rawContactId), Phone.CONTENT_ITEM_TYPE},
                    null);
            if (cData != null) {
                if (cData.moveToFirst()) {
                    do {
                    	String number = cData.getString(0);
                    	numbers.add(number);
                    } while (cData.moveToNext());
                }
                cData.close();
            }
	}

	private List<String> getAllPhoneNumbers(long contactId, long rawContactId) {

		List<String> numbers = new ArrayList<String>();
		// With the Japanese query the rows are raw contacts, so only that raw contact's numbers
		// are collected. Otherwise numbers are gathered across every raw contact of the contact.
		if(mActivity.isJapaneseQuery()) {
			addAllPhoneNumbers(rawContactId, numbers);
		} else {
			Cursor cRaw = mActivity.mContentResolver.query(
            		RawContacts.CONTENT_URI,
                    new String[]{RawContacts._ID},
                    RawContacts.CONTACT_ID + "=?",
                    new String[]{String.valueOf(contactId)},
                    null);
			if (cRaw != null) {
				if (cRaw.moveToFirst()) {
					do {
						long rawId = cRaw.getLong(0);
						addAllPhoneNumbers(rawId, numbers);
					} while (cRaw.moveToNext());
				}
				cRaw.close();
			}
		}
		return numbers;
	}


	/**
	 * When the customized icon is enabled and any of the contact's numbers has an area whose
	 * alpha3 begins with "FREE", that custom icon wins. Otherwise, if extended icons are on, the
	 * icon of the account type of the contact's first raw contact is returned. The result is null
	 * if neither applies.
	 */
	private Drawable getContactIcon(long contactId, long rawContactId, String number) {
		
		if(Settings.useCustomizedIconInNativeContacts) {
			List<String> numbers = getAllPhoneNumbers(contactId, rawContactId);
			boolean thereIsFree = false;
			for (String num: numbers) {
				Callee callee = new Callee(num);
				Callee.Area area = callee.getArea();
				if (area != null && area.alpha3 != null && area.alpha3.startsWith("FREE")) {
					thereIsFree = true;
					break;
				}
			}
			if (thereIsFree) {
				try {
					// A missing resource is swallowed, so the method falls through to the
					// account-icon lookup.
					return mActivity.getResources().getDrawable(Settings.customInNativeContacts_icon);
				} catch (Resources.NotFoundException e) {}
			}
		}
		if (!Settings.useExtendedContactIcon)
			return null;
		
		// Only the first raw contact's account type is used, even when the contact merges several
		// accounts.
		Cursor cursor = mActivity.mContentResolver.query(RawContacts.CONTENT_URI,
                new String[]{RawContacts.ACCOUNT_TYPE},
                RawContacts.CONTACT_ID +" = "+contactId
                , null, null);
		if (cursor==null)
			return null;
		if (!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}
		String type = cursor.getString(0);
		cursor.close();
		// A cached entry whose drawable has been collected falls through and is reloaded below.
		if (mIcons.containsKey(type))
		{
			WeakReference<Drawable> drawableReference = mIcons.get(type);
			if (drawableReference != null)
			{
				Drawable drawable = drawableReference.get();
				if (drawable!=null)
					return drawable;
			}
		}
		AccountManager accountManager = AccountManager.get(mActivity);
		AuthenticatorDescription[] authenticators = accountManager.getAuthenticatorTypes();
		// The icon comes from the package of the first authenticator whose type matches. An
		// account type with no matching authenticator gives null and is not cached.
		for (AuthenticatorDescription authenticator : authenticators)
		{
			if (authenticator.type.equals(type))
			{
				Drawable icon = mActivity.getPackageManager().getDrawable(authenticator.packageName, authenticator.iconId, null);
				mIcons.put(authenticator.type, new WeakReference<Drawable>(icon));
				return icon;
			}
		}
		return null;
	}
	
	
    /**
     * Extends the base holder with the four views that bindView fills.
     */
    private final class ContactViewHolder extends SectionCursorAdapter.ViewHolder {
        public ImageView type;
        public TextView title;
        public TextView number;
        public ImageView call;
    }
    
    // 0 = hidden, 1 = visible, 2 = pushed up by the next section header
    @Override
    public int getPinnedHeaderVisibility(int position) {
    	int count = getCount();
    	int visibility;
    	if (count == 0)
    		visibility = PINNED_HEADER_GONE;
    	else if (count == position+1)
    		visibility = PINNED_HEADER_VISIBLE;
    	else
    	{
    		// Finds where the next row's section begins. With sections starting at 0 and 10,
    		// position 9 gives section 1, which starts at 10, and 9 == 10 - 1, so the header is
    		// pushed up. The last row is always shown as visible.
    		int firstOfNextSection = getPositionForSection(getSectionForPosition(position+1));
    		if (position == firstOfNextSection-1)
	    		visibility = PINNED_HEADER_PUSHED_UP;
	    	else
	    		visibility = PINNED_HEADER_VISIBLE;
    	}
    	return visibility;
    }

	@Override
	public void configurePinnedHeader(View header, int position, int alpha)
	{
		// The header's tag caches its TextView, and the TextView's tag caches its original text
		// color. Both are set once, on the first call.
		TextView headerText = (TextView) header.getTag();
		if (headerText == null)
		{
			headerText = (TextView) header.findViewById(R.id.header);
			headerText.setTag(headerText.getTextColors().getDefaultColor());
			header.setTag(headerText);
		}
		// If the section lookup fails, the previous section's text is shown instead of leaving the
		// header stale or crashing.
		try {
			headerText.setText(getSections()[getSectionForPosition(position)].toString());
			mLastUsedSection = getSections()[getSectionForPosition(position)].toString();
		} catch (Exception e) {
			headerText.setText(mLastUsedSection);
		}
		// At full alpha the original color is restored. Otherwise the same RGB is used with the
		// given alpha, so 128 gives a half-transparent version of the original text.
		if (alpha == 255)
        	headerText.setTextColor((Integer) headerText.getTag());
        else
        {
        	int color = (Integer) headerText.getTag();
        	headerText.setTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
        }
		// The background fades with the same alpha, so the text and background disappear together
		// while the header is pushed up.
		headerText.getBackground().setAlpha(alpha);
	}
}
