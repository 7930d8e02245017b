/*
 * The shader paints the bitmap, onBoundsChange scales it to the bounds, and draw fills a rounded
 * rectangle with it. mRect stays empty until bounds are set, so nothing shows before then.
 */
package cz.dorvezo.components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap stretched over the drawable's bounds with rounded corners.
 */
public class RoundedBitmapDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final float mRadius;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final BitmapShader mShader;
	private final RectF mRect = new RectF();

	/**
	 * @param radius corner radius in pixels
	 */
	public RoundedBitmapDrawable(Bitmap bitmap, float radius) {
		mBitmap = bitmap;
		mRadius = radius;
		// CLAMP repeats the edge pixels wherever the shader is sampled past the bitmap.
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(mShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mRect.set(bounds);
		// FILL scales width and height separately, so the aspect ratio is not kept. For example, a
		// 100x50 bitmap in 200x200 bounds is scaled 2x across and 4x down.
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect,
				Matrix.ScaleToFit.FILL);
		mShader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		// Both corner radii are mRadius pixels, whatever the size of the bounds.
		canvas.drawRoundRect(mRect, mRadius, mRadius, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		// The bitmap's pixel size, with no density scaling.
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent because the rounded corners leave pixels unpainted.
		return PixelFormat.TRANSLUCENT;
	}
}
