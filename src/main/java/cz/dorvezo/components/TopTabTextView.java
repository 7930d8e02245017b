package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import cz.dorvezo.softphone.ui.MainTabActivity;

/**
 * Caption of a main tab. All captions share one text size: the largest, up to the size the
 * layout gives, at which the longest caption still fits the width of one tab.
 */
public class TopTabTextView extends TextView
{
	private float mMaxTextSize;

	public TopTabTextView(Context context)
	{
		super(context);
		// The size from the layout is kept as the upper bound. Shrinking starts from it on every
		// measure, and the later setTextSize calls never change it.
		mMaxTextSize = getTextSize();
	}

	public TopTabTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mMaxTextSize = getTextSize();
	}

	public TopTabTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mMaxTextSize = getTextSize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size is fitted only inside a MainTabActivity. Anywhere else the text keeps its size.
		if (getContext() instanceof MainTabActivity)
		{
			MainTabActivity tabs = (MainTabActivity) getContext();
			String widest = tabs.getWidestTabsText();
			int width = tabs.getTabWidth() - getPaddingLeft() - getPaddingRight();
			if (width > 0 && widest.length() > 0)
			{
				Paint paint = new Paint(getPaint());
				float size = mMaxTextSize;
				paint.setTextSize(size);
				// Shrinks a pixel at a time until the longest caption fits.
				while (size > 1 && paint.measureText(widest) > width)
				{
					// Shrinking stops at 1 px even if the caption still does not fit.
					size -= 1;
					paint.setTextSize(size);
				}
				// The size is set only when it differs, because setTextSize requests another
				// layout.
				if (size != getTextSize())
					setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
