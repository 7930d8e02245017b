package cz.dorvezo.softphone.ui;

/**
 * The touch gestures a {@link RichOnTouchListener} tells apart. Each has its own bit, so several
 * can be combined in a {@link TouchEventMask}.
 */
public enum TouchEventType {
	EVENT_TAP,
	EVENT_DOUBLETAP,
	EVENT_LONGPRESS;

	/**
	 * 1 for tap, 2 for double tap, 4 for long press; reordering the constants changes the bits.
	 */
	public long maskValue() {
		return 1L << ordinal();
	}
}
