/*
 * Wraps a resource-based cursor adapter so list rows are grouped under alphabetical section
 * headers. SafeAlphabetIndexer builds the sections from a primary and a secondary sorted column.
 * changeCursor creates the indexer on first use and points it at each later cursor. getView shows
 * a header only on the first row of each section, inflating the header stub the first time. Errors
 * from the position and section lookups are logged and replaced by 0, so a lookup failure does not
 * stop the list from drawing.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.module.contact.ui.SafeAlphabetIndexer;

/**
 * This adapter is solving the following problems:
 * 
 * 1) Abstraction of the alphabetical classification of the entries
 * 2) Unexpected RuntimeException thrown by Android API.
 */
public abstract class SectionCursorAdapter
extends ResourceCursorAdapter implements SectionIndexer
{
	private static final String TAG = "SectionCursorAdapter";
	/**
	 * Created by the first changeCursor call, so a cursor must be set before rows or sections are
	 * requested.
	 */
	private SafeAlphabetIndexer mIndexer;
	private final int mSecondarySortedColumnIndex;
	private final int mSortedColumnIndex;

	/**
	 * Cached in each row view's tag. section starts as the layout's R.id.section view, which may
	 * be a ViewStub, and header is filled only once that stub is inflated.
	 */
	public class ViewHolder {
		public View section;
		public TextView header;

		protected ViewHolder() {}
	}

	protected ViewHolder getViewHolder(View convertView){
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if(holder == null){
			holder = getViewHolder(convertView, new ViewHolder());
			convertView.setTag(holder);
	    }
	    return holder;
	}

	/**
	 * Hook for subclasses to fill extra holder fields; it is called once per row view, when no
	 * holder is attached yet.
	 */
	protected ViewHolder getViewHolder(View convertView, ViewHolder holder){
        holder.section = convertView.findViewById(R.id.section);
        return holder;
	}

	public SectionCursorAdapter(Context context, int layout, int firstSortedColumnIndex, int secondSortedColumnIndex)
	{
		// Starts with no cursor, so rows come from changeCursor; the true flag turns on automatic
		// requery.
		super(context, layout, null, true);
		mSortedColumnIndex = firstSortedColumnIndex;
		mSecondarySortedColumnIndex = secondSortedColumnIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = super.getView(position, convertView, parent);
		ViewHolder holder = getViewHolder(v);

        int section = getSectionForPosition(position);
        // Only the first row of a section shows its header. Example: with sections A at 0 and B at
        // 3, row 3 maps to section 1, whose first row is 3, so it shows B; row 4 hides its header.
        if(position == getPositionForSection(section)){
            if(holder.section instanceof ViewStub){
                // The stub is replaced in the holder by the inflated view, so a reused row view
                // only toggles visibility afterwards.
                holder.section = ((ViewStub) holder.section).inflate();
                holder.header = (TextView) holder.section.findViewById(R.id.header);
            }
            else
                holder.section.setVisibility(View.VISIBLE);
            holder.header.setText((String) mIndexer.getSections()[section]);
        }
        else{
            holder.section.setVisibility(View.GONE);
        }

		return v;
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);

		if (mIndexer == null) {
			mIndexer = new SafeAlphabetIndexer(cursor, mSortedColumnIndex, mSecondarySortedColumnIndex);
		} else {
			// The existing indexer is kept and pointed at the new cursor, so sections follow the
			// new data.
			mIndexer.setCursor(cursor);
		}
	}

	@Override
	public int getPositionForSection(int section) {
		try {
			return mIndexer.getPositionForSection(section);
		} catch (Exception e) {
			String logItem = "Error getPositionForSection(" + section + ") throws " + e.toString();
			JNI.trafficLog(logItem);
			AndroidUtil.log(TAG, logItem);
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		try {
			return mIndexer.getSectionForPosition(position);
		} catch (Exception e) {
			String logItem = "Error getSectionForPosition(" + position + ") throws " + e.toString();
			JNI.trafficLog(logItem);
			AndroidUtil.log(TAG, logItem);
			return 0;
		}
	}

	@Override
	public Object[] getSections() {
		// Unlike the two lookups above, this has no catch, so exceptions from the indexer reach
		// the caller.
		return mIndexer.getSections();
	}

}
