package cz.dorvezo.softphone.ui;

/**
 * Combination of tap, double tap and long press events.
 */
public class TouchEventMask {
	private long mMask;

	public TouchEventMask() {
		mMask = 0;
	}
	public TouchEventMask(TouchEventType evt) {
		mMask = evt.maskValue();
	}
	public TouchEventMask(long v) {
		mMask = v;
	}

	/**
	 * Checks whether the mask contains the event. This mask isn't
	 * synchronized.
	 */
	public boolean hasEvent(TouchEventType evt) {
		// True if any bit of the event's value is set in the mask.
		return (mMask & evt.maskValue()) != 0;
	}

	public TouchEventMask addTap() {
		mMask |= TouchEventType.EVENT_TAP.maskValue();
		return this;
	}

	public TouchEventMask addLongPress() {
		mMask |= TouchEventType.EVENT_LONGPRESS.maskValue();
		return this;
	}

	public TouchEventMask addDoubleTap() {
		mMask |= TouchEventType.EVENT_DOUBLETAP.maskValue();
		return this;
	}

	public static TouchEventMask allEvents() {
		return new TouchEventMask().addTap().addDoubleTap().addLongPress();
	}

	public static TouchEventMask tapAndLongPress() {
		return new TouchEventMask().addTap().addLongPress();
	}
}
