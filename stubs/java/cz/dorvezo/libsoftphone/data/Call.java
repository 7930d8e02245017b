// Stands in for the native SIP engine SDK (libsoftphone), which cannot be had: a plain-Java
// replacement written from the app's calls.
package cz.dorvezo.libsoftphone.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.text.format.DateUtils;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Engine;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Types of the engine's calls. Calls themselves are reached by id through Instance.Calls.
 */
public final class Call {

	private Call() {}

	public enum State {
		/** Outgoing: the request is on its way. */
		Trying,
		/** Outgoing: the remote party is alerted. */
		Ringing,
		/** Incoming: waiting to be answered. */
		Incoming,
		Established,
		/** Outgoing: the remote party is busy. The call stays until closed. */
		Busy,
		Terminated,
		IncomingRejected,
		IncomingMissed,
		IncomingForwarded,
		IncomingAnsweredElsewhere;

		/**
		 * Whether the call is over.
		 */
		public boolean isTerminal() {
			return this != Trying && this != Ringing && this != Incoming && this != Established;
		}
	}

	/**
	 * The video a call wants: whether video from the remote party is accepted and whether video
	 * is sent to it. Audio is always part of a call.
	 */
	public static final class DesiredMedia {
		public final boolean incomingVideo;
		public final boolean outgoingVideo;

		public DesiredMedia(boolean incomingVideo, boolean outgoingVideo) {
			this.incomingVideo = incomingVideo;
			this.outgoingVideo = outgoingVideo;
		}

		public static DesiredMedia voiceOnly() {
			return new DesiredMedia(false, false);
		}

		public static DesiredMedia videoBothWays() {
			return new DesiredMedia(true, true);
		}
	}

	/**
	 * Which side holds a call: this side (local) and/or the remote party (remote).
	 */
	public static final class HoldStates {
		public final boolean local;
		public final boolean remote;

		public HoldStates(boolean local, boolean remote) {
			this.local = local;
			this.remote = remote;
		}
	}

	/**
	 * The call history the engine keeps. Each finished call becomes one record; records are kept
	 * across restarts.
	 */
	public static final class History {

		private History() {}

		public enum Direction {
			Incoming,
			Outgoing
		}

		public enum Result {
			/** Outgoing call that never got an answer (e.g. failed before ringing). */
			Initiated,
			/** Outgoing call answered by the remote party. */
			Answered,
			/** Outgoing call the remote party did not answer. */
			Unanswered,
			/** Outgoing call hung up here before it was answered. */
			Canceled,
			Busy,
			/** Incoming call answered here. */
			Accepted,
			/** Incoming call rejected here. */
			Rejected,
			/** Incoming call nobody answered. */
			Missed,
			/** Incoming call forwarded elsewhere. */
			Forwarded,
			/** The call could not be placed (no network, no usable account). */
			Error
		}

		/**
		 * One call of the history; also the target the app dials (title, callee, attributes).
		 */
		public static class Record {
			/** Positive for records of the history; 0 for records the app builds itself. */
			public long id;
			/** Start of the call, in milliseconds since the epoch. */
			public long date;
			/** Talk time in seconds. */
			public int duration;
			public String title;
			public String label;
			public Callee callee;
			public Direction direction = Direction.Outgoing;
			public Result result = Result.Initiated;
			/** Name of the recording (file "recordings/NAME.wav" of JNI.makeSharedRWPath); empty when none. */
			public String recording = "";
			public long contactId;
			public final Map<String, String> attributes = new HashMap<String, String>();

			public Record() {}

			/**
			 * A copy of another record.
			 */
			public Record(Record other) {
				id = other.id;
				date = other.date;
				duration = other.duration;
				title = other.title;
				label = other.label;
				callee = other.callee;
				direction = other.direction;
				result = other.result;
				recording = other.recording;
				contactId = other.contactId;
				attributes.putAll(other.attributes);
			}

			public String getResultLabel() {
				int res;
				switch (result) {
					case Initiated: res = R.string.call_history_result_initiated; break;
					case Answered: res = R.string.call_history_result_answered; break;
					case Unanswered: res = R.string.call_history_result_unanswered; break;
					case Canceled: res = R.string.call_history_result_canceled; break;
					case Busy: res = R.string.call_history_result_busy; break;
					case Accepted: res = R.string.call_history_result_accepted; break;
					case Rejected: res = R.string.call_history_result_rejected; break;
					case Missed: res = R.string.call_history_result_missed; break;
					case Forwarded: res = R.string.call_history_result_forwarded; break;
					default: res = R.string.call_history_result_error; break;
				}
				Context context = Engine.context();
				return context == null ? result.name() : context.getString(res);
			}

			/**
			 * Talk time as "MM:SS" (or "H:MM:SS").
			 */
			public String getDurationLabel() {
				return DateUtils.formatElapsedTime(duration);
			}

			public String getTimeLabel(Context context) {
				return DateUtils.formatSameDayTime(date, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT).toString();
			}

			/**
			 * A dial target for a contact of the address book: its first raw contact gives the
			 * title (contactId then holds that raw contact's id), and the raw contact's first phone
			 * number the callee and label. Null when the contact has no raw contact.
			 */
			public static Record createFromAddressBook(long contactId) {
				Context context = Engine.context();
				Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
						new String[] { RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY },
						RawContacts.CONTACT_ID + "=?", new String[] { String.valueOf(contactId) }, null);
				if (cursor == null)
					return null;
				Record record = null;
				try {
					if (cursor.moveToFirst()) {
						record = new Record();
						record.contactId = cursor.getLong(0);
						record.title = cursor.getString(1);
					}
				} finally {
					cursor.close();
				}
				if (record == null)
					return null;
				cursor = context.getContentResolver().query(Phone.CONTENT_URI,
						new String[] { Phone.NUMBER, Phone.TYPE },
						Phone.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(record.contactId) }, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							record.callee = new Callee(cursor.getString(0));
							record.label = context.getString(Phone.getTypeLabelResource(cursor.getInt(1)));
						}
					} finally {
						cursor.close();
					}
				}
				return record;
			}
		}

		/**
		 * Every record, newest first (copies). Also forgets which records changed.
		 */
		public static Record[] getAllRecords() {
			List<Record> all = Engine.history();
			Record[] result = new Record[all.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = new Record(all.get(all.size() - 1 - i));
			Engine.changedHistory().clear();
			return result;
		}

		/**
		 * The records added or changed since the last getAllRecords or getChangedRecords (copies),
		 * and forgets them.
		 */
		public static Record[] getChangedRecords() {
			Set<Long> changed = Engine.changedHistory();
			List<Record> result = new ArrayList<Record>();
			for (Record r : Engine.history()) {
				if (changed.contains(r.id))
					result.add(new Record(r));
			}
			changed.clear();
			return result.toArray(new Record[result.size()]);
		}

		/**
		 * A copy of the record with the id, or null.
		 */
		public static Record getRecord(long id) {
			for (Record r : Engine.history()) {
				if (r.id == id)
					return new Record(r);
			}
			return null;
		}

		/**
		 * Deletes the record's recording file, and the record itself unless onlyRecording is set.
		 */
		public static void deleteRecord(long id, boolean onlyRecording) {
			for (Iterator<Record> it = Engine.history().iterator(); it.hasNext(); ) {
				Record r = it.next();
				if (r.id != id)
					continue;
				if (r.recording != null && r.recording.length() > 0) {
					File file = Engine.recordingFile(r.recording);
					if (file != null)
						file.delete();
					r.recording = "";
				}
				if (onlyRecording)
					Engine.changedHistory().add(id);
				else {
					it.remove();
					Engine.changedHistory().remove(id);
				}
				Engine.save();
				return;
			}
		}
	}
}
