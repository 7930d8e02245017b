package cz.dorvezo.data.call;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.util.QuickDialUtil;

/**
 * A call history record made to be dialed: the callee, and, when the number belongs to a quick
 * dial entry, that entry's name and its id in the attribute KEY_QUICKDIAL_ID.
 */
public class QuickdialCallEntry extends Call.History.Record {

	/**
	 * The id is stored as a decimal string.
	 */
	public static final String KEY_QUICKDIAL_ID = "KEY_QUICKDIAL_ID";

	private QuickdialCallEntry() {
		super();
	}

	private QuickdialCallEntry(Call.History.Record record) {
		super(record);
	}

	public static QuickdialCallEntry createFromNumber(String number) {
		return createFromCallee(new Callee(number));
	}

	public static QuickdialCallEntry createFromCallee(Callee callee) {
		QuickdialCallEntry entry = new QuickdialCallEntry();
		entry.callee = callee;
		// With no quick dial entry for the callee, only the callee is set.
		entry.fillFromQuickDial(QuickDialUtil.queryByCallee(callee));
		return entry;
	}

	/**
	 * Keeps what the record says (id, contact, title, times, result, recording, attributes) and adds
	 * the quick dial entry of the callee, if there is one.
	 */
	public static QuickdialCallEntry createFromCallee(Callee callee, Call.History.Record record) {
		QuickdialCallEntry entry = new QuickdialCallEntry(record);
		// The given callee replaces the one copied from the record.
		entry.callee = callee;
		entry.fillFromQuickDial(QuickDialUtil.queryByCallee(callee));
		return entry;
	}

	public static QuickdialCallEntry createFromQuickDialItem(QuickDialItem item) {
		QuickdialCallEntry entry = new QuickdialCallEntry();
		entry.callee = item.getCallee();
		entry.fillFromQuickDial(item);
		return entry;
	}

	private void fillFromQuickDial(QuickDialItem item) {
		if (item == null)
			return;
		// Overwrites any quick dial id the record already carried.
		attributes.put(KEY_QUICKDIAL_ID, String.valueOf(item.getId()));
		// An empty name or label keeps the title or label that is already set.
		if (item.getName() != null && item.getName().length() > 0)
			title = item.getName();
		if (item.getLabel() != null && item.getLabel().length() > 0)
			label = item.getLabel();
	}
}
