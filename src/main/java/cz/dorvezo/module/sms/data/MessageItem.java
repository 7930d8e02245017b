package cz.dorvezo.module.sms.data;

import cz.dorvezo.libsoftphone.data.SMS;

/**
 * One row of a conversation: a message (or a date header made as a message, see
 * SMSUtil.SIGN_DATE) and, where the conversation has several parties, the number the message
 * came from, shown under its text.
 */
public class MessageItem {

    private final SMS.Message mMessage;
    /**
     * Null for an outgoing message, a date header, or a conversation with one other party.
     */
    private final String mNumber;

    public MessageItem(SMS.Message message, String number) {
        mMessage = message;
        mNumber = number;
    }

    public SMS.Message getMessage() {
        return mMessage;
    }

    /**
     * @return null when no number is to be shown
     */
    public String getNumber() {
        return mNumber;
    }
}
