package cz.dorvezo.module.sms.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.data.MessageItem;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One conversation, given by the extra "recipient" (the conversation's recipients as
 * SMS.Message.getRecipients gives them): its newest messages oldest first, with a date header
 * before a message that follows the previous one by more than SMSUtil.PERIOD_A_TIME_SHOW, and a
 * field to reply. Started from NewMessageActivity, it first sends the extra "content" through the
 * account "sender_id". While it runs, the application hands it incoming messages
 * (addMessageToList) and message state changes (onMessageStateChanged).
 */
public class ListMessageActivity extends SoftphoneActivity implements ListMessageAdapter.EarlierMessages,
        ListMessageAdapter.OnFailMessage {

    /**
     * The recipients as one "&"-separated string. It is used as given to fetch, to mark read and
     * to match incoming messages.
     */
    private String mRecipients;
    /**
     * The same recipients split at "&", with empty parts dropped. Each one gets the messages sent
     * from this screen.
     */
    private final List<String> mNumbers = new ArrayList<String>();
    /**
     * The account to send through. It comes from the intent or is picked by the first send, then
     * kept for later sends.
     */
    private String mSenderId;
    /** How many of the newest messages are shown; grows by SMSUtil.MAX_MESSAGES_A_FETCH. */
    private int mLimit = SMSUtil.MAX_MESSAGES_A_FETCH;
    /**
     * How many messages the last fetch returned. It is compared with mLimit to tell whether older
     * messages may remain.
     */
    private int mFetchedCount = 0;
    private final List<MessageItem> mItems = new ArrayList<MessageItem>();
    private ListMessageAdapter mAdapter;
    private ListView mListView;
    private EditText mTextField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.message_list, null);
        setContentView(contentView);
        TextUtil.applyTextSize(contentView, TEXT_SMALL_SIZE);

        mRecipients = getIntent().getStringExtra(SMSUtil.MESSAGE_RECIPIENT);
        // The extra is required: it is split with no null check.
        for (String number : mRecipients.split("&")) {
            if (!TextUtils.isEmpty(number))
                mNumbers.add(number);
        }
        SMSUtil.loadAddressesAsText(this, (TextView) findViewById(R.id.list_recipients_text), mNumbers);

        mListView = (ListView) findViewById(R.id.list_message);
        mAdapter = new ListMessageAdapter(this, mItems);
        mListView.setAdapter(mAdapter);

        mTextField = (EditText) findViewById(R.id.sms_text_field);
        // Typed or pasted text beyond SMSUtil.MAX_CHAR_A_MESSAGE characters is cut off.
        mTextField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(SMSUtil.MAX_CHAR_A_MESSAGE) });
        findViewById(R.id.send_sms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is sent. The field is cleared only when an account took the
                // message, so the text stays for another try.
                String text = mTextField.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    Toast.makeText(getApplicationContext(), R.string.empty_message, Toast.LENGTH_SHORT).show();
                } else if (sendMessage(text)) {
                    mTextField.setText("");
                }
            }
        });

        mSenderId = getIntent().getStringExtra(SMSUtil.MESSAGE_SENDER_ID);
        String content = getIntent().getStringExtra(SMSUtil.MESSAGE_CONTENT);
        // sent once, not again when the activity is created anew
        if (savedInstanceState == null && !TextUtils.isEmpty(content))
            sendMessage(content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, because messages may have arrived or changed state while the
        // screen was hidden. Messages are loaded before they are marked read.
        loadMessages();
        markRead();
    }

    /**
     * Sends the text to the conversation's recipients through the account it was started with,
     * else through the first enabled account that is ready for messaging.
     *
     * @return false when no account can send it
     */
    private boolean sendMessage(String text) {
        if (mSenderId == null) {
            int[] accountIndices = Instance.Registration.getEnabledAccounts();
            // Stops at the first enabled account ready for messaging. That account then stays
            // chosen for the rest of this screen's life.
            for (int i = 0; i < accountIndices.length && mSenderId == null; i++) {
                String accountId = Instance.Registration.getAccountId(accountIndices[i]);
                if (accountId != null && Instance.Registration.accountReadyForMessaging(accountId))
                    mSenderId = accountId;
            }
        }
        if (mSenderId == null) {
            Toast.makeText(getApplicationContext(), R.string.no_message_acc, Toast.LENGTH_SHORT).show();
            return false;
        }
        // to the conversation's own recipients, so that the message joins this conversation
        SMS.Message message = SMS.Message.create();
        message.setText(text);
        message.setDirection(SMS.Direction.Outgoing);
        for (String number : mNumbers)
            message.addRecipient(new SMS.Recipient(number));
        Instance.Messaging.sendMessage(mSenderId, message);
        if (Util.shouldPlaySound())
            SMSUtil.playSound(getApplicationContext(), SMSUtil.ID_SOUND_SMS_OUTCOMING);
        loadMessages();
        // Scrolls to the last row, the newest message, so the sent message is in view.
        mListView.setSelection(mAdapter.getCount() - 1);
        return true;
    }

    private void loadMessages() {
        SMS.FetchConstraint constraint = new SMS.FetchConstraint();
        constraint.recipients = mRecipients;
        // The limit counts messages. The date headers added below come on top of it.
        constraint.limit = mLimit;
        // newest first
        SMS.FetchResult result = Instance.Messaging.fetchMessages(constraint);
        mFetchedCount = result.getFetchedCount();

        mItems.clear();
        // Starting from 0, the oldest message shown gets a header whenever its time exceeds
        // SMSUtil.PERIOD_A_TIME_SHOW.
        long lastTime = 0;
        // The fetch is newest first, so walking it backwards lists the messages oldest first.
        for (int i = mFetchedCount - 1; i >= 0; i--) {
            SMS.Message message = result.getMessage(i);
            // The gap is measured from the previous message, not the previous header. For example,
            // with a period of 60, messages at 100, 150 and 230 get headers before 100 and 230
            // only.
            if (message.getTime() - lastTime > SMSUtil.PERIOD_A_TIME_SHOW) {
                // The header is built only for display: its text is SMSUtil.SIGN_DATE followed by
                // the message's time.
                SMS.Message date = SMS.Message.create();
                date.setDirection(SMS.Direction.Incoming);
                date.setText(SMSUtil.SIGN_DATE + message.getTime());
                mItems.add(new MessageItem(date, null));
            }
            lastTime = message.getTime();
            // with several parties, an incoming message shows the number it came from
            boolean showSender = mNumbers.size() > 1 && message.getDirection() != SMS.Direction.Outgoing;
            // For an incoming message, its first recipient is taken as the number it came from.
            mItems.add(new MessageItem(message, showSender ? message.getRecipient(0).address : null));
        }
        mAdapter.notifyDataSetChanged();
    }

    private void markRead() {
        // The whole conversation is marked read first, so the unread count and the notification
        // that follow leave it out.
        Instance.Messaging.markConversationRead(mRecipients);
        SMSUtil.updateNumberSMSUnread();
        SoftphoneApplication.sInstance.updateSMSNotification();
    }

    /**
     * An incoming message: shown and read when it belongs to this conversation; otherwise it
     * counts in the unread messages notification.
     */
    public void addMessageToList(SMS.Message message) {
        // An exact string match: recipients written in another order or form count as another
        // conversation.
        if (mRecipients.equals(message.getRecipients())) {
            loadMessages();
            markRead();
        } else {
            SoftphoneApplication.sInstance.updateSMSNotification();
        }
    }

    /**
     * Any change reloads the whole shown range. msgId is not used.
     */
    public void onMessageStateChanged(long msgId) {
        loadMessages();
    }

    @Override
    public void onLoadEarlierMessages() {
        // For example, with a fetch size of 20, the second tap shows up to the newest 60 messages.
        mLimit += SMSUtil.MAX_MESSAGES_A_FETCH;
        loadMessages();
    }

    /**
     * For example, a limit of 40 with 40 fetched offers earlier messages, while 35 fetched means
     * all are shown.
     */
    @Override
    public boolean areAvailableEarlierMessages() {
        // a full fetch may have left older messages behind
        return mFetchedCount >= mLimit;
    }

    @Override
    public void onResendMessage(MessageItem messageItem) {
        // The message is resent by its id, and the reload shows its new state.
        Instance.Messaging.resendMessage(messageItem.getMessage().getId());
        loadMessages();
    }

    @Override
    public String getName() {
        return "SMSListMessage";
    }
}
