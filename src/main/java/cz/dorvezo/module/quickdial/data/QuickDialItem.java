package cz.dorvezo.module.quickdial.data;

import android.content.Intent;
import android.graphics.Bitmap;

import cz.dorvezo.libsoftphone.data.Callee;

/**
 * One quick dial entry: its slot id, name, label (shown on the number's line), number and photo.
 * QuickDialUtil keeps the entries in QuickDial.xml and each photo in a file of its own, so the
 * photo does not travel in an Intent.
 */
public class QuickDialItem {

	private static final String EXTRA_ID = "quickdial_id";
	private static final String EXTRA_NAME = "quickdial_name";
	private static final String EXTRA_LABEL = "quickdial_label";
	private static final String EXTRA_NUMBER = "quickdial_number";

	private final int mId;
	private String mName = "";
	private String mLabel = "";
	private Callee mCallee = new Callee("");
	private Bitmap mBitmapAvatar;

	public QuickDialItem(int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public Callee getCallee() {
		return mCallee;
	}

	public void setCallee(Callee callee) {
		mCallee = callee;
	}

	public Bitmap getBitmapAvatar() {
		return mBitmapAvatar;
	}

	public void setBitmapAvatar(Bitmap bitmapAvatar) {
		mBitmapAvatar = bitmapAvatar;
	}

	/**
	 * An entry is worth keeping only with a number to call.
	 */
	public boolean isValid() {
		return !mCallee.isEmpty();
	}

	/**
	 * The same entry in another slot.
	 */
	public QuickDialItem copy(int id) {
		QuickDialItem item = new QuickDialItem(id);
		item.mName = mName;
		item.mLabel = mLabel;
		item.mCallee = mCallee;
		item.mBitmapAvatar = mBitmapAvatar;
		return item;
	}

	public void putToIntent(Intent intent) {
		intent.putExtra(EXTRA_ID, mId);
		intent.putExtra(EXTRA_NAME, mName);
		intent.putExtra(EXTRA_LABEL, mLabel);
		intent.putExtra(EXTRA_NUMBER, mCallee.canonical());
	}

	/**
	 * @return the entry put to the intent by putToIntent, null when the intent holds none
	 */
	public static QuickDialItem getFromIntent(Intent intent) {
		if (!intent.hasExtra(EXTRA_ID)) {
			return null;
		}
		QuickDialItem item = new QuickDialItem(intent.getIntExtra(EXTRA_ID, 0));
		item.mName = intent.getStringExtra(EXTRA_NAME);
		item.mLabel = intent.getStringExtra(EXTRA_LABEL);
		item.mCallee = new Callee(intent.getStringExtra(EXTRA_NUMBER));
		return item;
	}
}
