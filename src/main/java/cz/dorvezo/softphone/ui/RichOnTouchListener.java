package cz.dorvezo.softphone.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns the raw touch events of a view into taps, double taps and long presses. Only the gestures
 * in the mask are reported: without double tap in the mask a tap is reported as soon as the finger
 * is lifted, with it a tap waits for the double tap timeout to see whether a second tap follows.
 */
public abstract class RichOnTouchListener implements View.OnTouchListener
{
	private final TouchEventMask mMask;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private View mView;
	private boolean mLongPressDone = false;
	private boolean mWaitingForSecondTap = false;
	private boolean mSecondTapDown = false;

	/**
	 * Runs after the long press timeout while the finger is still down. It clears the tap state,
	 * so the ACTION_UP that follows reports nothing more.
	 */
	private final Runnable mLongPressRunnable = new Runnable() {
		@Override
		public void run() {
			mLongPressDone = true;
			mWaitingForSecondTap = false;
			mSecondTapDown = false;
			mHandler.removeCallbacks(mTapRunnable);
			if (mView != null) {
				mView.setPressed(false);
				onLongPress(mView);
			}
		}
	};

	private final Runnable mTapRunnable = new Runnable() {
		@Override
		public void run() {
			mWaitingForSecondTap = false;
			if (mView != null && mMask.hasEvent(TouchEventType.EVENT_TAP))
				onTap(mView);
		}
	};

	public RichOnTouchListener(TouchEventMask mask)
	{
		mMask = mask;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The runnables report on the view of the latest ACTION_DOWN.
				mView = v;
				mLongPressDone = false;
				v.setPressed(true);
				// This down came within the double tap timeout of a first tap. No long press is
				// scheduled for a second tap.
				if (mWaitingForSecondTap) {
					// The second tap of a double tap has started.
					mHandler.removeCallbacks(mTapRunnable);
					mWaitingForSecondTap = false;
					mSecondTapDown = true;
				} else {
					mSecondTapDown = false;
					if (mMask.hasEvent(TouchEventType.EVENT_LONGPRESS))
						mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
				}
				break;

			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				mHandler.removeCallbacks(mLongPressRunnable);
				// The long press was already reported, so this up only ends it.
				if (mLongPressDone) {
					mLongPressDone = false;
				} else if (mSecondTapDown) {
					mSecondTapDown = false;
					onDoubleTap(v);
				} else if (mMask.hasEvent(TouchEventType.EVENT_DOUBLETAP)) {
					mWaitingForSecondTap = true;
					mHandler.postDelayed(mTapRunnable, ViewConfiguration.getDoubleTapTimeout());
				} else if (mMask.hasEvent(TouchEventType.EVENT_TAP)) {
					onTap(v);
				}
				break;

			// The gesture was taken away from the view, so every pending report is dropped.
			case MotionEvent.ACTION_CANCEL:
				v.setPressed(false);
				mHandler.removeCallbacks(mLongPressRunnable);
				mHandler.removeCallbacks(mTapRunnable);
				mWaitingForSecondTap = false;
				mSecondTapDown = false;
				mLongPressDone = false;
				break;

			default:
				break;
		}
		// Claims every event, so the view's own click and long click handling never see this
		// gesture.
		return true;
	}

	protected void onTap(View v)
	{
	}

	protected void onDoubleTap(View v)
	{
	}

	protected void onLongPress(View v)
	{
	}
}
