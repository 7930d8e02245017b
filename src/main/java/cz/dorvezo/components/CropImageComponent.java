package cz.dorvezo.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The square crop frame laid over a ScaledImageView (both in the same parent, the frame covering
 * the image view). Dragging inside the frame moves it; dragging its lower right corner resizes
 * it; the frame stays on the image. getCropX, getCropY and getCropWidth give the frame in the
 * image view's coordinates.
 */
public class CropImageComponent extends View {

	/**
	 * The frame never shrinks below 32 pixels a side.
	 */
	private static final int MIN_SIZE = 32;
	/**
	 * A touch within 48 pixels of the lower right corner, on both axes, resizes. The drawn handle
	 * is half that size.
	 */
	private static final int HANDLE_SIZE = 48;

	private final Paint mShadePaint = new Paint();
	private final Paint mFramePaint = new Paint();
	private ScaledImageView mScaledImage;
	private int mX, mY, mSize;
	private float mLastX, mLastY;
	private boolean mResizing;

	public CropImageComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		mShadePaint.setColor(0x80000000);
		mFramePaint.setColor(Color.WHITE);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2);
	}

	public void setScaledImageView(ScaledImageView scaledImage) {
		mScaledImage = scaledImage;
	}

	public int getCropX() {
		return mX + offsetX();
	}

	public int getCropY() {
		return mY + offsetY();
	}

	// where this view's origin is in the image view's coordinates
	private int offsetX() {
		// Both views share a parent, so the difference of their left edges is this view's offset
		// within the image view.
		return getLeft() - mScaledImage.getLeft();
	}

	private int offsetY() {
		return getTop() - mScaledImage.getTop();
	}

	public int getCropWidth() {
		return mSize;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// the frame starts in the middle, half the shorter side wide
		mSize = Math.min(w, h) / 2;
		mX = (w - mSize) / 2;
		mY = (h - mSize) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int w = getWidth();
		final int h = getHeight();
		// shade what is cut away
		canvas.drawRect(0, 0, w, mY, mShadePaint);
		canvas.drawRect(0, mY + mSize, w, h, mShadePaint);
		canvas.drawRect(0, mY, mX, mY + mSize, mShadePaint);
		canvas.drawRect(mX + mSize, mY, w, mY + mSize, mShadePaint);
		canvas.drawRect(mX, mY, mX + mSize, mY + mSize, mFramePaint);
		canvas.drawRect(mX + mSize - HANDLE_SIZE / 2, mY + mSize - HANDLE_SIZE / 2, mX + mSize, mY + mSize,
				mFramePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Move or resize is decided once per gesture, on the down event.
				mResizing = Math.abs(x - (mX + mSize)) < HANDLE_SIZE && Math.abs(y - (mY + mSize)) < HANDLE_SIZE;
				break;
			case MotionEvent.ACTION_MOVE:
				// Measured from the previous event. mLastX and mLastY are updated on the down
				// event too, so the first move starts at the touch point.
				final int dx = (int) (x - mLastX);
				final int dy = (int) (y - mLastY);
				if (mResizing) {
					// The larger delta is taken so the frame stays square; dx 10 and dy -4 grow it
					// by 10.
					final int size = Math.max(MIN_SIZE, mSize + Math.max(dx, dy));
					// A step that would leave the image is dropped whole, not clamped.
					if (isOnImage(mX, mY, size)) {
						mSize = size;
					}
				} else if (isOnImage(mX + dx, mY + dy, mSize)) {
					mX += dx;
					mY += dy;
				}
				invalidate();
				break;
		}
		mLastX = x;
		mLastY = y;
		// Returning true keeps the move events of the gesture coming to this view.
		return true;
	}

	/**
	 * Whether the square with the given corner and side (in this view's coordinates) lies on the
	 * shown image.
	 */
	private boolean isOnImage(int x, int y, int size) {
		Point topLeft = new Point(x + offsetX(), y + offsetY());
		// Minus one makes this the last pixel inside the square; for x 0 and size 32 it is 31.
		Point bottomRight = new Point(topLeft.x + size - 1, topLeft.y + size - 1);
		mScaledImage.transformScreenToScaledImage(topLeft);
		mScaledImage.transformScreenToScaledImage(bottomRight);
		return mScaledImage.isInside(topLeft) && mScaledImage.isInside(bottomRight);
	}
}
