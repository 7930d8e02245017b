/*
 * Passes the view's onSizeChanged on to a single listener. Setting a new listener replaces the old
 * one, and null stops the calls.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells a listener each time its size changes.
 */
public class SizeChangerLayout extends LinearLayout {

	public interface OnSizeChangedListener {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	private OnSizeChangedListener mOnSizeChangedListener;

	public SizeChangerLayout(Context context) {
		super(context);
	}

	public SizeChangerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mOnSizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs after super, so the layout has handled the change first. The listener gets the same
		// new and old sizes.
		if (mOnSizeChangedListener != null)
			mOnSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}
}
