package cz.dorvezo.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling by touch can be switched off, so that a drag inside it moves the
 * dragged view instead of the content. scrollBy still works while touch scrolling is off.
 */
public class DragScrollView extends ScrollView {

	private boolean mScrollable = true;

	public DragScrollView(Context context) {
		super(context);
	}

	public DragScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		mScrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While scrolling is off, the drag gets the touch events instead of the scroll view taking
		// them.
		return mScrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While scrolling is off, touches are left unconsumed, so the content does not move.
		return mScrollable && super.onTouchEvent(ev);
	}
}
