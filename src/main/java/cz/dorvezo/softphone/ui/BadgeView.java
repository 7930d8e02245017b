/*
 * Renders the text as a badge on a theme image and sizes itself from that text. onMeasure measures
 * the text with a bold paint scaled to the screen height, pads it, keeps it at least as large as
 * the image, and stores the text and total sizes. onDraw centers the text using those stored
 * sizes, so it needs an earlier measure. setText asks for a new layout when the text changes.
 */
package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

public class BadgeView extends TextView
{
	/**
	 * Mutable width and height pair; round() rounds non-negative values to the nearest whole
	 * number but keeps them as floats.
	 */
	private static class Size
	{
		public float mWidth;
		public float mHeight;

		public Size()
		{
			mWidth = 0;
			mHeight = 0;
		}
		
		public Size(float width, float height)
		{
			mWidth = width;
			mHeight = height;
		}
		
		public float width()
		{
			return mWidth;
		}
		
		public float height()
		{
			return mHeight;
		}

		public void set(float width, float height)
		{
			mWidth = width;
			mHeight = height;
		}
		
		public void round()
		{
			mWidth = (int) (mWidth + 0.5f);
			mHeight = (int) (mHeight + 0.5f);
		}
		
		@Override
		public String toString()
		{
			return "[" + mWidth + " x " + mHeight + "]";
		}
	}

	private Rect mBounds;
	private Size mMinSize;
	private Size mTextSize;
	private Size mTotalSize;
	private Size mPadding;
	private float mFontHeight;

	public BadgeView(Context context)
	{
		super(context);
		mBounds = new Rect();
		mMinSize = new Size();
		mTextSize = new Size();
		mTotalSize = new Size();
		mPadding = new Size();
		setupBadgeView();
	}

	public BadgeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mBounds = new Rect();
		mMinSize = new Size();
		mTextSize = new Size();
		mTotalSize = new Size();
		mPadding = new Size();
		setupBadgeView();
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mBounds = new Rect();
		mMinSize = new Size();
		mTextSize = new Size();
		mTotalSize = new Size();
		mPadding = new Size();
		setupBadgeView();
	}

	private void setupBadgeView()
	{
		Drawable bg = Assets.Images.badge.asDrawable();
		Util.setBackgroundDrawable(this, bg);
		// The background image's intrinsic size is the smallest size the badge will measure to.
		mMinSize = new Size(bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
		AndroidUtil.log("setupBadgeView", "minSize = " + mMinSize.toString());
		// Text height is the screen height divided by 42, and padding is 1.25 times that, added
		// once per dimension. For example, an 840 px screen gives 20 px text and 25 px padding.
		mFontHeight = Util.getCurrentScreenHeight() / 42f;
		mPadding.set(mFontHeight * 1.25f, mFontHeight * 1.25f);
	}

	private TextPaint getProperTextPaint()
	{
		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(getTextColors().getDefaultColor());
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(mFontHeight);
		return textPaint;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		TextPaint textPaint = getProperTextPaint();
		float xPos = (mTotalSize.width() - mTextSize.width()) * 0.5f;
		// The baseline sits at the bottom of the vertically centered text box. For example, a
		// height of 40 with 15 px text gives 40 - 12.5 = 27.5.
		float yPos = mTotalSize.height() - (mTotalSize.height() - mTextSize.height()) * 0.5f;
		if (getText().toString().equals("1"))	// in case we show only a single digit, we don't want the text to be horizontally centered (it'd better if it was more in left). This is somehow connected to the different shape of "1" glyph
			xPos -= 1;
		canvas.drawText(getText().toString(), (int) xPos, (int) yPos, textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		TextPaint textPaint = getProperTextPaint();
		String fullString = getText().toString();

		textPaint.getTextBounds(fullString, 0, fullString.length(), mBounds);
		mTextSize.set(mBounds.width(), mBounds.height());

		// Widens text that is narrower than it is tall. A digit 10 wide and 15 tall gives a width
		// of 10+25+5 = 40 and a height of 15+25 = 40, so the badge is square.
		float round_corr = Math.max(0, mTextSize.height() - mTextSize.width());
		mTotalSize.set(mTextSize.width() + mPadding.width() + round_corr, mTextSize.height() + mPadding.height());
		mTotalSize.set(Math.max(mTotalSize.width(), mMinSize.width()), Math.max(mTotalSize.height(), mMinSize.height()));
		// Whole-pixel sizes let the parity check below make the free width even. For example, a
		// total of 47 with 22 px text becomes 48, which leaves 13 px on each side when centered.
		mTotalSize.round();
		
		//odd/even alignment
		if ((int)mTotalSize.width() % 2 != (int)mTextSize.width() % 2)
			mTotalSize.mWidth += 1;
			
		setMeasuredDimension((int) mTotalSize.width(), (int) mTotalSize.height());
	}

	@Override
	public void setText(CharSequence text, BufferType type)
	{
		CharSequence prevText = getText();
		super.setText(text, type);
		if (text == null || prevText == null || !text.equals(prevText))
		{
			requestLayout();
			invalidate();
		}	
	}
}
