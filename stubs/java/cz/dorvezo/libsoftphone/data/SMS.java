// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Types of the engine's text messages. The messages themselves are kept by Instance.Messaging.
 */
public final class SMS {

	private SMS() {}

	public enum Direction {
		Incoming,
		Outgoing
	}

	public enum Status {
		/** Incoming message. */
		Received,
		/** Outgoing message on its way. */
		Sending,
		Sent,
		SendFailed
	}

	public static final class Recipient {
		public final String address;

		public Recipient(String address) {
			this.address = address;
		}
	}

	/**
	 * A message. The messages of one conversation share their recipients (getRecipients).
	 */
	public static final class Message {
		private long mId;
		private String mAccount;
		private String mText;
		private Direction mDirection = Direction.Outgoing;
		private Status mStatus = Status.Sending;
		private long mTime;
		private int mUnreadCount;
		private final List<Recipient> mRecipients = new ArrayList<Recipient>();

		private Message() {}

		/**
		 * A new, empty message (not stored until it is sent or saved as a draft).
		 */
		public static Message create() {
			return new Message();
		}

		/**
		 * A copy of the message with the given unread count.
		 */
		public Message copy(int unreadCount) {
			Message m = new Message();
			m.mId = mId;
			m.mAccount = mAccount;
			m.mText = mText;
			m.mDirection = mDirection;
			m.mStatus = mStatus;
			m.mTime = mTime;
			m.mUnreadCount = unreadCount;
			m.mRecipients.addAll(mRecipients);
			return m;
		}

		/** 0 for a message that is not stored. */
		public long getId() { return mId; }
		public void setId(long id) { mId = id; }

		/** The account the message went or came through. */
		public String getAccount() { return mAccount; }
		public void setAccount(String account) { mAccount = account; }

		public String getText() { return mText; }
		public void setText(String text) { mText = text; }

		public Direction getDirection() { return mDirection; }
		public void setDirection(Direction direction) { mDirection = direction; }

		public Status getStatus() { return mStatus; }
		public void setStatus(Status status) { mStatus = status; }

		/** Milliseconds since the epoch. */
		public long getTime() { return mTime; }
		public void setTime(long time) { mTime = time; }

		/**
		 * For a fetched message, 1 when it is unread and 0 otherwise; for the top message of a
		 * conversation (fetchTopConversations), the unread count of the whole conversation.
		 */
		public int getUnreadCount() { return mUnreadCount; }

		public void addRecipient(Recipient recipient) { mRecipients.add(recipient); }
		public int getRecipientCount() { return mRecipients.size(); }
		public Recipient getRecipient(int index) { return mRecipients.get(index); }

		/**
		 * The conversation key: each recipient's address followed by "&", e.g. "+420123&".
		 */
		public String getRecipients() {
			StringBuilder sb = new StringBuilder();
			for (Recipient r : mRecipients)
				sb.append(r.address).append('&');
			return sb.toString();
		}

		/**
		 * The recipients' addresses separated by ",", for showing (names are looked up by the app).
		 */
		public String getRecipientTitles() {
			StringBuilder sb = new StringBuilder();
			for (Recipient r : mRecipients) {
				if (sb.length() > 0)
					sb.append(',');
				sb.append(r.address);
			}
			return sb.toString();
		}
	}

	/**
	 * What Instance.Messaging.fetchMessages returns: the messages with the given recipients
	 * (null: of every conversation), newest first, at most limit of them (0: no limit).
	 */
	public static final class FetchConstraint {
		public String recipients;
		public int limit;
	}

	public static final class FetchResult {
		private final List<Message> mMessages;

		public FetchResult(List<Message> messages) {
			mMessages = messages;
		}

		public int getFetchedCount() {
			return mMessages.size();
		}

		public Message getMessage(int index) {
			return mMessages.get(index);
		}
	}
}
