/*
 * Fills one recycled sms_item row per conversation, keeping its four text views in a ViewHolder
 * stored as the row's tag so a reused row skips the lookups. The party's name comes from the
 * activity's getAddresses, given the message's recipient titles. The time and the unread badge are
 * worked out from the message each time the row is bound.
 */
package cz.dorvezo.module.sms.ui;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.text.DateFormat;
import java.util.List;

/**
 * Rows of the conversation list, one per conversation's top message: the other party (contact
 * names where known), the last text, its time and the conversation's unread count.
 */
class SMSListAdapter extends ArrayAdapter<SMS.Message> {

    private final SMSListActivity mActivity;

    public SMSListAdapter(SMSListActivity activity, List<SMS.Message> items) {
        super(activity, R.layout.sms_item, items);
        mActivity = activity;
    }

    /**
     * Created only when a row is inflated, then found again through the row's tag.
     */
    private static final class ViewHolder {
        TextView name;
        TextView text;
        TextView time;
        TextView count;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;
        if (rowView == null) {
            rowView = LayoutInflater.from(mActivity).inflate(R.layout.sms_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) rowView.findViewById(R.id.name);
            holder.text = (TextView) rowView.findViewById(R.id.text);
            holder.time = (TextView) rowView.findViewById(R.id.time);
            holder.count = (TextView) rowView.findViewById(R.id.count);
            // The badge background and text size are applied only on inflation; a reused row
            // already carries them.
            Util.setBackgroundDrawable(holder.count, Assets.Images.badge.asDrawable());
            TextUtil.applyTextSize(rowView, TextUtil.getSmallSize());
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        SMS.Message message = getItem(position);
        holder.name.setText(mActivity.getAddresses(message.getRecipientTitles()));
        holder.text.setText(message.getText());
        // Only the time is shown for a message sent the same day as now; an older message shows
        // its date, both in short style.
        holder.time.setText(DateUtils.formatSameDayTime(message.getTime(), System.currentTimeMillis(),
                DateFormat.SHORT, DateFormat.SHORT));
        int unread = message.getUnreadCount();
        holder.count.setText(String.valueOf(unread));
        // Visibility is set on every bind because a reused row may still show an earlier
        // conversation's badge; with 0 unread the badge takes no space.
        holder.count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        return rowView;
    }
}
