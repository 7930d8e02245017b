/*
 * A touch listener that never consumes events, because it always returns false.
 */
package cz.dorvezo.softphone.ui;

import android.view.MotionEvent;
import android.view.View;

public class EmptyOnTouchListener implements View.OnTouchListener
{
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		return false;
	}

}
