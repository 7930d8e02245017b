/*
 * ArrayAdapter for the history detail action rows: the superclass inflates or reuses each row and
 * fills its action text view, then bindView adds the icon, optional label and number, and a touch
 * listener. Child views are found and sized once per inflated row and cached in a ViewHolder kept
 * as the view's tag.
 */
package cz.dorvezo.module.history.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.history.data.HistoryDetailItem;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.TextUtil;

public class HistoryDetailAdapter extends ArrayAdapter<HistoryDetailItem>
{
	public HistoryDetailAdapter(Context context, int resource, int textViewResourceId)
	{
		super(context, resource, textViewResourceId);
	}
	
	private ViewHolder getViewHolder(View view)
	{
		ViewHolder holder = (ViewHolder)view.getTag();

		if (holder == null)
		{
			holder = new ViewHolder();

			holder.icon = (ImageView)view.findViewById(R.id.icon);
			holder.label = (TextView)view.findViewById(R.id.label);
			holder.number = (TextView)view.findViewById(R.id.number);

			// Label and number use the small size and the action text 120% of it, so a small size
			// of 20 px gives 24 px; the integer division truncates, e.g. 17 px gives 20 px.
			int textSize = TextUtil.getSmallSize();
			
			holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			holder.number.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

			TextView action = (TextView)view.findViewById(R.id.action);
			action.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 120 / 100);
			
			view.setTag(holder);
		}

		return holder;
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent)
	{
		// A reused convertView keeps its tag, so getViewHolder skips the lookup and sizing for it.
		View view = super.getView(position, convertView, parent);
		bindView(view, getItem(position));
		return view;
	}

	private void bindView(View view, HistoryDetailItem item)
	{
		ViewHolder holder = getViewHolder(view);

		holder.icon.setImageResource(item.icon);
		
		// Visibility is set in both branches because a recycled row may still show another item's
		// label or number.
		if (item.label != null)
		{
			holder.label.setText(item.label);
			holder.label.setVisibility(View.VISIBLE);
		}
		else holder.label.setVisibility(View.GONE);

		if (item.callee != null)
		{
			holder.number.setText(item.callee.humanReadable());
			holder.number.setVisibility(View.VISIBLE);
		}
		else holder.number.setVisibility(View.GONE);

		// A row without a record gets an EmptyOnTouchListener, replacing any dial listener left
		// from a recycled view.
		if (item.record != null)
			view.setOnTouchListener(new DialOnTouchListener(getContext(), item.record));
		else view.setOnTouchListener(new EmptyOnTouchListener());
	}

	/*package*/ static final class ViewHolder
	{
		public ImageView icon;
		public TextView label;
		public TextView number;
	}
}
