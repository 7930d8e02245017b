package cz.dorvezo.module.history.data;

import android.content.Intent;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;

/**
 * One row of the history detail: an icon and an action text, optionally a label and a number, and
 * either an intent started on click or a record dialed on touch.
 */
public class HistoryDetailItem
{
	/** Drawable resource shown at the start of the row. */
	public int icon;

	/** Text of the row; also what the adapter's text view shows through toString. */
	public String action;

	/** Optional label above the number, hidden when null. */
	public String label;

	/** Optional callee whose number is shown, hidden when null. */
	public Callee callee;

	/** Started when the row is clicked. */
	public Intent intent;

	/** Dialed when the row is touched. */
	public Call.History.Record record;

	public HistoryDetailItem()
	{
	}

	/**
	 * Only the icon is set; every other field stays null until it is assigned.
	 */
	public HistoryDetailItem(int icon)
	{
		this.icon = icon;
	}

	@Override
	public String toString()
	{
		// Null while action has not been set.
		return action;
	}
}
