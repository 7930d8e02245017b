package cz.dorvezo.module.history.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

/**
 * Views of one history row (R.layout.history_item) and how a record is shown in them. Created
 * through Settings.historyViewHolder, so a variant can change the look of the rows by subclassing.
 */
public class HistoryViewHolder
{
	/** The call type image; its id is Settings.historyListCallTypeImageResource. */
	public final ImageView type;
	public final TextView name;
	public final TextView number;
	public final TextView time;
	public final TextView result;
	/** Dials the record on touch. */
	public final ImageView call;
	/** Removes the record on click, unless Settings.hideDeleteCross hides it. */
	public final ImageView delete;

	public HistoryViewHolder(View view)
	{
		// The id comes from Settings, so a variant layout can put the type image under another id.
		type = (ImageView) view.findViewById(Settings.historyListCallTypeImageResource);
		name = (TextView) view.findViewById(R.id.name);
		number = (TextView) view.findViewById(R.id.number);
		time = (TextView) view.findViewById(R.id.time);
		result = (TextView) view.findViewById(R.id.result);
		call = (ImageView) view.findViewById(R.id.call);
		delete = (ImageView) view.findViewById(R.id.delete);

		// Sizes are applied once per inflated row, not on every bind.
		TextUtil.applyTextSize(view, TextUtil.getSmallSize());
		ViewGroup.LayoutParams callLP = call.getLayoutParams();
		int imageSize = Util.getRowImageSize();
		callLP.width = imageSize;
		callLP.height = imageSize;
		// The row height is set on the parent of the call image, so the layout must keep that
		// image directly inside the row.
		ViewGroup.LayoutParams rowLP = ((View) call.getParent()).getLayoutParams();
		rowLP.height = SoftphoneActivity.ROW_HEIGHT;
	}

	/**
	 * Shows the record: type image, name (in the missed color for missed calls), number, time and
	 * result, each optional part as the Settings flags say.
	 */
	public void bind(Context context, Call.History.Record record)
	{
		int icon = getTypeIcon(record);

		type.setImageResource(icon);
		type.setVisibility(Settings.showHistoryListTypeGroup ? View.VISIBLE : View.GONE);

		name.setText(getTitle(record));
		name.setTextColor(context.getResources().getColor(
				icon == R.drawable.ic_call_missed ? R.color.history_list_name_missed : R.color.history_list_name));

		if (Settings.showHistoryListNumber && record.callee != null)
		{
			String humanReadable = record.callee.humanReadable();
			// The label and the number are joined by one space; an empty or null label shows the
			// number alone.
			number.setText(TextUtils.isEmpty(record.label) ? humanReadable : record.label + " " + humanReadable);
			number.setVisibility(View.VISIBLE);
		}
		else number.setVisibility(View.GONE);

		time.setText(record.getTimeLabel(context));

		if (Settings.showHistoryListResult)
		{
			if (hasDuration(record))
				result.setText(record.getDurationLabel());
			else
				result.setText(record.getResultLabel());
			result.setVisibility(View.VISIBLE);
		}
		else result.setVisibility(View.GONE);
	}

	/**
	 * The record title, or the callee's number when the record has no title.
	 */
	protected CharSequence getTitle(Call.History.Record record)
	{
		if (!TextUtils.isEmpty(record.title))
			return record.title;
		// An empty title without a callee leaves the name empty.
		return record.callee != null ? record.callee.humanReadable() : "";
	}

	/**
	 * Calls that were connected show their duration; the others show their result.
	 */
	public static boolean hasDuration(Call.History.Record record)
	{
		// A switch on a null enum throws NullPointerException, so record.result must not be null
		// here or in getTypeIcon.
		switch (record.result)
		{
		case Accepted:
		case Initiated:
		case Answered:
		case Forwarded:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The call type icon, chosen from the result as the history detail does.
	 */
	public static int getTypeIcon(Call.History.Record record)
	{
		switch (record.result)
		{
		case Accepted:
			return R.drawable.ic_call_incoming;
		case Initiated:
		case Answered:
			return R.drawable.ic_call_outgoing;
		case Rejected:
		case Missed:
			return R.drawable.ic_call_missed;
		case Forwarded:
			return R.drawable.ic_call_forward;
		case Error:
			// A failed incoming call shows the missed icon and so also counts as missed.
			return record.direction == Call.History.Direction.Incoming ? R.drawable.ic_call_missed : R.drawable.ic_call_failed;
		default:
			// Results not listed above show the failed icon.
			return R.drawable.ic_call_failed;
		}
	}

	/**
	 * Incoming calls that were not answered: missed, rejected, or failed incoming calls.
	 */
	public static boolean isMissed(Call.History.Record record)
	{
		// Tied to the icon, so changing getTypeIcon also changes which records the missed-only
		// clear removes.
		return getTypeIcon(record) == R.drawable.ic_call_missed;
	}
}
