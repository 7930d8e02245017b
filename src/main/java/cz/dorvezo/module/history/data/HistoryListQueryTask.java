/*
 * Loads call history records in an AsyncTask and hands them to a weakly held HistoryListActivity,
 * either replacing its adapter data or merging changed records into it. execute takes one Integer,
 * TYPE_CHANGE or TYPE_UPDATE, and that type travels in a TaskResult from doInBackground to
 * onPostExecute, which picks changeData or updateData by it. onPreExecute and onPostExecute switch
 * the adapter's loading state on and off around the query, and both skip an activity that was
 * collected, destroyed or is finishing.
 */
package cz.dorvezo.module.history.data;

import android.os.AsyncTask;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.history.ui.HistoryListActivity;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;

public class HistoryListQueryTask extends AsyncTask<Integer, Void, HistoryListQueryTask.TaskResult>
implements Comparator<Call.History.Record>
{
	public static final int TYPE_CHANGE = 1;	// replacing data in HistoryListActivity::mAdapter
	public static final int TYPE_UPDATE = 2;	// updating data in HistoryListActivity::mAdapter

	/**
	 * Weak so a running task does not keep a closed activity alive.
	 */
	private final WeakReference<HistoryListActivity> mActivityReference;

	public HistoryListQueryTask(HistoryListActivity activity)
	{
		mActivityReference = new WeakReference<HistoryListActivity>(activity);
	}

	// newest records first
	public int compare(Call.History.Record record1, Call.History.Record record2)
	{
		if (record1 == null || record2 == null)
			return 0;
		// Descending by date: with record1.date 5 and record2.date 9 it returns 1, so record1
		// sorts after the newer record2; equal dates and null records compare as 0.
		return record2.date > record1.date ? 1 : (record2.date < record1.date ? -1 : 0);
	}

	@Override
	protected TaskResult doInBackground(Integer... params)
	{
		TaskResult result = null;

		// Any other argument count, and any type other than the two constants, yields a null
		// result.
		if (params.length == 1)
		{
			result = new TaskResult(params[0]);
			switch (result.type)
			{
			case TYPE_CHANGE:
				final TaskResult result1 = result;
				// The query is posted through AndroidUtil.runAsMainThread and writes its array
				// into the final TaskResult captured by the Runnable.
				AndroidUtil.runAsMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						result1.records = Call.History.getAllRecords();
					}
				});
				break;
			case TYPE_UPDATE:
				final TaskResult result2 = result;
				AndroidUtil.runAsMainThread(new Runnable()
				{
					@Override
					public void run()
					{
						result2.records = Call.History.getChangedRecords();
					}
				});
				// Only the changed records are sorted here; the array from getAllRecords is passed
				// on in the order it arrives.
				if (result.records != null)
					Arrays.sort(result.records, this);
				break;
			default:
				result = null;
				break;
			}
		}

		return result;
	}

	@Override
	protected void onPreExecute()
	{
		HistoryListActivity activity = mActivityReference.get();

		if (activity != null && !activity.mDestroyed && !activity.isFinishing())
		{
			activity.mAdapter.setLoading(activity, true);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result)
	{
		HistoryListActivity activity = mActivityReference.get();

		if (activity != null && !activity.mDestroyed && !activity.isFinishing())
		{
			activity.mAdapter.setLoading(activity, false);

			switch (result.type)
			{
			case TYPE_CHANGE:
				activity.mAdapter.changeData(result.records);
				if (activity.mListState != null)
				{
					activity.mListView.onRestoreInstanceState(activity.mListState);
					activity.mListState = null;
				}
				break;
			case TYPE_UPDATE:
				activity.mAdapter.updateData(result.records);
				break;
			}
		}
	}

	public static final class TaskResult
	{
		public final int type;

		public Call.History.Record[] records;

		public TaskResult(int type)
		{
			this.type = type;
		}
	}
}
