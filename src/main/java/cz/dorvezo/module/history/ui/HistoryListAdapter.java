package cz.dorvezo.module.history.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Rows of the history list, newest first. HistoryListQueryTask replaces all of them (changeData)
 * or merges changed records into them (updateData). Created through Settings.historyListAdapter.
 */
public class HistoryListAdapter extends BaseAdapter implements Comparator<Call.History.Record>
{
	protected final HistoryListActivity mActivity;
	protected final LayoutInflater mInflater;
	protected final List<Call.History.Record> mRecords = new ArrayList<Call.History.Record>();

	public HistoryListAdapter(HistoryListActivity activity)
	{
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	/**
	 * Replaces every row with the given records; null leaves the list empty.
	 */
	public void changeData(Call.History.Record[] records)
	{
		mRecords.clear();
		if (records != null)
		{
			for (Call.History.Record record : records)
			{
				if (record != null)
					mRecords.add(record);
			}
		}
		// Sorted once after the whole replacement instead of per record.
		Collections.sort(mRecords, this);
		notifyDataSetChanged();
	}

	/**
	 * Merges changed records: a record whose id is already listed replaces that row, any other is
	 * added; the rows stay newest first.
	 */
	public void updateData(Call.History.Record[] records)
	{
		if (records == null || records.length == 0)
			return;

		for (Call.History.Record record : records)
		{
			if (record == null)
				continue;
			// A linear scan per incoming record, so the cost grows with listed rows times changed
			// records.
			for (int i = 0; i < mRecords.size(); i++)
			{
				if (mRecords.get(i).id == record.id)
				{
					mRecords.remove(i);
					break;
				}
			}
			// Appended at the end; the sort below moves it to its place by date.
			mRecords.add(record);
		}
		Collections.sort(mRecords, this);
		notifyDataSetChanged();
	}

	/**
	 * While loading, the empty list says so instead of saying that there are no entries.
	 */
	public void setLoading(Activity activity, boolean loading)
	{
		TextView empty = (TextView) activity.findViewById(android.R.id.empty);
		if (empty != null)
			empty.setText(loading ? R.string.loading : R.string.empty_history);
	}

	// newest records first
	@Override
	public int compare(Call.History.Record record1, Call.History.Record record2)
	{
		// Compared rather than subtracted, because a long difference cast to int could flip its
		// sign. Collections.sort is stable, so records with equal dates keep their order.
		return record2.date > record1.date ? 1 : (record2.date < record1.date ? -1 : 0);
	}

	/**
	 * The most rows shown: as many as fit on the screen with historyListLimitRowOnScreen, else
	 * historyListLimit, where a negative value means no limit.
	 */
	protected int getLimit()
	{
		// The ROW_HEIGHT guard avoids a division by zero; for example 1920 / 120 gives 16 rows.
		if (Settings.historyListLimitRowOnScreen && SoftphoneActivity.ROW_HEIGHT > 0)
			return SoftphoneListActivity.SCREEN_HEIGHT / SoftphoneActivity.ROW_HEIGHT;
		return Settings.historyListLimit;
	}

	@Override
	public int getCount()
	{
		int limit = getLimit();
		// A limit of 0 shows no rows; only a negative limit shows every record.
		return limit >= 0 ? Math.min(limit, mRecords.size()) : mRecords.size();
	}

	@Override
	public Call.History.Record getItem(int position)
	{
		// Positions come only below getCount, so rows past the limit are never read.
		return mRecords.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return mRecords.get(position).id;
	}

	@Override
	public boolean hasStableIds()
	{
		return true;
	}

	protected HistoryViewHolder createViewHolder(View view)
	{
		try
		{
			// The view holder class needs a public constructor taking a View, or the first row
			// fails with this RuntimeException.
			return Settings.historyViewHolder.getConstructor(View.class).newInstance(view);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException("Cannot create " + Settings.historyViewHolder.getName(), e);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		HistoryViewHolder holder;
		if (view == null)
		{
			view = mInflater.inflate(R.layout.history_item, parent, false);
			holder = createViewHolder(view);
			view.setTag(holder);
		}
		else holder = (HistoryViewHolder) view.getTag();

		final Call.History.Record record = getItem(position);
		holder.bind(mActivity, record);

		// A new listener on every bind, so a recycled row never dials the record it showed before.
		holder.call.setOnTouchListener(new DialOnTouchListener(mActivity, record));

		if (Settings.hideDeleteCross)
		{
			// GONE also drops the space of the cross, and a recycled row keeps no visible cross
			// from an earlier bind.
			holder.delete.setVisibility(View.GONE);
		}
		else
		{
			holder.delete.setVisibility(View.VISIBLE);
			// A new listener on every bind, so the dialog names the record this row shows now.
			holder.delete.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mActivity.confirmRemove(record);
				}
			});
		}

		return view;
	}
}
