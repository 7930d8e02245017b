/*
 * Renders an SMS conversation as list rows of four kinds: date headers, outgoing messages,
 * incoming messages and an optional "load earlier" row at the top. While the host reports that
 * earlier messages are available, position 0 is a synthetic row and every later position maps one
 * index back into the backing list, so getCount, getItem and getItemViewType must all apply the
 * same offset. getView chooses the row kind, inflates a row and caches its views in a ViewHolder
 * the first time, then binds text, send status and click handlers. The context must implement both
 * callback interfaces, which receive load-earlier and resend requests.
 */
package cz.dorvezo.module.sms.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ListMessageAdapter extends ArrayAdapter<MessageItem> {

    /**
     * ListView uses these values as indices into its recycled-view pools, so they must stay in the
     * range 0 to TOTAL_VIEW_TYPES - 1.
     */
    private static final int VIEW_TYPE_DATE = 0;
    private static final int VIEW_TYPE_OUTCOME_MESSAGE = 1;
    private static final int VIEW_TYPE_INCOME_MESSAGE = 2;
    private static final int VIEW_TYPE_LOAD_EARLIER_MESSAGES = 3;

    private static final int TOTAL_VIEW_TYPES = 4;

    private final OnFailMessage mOnFailMessage;
    private final EarlierMessages mEarlierMessages;

    public interface EarlierMessages {
        void onLoadEarlierMessages();

        boolean areAvailableEarlierMessages();
    }

    public interface OnFailMessage {
        void onResendMessage(MessageItem messageItem);
    }

    @Override
    public int getViewTypeCount() {
        return TOTAL_VIEW_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same availability flag as getCount and getItem; if that flag changes without
        // the list being refreshed, rows and items no longer line up.
        if (position == 0 && mEarlierMessages.areAvailableEarlierMessages()) {
            return VIEW_TYPE_LOAD_EARLIER_MESSAGES;
        } else {
            MessageItem messageItem = getItem(position);
            SMS.Message message = messageItem.getMessage();
            // A null message falls through to the incoming row type.
            if (message != null) {
                if (message.getDirection() == SMS.Direction.Outgoing) {
                    return VIEW_TYPE_OUTCOME_MESSAGE;
                } else if (!TextUtils.isEmpty(message.getText())) {
                    // date header messages have the form "datedatedate&<millis>"
                    final String[] tempDate = message.getText().split("[&]");
                    // For example "datedatedate&12345" splits into "datedatedate" and "12345" and
                    // becomes a date row; text with a different prefix, or with more than one "&",
                    // is treated as an ordinary incoming message.
                    if (tempDate.length == 2) {
                        if ((tempDate[0] + "&").equals("datedatedate&")) {
                            return VIEW_TYPE_DATE;
                        }
                    }
                }
            }
            // Also reached for incoming text that is empty.
            return VIEW_TYPE_INCOME_MESSAGE;
        }
    }

    public ListMessageAdapter(Context context, List<MessageItem> values) {
        super(context, R.layout.message_item_outcome, values);

        // Both callbacks come from the context, so the adapter only works when the hosting context
        // implements both interfaces.
        try {
            mEarlierMessages = (EarlierMessages) getContext();
            mOnFailMessage = (OnFailMessage) getContext();
        } catch (ClassCastException e) {
            // The cast failure is rethrown with the offending class name so the misconfiguration
            // shows at construction instead of at the first click.
            throw new IllegalArgumentException(context.getClass().getName() +
                    " must implement " + EarlierMessages.class.getName() + " and " + OnFailMessage.class.getName());
        }
    }

    @Override
    public int getCount() {
        // With 5 messages and earlier messages available, the list shows 6 rows, the first being
        // the load-earlier row.
        return mEarlierMessages.areAvailableEarlierMessages() ?
                super.getCount() + 1 : super.getCount();
    }

    @Override
    public MessageItem getItem(int position) {
        // Position 0 returns null for the synthetic row; with the offset active, position 3
        // returns backing item 2.
        return mEarlierMessages.areAvailableEarlierMessages() ?
                position == 0 ? null : super.getItem(position - 1) : super.getItem(position);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        final int viewType = getItemViewType(position);
        ViewHolder viewHolder;

        // ListView only passes back a recycled row of the same view type, so the holder taken from
        // its tag has the fields this type needs.
        if (rowView == null) {
            viewHolder = new ViewHolder();

            rowView = createRowViewAndTagHolder(viewHolder, viewType);
        }else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        if (viewType == VIEW_TYPE_LOAD_EARLIER_MESSAGES) {

            // The listener is set on every bind, replacing any earlier one on a recycled row.
            viewHolder.mLoadEarlierButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mEarlierMessages.onLoadEarlierMessages();
                }
            });

        } else {
            final MessageItem messageItem = getItem(position);

            // Rows whose message is missing or has empty text are left unbound.
            if (messageItem != null && messageItem.getMessage() != null &&
                    !TextUtils.isEmpty(messageItem.getMessage().getText())) {

                SMS.Message message = messageItem.getMessage();
                // The item's number, when present, is shown on its own line beneath the text.
                final String fullMessageText = message.getText() +
                        (messageItem.getNumber() == null ? "" : "\n" + messageItem.getNumber());

                switch (getItemViewType(position)) {
                    case VIEW_TYPE_DATE:
                        long time = -1;
                        try {
                            // Any parse or split failure leaves time at -1, and the time text is
                            // then not set.
                            time = Long.parseLong(message.getText().split("[&]")[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (time != -1) {

                            // The locale's medium date pattern is taken and a 24-hour " HH:mm:ss"
                            // time is appended to it.
                            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat
                                    .getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                            String patternDate = sdf.toPattern();
                            sdf = new SimpleDateFormat(patternDate + " HH:mm:ss",
                                    Locale.getDefault());

                            viewHolder.mTextTime.setText(sdf.format(new Date(time)));
                        }
                        break;
                    case VIEW_TYPE_OUTCOME_MESSAGE:
                        // Both indicators are hidden first because a recycled outgoing row may
                        // still show the previous message's status.
                        viewHolder.mIconSendFail.setVisibility(View.GONE);
                        viewHolder.mProgressBar.setVisibility(View.GONE);

                        if (message.getStatus() == SMS.Status.Sending) {
                            viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                        } else if (message.getStatus() == SMS.Status.SendFailed) {
                            viewHolder.mIconSendFail.setVisibility(View.VISIBLE);
                            // The fail icon is made a square twice the small text size.
                            viewHolder.mIconSendFail.getLayoutParams().height =
                                    viewHolder.mIconSendFail.getLayoutParams().width = TextUtil.getSmallSize()
                                    * 2;

                            Util.setBackgroundDrawable(viewHolder.mIconSendFail, Assets.Images.badge.asDrawable());

                            // The listener captures this row's messageItem, so tapping the icon
                            // resends exactly that message.
                            viewHolder.mIconSendFail.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mOnFailMessage.onResendMessage(messageItem);
                                }
                            });
                        }

                        viewHolder.mTextOutcomeMessage.setText(fullMessageText);
                        break;
                    case VIEW_TYPE_INCOME_MESSAGE:
                        viewHolder.mTextIncomeMessage.setText(fullMessageText);
                        break;
                }
            }
        }
        return rowView;
    }

    /**
     * Only the views for the given type are looked up and stored; every type not listed, including
     * outgoing, falls to the default layout.
     */
    private View createRowViewAndTagHolder(ViewHolder viewHolder, int viewType) {
        View rowView;

        LayoutInflater inflater = LayoutInflater.from(getContext());

        switch (viewType) {
            case VIEW_TYPE_DATE:
                rowView = inflater.inflate(R.layout.message_item_date, null);

                viewHolder.mTextTime = (TextView) rowView.findViewById(R.id.text_time);

                break;
            case VIEW_TYPE_INCOME_MESSAGE:
                rowView = inflater.inflate(R.layout.message_item_income, null);

                viewHolder.mTextIncomeMessage = (TextView) rowView.findViewById(R.id.message_income);

                break;
            case VIEW_TYPE_LOAD_EARLIER_MESSAGES:
                rowView = inflater.inflate(R.layout.message_item_ealier, null);

                viewHolder.mLoadEarlierButton = rowView.findViewById(R.id.load_earlier);

                break;

            default:
                rowView = inflater.inflate(R.layout.message_item_outcome, null);

                viewHolder.mTextOutcomeMessage = (TextView) rowView.findViewById(R.id.message_outcome);
                viewHolder.mIconSendFail = rowView.findViewById(R.id.text_icon_fail);

                viewHolder.mProgressBar = (ProgressBar) rowView.findViewById(R.id.progress_bar);
                break;
        }

        // The small text size is applied once, when the row is created, not on each bind.
        TextUtil.applyTextSize(rowView, TextUtil.getSmallSize());

        rowView.setTag(viewHolder);
        return rowView;
    }

    /**
     * Each holder fills only the fields for its row's type; the rest stay null.
     */
    private static class ViewHolder {
        // view type date
        TextView mTextTime;

        // view type income message
        TextView mTextIncomeMessage;

        // view type outcome message
        TextView mTextOutcomeMessage;
        ProgressBar mProgressBar;
        View mIconSendFail;

        // view type load earlier messages
        View mLoadEarlierButton;

    }
}
