package cz.dorvezo.module.history.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.history.data.HistoryListQueryTask;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

/**
 * The history tab: the engine's call history, newest first, loaded through HistoryListQueryTask.
 * The first load and any load after a removal replace the whole list; every other return to the
 * tab merges the records changed since. Showing the tab clears the missed-call count and its
 * notification; a row opens Settings.historyDetailActivity.
 */
public class HistoryListActivity extends SoftphoneListActivity
{
	private static final String LIST_STATE_KEY = "HistoryListActivity_list_state"; //$NON-NLS-1$

	private static final int REQUEST_DETAIL = 1;

	/** Fields read and written by HistoryListQueryTask. */
	public HistoryListAdapter mAdapter;
	public ListView mListView;
	public Parcelable mListState;
	public boolean mDestroyed = false;

	/** True until the first load and after a removal: the next load replaces the whole list. */
	private boolean mReloadAll = true;

	/** Record shown by the detail that was opened last. */
	private long mDetailRecordId = 0;

	/**
	 * Shows the missed-call count on the history tab of the main tabs, hidden when it is zero.
	 */
	public static void updateMissedCalls()
	{
		// Null when no main tab activity is running; the count stays stored and is shown on a
		// later call.
		MainTabActivity mainTabActivityInstance = (MainTabActivity)
				SoftphoneApplication.sInstance.mRunningActivities.getLast(Settings.getMainTabActivity());
		if (mainTabActivityInstance != null)
		{
			View history = mainTabActivityInstance.getTabView(MainTabActivity.TAB_INDEX_HISTORY);
			if (history != null)
			{
				TextView countView = (TextView) history.findViewById(R.id.count);
				int missed = getMissedCount();
				countView.setText(String.valueOf(missed));
				// INVISIBLE rather than GONE, so the tab keeps its layout when the count is zero.
				countView.setVisibility(missed > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	/**
	 * Counts one more missed call, shown on the history tab until the history is viewed.
	 */
	public static void addMissedCall()
	{
		// A stored null counts as zero, so the first missed call stores 1.
		SoftphoneApplication.sAppContext.missedCount.set(getMissedCount() + 1);
		updateMissedCalls();
	}

	private static int getMissedCount()
	{
		Integer missed = SoftphoneApplication.sAppContext.missedCount.get();
		return missed == null ? 0 : missed.intValue();
	}

	private static void clearMissedCalls()
	{
		// Zeroed before updateMissedCalls, so the refreshed tab hides the count.
		SoftphoneApplication.sAppContext.missedCount.set(0);
		SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
		updateMissedCalls();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.history_list);

		TextView empty = (TextView) findViewById(android.R.id.empty);
		empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

		mListView = getListView();
		mAdapter = createAdapter();
		setListAdapter(mAdapter);

		// Applied by the query task once the first full load has filled the list.
		if (savedInstanceState != null)
			mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}

	protected HistoryListAdapter createAdapter()
	{
		try
		{
			// The adapter class needs a public constructor taking HistoryListActivity; without
			// one, onCreate fails with this RuntimeException.
			return Settings.historyListAdapter.getConstructor(HistoryListActivity.class).newInstance(this);
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException("Cannot create " + Settings.historyListAdapter.getName(), e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		clearMissedCalls();
		// Read before it is cleared, so only the first resume, or one after a removal while
		// hidden, replaces the whole list.
		query(mReloadAll ? HistoryListQueryTask.TYPE_CHANGE : HistoryListQueryTask.TYPE_UPDATE);
		mReloadAll = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());
	}

	@Override
	protected void onDestroy()
	{
		// Set first, so a query task finishing later leaves the adapter alone.
		mDestroyed = true;
		super.onDestroy();
	}

	private void query(int type)
	{
		new HistoryListQueryTask(this).execute(type);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Call.History.Record record = mAdapter.getItem(position);
		// Kept because the detail's result carries no id; onActivityResult removes this record.
		mDetailRecordId = record.id;

		Intent intent = new Intent(this, Settings.historyDetailActivity);
		intent.putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, record.id);
		startActivityForResult(intent, REQUEST_DETAIL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The detail asks for its record to be removed by finishing with RESULT_REMOVED.
		if (requestCode == REQUEST_DETAIL && resultCode == HistoryDetailActivity.RESULT_REMOVED)
			removeRecord(mDetailRecordId);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks before removing the record from the history.
	 */
	public void confirmRemove(final Call.History.Record record)
	{
		AlertDialog dialog = Util.createAlertDialog(
				this,
				R.string.remove,
				R.string.remove_history,
				R.string.cancel, null,
				R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						removeRecord(record.id);
					}
				});
		dialog.show();
		TextUtil.updateTextSizeButton(dialog);
	}

	private void removeRecord(long id)
	{
		Call.History.deleteRecord(id, false);
		// A full reload is needed because updateData only replaces or adds rows and never drops a
		// removed one.
		reloadAll();
	}

	/**
	 * Replaces the whole list now when the tab is showing, otherwise on its next resume.
	 */
	private void reloadAll()
	{
		// While the tab is not showing, the reload waits for onResume, which reads mReloadAll.
		if (mActive)
		{
			query(HistoryListQueryTask.TYPE_CHANGE);
			mReloadAll = false;
		}
		else mReloadAll = true;
	}

	/**
	 * Removes every record, or only the missed calls.
	 */
	private void removeAll(boolean missedOnly)
	{
		Call.History.Record[] records = Call.History.getAllRecords();
		// A null history removes nothing, but the list is still reloaded.
		if (records != null)
		{
			for (Call.History.Record record : records)
			{
				// Missed here means isMissed, so rejected calls and failed incoming calls are
				// removed too.
				if (!missedOnly || HistoryViewHolder.isMissed(record))
					Call.History.deleteRecord(record.id, false);
			}
		}
		reloadAll();
	}

	private void confirmRemoveAll(final boolean missedOnly)
	{
		AlertDialog dialog = Util.createAlertDialog(
				this,
				missedOnly ? R.string.menu_clear_history_missed : R.string.menu_clear_history,
				missedOnly ? R.string.delete_missed_calls : R.string.delete_all_calls,
				R.string.cancel, null,
				R.string.delete, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						removeAll(missedOnly);
					}
				});
		dialog.show();
		TextUtil.updateTextSizeButton(dialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.history_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Clearing is offered only while the list has rows.
		boolean hasRecords = mAdapter.getCount() > 0;
		menu.findItem(R.id.menu_clear_history).setVisible(hasRecords);
		menu.findItem(R.id.menu_clear_history_missed).setVisible(hasRecords);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.menu_clear_history)
			confirmRemoveAll(false);
		else if (id == R.id.menu_clear_history_missed)
			confirmRemoveAll(true);
		else
			return super.onOptionsItemSelected(item);
		// Both clear items are consumed here; any other item goes to the superclass.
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
		return "HistoryList"; //$NON-NLS-1$
	}
}
